/*
 * Handles the save button of the compress dialog. It reads the chosen resolution and bitrate from
 * the two spinners, shows a modal progress dialog, then starts an RxJava chain. CompressMapper
 * turns a 50 ms timer tick into a Flowable built by CompressEmitter, and CompressResultObserver
 * receives the result on the main thread. The share listener, spinners and item held here are read
 * later by those classes through this object.
 */
package obdelor.info.screenrecorder.list;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;

class CompressDialogClickListener implements DialogInterface.OnClickListener {
    final ShareClickListener shareListener;
    final Spinner resolutionSpinner;
    final Spinner bitRateSpinner;
    final MediaItem item;

    CompressDialogClickListener(ShareClickListener shareListener, Spinner spinnerRes, Spinner spinnerBr, MediaItem item) {
        this.shareListener = shareListener;
        this.resolutionSpinner = spinnerRes;
        this.bitRateSpinner = spinnerBr;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String selRes = (String) resolutionSpinner.getSelectedItem();
        // The selected entry must have the form WIDTHxHEIGHT, so "1280x720" gives width 1280 and
        // height 720; an entry without "x" or with non-digits throws here.
        String[] resStr = selRes.split("x");
        int width = Integer.parseInt(resStr[0]);
        int height = Integer.parseInt(resStr[1]);
        // A bitrate entry such as "50 %" loses its percent sign and spaces and parses to 50.
        int bitRate = Integer.parseInt(((String) bitRateSpinner.getSelectedItem()).replace("%", "").trim());

        // The dialog cannot be cancelled, so it stays up until CompressResultObserver dismisses it
        // on error or completion.
        final ProgressDialog progressDialog = new ProgressDialog(shareListener.holder.adapter.context);
        progressDialog.setMessage(shareListener.holder.adapter.context.getString(R.string.compressing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // observeOn moves the emitted path and the terminal events to the main thread, where the
        // observer dismisses the dialog and starts the media scan.
        Single.timer(50L, TimeUnit.MILLISECONDS)
                .flatMapPublisher(new CompressMapper(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new CompressResultObserver(this, progressDialog));
    }
}
