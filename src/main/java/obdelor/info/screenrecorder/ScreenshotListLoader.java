package obdelor.info.screenrecorder;

import com.google.gson.Gson;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;

import obdelor.info.screenrecorder.model.FileItem;

/**
 * Turns each list into a SingleSource by handing Single.create a ScreenshotListSubscriber that
 * holds that list.
 */
class ScreenshotListLoader implements Function<ArrayList<FileItem>, SingleSource<String>> {
    final Gson source;

    ScreenshotListLoader(FloatingService floatingService, Gson e_2) {
        source = e_2;
    }

    @Override
    public SingleSource<String> apply(ArrayList<FileItem> arrayList) {
        return Single.create(new ScreenshotListSubscriber(this, arrayList));
    }
}
