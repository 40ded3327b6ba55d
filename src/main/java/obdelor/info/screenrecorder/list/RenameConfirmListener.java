/*
 * Validates and applies a rename when the save button is pressed. An empty name, or one that
 * already exists in the same folder, sets an error on the text field and leaves the dialog open.
 * Otherwise the file is renamed and the MediaItem's path, name, type and size are refreshed. The
 * adapter row at the saved position is then redrawn before the dialog closes.
 */
package obdelor.info.screenrecorder.list;

import android.content.DialogInterface;
import android.view.View;

import java.io.File;

import obdelor.info.screenrecorder.R;

class RenameConfirmListener implements View.OnClickListener {
    final RenameShowListener showListener;
    final DialogInterface dialog;

    RenameConfirmListener(RenameShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String newName = showListener.text.getText().toString();
        if (newName.length() == 0) {
            showListener.text.setError(showListener.renameListener.holder.adapter.context.getString(R.string.valid_name));
        } else {
            File currentFile = new File(showListener.item.getPath());
            // The old extension is kept, so typing "clip" for "rec_1.mp4" gives "clip.mp4". The
            // item's name must contain a dot, because lastIndexOf returning -1 makes substring
            // throw.
            newName = newName + showListener.item.getName().substring(showListener.item.getName().lastIndexOf("."));
            File updatedFile = new File(currentFile.getParent(), newName);
            if (updatedFile.exists()) {
                showListener.text.setError(showListener.renameListener.holder.adapter.context.getString(R.string.video_exists));
            } else {
                // A rename that fails keeps the dialog open with an error and the item unchanged.
                if (currentFile.exists() && !currentFile.renameTo(updatedFile)) {
                    showListener.text.setError(showListener.renameListener.holder.adapter.context.getString(R.string.valid_name));
                    return;
                }
                // When the old file does not exist, no rename is attempted, and the item is still
                // pointed at the new path.
                showListener.item.setPath(updatedFile.getAbsolutePath());
                showListener.item.setName(updatedFile.getName());
                showListener.item.setVideo(updatedFile.getAbsolutePath().endsWith(".mp4"));
                showListener.item.setSize(updatedFile.length());
                showListener.renameListener.holder.adapter.items.set(showListener.position, showListener.item);
                showListener.renameListener.holder.adapter.notifyItemChanged(showListener.position);
                dialog.dismiss();

            }
        }
    }
}
