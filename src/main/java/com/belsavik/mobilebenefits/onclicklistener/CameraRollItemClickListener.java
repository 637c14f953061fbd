package com.belsavik.mobilebenefits.onclicklistener;

import android.view.View;
import android.widget.AdapterView;

import com.belsavik.mobilebenefits.fragment.CameraRollFragment;

/**
 * A tap on a camera roll photo asks the fragment to confirm that photo.
 */
public class CameraRollItemClickListener implements AdapterView.OnItemClickListener {
    private final CameraRollFragment fragment;

    public CameraRollItemClickListener(CameraRollFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.itemSelected(position);
    }
}
