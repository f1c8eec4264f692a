/*
 * Builds, in code, a card that shows an update download's stage, percentage, byte count and three
 * step labels, with a circular Dial drawn around a logo. Callers push each new UpdateProgressState
 * through render, which restyles every widget for that stage and keeps the state. failure switches
 * the same widgets to an error display that reuses the last rendered state. The primary button
 * runs retry after failure and install only when the kept state is READY, so its action depends on
 * whether render or failure ran last.
 */
package com.melriza.ssr.mobile.update;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melriza.ssr.mobile.R;

import java.util.Locale;

final class UpdateProgressView extends LinearLayout {
    private final TextView version;
    private final TextView title;
    private final TextView description;
    private final TextView percentage;
    private final TextView bytes;
    private final TextView[] steps = new TextView[3];
    private final ProgressBar bar;
    private final Button primary;
    private final Dial dial;
    private final Runnable install;
    private final Runnable retry;
    /**
     * Last state passed to render. It is null until the first render, and both failure and the
     * click handler check for that.
     */
    private UpdateProgressState state;
    /**
     * Set by failure and cleared by every render; it decides whether the primary button retries or
     * installs.
     */
    private boolean failed;

    UpdateProgressView(Context context, String currentVersion, Runnable install, Runnable retry, Runnable close) {
        super(context);
        this.install = install;
        this.retry = retry;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(dp(24), dp(24), dp(24), dp(18));
        GradientDrawable card = new GradientDrawable();
        card.setColor(context.getColor(R.color.bar));
        card.setCornerRadius(dp(24));
        setBackground(card);

        TextView brand = text("ACME MOBILE", 14, R.color.ink, true);
        brand.setLetterSpacing(0.1f);
        addView(brand);

        version = text(context.getString(R.string.update_version_label, currentVersion),
                12, R.color.muted, false);
        addView(version, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 6));

        FrameLayout emblem = new FrameLayout(context);
        dial = new Dial(context);
        emblem.addView(dial, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        emblem.addView(logo, new FrameLayout.LayoutParams(dp(90), dp(90), Gravity.CENTER));
        addView(emblem, row(dp(118), dp(118), 20));

        title = text("", 21, R.color.ink, true);
        // The polite live region lets accessibility services announce title changes as the stage
        // moves on.
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(title, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 16));

        description = text("", 14, R.color.muted, false);
        description.setLineSpacing(dp(3), 1f);
        addView(description, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 8));

        percentage = text("", 32, R.color.ink, true);
        percentage.setId(R.id.update_progress_percent);
        addView(percentage, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 18));

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A 0..1000 range lets the bar take permille values, giving finer steps than whole
        // percents.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(context.getColor(R.color.accent)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(context.getColor(R.color.divider)));
        bar.setIndeterminateTintList(ColorStateList.valueOf(context.getColor(R.color.accent)));
        addView(bar, row(LayoutParams.MATCH_PARENT, dp(8), 8));

        bytes = text("", 13, R.color.muted, false);
        bytes.setId(R.id.update_progress_bytes);
        addView(bytes, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10));

        LinearLayout stepRow = new LinearLayout(context);
        stepRow.setOrientation(HORIZONTAL);
        // Label order matches the active index in render: 0 is download, 1 is verify, 2 is
        // install.
        int[] labels = {R.string.update_step_download, R.string.update_step_verify, R.string.update_step_install};
        for (int i = 0; i < steps.length; i++) {
            steps[i] = text(context.getString(labels[i]), 12, R.color.muted, true);
            // Zero width with weight 1 gives the three labels equal shares of the row.
            stepRow.addView(steps[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(stepRow, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 22));

        primary = new Button(context);
        primary.setId(R.id.update_progress_install);
        primary.setAllCaps(false);
        primary.setBackgroundTintList(ColorStateList.valueOf(
                context.getColor(R.color.accent)));
        primary.setTextColor(context.getColor(R.color.brand_white));
        primary.setText(R.string.update_install_ready);
        // Stays hidden until render reaches READY, or until failure shows it as a retry button.
        primary.setVisibility(GONE);
        // failed is checked first, so a retry is offered even if the kept state is READY. In every
        // other case a click does nothing.
        primary.setOnClickListener(v -> {
            if (failed) retry.run();
            else if (state != null && state.stage == UpdateProgressState.Stage.READY) {
                install.run();
            }
        });
        addView(primary, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 16));

        Button exit = new Button(context, null, android.R.attr.borderlessButtonStyle);
        exit.setAllCaps(false);
        exit.setText(R.string.update_close);
        exit.setTextSize(13);
        exit.setOnClickListener(v -> close.run());
        addView(exit, row(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 6));
    }

    void render(UpdateProgressState next) {
        state = next;
        failed = false;
        boolean downloading = next.stage == UpdateProgressState.Stage.DOWNLOADING;
        boolean verifying = next.stage == UpdateProgressState.Stage.VERIFYING;
        boolean ready = next.stage == UpdateProgressState.Stage.READY;
        boolean preparing = next.stage == UpdateProgressState.Stage.PREPARING;
        String nextTitle = getContext().getString(ready ? R.string.update_ready_title
                : verifying ? R.string.update_verifying_title
                : downloading ? R.string.update_downloading : R.string.update_connecting_title);
        // Text is set only when it differs, so repeated DOWNLOADING renders leave the title
        // untouched on each progress tick.
        if (!TextUtils.equals(title.getText(), nextTitle)) title.setText(nextTitle);
        String nextDescription = getContext().getString(ready ? R.string.update_ready_body
                : verifying ? R.string.update_verifying_body
                : downloading ? R.string.update_receiving_body : R.string.update_connecting_body);
        if (!TextUtils.equals(description.getText(), nextDescription)) description.setText(nextDescription);
        // PREPARING shows a dash, VERIFYING a completion message at smaller size, READY a check
        // mark, and DOWNLOADING the whole percent.
        percentage.setText(preparing ? "—"
                : verifying ? getContext().getString(R.string.update_download_complete)
                : ready ? "✓"
                : getContext().getString(R.string.update_percent, next.percent()));
        percentage.setTextSize(verifying ? 17 : 32);
        // PREPARING and VERIFYING carry no byte progress to show, so the bar spins and its
        // progress value is left as is. setProgress animates only when system animators are
        // enabled.
        bar.setIndeterminate(preparing || verifying);
        if (!preparing && !verifying) {
            bar.setProgress(next.permille(), ValueAnimator.areAnimatorsEnabled());
        }
        // Set on every render, so during PREPARING the description reads as zero percent.
        bar.setContentDescription(getContext().getString(R.string.update_percent, next.percent()));
        bytes.setText(getContext().getString(R.string.update_bytes_progress,
                megabytes(next.received), megabytes(next.total)));
        // Steps up to and including active turn accent-coloured. PREPARING and DOWNLOADING light
        // download only, VERIFYING lights download and verify, and READY lights all three.
        int active = ready ? 2 : verifying ? 1 : 0;
        for (int i = 0; i < steps.length; i++) {
            steps[i].setTextColor(getContext().getColor(i <= active ? R.color.accent : R.color.muted));
        }
        // Restores the install label, because failure may have left the button reading retry.
        primary.setText(R.string.update_install_ready);
        primary.setVisibility(ready ? VISIBLE : GONE);
        // The fraction is received/total. For example, 1,048,576 of 4,194,304 bytes gives 0.25, a
        // quarter sweep on the dial.
        dial.setState(preparing || verifying, next.received / (float) next.total, ready);
    }

    /**
     * Freezes the bar and dial at the bytes reached by the last render. If render never ran, the
     * dial shows empty and the bar keeps its current progress.
     */
    void failure() {
        failed = true;
        title.setText(R.string.update_failed_title);
        description.setText(R.string.update_failed_body);
        bar.setIndeterminate(false);
        if (state != null) bar.setProgress(state.permille(), false);
        percentage.setText("!");
        percentage.setTextSize(32);
        primary.setText(R.string.update_retry);
        primary.setVisibility(VISIBLE);
        // Passing determinate and not ready stops the dial's spin and leaves the partial arc
        // showing.
        dial.setState(false, state == null ? 0f : state.received / (float) state.total, false);
    }

    /**
     * These accessors report the dial's spin, the kept state and the shown percentage text without
     * exposing the widgets themselves.
     */
    boolean animationRunning() { return dial.running(); }
    UpdateProgressState currentState() { return state; }
    String percentageText() { return percentage.getText().toString(); }

    private String megabytes(long value) {
        // Uses binary megabytes: 5,242,880 bytes shows as 5.00 MB. The decimal separator follows
        // the default locale.
        return String.format(Locale.getDefault(), "%.2f MB", value / 1_048_576d);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getContext().getColor(color));
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private LayoutParams row(int width, int height, int top) {
        LayoutParams params = new LayoutParams(width, height);
        params.topMargin = dp(top);
        return params;
    }

    private int dp(int value) {
        // Converts density-independent pixels to rounded pixels; at density 2.0, 24 dp becomes 48
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Ring drawn over a track. It shows a rotating quarter arc when indeterminate, a full ring
     * when ready, and otherwise an arc proportional to fraction.
     */
    private static final class Dial extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private boolean indeterminate;
        private boolean ready;
        private float fraction;
        private float angle;
        private ValueAnimator rotation;
        private ValueAnimator fill;

        Dial(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            for (Paint paint : new Paint[]{track, arc}) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f * density);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            track.setColor(context.getColor(R.color.divider));
            arc.setColor(context.getColor(R.color.accent));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Cancels any running fill first. It animates only forward with animators enabled; a
         * smaller or indeterminate value jumps straight there. The rotation is then rebuilt,
         * because indeterminate may have changed.
         */
        void setState(boolean newIndeterminate, float newFraction, boolean newReady) {
            indeterminate = newIndeterminate;
            ready = newReady;
            if (fill != null) fill.cancel();
            if (!newIndeterminate && ValueAnimator.areAnimatorsEnabled()
                    && newFraction >= fraction) {
                // Starts from the fraction reached so far, so a fill cancelled mid-way continues
                // from where it stopped instead of restarting.
                fill = ValueAnimator.ofFloat(fraction, newFraction);
                fill.setDuration(240);
                fill.addUpdateListener(a -> {
                    fraction = (float) a.getAnimatedValue();
                    invalidate();
                });
                fill.start();
            } else {
                fraction = newFraction;
            }
            animateIfVisible();
            invalidate();
        }

        boolean running() {
            return rotation != null && rotation.isRunning();
        }

        /**
         * Always cancels the old rotation first. A new endless spin of 1150 ms per turn starts
         * only while the dial is indeterminate, attached, window-visible and animators are
         * enabled; otherwise it stays still.
         */
        private void animateIfVisible() {
            if (rotation != null) {
                rotation.cancel();
                rotation = null;
            }
            if (!indeterminate || !isAttachedToWindow()
                    || getWindowVisibility() != VISIBLE
                    || !ValueAnimator.areAnimatorsEnabled()) return;
            rotation = ValueAnimator.ofFloat(0f, 360f);
            rotation.setDuration(1150);
            rotation.setRepeatCount(ValueAnimator.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.addUpdateListener(a -> {
                angle = (float) a.getAnimatedValue();
                invalidate();
            });
            rotation.start();
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            animateIfVisible();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // The track check skips the call if it arrives before the fields have been
            // initialised.
            if (track != null) animateIfVisible();
        }

        /**
         * Stops both animators so no updates or invalidations follow detach; onAttachedToWindow
         * restarts the rotation if it is still needed.
         */
        @Override protected void onDetachedFromWindow() {
            if (rotation != null) rotation.cancel();
            if (fill != null) fill.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Insets the oval by one stroke width so the round-capped ring stays inside the view's
            // bounds.
            float inset = arc.getStrokeWidth();
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(oval, track);
            // Angles are in degrees with 0 at three o'clock, so -90 starts at the top.
            // Indeterminate mode draws a fixed 90° arc shifted by angle.
            float start = indeterminate ? angle - 90f : -90f;
            float sweep = indeterminate ? 90f : ready ? 360f : 360f * fraction;
            canvas.drawArc(oval, start, sweep, false, arc);
        }
    }
}
