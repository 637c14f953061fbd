/*
 * Shows a loading message together with one of two progress bars. The message and the choice of
 * bar both depend on the public loadingViewType and args, which must be set before the view is
 * created. A submitting state shows the horizontal bar, and any other state shows the
 * indeterminate one. The chosen bar is then handed to a progress handler.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ProgressBarUpdateHandler;
import com.belsavik.mobilebenefits.rki.R;

import app.intents.LoadingMessages;

public class LoadingFragment extends Fragment {
	/**
	 * Values passed with the view type to build the loading message; they are read only once, when
	 * the view is created.
	 */
	public Object[] args;
	public LoadingViewType loadingViewType;

	/**
	 * Created lazily without a bar, then given the visible bar each time the view is created.
	 */
	private ProgressBarUpdateHandler updateProgressBarOnPostProgressChangedHandler;

	private ProgressBarUpdateHandler getUpdateProgressBarOnPostProgressChangedHandler() {
		if (updateProgressBarOnPostProgressChangedHandler == null) {
			updateProgressBarOnPostProgressChangedHandler = new ProgressBarUpdateHandler(null);
		}

		return updateProgressBarOnPostProgressChangedHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_loading, container, false);

		String message = LoadingMessages.formatLoadingMessage(getActivity(), loadingViewType, args);

		TextView textView = result.findViewById(R.id.textview_loading_label);
		textView.setText(message);

		ProgressBar horizontal = result.findViewById(R.id.progressbar_loading_horizontal);
		ProgressBar normal = result.findViewById(R.id.progressbar_loading_normal);
		ProgressBar progressBar;
		// Exactly one bar is visible, so progress updates reach the bar the user can see.
		if (LoadingMessages.isSubmittingState(loadingViewType)) {
			progressBar = horizontal;
			normal.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar = normal;
			normal.setVisibility(View.VISIBLE);
			horizontal.setVisibility(View.GONE);
		}
		getUpdateProgressBarOnPostProgressChangedHandler().setProgressBar(progressBar);

		return result;
	}
}
