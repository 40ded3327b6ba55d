/*
 * Stops a recording by tearing down the static MediaProjection and VirtualDisplay held on
 * FloatingService. It then records a "Stop Recording By User" analytics event and broadcasts
 * "RunningSerovericeCheck" with ShowFloating set to true.
 */
package obdelor.info.screenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.observers.DisposableSingleObserver;

import obdelor.info.screenrecorder.analytics.AnalyticsTracker;
import obdelor.info.screenrecorder.model.EditEvent;

//Stop video recording
public class BroadcastReceiverStopRecord extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // This teardown sits outside the try, so an exception here leaves onReceive before the
        // analytics call and the broadcast.
        if (FloatingService.mediaProjection != null) {
            FloatingService.mediaProjection.stop();
            // Clearing the shared static field makes a repeated stop broadcast skip this block
            // rather than stop the same projection twice.
            FloatingService.mediaProjection = null;
        }
        if (FloatingService.virtualDisplay!=null){
            FloatingService.virtualDisplay.release();
        }

        try {
            AnalyticsTracker.getInstance().trackEvent(context, "Stop Recording By User")
                    .subscribe(new DisposableSingleObserver<EditEvent>() {
                        @Override
                        public void onError(Throwable th) {
                            th.printStackTrace();
                        }

                        @Override
                        public void onSuccess(EditEvent event) {

                        }
                    });

            Intent intent2 = new Intent("RunningSerovericeCheck");
            // Rather than a stop flag, the stop path signals with ShowFloating.
            intent2.putExtra("ShowFloating", true);
            context.sendBroadcast(intent2);

        } catch (Exception e) {
            // Only failures inside the try are printed, after the projection and display have
            // already been torn down.
            e.printStackTrace();
        }
    }
}
