/*
 * Produces the single-item Flowable for the compress path. It checks the "notifications_compress"
 * preference and either fails with an exception or emits the item's file path, then completes. It
 * reaches the preferences and the item through the mapper's CompressDialogClickListener.
 */
package obdelor.info.screenrecorder.list;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

class CompressEmitter implements FlowableOnSubscribe<String> {
    final CompressMapper compressMapper;

    CompressEmitter(CompressMapper compressMapper) {
        this.compressMapper = compressMapper;
    }

    @Override
    public void subscribe(FlowableEmitter<String> emitter) {
        if (compressMapper.compressDialogListener.shareListener.holder.adapter.prefs.getBoolean("notifications_compress", false)) {
            emitter.onError(new Exception("Unable To Compress Video"));
        } else {
            emitter.onNext(compressMapper.compressDialogListener.item.getPath());
        }
        emitter.onComplete();
    }
}
