/*
 * Called by the media scanner once the shared video is indexed. It records the share action, sends
 * the content Uri from the scan in an ACTION_SEND chooser, and asks the adapter to log the share
 * for analytics.
 */
package obdelor.info.screenrecorder.list;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;
import obdelor.info.screenrecorder.utils.StorageUtils;

class ShareScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final ShareClickListener shareListener;
    final MediaItem item;

    ShareScanCompletedListener(ShareClickListener shareListener, MediaItem item) {
        this.shareListener = shareListener;
        this.item = item;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        StorageUtils.recordAction(shareListener.holder.adapter.context, 5);
        // Create the ACTION_SEND intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The MIME type can be fixed to MP4 because ShareClickListener passes only video items to
        // this listener.
        shareIntent.setType("video/mp4");

        shareIntent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        // Optional : share a subject and a small text
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareListener.holder.adapter.context.getString(R.string.share_video_txt));

        // The stream is the scanner's content Uri rather than the file path.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        System.out.println("onScanCompleted uri " + uri);

        shareListener.holder.adapter.context.startActivity(Intent.createChooser(shareIntent, shareListener.holder.adapter.context.getString(R.string.share_video)));
        // logShareSelection delays the analytics event by three seconds.
        shareListener.holder.adapter.logShareSelection(item.isVideo());

    }
}
