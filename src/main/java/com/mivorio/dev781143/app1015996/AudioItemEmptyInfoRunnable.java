/*
 * Shows the track-info dialog for an item without fetched details. It removes dialog 3, clears the
 * pending task and item, takes the title and description from the item, leaves the other fields
 * empty, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev781143.app1015996;

final class AudioItemEmptyInfoRunnable implements Runnable {
    final Audio575308 owner;
    final AudioItem item;

    AudioItemEmptyInfoRunnable(final Audio575308 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
