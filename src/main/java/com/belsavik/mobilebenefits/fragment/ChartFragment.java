/*
 * Shows a server-supplied chart as HTML in a JavaScript-enabled WebView, loading its chart scripts
 * from the app's bundled assets.
 */
package com.belsavik.mobilebenefits.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.chart.Chart;

public class ChartFragment extends BaseFragment {

    private Chart chart;

    /**
     * chart is assigned only in onCreateView, so getAnalyticsScreenKey depends on the view having
     * been created first.
     */
    private static final String ARG_CHART = "ARG_CHART";
    /**
     * Stores the Chart as a Serializable argument, which onCreateView reads back.
     */
    public static ChartFragment getInstance(Chart chart) {
        final ChartFragment fragment = new ChartFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_CHART, chart);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getAnalyticsScreenKey() {
        return chart.analyticsScreenName;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        chart = (Chart) getArguments().getSerializable(ARG_CHART);

        String html = chart.htmlTemplate;
        // Plain substring replacement points every mention of the two script files at the copies
        // in the app's assets.
        html = html.replace("highcharts.js", "file:///android_asset/highcharts.js").replace("jquery.min.js", "file:///android_asset/jquery.min.js");

        final WebView webView = view.findViewById(R.id.webview_chart);
        webView.getSettings().setJavaScriptEnabled(true);
        // With the asset base URL, other relative references in the template also resolve against
        // the assets folder; no history URL is given.
        webView.loadDataWithBaseURL("file:///android_asset", html, "text/html", "utf-8", null);
        return view;
    }
}
