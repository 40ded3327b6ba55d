/*
 * Handles a pause request: it records a "Pause Recording By User" analytics event and then
 * rebroadcasts the request with action "RunningSerovericeCheck" and extra PauseRecording set to
 * true. Whatever receiver listens on that action acts on it.
 */
package obdelor.info.screenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.observers.DisposableSingleObserver;

import obdelor.info.screenrecorder.analytics.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

//Pause video recording
public class BroadcastReceiverPauseRecord extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // The Single is subscribed fire-and-forget: success is ignored and any error passed to
            // onError is only printed, so a tracking failure does not block the broadcast below.
            AnalyticsTracker.getInstance().trackEvent(context, "Pause Recording By User")
                    .subscribe(new DisposableSingleObserver<EditEvent>() {
                @Override
                public void onError(Throwable th) {
                    th.printStackTrace();
                }
                @Override
                public void onSuccess(EditEvent event) {

                }
            });
            Log.i("jj","onReceive: pause record");
            // The incoming intent's extras are never read, and the resume, stop and bubble
            // receivers reuse this action string, differing only in the boolean extra they set.
            Intent intent2 = new Intent("RunningSerovericeCheck");
            intent2.putExtra("PauseRecording", true);
            context.sendBroadcast(intent2);
        } catch (Exception e) {
            // A synchronous exception from tracking or sending skips the remaining steps and is
            // printed, so onReceive never throws.
            e.printStackTrace();
        }
    }
}
