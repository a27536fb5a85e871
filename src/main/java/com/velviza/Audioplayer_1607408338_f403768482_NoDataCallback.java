/*
 * Runnable that shows the track info dialog for an item when no looked-up track data is available.
 * It closes dialog 3, stops the pending request and readies the dialog. It then fills title and
 * description from the item, leaves the other fields blank, refreshes the text, marks info as
 * requested and shows dialog 2.
 */
package com.velviza;

final class Audioplayer_1607408338_f403768482_NoDataCallback implements Runnable {

    final Audioplayer_1607408338_f403768482 player;
    final AudioItem item;

    Audioplayer_1607408338_f403768482_NoDataCallback(Audioplayer_1607408338_f403768482 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }//end of constructor

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1607408338_f403768482.stopTrackInfoRequest(player);
        Audioplayer_1607408338_f403768482.prepareTrackInfoDialog(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoGenre = "";
        player.trackInfoComment = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1607408338_f403768482.updateTrackInfoText(player);
        player.trackInfoRequested = true;
        player.showDialog(2);
    } //end of run

}//end of class Audioplayer_1607408338_f403768482_NoDataCallback
