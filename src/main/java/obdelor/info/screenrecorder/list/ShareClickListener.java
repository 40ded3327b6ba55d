/*
 * Starts sharing the video in the clicked row. With the "notifications_compress" preference set,
 * it opens the compress dialog, whose save button hands the spinners and item to
 * CompressDialogClickListener. Otherwise it asks the media scanner to index the file, and
 * ShareScanCompletedListener builds the share chooser from the returned content Uri.
 */
package obdelor.info.screenrecorder.list;

import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;
import obdelor.info.screenrecorder.utils.StorageUtils;

class ShareClickListener implements View.OnClickListener {
    final VideoListAdapter.VideoViewHolder holder;

    ShareClickListener(VideoListAdapter.VideoViewHolder holder, VideoListAdapter videoListAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Rows that are stale or unbound report a position outside the list and are ignored.
        if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= holder.adapter.items.size())
            return;
        if (holder.adapter.listener != null) {
            // The listener is notified before the video check, so tapping share on an image also
            // reports an action even though nothing is shared.
            holder.adapter.listener.onItemActionStarted();
        }
        MediaItem item = holder.adapter.items.get(holder.getAdapterPosition());
        if (!item.isVideo()) return;

        boolean compressFirst = holder.adapter.prefs.getBoolean("notifications_compress", false);

        if (compressFirst) {
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.adapter.context);
            builder.setTitle(R.string.compress_video);
            View dialogView = LayoutInflater.from(holder.adapter.context).inflate(R.layout.compress_dialog, null, false);
            builder.setView(dialogView);
            Spinner spinnerRes = dialogView.findViewById(R.id.spin_resolution);
            Spinner spinnerBr = dialogView.findViewById(R.id.spin_bit_rate);
            builder.setPositiveButton(R.string.save, new CompressDialogClickListener(this, spinnerRes, spinnerBr, item));
            builder.create().show();
            // On this path the action is recorded as soon as the dialog opens, before any
            // compression. The direct path records it in ShareScanCompletedListener instead.
            StorageUtils.recordAction(holder.adapter.context, 5);
        } else {
            MediaScannerConnection.scanFile(holder.adapter.context, new String[]{item.getPath()}, null, new ShareScanCompletedListener(this, item));
        }
    }
}
