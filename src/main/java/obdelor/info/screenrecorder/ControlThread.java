/*
 * Thread subclass adding package-private release and setRunning methods; run stays inherited.
 */
package obdelor.info.screenrecorder;

public class ControlThread extends Thread {

        final void release() {
            throw null;
        }


        void setRunning(boolean run) {
            throw null;
        }
    }
