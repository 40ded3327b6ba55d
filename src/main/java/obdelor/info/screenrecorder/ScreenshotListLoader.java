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
    final Gson gson;

    ScreenshotListLoader(FloatingService floatingService, Gson gson) {
        this.gson = gson;
    }

    @Override
    public SingleSource<String> apply(ArrayList<FileItem> arrayList) {
        return Single.create(new ScreenshotListSubscriber(this, arrayList));
    }
}
