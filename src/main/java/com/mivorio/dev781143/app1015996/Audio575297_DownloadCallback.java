/*
 * Passes a stream's status-page result to the screen's showTrackInfo, with the item it was asked
 * for, and keeps the message of selected status codes in the screen's lastBadHtml.
 */
package com.mivorio.dev781143.app1015996;

final class Audio575297_DownloadCallback implements AudioMetadataTask.DownloadCallback {

	final Audio575297 activity;
	final AudioItem item;

	Audio575297_DownloadCallback(Audio575297 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo result) {
		// Uses the item captured when the request was made, not whatever the screen shows now.
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep their message. Every other status code is ignored.
		if (code == -3 || code == -1) {
			// A later kept message overwrites an earlier one.
			this.activity.lastBadHtml = message;
		}
	}
}
