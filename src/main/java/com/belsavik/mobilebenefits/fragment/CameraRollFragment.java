/*
 * Lets the user pick a camera-roll image and copies it to the location the host CameraRollActivity
 * specifies. Images come from a MediaStore query and are shown newest first in a grid, but only if
 * the storage read permission is granted when the view is created. A click opens a yes/no dialog;
 * confirming copies the file and finishes the activity, and RESULT_OK is set only when the copy
 * succeeds. The host must be a CameraRollActivity, because its outputUri and confirmation message
 * are read through casts.
 */
package com.belsavik.mobilebenefits.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import app.adapters.CameraRollAdapter;
import app.adapters.CameraRollItem;
import app.intents.FileUtils;
import app.intents.PermissionHelper;

import com.belsavik.mobilebenefits.activity.CameraRollActivity;
import com.belsavik.mobilebenefits.onclicklistener.CameraRollItemClickListener;
import com.belsavik.mobilebenefits.rki.R;

import paths.PathUtils;

import java.io.File;
import java.util.ArrayList;

public class CameraRollFragment
    extends BaseFragment
{
    /**
     * Null until setupGridView runs; itemSelected indexes into it by grid position, so the adapter
     * and this field must hold the same list.
     */
    private ArrayList<CameraRollItem> mCameraRollItems;

    private ArrayList<CameraRollItem> getCameraRollItems()
    {
        // we read from the external content and look for paths containing '/DCIM/' to indicate the camera roll
        Cursor cursor = this.getContext()
            .getContentResolver()
            .query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE }
                , "_data like '%/DCIM/%' AND (mime_type = 'image/jpeg' OR mime_type = 'image/png' OR mime_type = 'image/gif')"
                , null
                , MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        ArrayList<CameraRollItem> cameraRollItems = new ArrayList<>();

        // Column 0 is the file path and column 1 the MIME type, in projection order; only JPEG,
        // PNG and GIF rows are returned, sorted by DATE_TAKEN with the newest first.
        while (cursor.moveToNext())
        {
            cameraRollItems.add(new CameraRollItem(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();

        return cameraRollItems;
    }

    /**
     * Three columns when the landscape_only boolean resource is true, two otherwise.
     */
    private int getGridViewColumnCount()
    {
        if (getResources().getBoolean(R.bool.landscape_only))
        {
            return 3;
        }
        else
        {
            return 2;
        }
    }

    @Override
    public String getAnalyticsScreenKey()
    {
        return "ImageGallery";
    }

    private void saveImageAndFinishSuccessfully(CameraRollItem cameraRollItem)
    {
        // The target path is built from the activity's outputUri path and the item's MIME type.
        String outputFilePath = PathUtils.buildFilePath(((CameraRollActivity)getActivity()).outputUri.getPath(), cameraRollItem.getMimeType());
        // The boolean returned by copyFile picks the branch; on failure the activity is finished
        // from the dialog's OK button, and this code sets no result.
        if (FileUtils.copyFile(new File(cameraRollItem.getFilePath()), new File(outputFilePath)))
        {
            // the image was copied, so finish with a success result code
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        else
        {
            // show an error dialog and finish once it is confirmed
            new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.all_titleerror))
                .setMessage(getString(R.string.cameraroll_dialogerrormessage))
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> getActivity().finish())
                .setCancelable(false)
                .show();
        }
    }

    /**
     * position is the clicked grid position; the copy happens only after the user confirms, and
     * the negative button just dismisses the dialog.
     */
    public void itemSelected(final int position)
    {
        new AlertDialog.Builder(getContext())
            .setMessage(((CameraRollActivity)getActivity()).getConfirmationMessage())
            .setPositiveButton(getString(R.string.all_dialogyes)
                , (DialogInterface dialog, int which) ->
                {
                    saveImageAndFinishSuccessfully(mCameraRollItems.get(position));
                })
            .setNegativeButton(getString(R.string.all_dialogno), null)
            .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_cameraroll, container, false);

        // set up the grid only when the storage read permission is granted
        if (PermissionHelper.checkOrRequestPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            setupGridView(rootView);
        }

        return rootView;
    }

    public void setupGridView(View view)
    {
        // Reloads the items and passes the same list to the adapter, so grid positions match
        // indexes in mCameraRollItems.
        mCameraRollItems = getCameraRollItems();
        GridView gridView = ((GridView)view.findViewById(R.id.gridview_cameraroll));
        gridView.setNumColumns(getGridViewColumnCount());
        gridView.setAdapter(new CameraRollAdapter(getContext(), mCameraRollItems));
        gridView.setOnItemClickListener(new CameraRollItemClickListener(this));
    }

}
