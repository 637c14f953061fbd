package com.belsavik.mobilebenefits.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.rki.R;

/**
 * An activity that shows one fragment (a disclaimer to accept, the HSA accounts). The subclass
 * sets a layout with a fragment_container and then calls initLayout.
 */
public abstract class FragmentContainerActivity extends BaseNonLoginActivity {

    /** The fragment this activity shows, with its arguments. */
    protected abstract Fragment createFragment();

    /**
     * Adds the fragment on first creation only: a recreated activity has it back from its fragment
     * manager.
     */
    protected void initLayout(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }
}
