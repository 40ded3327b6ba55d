package obdelor.info.screenrecorder;

import c.c.e.e_2;
import d.a.o;
import d.a.s;
import d.a.w.d_2;

import java.util.ArrayList;

import obdelor.info.screenrecorder.model.FileItem;

/**
 * Turns each list into an s by handing o.c a ScreenshotListSubscriber that holds that list.
 */
class ScreenshotListLoader implements d_2<ArrayList<FileItem>, s<String>> {
    final e_2 source;

    ScreenshotListLoader(FloatingService floatingService, e_2 e_2) {
        source = e_2;
    }

    @Override
    public s<String> f(ArrayList<FileItem> arrayList) {
        return o.c(new ScreenshotListSubscriber(this, arrayList));
    }
}
