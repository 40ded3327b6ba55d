package obdelor.info.screenrecorder;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StartServiceDialogFragment extends b.j.a.c_2 {


    @Override
    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_dialog, container, false);
    }

    @Override
    public void v0() {
        super.v0();
        Dialog dialog = s1();

        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void x0(View view, Bundle savedInstanceState) {
        super.x0(view, savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p());

        view.findViewById(R.id.txt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is stored as the string "2", so readers of this key must use
                // getString. apply updates memory at once and writes to disk in the background.
                prefs.edit().putString("example_list_recorder", "2").apply();
                p1();
                h().startService(new Intent(p(), FloatingService.class));
                h().finish();
            }
        });
        // Declining only skips saving the preference; the service is still started and the
        // activity finished.
        view.findViewById(R.id.txt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p1();
                h().startService(new Intent(p(), FloatingService.class));
                h().finish();
            }
        });
    }
}
