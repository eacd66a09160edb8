package com.ralvitro.india;

final class Audio299105TrackInfoCallback implements InfoCallback {
    final Audio299105 player;
    final AudioItem item;

    Audio299105TrackInfoCallback(Audio299105 audio299105, AudioItem item) {
        this.player = audio299105;
        this.item = item;
    }

    @Override
    public final void onInfo(AudioItem info) {
        // The progress dialog is dismissed before the fields are refilled, so it never shows beside
        // the info dialog.
        this.player.removeDialog(Audio299105.DIALOG_GETTING_INFO);
        Audio299105.resetTrackInfoState(this.player);
        this.player.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views always get text.
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audio299105.refreshTrackInfoViews(this.player);
        // The flag is set before the panel is prepared and the info dialog is shown.
        this.player.showingTrackInfo = true;
        Audio299105.prepareTrackInfoPanel(this.player);
        this.player.showDialog(Audio299105.DIALOG_TRACK_INFO);
    }
}
