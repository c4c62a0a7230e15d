package com.gallevik.gaza.Ringtones;

/**
 * Shows the track info dialog using only the item's own details.
 */
final class Audio271328$18 implements Runnable {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$18(Audio271328 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // Same as the info listener with null info, except access$5500 runs before the info fields
        // are assigned.
        this.this$0.removeDialog(3);
        Audio271328.access$5300(this.this$0);
        Audio271328.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio271328.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
