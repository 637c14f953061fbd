/*
 * Fills a grid with the camera roll's photos. Each cell is an ImageView, either recycled or
 * inflated from item_cameraroll, and Glide loads the item's file into it and crops it to fill the
 * cell.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belsavik.mobilebenefits.rki.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * The camera roll's photos as square thumbnails in a grid, in the order of the list.
 */
public class CameraRollAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<CameraRollItem> items;

    public CameraRollAdapter(Context context, ArrayList<CameraRollItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CameraRollItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the caller's list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and the cast requires the layout's root to be an
        // ImageView.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_cameraroll, parent, false));
        Glide.with(context).load(new File(items.get(position).getFilePath())).centerCrop().into(imageView);
        return imageView;
    }
}
