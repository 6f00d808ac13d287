package com.mivorio.dev781143.app1015996;

final class Audio575297$17 implements TrackInfoCallback {

	final Audio575297 activity;
	final AudioItem item;

	Audio575297$17(Audio575297 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first. Dialog 2 is shown only after the info fields are filled and
		// trackInfoReady is set.
		this.activity.removeDialog(3);
		Audio575297.access$5300(this.activity);
		this.activity.infoTitle = item.title;
		// A null result blanks artist, album and genre. Title and description always come from the
		// item.
		if (info == null) {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		} else {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoGenre = info.genre;
		}
		this.activity.infoComment = "";
		this.activity.infoDescription = item.description;
		Audio575297.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		Audio575297.access$5500(this.activity);
		this.activity.showDialog(2);
		return;
	}
}
