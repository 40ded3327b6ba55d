/*
 * Starts an interactive recording from a notification action: it dismisses system dialogs, records
 * an analytics event and launches RecordingActivity. The activity receives TyeToStartrecorder set
 * to false and isUserInteractive set to true.
 */
package obdelor.info.screenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.observers.DisposableSingleObserver;

import obdelor.info.screenrecorder.analytics.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

//to start interactive video recording by user interaction
public class BroadcastReceiverVideoIRecording extends BroadcastReceiver {

    public BroadcastReceiverVideoIRecording() {
    }

    public void onReceive(Context context, Intent intent) {
        try {
            // CLOSE_SYSTEM_DIALOGS asks the system to dismiss open dialogs, such as the
            // notification shade, so they don't cover the activity opened below.
            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            // Fire-and-forget tracking: the activity launch does not wait for the event to finish.
            AnalyticsTracker.getInstance().trackEvent(context, "Start Recording Interactive By User from Notification")
                    .subscribe(new DisposableSingleObserver<EditEvent>() {

                        @Override
                        public void onSuccess(EditEvent event) {

                        }

                        @Override
                        public void onError(Throwable th) {
                            th.printStackTrace();
                        }
                    });
            Intent intent2 = new Intent(context, RecordingActivity.class);
            intent2.putExtra("TyeToStartrecorder", false);
            intent2.putExtra("isUserInteractive", true);
            // A receiver's Context is not an Activity, so without FLAG_ACTIVITY_NEW_TASK
            // startActivity throws.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are both printed and logged under the tag "error", and the launch is
            // silently abandoned.
            Log.e("error", e.toString());
        }
    }
}
