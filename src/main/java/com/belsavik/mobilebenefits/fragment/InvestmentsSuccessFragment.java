package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.InvestmentsSuccessActivity;
import com.belsavik.mobilebenefits.rki.R;

import dagger.hilt.android.AndroidEntryPoint;
import app.intents.ColorManager;
import javax.inject.Inject;
import app.screenloader.ScreenLoader;

@AndroidEntryPoint
public class InvestmentsSuccessFragment extends Hilt_InvestmentsSuccessFragment {
    @Inject
    protected ColorManager colorManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_investmentssuccess, viewGroup, false);

        // The picture tint comes from a fixed color resource, not from the color manager used for
        // the button.
        AppCompatImageView imageView = view.findViewById(R.id.imageview_investmentssuccess_picture);
        //noinspection ConstantConditions
        imageView.setColorFilter(getContext().getColor(R.color.investmentssuccess_picture));

        MaterialButton button = view.findViewById(R.id.button_investmentssuccess_dismiss);

        colorManager.applyPrimaryButtonStyle(button);

        // The dismiss listener is attached only once the loader has delivered its settings, so a
        // tap before then does nothing.
        ScreenLoader.load(requireContext(), loader -> {
            Uri uri = loader.getSettings().getInvestmentsDashboardUri();

            button.setOnClickListener(v -> {
                // The cast throws if this fragment sits in any other activity. A detached fragment
                // gets null instead, and the tap is ignored.
                InvestmentsSuccessActivity activity = (InvestmentsSuccessActivity) getActivity();

                if (activity == null) {
                    return;
                }

                activity.startUriScreen(uri);
            });
        });

        return view;
    }
}
