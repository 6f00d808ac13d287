/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. The screen's
 * track fields are left unchanged.
 */
package com.mivorio.dev781143.app1015996;

import android.widget.Toast;

final class Audio575297_TrackInfoErrorRunnable implements Runnable {

	final Audio575297 activity;

	Audio575297_TrackInfoErrorRunnable(Audio575297 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
