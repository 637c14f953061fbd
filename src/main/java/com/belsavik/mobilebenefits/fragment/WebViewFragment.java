/*
 * Shows a screen's HTML in a WebView instead of a list, so the list-related overrides return null.
 * A screen can arrive directly through bindScreen or from a web service through onCallback, which
 * rebinds only when data is present. The heading sits in the layout's own header, and the back
 * button is wired only when the host is HomeActivity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

import app.intents.AnalyticsTracker;

public class WebViewFragment extends ScreenBaseFragment
        implements WebServiceCallback<Screen> {

    @Override
    public ListView getListView() {
        // This screen has no list view; the layout is a WebView.
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        // There is no list to adapt, so no adapter is created.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_webview, container, false);
        // Renders any screen stored before the view existed.
        bindScreen();

        MaterialButton backButton = view.findViewById(R.id.button_webview_back);
        colorManager.styleButton(backButton);
        // Outside HomeActivity the back button is hidden rather than wired.
        if (getActivity() instanceof HomeActivity) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        else {
            backButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        // The screen is stored before either check, so unlike the list fragments a null screen
        // replaces the stored one.
        this.screen = screen;

        if ((this.view == null)) {
            return;
        }
        if (screen == null) {
            return;
        }

        // A screen view is reported to analytics on every bind, including repeated binds of the
        // same screen.
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        // The HTML content is taken from the first item of the first list.
        List<ScreenList> lists = screen.getClonedLists();
        // Requires at least one list holding at least one item; only that first item's htmlContent
        // is shown.
        String textHtml = lists.get(0).listItems.get(0).htmlContent;
        WebView webView = this.view.findViewById(R.id.webview_webview);
        // The asset base URL lets relative references in the HTML resolve against the app's
        // assets; no history URL is set.
        webView.loadDataWithBaseURL("file:///android_asset", textHtml, "text/html", "utf-8", null);

        this.setHeading();

        // Only ReadOnlyAgreement content gets zoom controls and a 120 percent starting scale.
        if ("ReadOnlyAgreement".equals(screen.content)) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setInitialScale(120);
        }

        // The base class runs after the HTML and heading are in place.
        super.bindScreen(screen);
    }

    /**
     * The heading and subheading show above the HTML, in the layout's own header (this screen has
     * no ListView to take them as a header row); a screen without a heading hides it.
     */
    @Override
    void setHeading() {
        View header = view.findViewById(R.id.linearlayout_lmlheader);
        header.setVisibility(screen.heading == null ? View.GONE : View.VISIBLE);
        colorManager.styleHeaderContainer(header);
        TextView heading = view.findViewById(R.id.textview_lmlheader_heading);
        // The texts are set even when the header is hidden, so a null heading simply leaves the
        // view empty.
        heading.setText(screen.heading);
        colorManager.styleHeading(heading);
        TextView subheading = view.findViewById(R.id.textview_lmlheader_subheading);
        subheading.setText(screen.subheading);
        colorManager.styleSubheading(subheading);
    }

    @Override
    public void onCallback(WebServiceResult<Screen> result) {
        // A result without data is ignored, leaving the currently shown screen in place.
        if ((result.data != null)) {
            Screen screen = result.data;
            this.bindScreen(screen);
        }
    }

}
