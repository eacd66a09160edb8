package com.ralvitro.india;

    /**
     * Shows the info dialog with only the item's title and description. Every other info field is cleared
     * first.
     */
    final class NoTrackInfoRunnable implements Runnable {

        final AudioItem item;
        final Audio299403 audio;

        NoTrackInfoRunnable(Audio299403 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            audio.removeDialog(Audio299403.DIALOG_GETTING_INFO);
            audio.removeTrackInfoProgress();
            audio.removeTrackInfoFailureProgress();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            // All fields are assigned before this call and before the info dialog is shown.
            audio.prepareTrackInfoMessage();
            audio.showingTrackInfo = true;
            audio.showDialog(Audio299403.DIALOG_TRACK_INFO);
        }

    }
