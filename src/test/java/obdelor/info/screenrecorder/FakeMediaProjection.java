package obdelor.info.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric 4.18.1 has no shadow for MediaProjectionManager: getMediaProjection() returns null
 * unless the result intent carries an IMediaProjection binder, as the system's consent dialog's does.
 * This builds such a result intent around a fake (a dynamic proxy of the hidden AIDL interface).
 */
public final class FakeMediaProjection {
    public final List<String> calls = new ArrayList<>();
    private final Binder binder = new Binder();
    private IMediaProjectionCallback callback;

    public FakeMediaProjection() {
        IMediaProjection fake = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "start":
                        case "registerCallback":
                            callback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            if (callback != null) callback.onStop(); // what the system does
                            return null;
                        case "canProjectVideo":
                        case "canProjectAudio":
                        case "isValid":
                            return true;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        default:
                            Class<?> r = method.getReturnType();
                            if (r == boolean.class) return false;
                            if (r == int.class) return 0;
                            return null;
                    }
                });
        binder.attachInterface(fake, "android.media.projection.IMediaProjection");
    }

    /** The data intent to hand to onActivityResult / getMediaProjection(RESULT_OK, data). */
    public Intent resultData() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    public static final int RESULT_OK = Activity.RESULT_OK;
}
