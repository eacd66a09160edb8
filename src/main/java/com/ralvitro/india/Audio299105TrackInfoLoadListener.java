package com.ralvitro.india;

/**
 * Forwards a successful load to Audio299105.showTrackInfo with the item it was created for.
 */
final class Audio299105TrackInfoLoadListener implements TrackInfoLoader.LoadCallback {
    final Audio299105 player;
    final AudioItem item;

    Audio299105TrackInfoLoadListener(Audio299105 audio299105, AudioItem item) {
        this.player = audio299105;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats result) {
        Audio299105.showTrackInfo(this.player, this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri on the player. Every other code falls through
        // to an empty default and changes nothing.
        switch (code) {
            case -3:
            case -1:
                this.player.lastBadHtml = uri;
            default:
        }
    }
}
