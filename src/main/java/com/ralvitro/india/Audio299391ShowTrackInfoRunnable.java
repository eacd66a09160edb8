/*
 * Shows the player's track info dialog filled from the item alone. It removes the progress dialog,
 * resets and prepares the panel, sets the title and description, refreshes the views and then
 * shows the info dialog.
 */
package com.ralvitro.india;

final class Audio299391ShowTrackInfoRunnable implements Runnable {
    final Audio299391 player;
    final AudioItem item;

    Audio299391ShowTrackInfoRunnable(Audio299391 audio299391, AudioItem item) {
        this.player = audio299391;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio299391.DIALOG_GETTING_TRACK_INFORMATION);
        Audio299391.resetTrackInfoState(this.player);
        Audio299391.prepareTrackInfoPanel(this.player);
        this.player.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings because this path has no
        // fetched details to show.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audio299391.refreshTrackInfoViews(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audio299391.DIALOG_TRACK_INFO);
    }
}
