/*
 * Opens the track-info dialog for an item without reading anything. It first closes the progress
 * dialog and clears the screen's running request.
 */
package com.mivorio.dev781143.app1015996;

final class Audio575297_EmptyInfoRunnable implements Runnable {

	final Audio575297 activity;
	final AudioItem item;

	Audio575297_EmptyInfoRunnable(Audio575297 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null track-info result: title and description from the item,
		// everything else blank, then dialog 2.
		this.activity.removeDialog(3);
		// Clearing trackInfoTask and gettingItem marks that no track-info request is running for
		// this screen any more.
		this.activity.trackInfoTask = null;
		this.activity.gettingItem = null;
		this.activity.trackTitle = item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		this.activity.infoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
