/*
 * A web view whose long-press menu offers actions for the element pressed. For an image it adds an
 * item that opens the image as an attachment; for a link it adds items that copy the address to
 * the clipboard or open it with ACTION_VIEW. The pressed URI comes from the hit-test result and is
 * shared by one click handler that switches on the item id. Items are added only while the app's
 * webviewCache.db database file exists; otherwise the menu keeps only what the superclass adds.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;

import java.io.File;
import java.net.URI;

public class MkWebView extends WebView {
    private final static int ID_SAVEIMAGE = 1;
    private final static int ID_VIEWIMAGE = 2;
    private final static int ID_SAVELINK = 3;
    private final static int ID_SHARELINK = 4;

    /**
     * Kept from construction for the attachment opener and the database path lookup.
     */
    private Context mContext = null;

    public MkWebView(Context context) {
        super(context);
        mContext = context;
    }

    public MkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // The hit-test result describes the element under the last touch; getExtra holds the image
        // source or the link target.
        HitTestResult result = getHitTestResult();
        if (result == null)
            return;
        final String uri = result.getExtra();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case ID_VIEWIMAGE: {
                    // Only local file URIs are opened; any other image address makes the item do
                    // nothing. A malformed URI, or one that File cannot accept, throws and shows
                    // an error toast.
                    if (uri != null && uri.startsWith("file")) {
                        try {
                            File f = new File(URI.create(uri));
                            Inote.instance.openAttachFile(f, mContext);
                        } catch (Exception e) {
                            Toast.makeText(
                                    MkWebView.this.getContext(),
                                    MkWebView.this
                                            .getResources()
                                            .getString(
                                                    R.string.open_webview_file_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                    break;
                case ID_SAVELINK: {
                    try {
                        ClipboardManager cmb = (ClipboardManager) MkWebView.this
                                .getContext().getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                        // Only Error is caught here, and it is reported with a toast.
                        cmb.setText(uri);
                    } catch (Error e) {
                        Toast.makeText(
                                MkWebView.this.getContext(),
                                MkWebView.this.getResources().getString(
                                        R.string.copy_text_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                    break;
                case ID_SHARELINK: {
                    try {
                        // A failure to start an activity, such as no app handling the URI, is
                        // ignored.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        MkWebView.this.getContext()
                                .startActivity(browserIntent);
                    } catch (Exception e1) {

                    }
                }
                    break;
                }
                // Returning true marks the click as handled.
                return true;
            }
        };
        // Image items are added for IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE, and link items for
        // ANCHOR_TYPE and SRC_ANCHOR_TYPE; other types add nothing.
        File cacheFile = mContext.getDatabasePath("webviewCache.db");
        if ((result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && cacheFile.exists()) {
            // Menu options for an image.
            // Let the user open the image.
            menu.add(
                    0,
                    ID_VIEWIMAGE,
                    0,
                    getResources().getString(
                            com.quararex.inote.lenovo.R.string.open))
                    .setOnMenuItemClickListener(handler);
        } else if ((result.getType() == HitTestResult.ANCHOR_TYPE || result
                .getType() == HitTestResult.SRC_ANCHOR_TYPE) && cacheFile.exists()) {
            // Menu options for a hyperlink.
            // Let the user copy the target URI.
            menu.add(
                    0,
                    ID_SAVELINK,
                    0,
                    getResources().getString(
                            com.quararex.inote.lenovo.R.string.copy_text_to_poast))
                    .setOnMenuItemClickListener(handler);
            // Let the user open the link in a browser
            menu.add(
                    0,
                    ID_SHARELINK,
                    0,
                    getResources().getString(
                            com.quararex.inote.lenovo.R.string.open_link_at_url))
                    .setOnMenuItemClickListener(handler);
        }
    }

}
