/*
 * Maps the timer tick from CompressDialogClickListener into a Flowable of file paths produced by
 * CompressEmitter, and the tick value itself is ignored. BUFFER keeps emitted items until the
 * subscriber requests them.
 */
package obdelor.info.screenrecorder.list;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

class CompressMapper implements Function<Long, Publisher<String>> {
    final CompressDialogClickListener compressDialogListener;

    CompressMapper(CompressDialogClickListener compressDialogListener) {
        this.compressDialogListener = compressDialogListener;
    }

    @Override
    public Publisher<String> apply(Long aLong) {
        return Flowable.create(new CompressEmitter(this), BackpressureStrategy.BUFFER);
    }
}
