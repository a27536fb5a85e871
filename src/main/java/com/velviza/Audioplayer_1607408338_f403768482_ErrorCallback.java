package com.velviza;

import android.widget.Toast;

final class Audioplayer_1607408338_f403768482_ErrorCallback implements Runnable {

    final Audioplayer_1607408338_f403768482 player;

    Audioplayer_1607408338_f403768482_ErrorCallback(Audioplayer_1607408338_f403768482 player) {
        this.player = player;
    }//end of constructor

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } //end of run

}//end of class Audioplayer_1607408338_f403768482_ErrorCallback
