package obdelor.info.screenrecorder;

import d.a.p;
import d.a.r;

import java.util.ArrayList;

/**
 * Passes source.q for the list given at construction to the emitter through c.
 */
class ScreenshotListSubscriber implements r<String> {
    final ScreenshotListLoader loader;
    final ArrayList list;

    ScreenshotListSubscriber(ScreenshotListLoader screenshotListLoader, ArrayList arrayList) {
        loader = screenshotListLoader;
        list = arrayList;
    }

    @Override
    public void a(p<String> emitter) {
        emitter.c(loader.source.q(list));
    }
}
