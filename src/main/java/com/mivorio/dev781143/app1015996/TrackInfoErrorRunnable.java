/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev781143.app1015996;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio575308 owner;

	TrackInfoErrorRunnable(final Audio575308 owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
	}
}
