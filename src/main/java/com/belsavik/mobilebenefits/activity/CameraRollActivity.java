/*
 * Shows the camera-roll picker fragment and holds values the launching intent supplies: an output
 * URI and an optional confirmation message. It also receives the result of the storage permission
 * request with request code 2. On that result it either builds the fragment's image grid, explains
 * a permanent denial in a dialog, or closes.
 */
package com.belsavik.mobilebenefits.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.CameraRollFragment;
import com.belsavik.mobilebenefits.rki.R;

import app.intents.PermissionHelper;

public class CameraRollActivity extends BaseNonLoginActivity
{
    /**
     * Taken from the intent's MediaStore.EXTRA_OUTPUT extra in onCreate; null when the caller set
     * none.
     */
    public Uri outputUri;
    private CameraRollFragment cameraRollFragment;
    private String confirmationMessage;

    public String getConfirmationMessage()
    {
        return confirmationMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(getString(R.string.cameraroll_title));
        hideBottomNavigation();

        if (findViewById(R.id.fragment_container) != null)
        {
            try
            {
                // After recreation the fragment manager restores the previous fragment into the
                // container; it is removed and replaced in one transaction so the container holds
                // a single fresh instance.
                cameraRollFragment = (CameraRollFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (cameraRollFragment != null)
                {
                    transaction.remove(cameraRollFragment);
                }

                cameraRollFragment = new CameraRollFragment();

                transaction.add(R.id.fragment_container, cameraRollFragment);
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On any failure the field is cleared rather than left pointing at a fragment that
                // was never added.
                cameraRollFragment = null;
            }
        }

        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        confirmationMessage = getIntent().getStringExtra("ExtraConfirmationMessage");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 2:
                // An empty result array means the permission interaction was cancelled; nothing
                // happens then and the screen stays open.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        cameraRollFragment.setupGridView(cameraRollFragment.getView());
                    }
                    else
                    {
                        // When permission is denied and the user chose not to be asked again, a
                        // dialog explains the denial; otherwise the picker closes.
                        if (PermissionHelper.isPermissionPermanentlyDenied(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            PermissionHelper.showPermissionDeniedDialog(this,
                                    permissions[0]);
                        }
                        else
                        {
                            this.finish();
                        }
                    }
                }
                break;
        }
    }
}
