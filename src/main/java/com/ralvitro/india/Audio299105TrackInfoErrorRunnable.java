package com.ralvitro.india;

import android.widget.Toast;

final class Audio299105TrackInfoErrorRunnable implements Runnable {
    final Audio299105 player;

    Audio299105TrackInfoErrorRunnable(Audio299105 audio299105) {
        this.player = audio299105;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Audio299105.DIALOG_GETTING_INFO);
        // The progress dialog is removed first so the toast is not hidden behind it.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
