package obdelor.info.screenrecorder.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.d_2;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;

/**
 * Opens a rename dialog for the clicked row. The position is captured now and written back by
 * RenameConfirmListener, so the item must still sit at that index when the name is confirmed.
 */
class RenameClickListener implements View.OnClickListener {
    final VideoListAdapter.VideoViewHolder holder;

    RenameClickListener(VideoListAdapter.VideoViewHolder holder, VideoListAdapter videoListAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        final int pos = holder.j();
        final MediaItem item = holder.adapter.items.get(pos);
        d_2.a builder;
        builder = new d_2.a(holder.adapter.context);
        if (item.isVideo())
            builder.m(R.string.rename_video);
        else
            builder.m(R.string.rename_image);
        builder.f(R.string.rename_video_msg);
        final EditText text = new EditText(holder.adapter.context);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.o(text);
        builder.k(R.string.save, null);
        builder.g(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        Dialog dialog = builder.a();
        // The positive button's handler is set in RenameShowListener once the dialog is showing.
        // This lets an empty or taken name keep the dialog open.
        dialog.setOnShowListener(new RenameShowListener(this, text, item, pos));
        // Opens the soft keyboard together with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }
}
