/*
 * Handles a finished info lookup for one track: it clears the progress dialog and views, fills the
 * activity's info fields from the track's own title and description plus the artist, album and
 * year of the result, then builds the message and opens the info dialog.
 */
package com.ralvitro.india;

    final class TrackInfoCallback implements InfoCallback {

        final AudioItem item;
        final Audio299403 audio;

        TrackInfoCallback(Audio299403 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onInfo(AudioItem info) {
            // Clears the progress dialog and views before the info dialog is shown.
            audio.removeDialog(Audio299403.DIALOG_GETTING_INFO);
            audio.removeTrackInfoProgress();
            audio.infoTitle = item.title;
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoYear = info.year;
            } else {
                // With a null result, the chained assignment sets all three fields to the empty
                // string.
                audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
            }
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            audio.prepareTrackInfoMessage();
            audio.showingTrackInfo = true;
            audio.removeTrackInfoFailureProgress();
            audio.showDialog(Audio299403.DIALOG_TRACK_INFO);
        }

    }
