/*
 * Builds the share chooser for the compress path: CompressResultObserver scans the emitted file
 * and this callback receives the result. It mirrors ShareScanCompletedListener but reaches the
 * context and item through the observer's CompressDialogClickListener. It records no action
 * itself, because ShareClickListener already recorded one when the compress dialog opened.
 */
package obdelor.info.screenrecorder.list;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import obdelor.info.screenrecorder.R;

class ShareScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final CompressResultObserver observer;

    ShareScanListener(CompressResultObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Create the ACTION_SEND intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("video/mp4");

        shareIntent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        // Optional : share a subject and a small text
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
        shareIntent.putExtra(Intent.EXTRA_TEXT, observer.compressDialogListener.shareListener.holder.adapter.context.getString(R.string.share_video_txt));

        // The receiving app reads the scanned file's content Uri; the path argument is not used.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        System.out.println("onScanCompleted uri " + uri);

        observer.compressDialogListener.shareListener.holder.adapter.context.startActivity(Intent.createChooser(shareIntent, observer.compressDialogListener.shareListener.holder.adapter.context.getString(R.string.share_video)));
        observer.compressDialogListener.shareListener.holder.adapter.logShareSelection(observer.compressDialogListener.item.isVideo());
    }
}
