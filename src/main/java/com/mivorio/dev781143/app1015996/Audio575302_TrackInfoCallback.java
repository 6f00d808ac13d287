/*
 * Receives a track-info result for a screen. It copies the result and the item's own title and
 * description into the screen's trackInfo fields, then opens the track-info dialog.
 */
package com.mivorio.dev781143.app1015996;

final class Audio575302_TrackInfoCallback implements TrackInfoCallback {

	final Audio575302 activity;
	final AudioItem item;

	Audio575302_TrackInfoCallback(Audio575302 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first. Dialog 2 is shown only after the info fields are filled and
		// showingTrackInfo is set.
		this.activity.removeDialog(3);
		// The finished task is dropped, so nothing is left for the progress dialog to cancel.
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and genre. Title and description always come from the
		// item.
		if (info == null) {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} else {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.genre;
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		// infoScrollY is reset for every new result, so the value from an earlier item does not
		// carry over.
		this.activity.infoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// pendingItem is cleared only after all fields are set, just before the dialog opens.
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
