/*
 * Shows a full-screen, transparent dialog in front of the floating service. Each button dismisses
 * the dialog, starts FloatingService and finishes the host activity. Only the yes button first
 * stores "2" under "example_list_recorder" in the default shared preferences.
 */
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

import androidx.fragment.app.DialogFragment;

public class StartServiceDialogFragment extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Matching the parent in both directions and clearing the background leaves the inflated
        // layout as the only visible content.
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        view.findViewById(R.id.txt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see "2".
                prefs.edit().putString("example_list_recorder", "2").apply();
                dismiss();
                // The service is started before finish, so it is launched while the activity is
                // still alive and its context is valid.
                getActivity().startService(new Intent(getContext(), FloatingService.class));
                getActivity().finish();
            }
        });
        view.findViewById(R.id.txt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().startService(new Intent(getContext(), FloatingService.class));
                getActivity().finish();
            }
        });
    }
}
