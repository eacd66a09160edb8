package com.ralvitro.india;

import android.widget.Toast;

final class Audio299391TrackInfoErrorRunnable implements Runnable {
    final Audio299391 player;

    Audio299391TrackInfoErrorRunnable(Audio299391 audio299391) {
        this.player = audio299391;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio299391.DIALOG_GETTING_TRACK_INFORMATION);
        // The progress dialog is removed first so the toast is not hidden behind it.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
