/*
 * Fills the owner's track-info fields from a TrackInfo result and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item, and the shoutcast field is always
 * empty. The pending task and item are cleared and the scroll is reset.
 */
package com.mivorio.dev781143.app1015996;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    final Audio575308 owner;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audio575308 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result gives empty strings for artist, album and year instead of nulls.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackItem = null;

        this.owner.showDialog(2);
    }
}
