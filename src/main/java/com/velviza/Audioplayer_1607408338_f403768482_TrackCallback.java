package com.velviza;

final class Audioplayer_1607408338_f403768482_TrackCallback implements TrackDataRequest.TrackCallback {

    final Audioplayer_1607408338_f403768482 player;
    final AudioItem item;

    Audioplayer_1607408338_f403768482_TrackCallback(Audioplayer_1607408338_f403768482 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // only the message for codes -3 and -1 is kept
        if (code != -3 && code != -1) {
            return;
        } else {

            // A later message with a matching code overwrites any earlier one.
            player.trackLookupError = message;
            return;
        }
    } //end of onError

    @Override
    public final void onTrackData(TrackData trackData) {
        // The track data goes back to the player along with the item this callback was created
        // for.
        Audioplayer_1607408338_f403768482.handleTrackData(player, item, trackData);
    } //end of onTrackData
}//end of class Audioplayer_1607408338_f403768482_TrackCallback
