/*
 * Shows a PDF as a vertical list with one bitmap row per page, drawn on demand from a PdfRenderer
 * that the caller opens, owns and must keep open while the list is shown. The row count is the
 * renderer's page count. Each bind opens its page, renders it at screen width into a new bitmap
 * and closes the page again. Accessibility text is set separately when a row is attached, with a
 * 1-based page number.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;

public class PdfPagesAdapter extends RecyclerView.Adapter<PdfPagesAdapter.PdfPageViewHolder> {
    private final Context context;
    private final PdfRenderer renderer;

    public PdfPagesAdapter(Context context, PdfRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    @Override
    public PdfPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View item = layoutInflater.inflate(R.layout.item_pdf, parent, false);

        return new PdfPageViewHolder(item);
    }

    @Override
    public void onViewAttachedToWindow(PdfPageViewHolder holder) {
        // Pages are numbered from 1, so the row at position 0 is described as page 1.
        String format = context.getString(R.string.pdf_itemcontentdescription, holder.getBindingAdapterPosition() + 1);
        holder.pageImage.setContentDescription(format);
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return renderer.getPageCount();
    }

    @Override
    public void onBindViewHolder(PdfPageViewHolder holder, int position) {
        PdfRenderer.Page page = renderer.openPage(position);

        // Render the page at full screen width, keeping its aspect ratio
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Multiplying before dividing keeps integer precision. A 612 x 792 page at 1080 px wide
        // gives 792 * 1080 / 612 = 1397 px high, since the fraction is truncated.
        int height = page.getHeight() * width / page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so a white fill gives pages that paint
        // no background of their own a white page.
        bitmap.eraseColor(Color.WHITE);

        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        holder.pageImage.setImageBitmap(bitmap);
        // PdfRenderer allows only one open page at a time, so this page must be closed before the
        // next bind calls openPage.
        page.close();
    }

    class PdfPageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView pageImage;

        PdfPageViewHolder(View itemView) {
            super(itemView);

            this.pageImage = itemView.findViewById(R.id.imageview_pdf);
        }
    }
}
