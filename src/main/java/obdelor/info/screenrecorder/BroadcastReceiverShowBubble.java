package obdelor.info.screenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Show floating bubble
public class BroadcastReceiverShowBubble extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any exception while building or sending is printed and swallowed, so onReceive never
        // throws.
        try {
            Intent intent2 = new Intent("RunningSerovericeCheck");
            intent2.putExtra("NeShowFloatingBubble", true);
            context.sendBroadcast(intent2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
