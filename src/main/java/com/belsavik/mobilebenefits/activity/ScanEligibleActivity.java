/*
 * Runs the scan-to-check-eligibility screen, swapping a barcode scanner fragment, then a loading
 * fragment, then an eligibility info fragment into the same container. A scanned code is
 * normalized, credentials and a benefit plan id are fetched, and the product lookup is sent to the
 * web service with handleEligibilityResponse as its callback. Failed lookups go through
 * handleObjectFromUnsuccessfulRequest. That method opens an agreements screen, shows a message
 * dialog for three specific statuses, or defers to the parent class. Each result path first checks
 * isFinishing so nothing is shown on an activity that is closing.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.ErrorDialogFragment;
import app.intents.AnalyticsTracker;
import app.intents.FragmentHelper;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.fragment.BarcodeScannerFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.fragment.ProductEligibilityInfoFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

import auth.Credentials;
import utils.BarcodeUtils;
import utils.CredentialsHelper;

public class ScanEligibleActivity extends ScreenActivity implements BarcodeScannerFragment.BarcodeScannerListener {

    /**
     * Runs as the web service callback, possibly after the user has left, and treats a missing
     * data payload like an error so the info fragment is only created with non-null data.
     */
    private void handleEligibilityResponse(WebServiceResult<ProductEligibilityInfoDto> response) {
        if (!isFinishing()) {
            if (response.hasError() || response.data == null) {
                // The service's status decides: the agreements screen, a limit or plan message, or its error.
                handleObjectFromUnsuccessfulRequest(response.markError());
            } else {
                showFragment(ProductEligibilityInfoFragment.newInstance(response.data), "PRODUCT_ELIGIBILITY_INFO");
            }
        }
    }

    private void performEligibilityRequest(String theBarcode, Credentials credentials, String theUserBenefitPlanId, boolean didHandle) {
        // When the credentials step reports it already handled the outcome, no lookup is sent and
        // a new error-marked result goes to the failure handler instead.
        if (didHandle) {
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<>().markError());
        } else {
            WebServiceClient.get(theBarcode, ProductEligibilityInfoDto.class, false, this::handleEligibilityResponse, theUserBenefitPlanId, credentials);
        }
    }

    /**
     * replace removes whatever fragment sits in the container, so the scanner, loading and info
     * fragments do not stack, and the tag names the one shown.
     */
    private void showFragment(Fragment theFragment, String theTag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, theFragment, theTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);
        setToolbarTitle(screen.title);
        hideBottomNavigation();
        restoreScreen(screen);
        // Only start the scanner when no fragment is shown yet
        if (!restoringFromSavedInstanceStateBundle && getSupportFragmentManager().getFragments().size() < 1) {
            showFragment(BarcodeScannerFragment.newInstance(), "BARCODE_SCANNER");
        }
    }

    @Override
    public void handleObjectFromUnsuccessfulRequest(WebServiceResult<?> result) {
        if (!isFinishing()) {
            String status = result.loginResult.getStatus();
            if ("NeedConfirmProductEligibilityProviderAgreements".equals(status)) {
                Link link = result.loginResult.link;
                launchScreenIntent(Uri.parse(link.uri), link.screenTitle, ScreenType.Agreement, null, null, 141, NavigationLevel.Other, null);
            } else {
                if ("ProductEligibilityProviderRequestsLimitExceeded".equals(status)
                        || "NotAllowedToScanEligibleExpenseFromMobile".equals(status)
                        || "NoActivePlanFound".equals(status)) {
                    ConsumerLoginResult clsResult = result.loginResult;
                    ErrorDialogFragment futureDialogFragment = new ErrorDialogFragment();
                    futureDialogFragment.setMessage(null, clsResult.getMessage(), false, true);
                    showDialogFragment(futureDialogFragment);
                } else {
                    super.handleObjectFromUnsuccessfulRequest(result);
                }
            }
        }
    }

    @Override
    public void onBarcode(String theBarcode) {
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.loadingViewType = LoadingViewType.Loading;
        // The loading fragment replaces the scanner at once, so it stays visible while the
        // credentials and the lookup run.
        showFragment(loadingFragment, "LOADING");
        String barcode = BarcodeUtils.normalizeBarcode(ScanEligibleActivity.this, theBarcode).toString();
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), barcode,
                (credentials, userBenefitPlanId, didHandle) -> performEligibilityRequest(barcode, credentials, userBenefitPlanId, didHandle));
    }

    public void returnToScanEligible() {
        // Closes this screen and opens a fresh scan screen, which starts the flow again from the
        // scanner.
        finishSuccessfully();
        startScreen(BarcodeUtils.getScanEligibleUri(this), getString(R.string.scaneligible_title), ScreenType.ScanEligible, NavigationLevel.Other);
    }
}
