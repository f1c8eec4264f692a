/*
 * Renders the window with native graphics at a fixed phone size and dumps it for inspection, once
 * on the startup panel and once after home reports loaded; nothing is asserted.
 */
package com.melriza.ssr.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does (README: the start command), lets the renderer report the
 * portal home loaded, prints what the screen shows and writes it to target/screen-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Page page = Page.start();
        show(page, "startup");
        page.load(TrustedUrl.HOME);
        show(page, "loaded");
    }

    private static void show(Page page, String name) throws Exception {
        View decor = page.activity.getWindow().getDecorView();
        // Logs which layer is on top: the status panel, or the WebView and its URL.
        boolean panel = page.activity.findViewById(R.id.status_panel).getVisibility() == View.VISIBLE;
        System.out.println("== " + name + ": " + (panel ? "status panel" : "web page " + page.web().getUrl()));
        texts(decor);
        // The qualifier fixes 411×891 dp at xxhdpi, 3 px per dp, so a full-screen decor gives a
        // bitmap of about 1233×2673 px; drawing it needs the class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream throws if no target folder
        // exists there.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/screen-" + name + ".png");
    }

    private static void texts(View view) {
        // Hidden subtrees are skipped entirely, so text under a GONE panel is not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
