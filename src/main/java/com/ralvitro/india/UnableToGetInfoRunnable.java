package com.ralvitro.india;

import android.widget.Toast;

    final class UnableToGetInfoRunnable implements Runnable {

        private final Audio299403 audio;

        UnableToGetInfoRunnable(Audio299403 audio) {
            this.audio = audio;
        }

        /**
         * Closes the progress dialog and shows a long toast. It changes no info fields and does
         * not open the info dialog.
         */
        @Override
        public void run() {
            audio.removeDialog(Audio299403.DIALOG_GETTING_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
