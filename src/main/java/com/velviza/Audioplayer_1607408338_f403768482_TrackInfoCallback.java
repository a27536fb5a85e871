/*
 * Receives a track info result for an item and shows it in the player's dialog 2. It closes dialog
 * 3 and stops the request, then takes title and description from the item and artist, album and
 * genre from the result. Finally it refreshes the text, marks info as requested, readies the
 * dialog and shows it.
 */
package com.velviza;

final class Audioplayer_1607408338_f403768482_TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1607408338_f403768482 player;

    Audioplayer_1607408338_f403768482_TrackInfoCallback(Audioplayer_1607408338_f403768482 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }//end of constructor

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        Audioplayer_1607408338_f403768482.stopTrackInfoRequest(player);
        player.trackInfoTitle = item.title;
        // A null result blanks artist, album and genre instead of keeping values from an earlier
        // track.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoGenre = trackInfo.genre;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoGenre = "";
        }
        player.trackInfoComment = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1607408338_f403768482.updateTrackInfoText(player);
        player.trackInfoRequested = true;
        Audioplayer_1607408338_f403768482.prepareTrackInfoDialog(player);
        player.showDialog(2);
    } //end of onTrackInfo

}//end of class Audioplayer_1607408338_f403768482_TrackInfoCallback
