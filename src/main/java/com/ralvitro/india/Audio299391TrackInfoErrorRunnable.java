package com.ralvitro.india;

import android.widget.Toast;

final class Audio299391TrackInfoErrorRunnable implements Runnable {
    final Audio299391 player;

    Audio299391TrackInfoErrorRunnable(Audio299391 audio299391) {
        this.player = audio299391;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
