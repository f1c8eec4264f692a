/*
 * Bridges a WebView file-chooser request to the system document picker and returns the picked
 * content URIs to the page. choose stores the WebView callback in pending and starts the picker.
 * The hosting activity must route the PICK_REQUEST result to result, which clears pending before
 * answering. Before a new callback is stored, cancel answers any earlier one with null. Requests
 * from pages that fail TrustedUrl.isTrusted, from login pages, or in save mode get null at once.
 */
package com.melriza.ssr.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Process;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class UploadController {
    /**
     * Request code the activity matches when it forwards onActivityResult to result.
     */
    static final int PICK_REQUEST = 801;

    private final Activity activity;
    /**
     * Callback waiting for the picker result; null when no chooser is open.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * Kept from choose so result can reject several items when only one was allowed.
     */
    private boolean multiple;

    UploadController(Activity activity) {
        this.activity = activity;
    }

    boolean choose(
            WebView view,
            ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params
    ) {
        // Settles any still-pending chooser with null, so an older callback is not left
        // unanswered.
        cancel();
        if (!TrustedUrl.isTrusted(view.getUrl())
                || TrustedUrl.isLogin(view.getUrl())
                || params.getMode() == FileChooserParams.MODE_SAVE) {
            callback.onReceiveValue(null);
            // Returning true tells the WebView this class has handled the callback, even though it
            // received null.
            return true;
        }
        pending = callback;
        multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        String[] mimeTypes = mimeTypes(params.getAcceptTypes());
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (mimeTypes.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        try {
            activity.startActivityForResult(intent, PICK_REQUEST);
        } catch (RuntimeException exception) {
            // If no picker can be started, the pending callback gets null and the
            // file-not-available toast is shown.
            cancel();
            toast();
        }
        return true;
    }

    void result(int resultCode, Intent data) {
        // pending is cleared before the callback runs, so a repeated or late result finds null and
        // returns.
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onReceiveValue(null);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            // More than one item in single mode, or more than 50 items in any mode, rejects the
            // whole selection.
            if ((!multiple && clipData.getItemCount() > 1) || clipData.getItemCount() > 50) {
                callback.onReceiveValue(null);
                toast();
                return;
            }
            for (int index = 0; index < clipData.getItemCount(); index++) {
                uris.add(clipData.getItemAt(index).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Every picked document must come from another app and be readable
        for (Uri uri : uris) {
            if (!isExternalContentUri(activity, uri)) {
                callback.onReceiveValue(null);
                toast();
                return;
            }
            // Opening a read descriptor proves the document is readable; try-with-resources closes
            // it right away. Any failure rejects the whole selection.
            try (AssetFileDescriptor descriptor = activity.getContentResolver()
                    .openAssetFileDescriptor(uri, "r")) {
                if (descriptor == null) {
                    throw new IllegalArgumentException("Unreadable document");
                }
            } catch (Exception exception) {
                callback.onReceiveValue(null);
                toast();
                return;
            }
        }
        // A result with neither clip data nor a data URI gives an empty list, which is reported as
        // null rather than as an empty array.
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    /**
     * Accepts only content URIs that have an authority and no user-info, and whose provider
     * resolves to an app with a different uid from this process. This refuses the app's own
     * providers.
     */
    static boolean isExternalContentUri(Activity activity, Uri uri) {
        if (uri == null
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || uri.getAuthority() == null
                || uri.getUserInfo() != null) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        ProviderInfo provider = packageManager.resolveContentProvider(uri.getAuthority(), 0);
        return provider != null
                && provider.applicationInfo != null
                && provider.applicationInfo.uid != Process.myUid();
    }

    void cancel() {
        if (pending != null) {
            pending.onReceiveValue(null);
            pending = null;
        }
    }

    private String[] mimeTypes(String[] accepts) {
        Set<String> values = new LinkedHashSet<>();
        if (accepts != null) {
            for (String accept : accepts) {
                if (accept == null) {
                    continue;
                }
                for (String value : accept.split(",")) {
                    String lower = value.trim().toLowerCase(Locale.ROOT);
                    if (lower.startsWith(".")) {
                        lower = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(lower.substring(1));
                    }
                    if (lower != null && lower.matches("[a-z0-9.+*-]+/[a-z0-9.+*-]+")) {
                        values.add(lower);
                    }
                }
            }
        }
        if (values.isEmpty()) {
            values.add("*/*");
        }
        return values.toArray(new String[0]);
    }

    private void toast() {
        Toast.makeText(activity, R.string.file_not_available, Toast.LENGTH_LONG).show();
    }
}
