/*
 * Shows the player's track info dialog filled from the item alone. It dismisses the progress
 * dialog, resets and prepares the panel, sets the title and description, refreshes the views and
 * then shows the info dialog.
 */
package com.ralvitro.india;

final class Audio299105ShowTrackInfoRunnable implements Runnable {
    final Audio299105 player;
    final AudioItem item;

    Audio299105ShowTrackInfoRunnable(Audio299105 audio299105, AudioItem item) {
        this.player = audio299105;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio299105.DIALOG_GETTING_INFO);
        Audio299105.resetTrackInfoState(this.player);
        Audio299105.prepareTrackInfoPanel(this.player);
        this.player.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings because this path has no
        // fetched details to put there.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audio299105.refreshTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audio299105.DIALOG_TRACK_INFO);
    }
}
