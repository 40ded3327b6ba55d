/*
 * Runs no assertions and writes its findings to standard out. A missing fragment, yes view or
 * started service ends the run with an exception instead. print and describe turn each view tree
 * into indented lines of class name, resource id name and quoted text. Both the dialog's view and
 * every view the shadow window manager holds go through them.
 */
package obdelor.info.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, run alone by the README's start command (mvn -B test -Dtest=StartExample).
 * Robolectric is the host: it starts the launcher activity from the manifest, answers yes in its
 * dialog, starts the service that the activity asked for, and prints what the screen and the
 * window manager then hold.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes Settings.canDrawOverlays report true for the whole run, before anything is
        // started.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so the run follows whichever
        // activity that entry names. asSubclass throws ClassCastException if that class is not an
        // Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // The cast to FragmentActivity is needed to reach the support fragment manager, and it
        // throws if the launcher is a plain Activity.
        FragmentActivity activity = (FragmentActivity) controller.get();
        // Runs whatever setup queued on the main looper, so a dialog added during creation is
        // attached before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getClass().getSimpleName());

        // get(0) throws on an empty list, and the cast fails if the first fragment is not a
        // DialogFragment.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        System.out.println("Screen shows " + dialog.getClass().getSimpleName() + ":");
        print(dialog.getView(), "  ");
        System.out.println("Answering yes");
        dialog.getView().findViewById(R.id.txt_yes).performClick();

        // A null here, meaning the click started no service, fails at getComponent below.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Activity finished: " + activity.isFinishing() + ", started service "
                + service.getComponent().getClassName());
        // Takes the finished activity through pause, stop and destroy before the service is
        // created.
        controller.pause().stop().destroy();
        // create runs onCreate, and startCommand(0, 1) calls onStartCommand with the captured
        // intent, flags 0 and start id 1.
        Robolectric.buildService(FloatingService.class, service).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Window manager holds:");
        // Each view added to the window manager gets a line with its class and description, plus "
        // (hidden)" when its visibility is not VISIBLE. Its subtree is listed under it at a deeper
        // indent.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class))).getViews()) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + describe(view)
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            print(view, "    ");
        }
    }

    /**
     * Walks a ViewGroup's descendants depth-first at one fixed indent. A child that describes to
     * an empty string is not printed, but its own children are still visited. A non-group view
     * prints nothing.
     */
    private static void print(View view, String indent) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String text = describe(child);
            if (!text.isEmpty()) {
                System.out.println(indent + child.getClass().getSimpleName() + " " + text);
            }
            print(child, indent);
        }
    }

    /**
     * Builds the id entry name, followed by the quoted text for a TextView. For example, a
     * TextView with id txt_yes and text OK gives: txt_yes "OK". A view without an id gives only
     * the quoted text, or an empty string if it is not a TextView.
     */
    private static String describe(View view) {
        if (view.getId() == View.NO_ID) {
            return view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        }
        // getResourceEntryName throws Resources.NotFoundException for an id that is not in the
        // app's resources, such as one made with View.generateViewId.
        String name = view.getResources().getResourceEntryName(view.getId());
        return view instanceof TextView ? name + " \"" + ((TextView) view).getText() + "\"" : name;
    }
}
