/*
 * Runs when the rename dialog appears and replaces the positive button's click handler with
 * RenameConfirmListener. getButton returns the button only after show() has built the dialog's
 * views. A handler set directly on the button keeps the dialog open until that handler dismisses
 * it itself.
 */
package obdelor.info.screenrecorder.list;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import obdelor.info.screenrecorder.model.MediaItem;

class RenameShowListener implements DialogInterface.OnShowListener {
    final RenameClickListener renameListener;
    final EditText text;
    final MediaItem item;
    final int position;

    RenameShowListener(RenameClickListener renameListener, EditText text, MediaItem item, int position) {
        this.renameListener = renameListener;
        this.text = text;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new RenameConfirmListener(this, dialogInterface));
    }

}
