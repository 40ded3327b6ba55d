/*
 * Opens the rename dialog for the item in the clicked row. The dialog holds one EditText and a
 * save button with no listener. Once the dialog is shown, RenameShowListener attaches
 * RenameConfirmListener to that button. The confirm listener validates the name, renames the file
 * and updates the adapter at the position captured here.
 */
package obdelor.info.screenrecorder.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.model.MediaItem;

class RenameClickListener implements View.OnClickListener {
    final VideoListAdapter.VideoViewHolder holder;

    RenameClickListener(VideoListAdapter.VideoViewHolder holder, VideoListAdapter videoListAdapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // The position is read at click time and checked against the list, because a row that is
        // being removed or is unbound reports a negative position; such clicks are ignored.
        final int pos = holder.getAdapterPosition();
        if (pos < 0 || pos >= holder.adapter.items.size())
            return;
        final MediaItem item = holder.adapter.items.get(pos);
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.adapter.context);
        if (item.isVideo())
            builder.setTitle(R.string.rename_video);
        else
            builder.setTitle(R.string.rename_image);
        builder.setMessage(R.string.rename_video_msg);
        final EditText text = new EditText(holder.adapter.context);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(text);
        // Passing null leaves the button's real click handler to RenameShowListener, so a rejected
        // name does not close the dialog the way a builder-supplied listener would.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new RenameShowListener(this, text, item, pos));
        // A visible soft input state opens the keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }
}
