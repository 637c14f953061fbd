package com.belsavik.mobilebenefits.fragment;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.AdditionalInfoDto;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

import app.dialogs.ConfirmDialogFragment;

import app.intents.ColorManager;
import app.intents.IntentFactory;

/**
 * Shows a product's eligibility result, passed in as a Serializable argument. The host must be a
 * BaseActivity, and a ScanEligibleActivity for the scan-another button.
 */
public class ProductEligibilityInfoFragment extends Hilt_ProductEligibilityInfoFragment {
    private static final String ARG_PRODUCT_INFO = "product_info";
    /**
     * Compared with the screen width in dp, not pixels.
     */
    private static final double MIN_TABLET_WIDTH_DPI = 600;

    protected ColorManager colorManager;

    /**
     * The framework recreates fragments through this no-argument constructor, so the data travels
     * in arguments set by newInstance.
     */
    public ProductEligibilityInfoFragment() {
        // Required default constructor.
    }

    public static ProductEligibilityInfoFragment newInstance(ProductEligibilityInfoDto productEligibilityInfo) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRODUCT_INFO, productEligibilityInfo);
        ProductEligibilityInfoFragment productEligibilityInfoFragment = new ProductEligibilityInfoFragment();
        productEligibilityInfoFragment.setArguments(args);
        return productEligibilityInfoFragment;
    }

    private ProductEligibilityInfoDto getProductInfo() {
        // Assumes the fragment was built by newInstance; otherwise getArguments() returns null.
        return (ProductEligibilityInfoDto)getArguments().getSerializable(ARG_PRODUCT_INFO);
    }

    /**
     * Asks for confirmation before opening redirectUrl outside the app, with the label as the
     * dialog title.
     */
    private void onAdditionalInfoLink(final AdditionalInfoDto additionalInfo) {
        final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        final DialogInterface.OnClickListener linkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first so the dialog does not stay behind the opened link.
                fragment.dismiss();
                Intent intent = IntentFactory.createViewIntent(Uri.parse(additionalInfo.redirectUrl));
                startActivity(intent);
            }
        };

        fragment.setup(
                additionalInfo.label,
                getString(R.string.externallink_dialogmessage),
                linkClickListener,
                getString(android.R.string.ok),
                getString(android.R.string.cancel));
        ((BaseActivity)getActivity()).showDialogFragment(fragment);
    }


    @Override
    public String getAnalyticsScreenName() {
        return getProductInfo().analyticsScreenName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_producteligibilityinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Get the product info.
        ProductEligibilityInfoDto productInfo = getProductInfo();

        // Pick the status icon and its color.
        int imageResourceId;
        int imageColorId;
        // Eligible wins over questionable; when both flags are false, the error icon is used.
        if (productInfo.isEligible) {
            // Use the check mark icon.
            imageResourceId = R.drawable.all_checkcircleoutline;
            imageColorId = R.color.producteligibilityinfo_eligible;
        } else if (productInfo.isQuestionable) {
            // Use the questionable icon.
            imageResourceId = R.drawable.producteligibilityinfo_questionable;
            imageColorId = R.color.producteligibilityinfo_questionable;
        } else {
            // Use the error icon.
            imageResourceId = R.drawable.producteligibilityinfo_error;
            imageColorId = R.color.producteligibilityinfo_error;
        }

        // Attach the response message.
        ImageView statusIconImageView = view.findViewById(R.id.imageview_producteligibilityinfo_statusicon);
        statusIconImageView.setImageTintList(ContextCompat.getColorStateList(context, imageColorId));
        statusIconImageView.setImageDrawable(ContextCompat.getDrawable(context, imageResourceId));

        TextView sigisResponseTextView = view.findViewById(R.id.textview_producteligibilityinfo_sigisresponse);
        sigisResponseTextView.setText(productInfo.statusMessage);

        // Create "Visit" button for additional info "label" value/"redirectUrl" link
        final AdditionalInfoDto additionalInfo = productInfo.additionalInfo;
        MaterialButton sigisAdditionalInfoButton = view.findViewById(R.id.button_producteligibilityinfo_sigisadditionalinfo);
        TextView sigisAdditionalInfoTitleTextView = view.findViewById(R.id.textview_producteligibilityinfo_sigisadditionalinfo);
        // When there is no additional info, the button and title keep their layout visibility and
        // get no click action.
        if (additionalInfo != null) {
            sigisAdditionalInfoButton.setVisibility(View.VISIBLE);
            sigisAdditionalInfoTitleTextView.setVisibility(View.VISIBLE);
            sigisAdditionalInfoButton.setText(getString(R.string.producteligibilityinfo_barcodeadditionalinfovisitformat, additionalInfo.label));
            sigisAdditionalInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAdditionalInfoLink(additionalInfo);
                }
            });
        }

        MaterialButton disclaimerButton = view.findViewById(R.id.button_producteligibilityinfo_sigiscopyright);
        disclaimerButton.setText(productInfo.copyrightTitle);

        if (!TextUtils.isEmpty(productInfo.copyrightUrl)) {
            // Create a "Disclaimer" button for the copyright title/details.
            disclaimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = productInfo.copyrightUrl;
                    android.net.Uri uri = ResourceHelper.parseUri(url);
                    ((BaseActivity)getActivity()).startScreen(uri, productInfo.copyrightTitle, ScreenType.Html, BaseActivity.NavigationLevel.Other);
                }
            });
        }

        // Display the "Scan Another Product" button.
        MaterialButton scanAnotherButton = view.findViewById(R.id.button_producteligibilityinfo_scananother);

        // Check if the device has a large screen/tablet.
        boolean isTablet = false;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, 1200 px at density 2.0 gives 600 dp, which counts as a tablet; 1080 px at
        // 2.625 gives about 411 dp.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        if (dpWidth >= MIN_TABLET_WIDTH_DPI) {
            isTablet = true;
        }

        // Set width of buttons for tablets manually.
        if (isTablet) {
            // getDimension returns pixels as a float; the cast drops the fraction.
            int verticalWidth = (int)getResources().getDimension(R.dimen.size_all_widecoloredbutton);
            ViewGroup.LayoutParams scanAnotherButtonLayoutParams = scanAnotherButton.getLayoutParams();
            scanAnotherButtonLayoutParams.width = verticalWidth;
            ViewGroup.LayoutParams disclaimerButtonLayoutParams = disclaimerButton.getLayoutParams();
            disclaimerButtonLayoutParams.width = verticalWidth;
            // Widened even when the additional-info button is not shown.
            ViewGroup.LayoutParams productDetailsButtonLayoutParams = sigisAdditionalInfoButton.getLayoutParams();
            productDetailsButtonLayoutParams.width = verticalWidth;
        }

        // Format the buttons.
        colorManager.styleButton(scanAnotherButton);
        colorManager.styleSecondaryButton(sigisAdditionalInfoButton);
        colorManager.styleSecondaryButton(disclaimerButton);

        // The host must be a ScanEligibleActivity, because it is cast here.
        scanAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ScanEligibleActivity)getActivity()).returnToScanEligible();
            }
        });
    }
}
