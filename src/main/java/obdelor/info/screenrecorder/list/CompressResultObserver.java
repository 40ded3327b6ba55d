/*
 * Receives the compress chain's results on the main thread. Each emitted path goes to the media
 * scanner, whose callback, ShareScanListener, builds the share chooser. An error and a normal
 * completion both dismiss the progress dialog shown by CompressDialogClickListener.
 */
package obdelor.info.screenrecorder.list;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;

import io.reactivex.subscribers.DisposableSubscriber;

class CompressResultObserver extends DisposableSubscriber<String> {
    final CompressDialogClickListener compressDialogListener;
    final ProgressDialog progressDialog;

    CompressResultObserver(CompressDialogClickListener compressDialogListener, ProgressDialog progressDialog) {
        this.compressDialogListener = compressDialogListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // Any exception thrown while dismissing is printed rather than propagated, so a failed
        // dismiss does not escape this callback.
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNext(String s) {

        MediaScannerConnection.scanFile(compressDialogListener.shareListener.holder.adapter.context, new String[]{s}, null, new ShareScanListener(this));
    }
}
