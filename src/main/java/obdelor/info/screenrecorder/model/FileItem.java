package obdelor.info.screenrecorder.model;

/**
 * One saved video or screenshot, as kept in the JSON list of the SharedDataVideoRecorder
 * preferences.
 */
public class FileItem {
    public String path;
    public boolean isVideo;
    public long time;

    public FileItem(String path, boolean isVideo, long time) {
        this.path = path;
        this.isVideo = isVideo;
        this.time = time;
    }
}
