/*
 * Runnable that, when run, removes dialog 3 from the player activity and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.velviza;

import android.widget.Toast;

final class Audioplayer_1607409436_16542580f7_ErrorCallback
        implements Runnable {
    final Audioplayer_1607409436_16542580f7 player;

    Audioplayer_1607409436_16542580f7_ErrorCallback(Audioplayer_1607409436_16542580f7 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
