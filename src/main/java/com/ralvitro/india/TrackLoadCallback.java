/*
 * Passes a track-info load result back to the activity: a successful result goes to showTrackInfo
 * together with the item given at construction, and certain error codes record the failing URI.
 */
package com.ralvitro.india;

    final class TrackLoadCallback implements TrackInfoLoader.LoadCallback {

        final AudioItem item;
        private final Audio299403 audio;

        TrackLoadCallback(Audio299403 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onError(String uri, int code) {
            // Only codes -3 and -1 record the uri in audio.lastBadHtml. Every other code is
            // ignored.
            switch (code) {
                case -3:
                case -1: {
                    audio.lastBadHtml = uri;
                    break;
                }
            }
        }

        @Override
        public void onLoaded(ListenerStats result) {
            audio.showTrackInfo(item, result);
        }

    }
