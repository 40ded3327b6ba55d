package obdelor.info.screenrecorder.list;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;

/**
 * Closes the progress dialog when the stream ends either way, and shares each path it receives.
 */
class CompressResultObserver extends d.a.b0.a<String> {
    final CompressDialogClickListener compressDialogListener;
    final ProgressDialog progressDialog;

    CompressResultObserver(CompressDialogClickListener compressDialogListener, ProgressDialog progressDialog) {
        this.compressDialogListener = compressDialogListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void a(Throwable e) {
        e.printStackTrace();
        // A failing dismiss is only logged, so it cannot raise a second error.
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void b() {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void d(String s) {

        MediaScannerConnection.scanFile(compressDialogListener.shareListener.holder.adapter.context, new String[]{s}, null, new ShareScanListener(this));
    }
}
