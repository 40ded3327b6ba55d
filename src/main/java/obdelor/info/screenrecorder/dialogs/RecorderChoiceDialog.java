package obdelor.info.screenrecorder.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import obdelor.info.screenrecorder.R;

/**
 * Asks once how the recorder is controlled: yes stores "2" (the bubble), no stores "1" (the
 * notification only) under "example_list_recorder". Its dismissal is passed on to the host
 * activity, which then goes on with the recording.
 */
public class RecorderChoiceDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        View.OnClickListener choice = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString("example_list_recorder", v.getId() == R.id.txt_yes ? "2" : "1").apply();
                dismiss();
            }
        };
        view.findViewById(R.id.txt_yes).setOnClickListener(choice);
        view.findViewById(R.id.txt_no).setOnClickListener(choice);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
