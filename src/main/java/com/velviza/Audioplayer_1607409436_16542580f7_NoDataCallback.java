/*
 * Runnable that fills the player's track-info fields when a lookup yields no data. It closes
 * dialog 3, stops the pending track-info request and prepares the dialog. It then sets the fields
 * from the item's title and path, leaving the other tags blank, marks info as requested and shows
 * dialog 2.
 */
package com.velviza;

final class Audioplayer_1607409436_16542580f7_NoDataCallback
        implements Runnable {
    final Audioplayer_1607409436_16542580f7 player;
    final AudioItem item;

    Audioplayer_1607409436_16542580f7_NoDataCallback(Audioplayer_1607409436_16542580f7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1607409436_16542580f7.stopTrackInfoRequest(this.player);
        Audioplayer_1607409436_16542580f7.prepareTrackInfoDialog(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoGenre = "";
        this.player.trackInfoComment = "";
        this.player.trackInfoPath = this.item.path;
        // The text refresh runs only after every field above is set, so it reflects these values.
        Audioplayer_1607409436_16542580f7.updateTrackInfoText(this.player);
        this.player.trackInfoRequested = true;
        this.player.showDialog(2);
    }
}
