/*
 * Sends events to FirebaseAnalytics through one shared instance. trackEvent logs lazily, once per
 * subscription, and emits the event; track logs at once with the kind and the path.
 */
package obdelor.info.screenrecorder.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import obdelor.info.screenrecorder.model.EditEvent;

/**
 * The app's one tracker: user actions and saved files go to FirebaseAnalytics.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    /**
     * The instance is created on first use; synchronized makes concurrent first calls share one
     * instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Logs the named event when subscribed and emits it.
     */
    public Single<EditEvent> trackEvent(final Context context, final String name) {
        // Nothing is logged until subscription, and each subscription logs again.
        return Single.create(new SingleOnSubscribe<EditEvent>() {
            @Override
            public void subscribe(SingleEmitter<EditEvent> emitter) {
                EditEvent event = new EditEvent(name);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.name);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Event");
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                emitter.onSuccess(event);
            }
        });
    }

    /**
     * Logs a saved file: type 0 a video, 1 a screenshot.
     */
    public void track(Context context, int type, String path, String value) {
        Bundle bundle = new Bundle();
        // ITEM_ID joins path and value with a colon; any type other than 1 is logged as "Video".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, path + ":" + value);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type == 1 ? "Screenshot" : "Video");
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
