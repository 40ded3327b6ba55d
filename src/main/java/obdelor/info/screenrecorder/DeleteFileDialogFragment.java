/*
 * Shows a full-screen, transparent dialog that asks whether to delete one recording or screenshot,
 * whose path and kind come from the fragment arguments. onCreate copies the arguments into
 * videoPath and mode. onViewCreated then picks the prompt text by mode and wires both buttons. On
 * confirm, an RxJava Single removes the matching media-store row and then the file itself, showing
 * a toast if the file delete returns false or throws. Afterwards the dialog is dismissed when the
 * host is a GalleryActivity; otherwise the host activity is finished.
 */
package obdelor.info.screenrecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class DeleteFileDialogFragment extends DialogFragment {
    /**
     * Path taken from the "video" argument; it stays null when no arguments were supplied.
     */
    private String videoPath;
    private int mode;//0 video, 1 screenshot


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            videoPath = getArguments().getString("video");
            // A true "isVideo" gives mode 0 and false gives 1; the same mode later chooses the
            // media-store table used for deletion.
            mode = getArguments().getBoolean("isVideo") ? 0 : 1;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delete_check_dialog_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (dialog != null)
        {
            // Filling both dimensions and clearing the window background lets the inflated layout
            // cover the whole screen by itself.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);

        final TextView desc = view.findViewById(R.id.txt_dialog_desc);
        final TextView yes = view.findViewById(R.id.txt_yes);



        // Without arguments, mode keeps the int default 0, so the recording prompt is shown.
        switch (mode){
            case 0:
                desc.setText(R.string.delete_recording);
                break;

            case 1:
                desc.setText(R.string.delete_screenshot);
                break;
        }


        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Single.create(new SingleOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(SingleEmitter<Boolean> e) {
                        File file = new File(videoPath);
                        // Rows are matched by their _data column against the exact path string, in
                        // the table of the file's kind.
                        getActivity().getContentResolver().delete(mode == 0 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  "_data=?", new String[]{videoPath});

                        // The emitted value is File.delete's result, which is false when the file
                        // is absent or cannot be removed; by then the media-store row has already
                        // been deleted.
                        e.onSuccess(file.delete());
                    }
                }).subscribe(new SingleObserver<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Boolean deleted) {
                        if (!deleted)
                            Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_LONG).show();
                    }

                    // Failures are printed and told; the dialog code below runs either way.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_LONG).show();
                    }


                });

                // No scheduler is set, so the Single runs synchronously on the click thread:
                // deletion and any toast happen before this point is reached.
                if (getActivity() instanceof GalleryActivity){
                    dismiss();
                }else{
                    getActivity().finish();
                }
            }
        });
        // The later button only calls dismiss and leaves the file untouched.
        view.findViewById(R.id.txt_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
