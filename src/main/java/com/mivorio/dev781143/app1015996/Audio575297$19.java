package com.mivorio.dev781143.app1015996;

import android.widget.Toast;

final class Audio575297$19 implements Runnable {

	final Audio575297 activity;

	Audio575297$19(Audio575297 activity)
	{
		this.activity = activity;
		return;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
