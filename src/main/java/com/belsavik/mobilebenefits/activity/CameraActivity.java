package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.belsavik.mobilebenefits.fragment.CameraSnapshotFragment;
import com.belsavik.mobilebenefits.rki.R;

import app.intents.AnalyticsTracker;

/**
 * This activity shows the camera snapshot screen in full screen so the user can take a picture
 * of a document.
 */

public class CameraActivity extends BaseNonLoginActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Full screen, with the toolbar and bottom navigation hidden, so the whole display is used
        // for the snapshot.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AnalyticsTracker.getInstance().trackScreen("Camera");
        hideToolbar();
        hideBottomNavigation();

        // Only on first creation; after recreation the FragmentManager restores the earlier
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            if (findViewById(R.id.fragment_container) != null)  // This view must exist to dynamically add the snapshot fragment to
            {
                // The target URI comes from the launching intent and is null when that extra is
                // absent.
                Uri uri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                CameraSnapshotFragment fragment = CameraSnapshotFragment.create(uri);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        }
    }
}
