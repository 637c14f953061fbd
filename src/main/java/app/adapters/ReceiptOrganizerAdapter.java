/*
 * RecyclerView adapter for a receipt list that mixes section headers with document rows. addItem
 * appends rows. getItemViewType returns 0 for a header, 2 for a document whose MIME type is
 * exactly "application/pdf", and 1 for any other document. onCreateViewHolder builds the matching
 * holder, and onBindViewHolder delegates through BaseViewHolder.bind. Both document holders check
 * the URI when they bind. The image holder first asks CredentialsHelper for credentials, then
 * loads the thumbnail with Glide from the callback.
 */
package app.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;

import androidx.core.util.Preconditions;
import util.ThumbnailSource;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;

import app.intents.ColorManager;
import app.intents.FragmentHelper;
import utils.CredentialsHelper;

public class ReceiptOrganizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The rows in display order, despite the field's name. Each entry is expected to be a
     * HeaderItem or a DocumentItem, because getItemViewType casts every non-header to
     * DocumentItem.
     */
    private final ArrayList<Object> listener;
    /**
     * The ColorManager, despite the field's name; only header rows use it for styling.
     */
    private final ColorManager items;

    public ReceiptOrganizerAdapter(ColorManager colorManager) {
        this.items = colorManager;
        listener = new ArrayList<>();
    }

    /**
     * Throws NullPointerException when the URI is null and IllegalArgumentException when its
     * scheme is not https. For example, an "http" URI fails here. The check runs at bind time, so
     * a bad item fails when its row is shown, not when it is added.
     */
    private static void validateUri(DocumentItem documentItem) {
        Preconditions.checkNotNull(documentItem.uri, "Uri\u00a0must\u00a0not\u00a0be\u00a0null");
        Preconditions.checkArgument("https".equals(documentItem.uri.getScheme()), "only https connections are permitted");
    }

    /**
     * Takes any Object, but only HeaderItem or DocumentItem can be shown later. The notified
     * position is size() - 1 after the append, which is the new last index.
     */
    public void addItem(Object obj) {
        listener.add(obj);
        notifyItemInserted(listener.size() - 1);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public boolean isHeaderAt(int i8) {
        return listener.get(i8) instanceof HeaderItem;
    }

    @Override
    public int getItemCount() {
        return listener.size();
    }

    @Override
    public int getItemViewType(int i8) {
        if (isHeaderAt(i8)) {
            return 0;
        }
        // A null or non-matching MIME type, such as "image/jpeg", falls through to 1, so the row
        // gets a thumbnail.
        return "application/pdf".equals(((DocumentItem) listener.get(i8)).mimeType) ? 2 : 1;
    }

    /**
     * Every holder built below extends BaseViewHolder. The item cast fails with ClassCastException
     * if something other than a ReceiptItem was added.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i8) {
        ((BaseViewHolder) viewHolder).bind((ReceiptItem) listener.get(i8));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i8) {
        // Types 0, 1 and 2 must match what getItemViewType returns. Any other value throws.
        if (i8 == 0) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_receiptorganizerheader, viewGroup, false), items);
        }
        if (i8 == 1) {
            return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_receiptorganizerimage, viewGroup, false));
        }
        if (i8 == 2) {
            return new PdfViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_receiptorganizerpdf, viewGroup, false));
        }
        throw new IllegalArgumentException("Unknown view type");
    }

    static class HeaderViewHolder extends BaseViewHolder {
        private final ColorManager handler;

        HeaderViewHolder(View view, ColorManager colorManager) {
            super(view);
            this.handler = colorManager;
        }

        @Override
        void bind(ReceiptItem receiptItem) {
            HeaderItem headerItem = (HeaderItem) receiptItem;
            // The header layout's root view must itself be a TextView, because itemView is cast
            // directly.
            this.handler.styleCardTitle((TextView) itemView);
            ((TextView) itemView).setText(headerItem.title);
        }
    }

    static class ImageViewHolder extends BaseViewHolder {
        private final TextView label;
        private final ImageView thumbnail;
        private final ImageView usedIcon;

        ImageViewHolder(View view) {
            super(view);
            this.thumbnail = itemView.findViewById(R.id.imageview_receiptorganizeritem_thumbnail);
            this.usedIcon = itemView.findViewById(R.id.imageview_receiptorganizeritem_usedreceipt);
            this.label = itemView.findViewById(R.id.textview_receiptorganizeritem_label);
        }

        /**
         * When z7 is true, any image Glide put in this ImageView is cleared, so a recycled row
         * shows no old thumbnail. Otherwise ThumbnailSource builds the request headers from the
         * two strings, and the URI is loaded with those headers, full disk caching and a center
         * crop.
         */
        private void loadThumbnail(DocumentItem documentItem, String str, String str2, boolean z7) {
            if (z7) {
                Glide.with(itemView.getContext()).clear(this.thumbnail);
            } else {
                LazyHeaders.Builder headersBuilder = ThumbnailSource.createHeadersBuilder(itemView.getContext(), str, str2);
                Glide.with(itemView.getContext()).load(new GlideUrl(documentItem.uri.toString(), headersBuilder.build())).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(this.thumbnail);
            }
        }

        private static void onItemClicked(DocumentItem documentItem, View view) {
            documentItem.callback.onAction();
        }

        @Override
        void bind(ReceiptItem receiptItem) {
            DocumentItem documentItem = (DocumentItem) receiptItem;
            validateUri(documentItem);
            // The thumbnail loads from the callback given to requestWithCredentials. When it
            // passes null credentials, a null authorization value reaches the header builder.
            CredentialsHelper.requestWithCredentials(this.itemView.getContext(), FragmentHelper.getInstance(this.itemView.getContext()), documentItem.uri.toString(),
                    (credentials, str2, z7) -> loadThumbnail(documentItem, credentials == null ? null : credentials.authorization, str2, z7));
            // 0 and 8 are View.VISIBLE and View.GONE. The used marker shows only for used
            // documents.
            this.usedIcon.setVisibility(documentItem.used ? 0 : 8);
            this.label.setText(documentItem.label);
            // TextUtils.isEmpty is true for null or "", so such a label takes no space in the row.
            this.label.setVisibility(TextUtils.isEmpty(documentItem.label) ? 8 : 0);
            this.itemView.setOnClickListener(view -> onItemClicked(documentItem, view));
        }
    }

    /**
     * Holder for PDF rows. It has no thumbnail, so there is no credential request or Glide load.
     * The used marker, label and click handling work as in the image holder.
     */
    static class PdfViewHolder extends BaseViewHolder {
        private final TextView label;
        private final ImageView usedIcon;

        PdfViewHolder(View view) {
            super(view);
            this.usedIcon = itemView.findViewById(R.id.imageview_receiptorganizeritem_usedreceipt);
            this.label = itemView.findViewById(R.id.textview_receiptorganizeritem_label);
        }

        private static void onItemClicked(DocumentItem documentItem, View view) {
            documentItem.callback.onAction();
        }

        @Override
        void bind(ReceiptItem receiptItem) {
            DocumentItem documentItem = (DocumentItem) receiptItem;
            validateUri(documentItem);
            this.usedIcon.setVisibility(documentItem.used ? 0 : 8);
            this.label.setText(documentItem.label);
            this.label.setVisibility(TextUtils.isEmpty(documentItem.label) ? 8 : 0);
            this.itemView.setOnClickListener(view -> onItemClicked(documentItem, view));
        }
    }

    /**
     * Runs when a document row is tapped.
     */
    public interface ItemActionCallback {
        void onAction();
    }

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }

        abstract void bind(ReceiptItem receiptItem);
    }

    /**
     * Constructor arguments are, in order: URI, tap callback, used flag, label and MIME type. The
     * MIME type decides between the image and PDF layouts.
     */
    public static class DocumentItem extends ReceiptItem {
        private final ItemActionCallback callback;
        private final String label;
        private final String mimeType;
        private final Uri uri;
        private final boolean used;

        public DocumentItem(Uri uri, ItemActionCallback itemActionCallback, boolean z7, String str, String str2) {
            this.uri = uri;
            this.callback = itemActionCallback;
            this.used = z7;
            this.label = str;
            this.mimeType = str2;
        }
    }

    public static class HeaderItem extends ReceiptItem {
        private final String title;

        public HeaderItem(String str) {
            this.title = str;
        }
    }

    /**
     * Empty common base class, so header and document items can share the bind signature.
     */
    public static class ReceiptItem {
    }
}
