package com.belsavik.mobilebenefits;

import android.widget.ProgressBar;

import com.belsavik.mobilebenefits.webservice.LoadingIndicator;

/**
 * Moves the progress bar of a loading view as an upload reports progress. The bar may be set
 * later (or again, when the view is recreated); until then progress is dropped.
 */
public class ProgressBarUpdateHandler implements LoadingIndicator {

    private ProgressBar progressBar;

    public ProgressBarUpdateHandler(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(int percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }
}
