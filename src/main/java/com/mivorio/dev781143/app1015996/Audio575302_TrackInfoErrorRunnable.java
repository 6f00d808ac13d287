/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. The screen's
 * trackInfo fields are left unchanged.
 */
package com.mivorio.dev781143.app1015996;

import android.widget.Toast;

final class Audio575302_TrackInfoErrorRunnable implements Runnable {

	final Audio575302 activity;

	Audio575302_TrackInfoErrorRunnable(Audio575302 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
