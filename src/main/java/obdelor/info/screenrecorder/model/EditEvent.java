package obdelor.info.screenrecorder.model;

/**
 * A user action that AnalyticsTracker.trackEvent has logged.
 */
public class EditEvent {
    public final String name;

    public EditEvent(String name) {
        this.name = name;
    }
}
