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

import d.a.o;
import d.a.p;
import d.a.q;
import d.a.r;

import java.io.File;

public class DeleteFileDialogFragment extends b.j.a.c_2 {
    private String videoPath;
    private int mode;//0 video, 1 screenshot


    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);

        // Without arguments videoPath stays null and mode stays 0, so the recording text is shown.
        if (n() != null) {
            videoPath = n().getString("video");
            // isVideo true maps to 0 (recording text), false to 1 (screenshot text).
            mode = n().getBoolean("isVideo") ? 0 : 1;
        }
    }



    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.delete_check_dialog_fragment, container, false);
    }

    @Override
    public void v0() {
        super.v0();
        Dialog dialog = s1();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (dialog != null)
        {
            // Both directions fill the window, and the transparent background leaves only the
            // inflated layout visible.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void x0(View view, Bundle savedInstanceState) {
        super.x0(view, savedInstanceState);

        SharedPreferences sharedPrefs = h().getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);

        final TextView desc = view.findViewById(R.id.txt_dialog_desc);
        final TextView yes = view.findViewById(R.id.txt_yes);



        // mode is only ever set to 0 or 1, so one of the two texts is always applied.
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
                o.c(new r<Boolean>() {
                    @Override
                    public void a(p<Boolean> e) {
                        File file = new File(videoPath);
                        // Rows are matched by their _data column against the exact path string.
                        h().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  "_data=?", new String[]{videoPath});

                        // File.delete returns false rather than throwing when the file is missing
                        // or cannot be removed.
                        e.c(file.delete());
                    }
                }).a(new q<Boolean>() {

                    @Override
                    public void e(d.a.u.b_2 d) {

                    }

                    @Override
                    public void c(Boolean aBoolean) {

                    }

                    // Failures are only printed; the dialog code below runs either way.
                    @Override
                    public void a(Throwable e) {
                        e.printStackTrace();
                    }


                });

                // This runs right after the deletion is started, without waiting for its result;
                // any host other than GalleryActivity is finished.
                if (h() instanceof GalleryActivity){
                    p1();
                }else{
                    h().finish();
                }
            }
        });
        // The later button only calls p1 and leaves the file untouched.
        view.findViewById(R.id.txt_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p1();
            }
        });
    }
}
