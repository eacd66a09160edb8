package com.ralvitro.india;

import android.widget.Toast;

final class Audio299105TrackInfoErrorRunnable implements Runnable {
    final Audio299105 player;

    Audio299105TrackInfoErrorRunnable(Audio299105 audio299105) {
        this.player = audio299105;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
