package obdelor.info.screenrecorder.list;

/**
 * Ignores its Long input and builds the path stream from CompressEmitter with the BUFFER strategy.
 */
class CompressMapper implements d.a.w.d_2<Long, g.c.a<String>> {
    final CompressDialogClickListener compressDialogListener;

    CompressMapper(CompressDialogClickListener compressDialogListener) {
        this.compressDialogListener = compressDialogListener;
    }

    @Override
    public g.c.a<String> f(Long aLong) {
        return d.a.d_2.d(new CompressEmitter(this), d.a.a.BUFFER);
    }
}
