/*
 * Mediates WebView camera, microphone and geolocation requests. Each request must pass
 * WebPermissionPolicy.trusted, is explained in a dialog, and, if Android runtime permissions are
 * missing, leads to a permission request whose outcome the activity must forward to result. Only
 * one request is held at a time: a new request, a refusal or a dialog dismissal calls cancel,
 * which refuses the pending one. The generation counter and the page URL captured in document let
 * late dialog clicks and permission results see that their request is gone. page supplies the
 * WebView's current URL at each check.
 */
package com.melriza.ssr.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

final class WebPermissionController {
    /**
     * Both request codes are nonzero, so a runtimeRequest of 0 can mean nothing is outstanding.
     */
    private static final int MEDIA_REQUEST = 807;
    private static final int LOCATION_REQUEST = 808;

    private final Activity activity;
    private final Supplier<String> page;
    private PermissionRequest media;
    private String[] resources;
    private GeolocationPermissions.Callback location;
    private String origin;
    private String document;
    private AlertDialog explanation;
    /**
     * Incremented by every cancel, and captured when a dialog opens or a runtime request starts.
     */
    private long generation;
    /**
     * Code of the outstanding Android permission request, or 0. While it is nonzero, new web
     * requests are denied outright.
     */
    private int runtimeRequest;
    private long runtimeGeneration;

    WebPermissionController(Activity activity, Supplier<String> page) {
        this.activity = activity;
        this.page = page;
    }

    void media(PermissionRequest request) {
        String requestOrigin = request.getOrigin().toString();
        String[] requested = WebPermissionPolicy.resources(request.getResources());
        // Denies without a dialog when the activity is closing, a runtime request is outstanding,
        // the page or origin fails the policy, or no allowed resource is left.
        if (activity.isFinishing()
                || activity.isDestroyed()
                || runtimeRequest != 0
                || !WebPermissionPolicy.trusted(page.get(), requestOrigin)
                || requested.length == 0) {
            request.deny();
            return;
        }
        // Refuses any earlier request and bumps generation before this request is stored.
        cancel();
        media = request;
        document = page.get();
        origin = requestOrigin;
        resources = requested;
        boolean video = contains(WebPermissionPolicy.VIDEO);
        boolean audio = contains(WebPermissionPolicy.AUDIO);
        // Video with audio picks the combined message, and video alone picks the camera message.
        // Otherwise the filtered list holds only audio, so the microphone message fits.
        int message = video && audio ? R.string.web_camera_microphone
                : video ? R.string.web_camera : R.string.web_microphone;
        explain(message, () -> {
            List<String> missing = new ArrayList<>();
            // Only Android permissions not yet held are requested. If all are held, the request is
            // settled at once.
            if (contains(WebPermissionPolicy.VIDEO) && !granted(Manifest.permission.CAMERA)) {
                missing.add(Manifest.permission.CAMERA);
            }
            if (contains(WebPermissionPolicy.AUDIO)
                    && !granted(Manifest.permission.RECORD_AUDIO)) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            if (missing.isEmpty()) {
                finishMedia();
            } else {
                requestRuntime(missing.toArray(new String[0]), MEDIA_REQUEST);
            }
        });
    }

    void location(String requestOrigin, GeolocationPermissions.Callback callback) {
        if (activity.isFinishing()
                || activity.isDestroyed()
                || runtimeRequest != 0
                || !WebPermissionPolicy.trusted(page.get(), requestOrigin)) {
            // retain is false, so the WebView does not remember the refusal.
            callback.invoke(requestOrigin, false, false);
            return;
        }
        cancel();
        location = callback;
        origin = requestOrigin;
        document = page.get();
        explain(R.string.web_location, () -> {
            if (hasLocation()) {
                finishLocation();
            } else {
                requestRuntime(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_REQUEST);
            }
        });
    }

    private void explain(int message, Runnable allow) {
        // The generation ties the dialog to the request that opened it
        long expected = generation;
        explanation = new AlertDialog.Builder(activity)
                .setTitle(R.string.web_permission_title)
                .setMessage(message)
                .setNegativeButton(R.string.web_deny, (dialog, which) -> cancel())
                .setPositiveButton(R.string.web_allow, (dialog, which) -> {
                    // Cleared first so that clearPending, reached through cancel or finish, does
                    // not dismiss this closing dialog again.
                    explanation = null;
                    // Besides the generation match, the same page must still be showing and still
                    // pass the policy; otherwise the request is refused.
                    if (generation == expected && current()) {
                        allow.run();
                    } else {
                        cancel();
                    }
                })
                .setOnCancelListener(dialog -> cancel())
                .create();
        explanation.show();
    }

    private void requestRuntime(String[] values, int request) {
        // Rechecks the page before prompting, because the dialog may have outlived it.
        if (!current()) {
            cancel();
            return;
        }
        runtimeRequest = request;
        runtimeGeneration = generation;
        try {
            activity.requestPermissions(values, request);
        } catch (RuntimeException exception) {
            // If the activity cannot start the request, runtimeRequest is reset so later web
            // requests are not blocked, and the stored request is refused.
            runtimeRequest = 0;
            cancel();
        }
    }

    void result(int request) {
        // Results for another code, or arriving when nothing is outstanding, are ignored.
        if (request != runtimeRequest || runtimeRequest == 0) {
            return;
        }
        runtimeRequest = 0;
        // A cancel during the system prompt changes generation, and navigation changes the page.
        // In either case the stored request is refused instead of settled.
        if (runtimeGeneration != generation || !current()) {
            cancel();
            return;
        }
        if (request == MEDIA_REQUEST) {
            // finishMedia checks the grants again, so a refusal in the system dialog ends in deny.
            finishMedia();
        } else if (request == LOCATION_REQUEST) {
            finishLocation();
        }
    }

    private void finishMedia() {
        PermissionRequest request = media;
        String[] requested = resources;
        // Grants only while the page still matches and each requested capture type has its Android
        // permission.
        boolean allow = current()
                && (!contains(WebPermissionPolicy.VIDEO) || granted(Manifest.permission.CAMERA))
                && (!contains(WebPermissionPolicy.AUDIO)
                || granted(Manifest.permission.RECORD_AUDIO));
        // Runs after allow is computed, because contains reads the resources field that this
        // clears.
        clearPending();
        if (request != null) {
            if (allow) {
                request.grant(requested);
            } else {
                request.deny();
            }
        }
    }

    private void finishLocation() {
        GeolocationPermissions.Callback callback = location;
        String requestOrigin = origin;
        // Either coarse or fine location is enough.
        boolean allow = current() && hasLocation();
        clearPending();
        if (callback != null) {
            callback.invoke(requestOrigin, allow, false);
        }
    }

    private boolean hasLocation() {
        return granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean contains(String resource) {
        if (resources != null) {
            for (String value : resources) {
                if (resource.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only while the activity lives, the WebView shows exactly the URL captured when the
     * request arrived, and that URL and the stored origin still pass the policy.
     */
    private boolean current() {
        return !activity.isFinishing()
                && !activity.isDestroyed()
                && document != null
                && document.equals(page.get())
                && WebPermissionPolicy.trusted(page.get(), origin);
    }

    /**
     * Called when the WebView withdraws a media request. media is nulled first, so cancel does not
     * call deny on the withdrawn request.
     */
    void cancelled(PermissionRequest request) {
        if (media == request) {
            media = null;
            cancel();
        }
    }

    /**
     * Acts only when a location request is pending; cancel then answers it with a refusal.
     */
    void cancelLocation() {
        if (location != null) {
            cancel();
        }
    }

    /**
     * The old request, callback and origin are copied out, then state is cleared, and only after
     * that are they refused.
     */
    void cancel() {
        generation++;
        PermissionRequest oldMedia = media;
        GeolocationPermissions.Callback oldLocation = location;
        String oldOrigin = origin;
        clearPending();
        if (oldMedia != null) {
            oldMedia.deny();
        }
        if (oldLocation != null) {
            oldLocation.invoke(oldOrigin, false, false);
        }
    }

    private void clearPending() {
        media = null;
        location = null;
        origin = null;
        document = null;
        resources = null;
        // Dismisses any open explanation dialog and forgets it.
        if (explanation != null) {
            AlertDialog old = explanation;
            explanation = null;
            old.dismiss();
        }
    }
}
