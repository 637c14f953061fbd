/*
 * Shows the HSA investment portal in a WebView and ends its session on logout. The portal address
 * comes from the loaded screen settings, and an access token is fetched and sent as a bearer
 * header on the first page request. Any load or token failure replaces the page with a localized
 * error message. Web links stay in the WebView, while other URL schemes open in outside apps. Back
 * presses step through the WebView's history, and static helpers log out of the portal and clear
 * all WebView cookies.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;

import auth.AuthHeaders;

import network.HttpsConnections;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import app.intents.IntentFactory;
import app.intents.TokenManager;
import app.screenloader.ScreenLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import android.text.TextUtils;

public class HsaInvestmentsFragment extends ScreenBaseFragment implements BaseActivity.BackNavigable {

    private WebView webView;

    /**
     * Sends a logout request only when a logout URI is configured, a token is obtained and the
     * WebView holds cookies for that URI. Without cookies there is no portal session to end, so
     * nothing is sent.
     */
    public static void InvestmentLogout(Context context) {
        ScreenLoader.load(context, screenLoader -> {
            Uri homeUrl = screenLoader.getSettings().getHsaInvestmentLogoutUri();
            if (homeUrl == null) return;

            TokenManager.getInstance().requestAccessToken(context, (jwt, error) -> {
                if(!error) {
                    String cookies = CookieManager.getInstance().getCookie(homeUrl.toString());
                    if( cookies == null ) return;

                    new HsaInvestmentLogoutTask(homeUrl, jwt, cookies).execute();
                }
            });
        });

    }

    /**
     * Runs the logout GET off the main thread. It carries both the bearer token and the WebView's
     * cookie string, so the server can identify the session.
     */
    private static class HsaInvestmentLogoutTask extends AsyncTask<Void,Void,Void> {

        private final Uri uri;
        private final String accessToken;
        private final String cookie;

        private HsaInvestmentLogoutTask(Uri uri, String accessToken, String cookie){
            this.uri = uri;
            this.accessToken = accessToken;
            this.cookie = cookie;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                HttpsURLConnection connection = HttpsConnections.openConnection(uri);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", AuthHeaders.bearerAuth(accessToken));
                connection.setRequestProperty("Cookie",cookie);

                connection.connect();
                // Reading the response message waits for the server's reply; its value is ignored.
                // An IOException is only printed, so the caller never learns whether the logout
                // worked.
                connection.getResponseMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private void LoadErrorText() {
        // The message is HTML-escaped so that any markup characters in the string show as text. It
        // replaces whatever page was loading.
        webView.loadData(TextUtils.htmlEncode(getString(R.string.hsainvestments_errormessage)), "text/html", null);
    }

    public static void flushCookies()
    {
        // Clears cookies for every site, not just the portal. Removal runs asynchronously with no
        // callback, and flush writes the current cookie state to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hsainvestments, container, false);
        bindScreen();

        MaterialButton backButton = view.findViewById(R.id.button_hsainvestments_back);
        colorManager.styleButton(backButton);
        // The back button only works inside HomeActivity; in any other host it is hidden.
        if (getActivity() instanceof HomeActivity) {
            backButton.setOnClickListener(view -> getActivity().onBackPressed());
        }
        else {
            backButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null context means the fragment is detached, so nothing is stored. The screen is kept
        // even when the view is not inflated yet, but WebView setup then stops.
        if(getContext()==null)
            return;
        this.screen = screen;

        if(view == null)
            return;

        webView = view.findViewById(R.id.webview_hsainvestments);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the portal's pages.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This fires for any failed request the page makes; only a failed main page
                // replaces the page with the error text.
                if (request.isForMainFrame()) {
                    LoadErrorText();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request ) {
                String scheme = request.getUrl().getScheme();
                // Returning false lets the WebView load http and https links itself.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                Context context = view.getContext();
                // A scheme like mailto goes to another app through a view intent. True is returned
                // even when no app can handle it, so the WebView never tries to load that scheme.
                Intent intent = IntentFactory.createViewIntent(request.getUrl());
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        ScreenLoader.load(requireContext(), screenLoader -> {
            Uri uri = screenLoader.getSettings().getHsaInvestmentUri();
            String url = uri == null ? null : uri.toString();
            // isValidUrl returns false for null, so a missing URI also shows the error text.
            if(!URLUtil.isValidUrl(url)) {
                LoadErrorText();
                return;
            }

            TokenManager.getInstance().requestAccessToken(getContext(), (jwt, error) -> {
                if(error) {
                    LoadErrorText();
                    return;
                }

                Map<String, String> headers = new HashMap<>();
                // These headers go only with this first request; later navigation inside the
                // WebView does not carry them.
                headers.put("Authorization", AuthHeaders.bearerAuth(jwt));

                webView.loadUrl(url, headers);
            });
            // This runs as soon as the token is requested, without waiting for the page to load.
            // The portal has no screen of its own: the base would reload a null screen, so only
            // its loading view is hidden.
            getOwningActivity().hideLoadingView();
        });
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "ViewHsaInvestment";
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenList) {
        // The content is a web page, not a list, so there is no adapter or list view.
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    public boolean canGoBack() {
        // Returns false before the WebView is bound, so back handling then falls through to the
        // activity.
        return webView != null && webView.canGoBack();
    }

    @Override
    public void goBack() {
        // Moves one entry back in the WebView history that canGoBack reported.
        webView.goBack();
    }
}
