package com.gallevik.gaza.Ringtones;

import android.widget.Toast;

/**
 * Called when the info for the selected track
 * could not be retrieved.
 */
final class Audio271328$19 implements Runnable {
    final Audio271328 this$0;

    Audio271328$19(Audio271328 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first, so the failure shows only as a long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
