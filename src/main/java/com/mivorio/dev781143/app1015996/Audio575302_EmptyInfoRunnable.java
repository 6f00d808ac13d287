/*
 * Opens the track-info dialog for an item without reading anything. It first closes the progress
 * dialog and clears the screen's pending request.
 */
package com.mivorio.dev781143.app1015996;

final class Audio575302_EmptyInfoRunnable implements Runnable {

	final Audio575302 activity;
	final AudioItem item;

	Audio575302_EmptyInfoRunnable(Audio575302 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null track-info result: title and description from the item,
		// everything else blank, then dialog 2.
		this.activity.removeDialog(3);
		// Clearing trackInfoTask and pendingItem marks that no track-info request is running for
		// this screen any more.
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.infoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
