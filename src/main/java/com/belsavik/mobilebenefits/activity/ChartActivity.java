/*
 * Loads a chart and shows it: onCreate puts up a loading fragment, adds showTitle=false to the
 * chart URI from the intent, and asks CredentialsHelper for credentials. Its callback hands them
 * to loadChart, which either shows a dialog for the browser-based case or starts a web request
 * with this activity as callback. onCallback then swaps in the chart fragment, or shows an error
 * toast and closes the screen.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.chart.Chart;

import auth.Credentials;
import app.dialogs.ErrorDialogFragment;
import app.intents.FragmentHelper;
import app.intents.IntentFactory;
import utils.CredentialsHelper;

public class ChartActivity extends BaseNonLoginActivity implements WebServiceCallback<Chart>
{
    private void showLoadingDialog()
    {
        // This dialog is what the browser-based chart path shows; no web request is made on that
        // path, so the screen closes with the dialog.
        ErrorDialogFragment dialog =  new ErrorDialogFragment();
        dialog.setMessage(null, null, true, false);
        showDialogFragment(dialog);
    }

    private void loadChart(Uri chartUri, Credentials credentials, String url, boolean forceBrowserBasedChart)
    {
        // When the credentials step forces the browser-based chart, no Chart data is fetched, so
        // onCallback is never reached; the loading screen closes with the dialog instead.
        if (forceBrowserBasedChart)
        {
            showLoadingDialog();
        }
        else
        {
            WebServiceClient.get(chartUri.toString(), Chart.class, false, this, url, credentials);
        }
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace swaps out whatever is in the container, so the chart fragment takes the loading
        // fragment's place; allowing state loss lets the commit run when the web response arrives
        // after the activity saved its state.
        t.commitAllowingStateLoss();
    }

    @Override
    public void onCallback(WebServiceResult<Chart> result)
    {
        // A null result is handled like an error: toast, then finish.
        if (result == null || result.hasError())
        {
            showToastMessage(getString(R.string.screen_charterrormessage));
            finish();
        }
        else
        {
            Fragment fragment = ChartFragment.getInstance(result.data);
            showFragment(fragment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(IntentFactory.getScreenTitle(this));
        navigateHome();

        //show loading
        LoadingFragment fragment = new LoadingFragment();
        fragment.loadingViewType = LoadingViewType.Loading;
        showFragment(fragment);

        Uri chartUri = IntentFactory.getDataUri(this).buildUpon().appendQueryParameter("showTitle", "false").build();

        // The lambda captures chartUri so the request uses the same parameter-extended URI that
        // was sent to the credentials step.
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), chartUri.toString(), (credentials, baseUrl, forceBrowserBasedChart)
                -> loadChart(chartUri, credentials, baseUrl, forceBrowserBasedChart));
    }
}
