package com.velviza;

final class Audioplayer_1607408338_f403768482$17 implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1607408338_f403768482 player;

    Audioplayer_1607408338_f403768482$17(Audioplayer_1607408338_f403768482 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }//end of constructor

    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo) {
        player.removeDialog(3);
        Audioplayer_1607408338_f403768482.access$5300(player);
        player.infoTitle = item.title;
        // A null info still opens the dialog. Artist, album and genre are blanked rather than left
        // over from a previous item.
        if (aTrackInfo != null) {
            player.infoArtist = aTrackInfo.artist;
            player.infoAlbum = aTrackInfo.album;
            player.infoGenre = aTrackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The comment is always cleared. The description comes from the item, not from the track
        // info.
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1607408338_f403768482.access$5100(player);
        player.infoDialogShown = true;
        Audioplayer_1607408338_f403768482.access$5500(player);
        player.showDialog(2);
    } //end of onTrackInfo

}//end of class Audioplayer_1607408338_f403768482$17
