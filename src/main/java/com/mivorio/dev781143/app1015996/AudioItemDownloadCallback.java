/*
 * Passes one AudioItem's metadata download back to its Audio575308 owner. A result goes to
 * showTrackInfo together with the item, and status codes -1 and -3 store the returned HTML in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev781143.app1015996;

/**
 * Passes one AudioItem's status-page result back to its Audio575308 owner.
 */
final class AudioItemDownloadCallback implements AudioMetadataTask.DownloadCallback {
    final Audio575308 owner;
    final AudioItem item;

    AudioItemDownloadCallback(final Audio575308 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode)
    {
        // Codes -2, -4, -5, -6 and any others are ignored.
        switch (errorCode) {

            case -3:
                this.owner.lastBadHtml = html;
                break;
            case -1:
                this.owner.lastBadHtml = html;
                break;
            case -2:
            case -6:
            case -5:
            case -4:
            default:
                break;

        }
    }
}
