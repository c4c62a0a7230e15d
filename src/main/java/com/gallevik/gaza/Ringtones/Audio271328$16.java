package com.gallevik.gaza.Ringtones;

/**
 * Called when the selected track has loaded or failed to load.
 */
final class Audio271328$16 implements TrackLoader.Callback {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$16(Audio271328 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        // Passes the loaded track on together with the item this callback was created for.
        Audio271328.access$3300(this.this$0, this.val$a, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Any other error code is dropped without effect.
        if (code == -3 || code == -1) {
            this.this$0.trackErrorMessage = message;
        }
    }
}
