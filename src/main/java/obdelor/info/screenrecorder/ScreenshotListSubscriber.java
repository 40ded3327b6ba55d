package obdelor.info.screenrecorder;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;

/**
 * Passes gson.toJson for the list given at construction to the emitter through onSuccess.
 */
class ScreenshotListSubscriber implements SingleOnSubscribe<String> {
    final ScreenshotListLoader loader;
    final ArrayList list;

    ScreenshotListSubscriber(ScreenshotListLoader screenshotListLoader, ArrayList arrayList) {
        loader = screenshotListLoader;
        list = arrayList;
    }

    @Override
    public void subscribe(SingleEmitter<String> emitter) {
        emitter.onSuccess(loader.gson.toJson(list));
    }
}
