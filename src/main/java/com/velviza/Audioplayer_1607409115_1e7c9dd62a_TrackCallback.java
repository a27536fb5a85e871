/*
 * Adapter from TrackDataRequest.TrackCallback to the player: track data is passed with the
 * captured item to the player's static handleTrackData, and errors with code -3 or -1 store their
 * message in trackLookupError, while other codes are dropped.
 */
package com.velviza;

final class Audioplayer_1607409115_1e7c9dd62a_TrackCallback
        implements TrackDataRequest.TrackCallback {
    final Audioplayer_1607409115_1e7c9dd62a player;
    final AudioItem item;

    Audioplayer_1607409115_1e7c9dd62a_TrackCallback(Audioplayer_1607409115_1e7c9dd62a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audioplayer_1607409115_1e7c9dd62a.handleTrackData(this.player, this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1)) {
            this.player.trackLookupError = message;
        }
    }
}
