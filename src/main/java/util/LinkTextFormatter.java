package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.core.text.HtmlCompat;

import utils.BarcodeUtils;

/**
 * Turns a server text in HTML (a disclaimer, a help text) into text with links the user can tap
 * (with LinkMovementMethod on the view). A link opens in the browser; a service path ("/portal/x")
 * is first resolved against the service URL.
 */
public final class LinkTextFormatter {

    private LinkTextFormatter() {
    }

    public static CharSequence format(String html, Activity activity) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            Uri uri = BarcodeUtils.resolveUri(Uri.parse(link.getURL()));
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            int flags = text.getSpanFlags(link);
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }, start, end, flags);
        }
        return text;
    }
}
