package obdelor.info.screenrecorder.list;

import d.a.f_2;

/**
 * Fails with "Unable To Compress Video" when "notifications_compress" is set. Otherwise it emits
 * the item's own path unchanged.
 */
class CompressEmitter implements f_2<String> {
    final CompressMapper compressMapper;

    CompressEmitter(CompressMapper compressMapper) {
        this.compressMapper = compressMapper;
    }

    @Override
    public void a(d.a.e_2<String> emitter) {
        if (compressMapper.compressDialogListener.shareListener.holder.adapter.prefs.getBoolean("notifications_compress", false)) {
            emitter.a(new Exception("Unable To Compress Video"));
        } else {
            emitter.d(compressMapper.compressDialogListener.item.getPath());
        }
        emitter.b();
    }
}
