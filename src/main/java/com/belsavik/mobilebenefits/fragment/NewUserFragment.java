/*
 * Shows a new-user web page inside the fragment's WebView, with a back button below it.
 * onCreateView inflates the layout into the shared view field before binding, because
 * bindScreen(Screen) returns early while that field is null. bindScreen enables JavaScript and
 * registers a bridge object that lets the page finish the host activity. It also installs a client
 * that swaps failed main-frame loads for a generic error message. It then loads the portal URL
 * from the startup bundle, or the error page when no valid URL exists.
 */
package com.belsavik.mobilebenefits.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;

import java.util.List;

import android.text.TextUtils;

public class NewUserFragment extends ScreenBaseFragment {
    class WebAppInterface {
        @JavascriptInterface
        public void closeUsingAndroidJavascriptInterface() {
            // The page can call this after the fragment is detached, when getActivity() is null,
            // so that case does nothing.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Returns early without a context because getString needs the fragment to be attached.
     */
    private void LoadErrorPage(WebView webView) {
        if (getContext() == null) {
            return;
        }

        String message = getString(R.string.all_genericerrormessage);
        // Escapes the text so characters such as < or & in the translated message show literally
        // instead of being read as markup.
        String encodedHtml = TextUtils.htmlEncode(message);
        webView.loadData(encodedHtml, "text/html", null);
    }

    private void loadNewUserBundle(WebView webView) {
        if (webView == null) {
            return;
        }

        NewUserBundle newUserBundle = startupBundleManager.getNewUserBundle();
        String url = (newUserBundle == null) ? null : newUserBundle.newUserPortalUrl;
        // A missing bundle and a null or malformed URL both lead to the error page, since
        // URLUtil.isValidUrl rejects null.
        if (URLUtil.isValidUrl(url)) {
            webView.loadUrl(url);
        } else {
            LoadErrorPage(webView);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void bindScreen(Screen screen) {
        if (getContext() == null) {
            return;
        }

        // The screen is stored before the view check so that a later bind, once the view exists,
        // can use it.
        this.screen = screen;
        if (view == null) {
            return;
        }

        WebView webView = view.findViewById(R.id.webview_newuser);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // The name must match the object name the page script calls.
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidJavascriptInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document replaces the page; failed sub-resources such
                // as images leave it as it is.
                if (request.isForMainFrame()) {
                    LoadErrorPage(webView);
                }
            }
        } );

        loadNewUserBundle(webView);
        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_newuser, container, false);
        bindScreen();

        MaterialButton backButton = view.findViewById(R.id.button_newuser_back);
        colorManager.styleButton(backButton);
        // The back button only works when the host is a HomeActivity; in any other host it is
        // removed from the layout.
        if (getActivity() instanceof HomeActivity) {
            backButton.setOnClickListener((v) -> {
                getActivity().onBackPressed();
            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        return view;
    }

    // Non-static list fragment method implementations
    @Override
    public ListView getListView() {
        // This screen shows no list, so no ListView or adapter is supplied.
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "NewUser";
    }
}
