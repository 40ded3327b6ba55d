package obdelor.info.screenrecorder.list;

import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.d_2;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;
import obdelor.info.screenrecorder.utils.StorageUtils;

/**
 * Shares the clicked video. The "notifications_compress" setting (default false) decides whether a
 * compress dialog appears first or the file is shared straight away.
 */
class ShareClickListener implements View.OnClickListener {
    final VideoListAdapter.VideoViewHolder holder;

    ShareClickListener(VideoListAdapter.VideoViewHolder holder, VideoListAdapter videoListAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.adapter.listener != null) {
            holder.adapter.listener.onItemActionStarted();
        }
        MediaItem item = holder.adapter.items.get(holder.j());
        // Images are not shared, but the listener has already been told that an action started.
        if (!item.isVideo()) return;

        boolean compressFirst = holder.adapter.prefs.getBoolean("notifications_compress", false);

        if (compressFirst) {
            d_2.a builder = new d_2.a(holder.adapter.context);
            builder.m(R.string.compress_video);
            View dialogView = LayoutInflater.from(holder.adapter.context).inflate(R.layout.compress_dialog, null, false);
            builder.o(dialogView);
            Spinner spinnerRes = dialogView.findViewById(R.id.spin_resolution);
            Spinner spinnerBr = dialogView.findViewById(R.id.spin_bit_rate);
            builder.k(R.string.save, new CompressDialogClickListener(this, spinnerRes, spinnerBr, item));
            builder.a().show();
            StorageUtils.recordAction(holder.adapter.context, 5);
        } else {
            // The file is scanned first because the share intent uses the content Uri that the
            // scan returns.
            MediaScannerConnection.scanFile(holder.adapter.context, new String[]{item.getPath()}, null, new ShareScanCompletedListener(this, item));
        }
    }
}
