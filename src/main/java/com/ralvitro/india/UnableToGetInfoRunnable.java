package com.ralvitro.india;

import android.widget.Toast;

    final class UnableToGetInfoRunnable implements Runnable {

        private final Audio299403 audio;

        UnableToGetInfoRunnable(Audio299403 audio) {
            this.audio = audio;
        }

        /**
         * Closes dialog 3 and shows a long toast. It changes no info fields and does not open
         * dialog 2.
         */
        @Override
        public void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
