/*
 * Shows looked-up track info for one item: closes dialog 3 and stops the request. It copies the
 * item's title and path plus the result's artist, album and genre into the player's fields, with
 * the comment always blank. It then refreshes the text, marks info as requested, and prepares and
 * shows dialog 2.
 */
package com.velviza;

final class Audioplayer_1607409436_16542580f7_TrackInfoCallback
        implements TrackInfoCallback {
    final Audioplayer_1607409436_16542580f7 player;
    final AudioItem item;

    Audioplayer_1607409436_16542580f7_TrackInfoCallback(Audioplayer_1607409436_16542580f7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1607409436_16542580f7.stopTrackInfoRequest(this.player);
        this.player.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and genre left blank.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoGenre = trackInfo.genre;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoGenre = "";
        }
        this.player.trackInfoComment = "";
        this.player.trackInfoPath = this.item.path;
        Audioplayer_1607409436_16542580f7.updateTrackInfoText(this.player);
        this.player.trackInfoRequested = true;
        Audioplayer_1607409436_16542580f7.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
