package com.gallevik.gaza.Ringtones;

/**
 * Called after the track information finishes loading;
 * shows the track info dialog.
 */
final class Audio271328$17 implements TrackInfoListener {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$17(Audio271328 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio271328.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null info still opens the dialog. Artist, album and genre are set to empty strings so
        // no earlier track's values remain.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio271328.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // This runs after the info fields are filled, while the version without info runs it
        // before.
        Audio271328.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
