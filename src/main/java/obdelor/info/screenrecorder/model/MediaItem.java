package obdelor.info.screenrecorder.model;

/**
 * One saved video or screenshot as the gallery lists it.
 */
public class MediaItem {
    private String path;
    private String name;
    private boolean isVideo;
    private long size;
    // Milliseconds; 0 for images and for videos whose length could not be read.
    private final long duration;
    // WIDTHxHEIGHT, or null when unknown.
    private final String resolution;
    // Last-modified time in milliseconds.
    private final long date;

    public MediaItem(String path, String name, boolean isVideo, long size, long duration, String resolution, long date) {
        this.path = path;
        this.name = name;
        this.isVideo = isVideo;
        this.size = size;
        this.duration = duration;
        this.resolution = resolution;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    public long getDate() {
        return date;
    }
}
