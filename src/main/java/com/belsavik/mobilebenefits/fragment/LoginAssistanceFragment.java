/*
 * Login-help screen with buttons that open the forgot-username and forgot-password portals. Their
 * URLs come from the startup bundle: a button with no URL is hidden, and one with a URL is styled
 * and opens the address in a view intent. If no bundle is available, both buttons stay as inflated
 * and have no click action. The screen is bound before the buttons are set up.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;

import java.util.List;

import app.intents.IntentFactory;

public class LoginAssistanceFragment extends ScreenBaseFragment {

	/**
	 * No screen content is drawn here; the method only stores the screen and hands it to the base
	 * class once the view exists.
	 */
	@Override
	public void bindScreen(Screen screen) {
		if (screen == null) {
			return;
		}

		this.screen = screen;

		if (view == null) {
			return;
		}

		super.bindScreen(screen);
	}

	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_loginassistance, container, false);

		bindScreen();

		// A missing bundle skips both buttons entirely, so neither is hidden or wired.
		ForgotUsernamePasswordBundle bundle = startupBundleManager.getForgotUsernamePasswordBundle();
		if (bundle != null) {
			MaterialButton button;

			button = view.findViewById(R.id.button_loginassistance_forgotusername);
			// A null URL hides the button so it cannot lead nowhere.
			if (bundle.forgotUsernamePortalUrl == null) {
				button.setVisibility(View.GONE);
			}
			else {
				colorManager.styleButton(button);
				button.setOnClickListener((v) -> {
					// The URL is parsed when the button is tapped, not when the view is created.
					startActivity(IntentFactory.createViewIntent(Uri.parse(bundle.forgotUsernamePortalUrl)));
				});
			}

			button = view.findViewById(R.id.button_loginassistance_forgotpassword);
			if (bundle.forgotPasswordPortalUrl == null) {
				button.setVisibility(View.GONE);
			}
			else {
				colorManager.styleButton(button);
				button.setOnClickListener((v) -> {
					startActivity(IntentFactory.createViewIntent(Uri.parse(bundle.forgotPasswordPortalUrl)));
				});
			}
		}

		return view;
	}

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		return null;
	}

	/**
	 * A fixed key, so analytics tracking does not depend on any screen data.
	 */
	@Override
	public String getAnalyticsScreenKey() {
		return "LoginAssistance";
	}
}
