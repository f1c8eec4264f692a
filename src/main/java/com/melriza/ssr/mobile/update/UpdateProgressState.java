/*
 * Immutable snapshot of download progress at one stage, checked on construction. received always
 * lies in 0..total, and total in 1..MAX_APK_BYTES. VERIFYING and READY also require received to
 * equal total. The static factories supply the byte counts each stage needs.
 */
package com.melriza.ssr.mobile.update;

final class UpdateProgressState {
    enum Stage { PREPARING, DOWNLOADING, VERIFYING, READY }
    final Stage stage;
    final long received;
    final long total;

    private UpdateProgressState(Stage stage, long received, long total) {
        if (total < 1 || total > UpdatePolicy.MAX_APK_BYTES || received < 0 || received > total) {
            throw new IllegalArgumentException("Invalid download byte count");
        }
        if ((stage == Stage.VERIFYING || stage == Stage.READY) && received != total) {
            throw new IllegalArgumentException("Incomplete download");
        }
        this.stage = stage;
        this.received = received;
        this.total = total;
    }

    static UpdateProgressState preparing(long total) {
        return new UpdateProgressState(Stage.PREPARING, 0, total);
    }

    static UpdateProgressState downloading(long received, long total) {
        return new UpdateProgressState(Stage.DOWNLOADING, received, total);
    }

    static UpdateProgressState verifying(long total) {
        return new UpdateProgressState(Stage.VERIFYING, total, total);
    }

    static UpdateProgressState ready(long total) {
        return new UpdateProgressState(Stage.READY, total, total);
    }

    /**
     * Integer division rounds down: 524,288 of 1,048,576 bytes gives 50. The long multiply cannot
     * overflow because received never exceeds MAX_APK_BYTES.
     */
    int percent() {
        return (int) (received * 100L / total);
    }

    /**
     * Gives tenths of a percent to match the bar's 0..1000 range; 524,288 of 1,048,576 bytes gives
     * 500.
     */
    int permille() {
        return (int) (received * 1000L / total);
    }
}
