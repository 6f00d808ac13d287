package com.mivorio.dev781143.app1015996;

final class Audio575297$18 implements Runnable {

	final Audio575297 activity;
	final AudioItem item;

	Audio575297$18(Audio575297 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null track-info result: title and description from the item,
		// everything else blank, then dialog 2.
		this.activity.removeDialog(3);
		Audio575297.access$5300(this.activity);
		Audio575297.access$5500(this.activity);
		this.activity.infoTitle = item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = item.description;
		Audio575297.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
		return;
	}
}
