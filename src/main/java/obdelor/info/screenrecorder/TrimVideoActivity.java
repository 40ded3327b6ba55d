/*
 * Lets the user pick a start and an end in milliseconds on two bars kept in order, and previews
 * the spot a dragged bar points to. Trim converts the range to microseconds and copies it on an IO
 * thread. The copy takes each track's samples from the sync frame at or before the start up to the
 * end, keeping their original timestamps. On success it returns RESULT_OK and finishes; on failure
 * it shows a toast, deletes the partial file and enables the button again.
 */
package obdelor.info.screenrecorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Shows the video at "TrimVideoPath" ("Video Duration" ms long) with a start and an end bar.
 * Trim copies the chosen range into a new .mp4 beside the source and returns RESULT_OK.
 */
public class TrimVideoActivity extends AppCompatActivity {
    private String path;
    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        path = getIntent().getStringExtra("TrimVideoPath");
        // The duration comes in as a long of milliseconds and is cast to int for the bars, so each
        // bar step is one millisecond.
        int duration = (int) getIntent().getLongExtra("Video Duration", 0);
        videoView = findViewById(R.id.video_trim);
        startBar = findViewById(R.id.seek_trim_start);
        endBar = findViewById(R.id.seek_trim_end);
        startText = findViewById(R.id.txt_trim_start);
        endText = findViewById(R.id.txt_trim_end);
        videoView.setVideoPath(path);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The start never passes the end: moving one past the other pushes it along.
                if (seekBar == startBar && progress > endBar.getProgress()) {
                    endBar.setProgress(progress);
                } else if (seekBar == endBar && progress < startBar.getProgress()) {
                    startBar.setProgress(progress);
                }
                showRange();
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The end bar is set before the listeners exist, so the default range is the whole video
        // and showRange is called by hand below.
        endBar.setProgress(duration);
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        showRange();

        findViewById(R.id.btn_trim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled so a second tap cannot start another copy; onError
                // enables it again.
                v.setEnabled(false);
                // The bars hold milliseconds and the extractor uses microseconds: 2500 ms becomes
                // 2,500,000 µs.
                trim(startBar.getProgress() * 1000L, endBar.getProgress() * 1000L);
            }
        });
    }

    private void showRange() {
        // Whole seconds: 75,400 ms becomes 75 and is formatted as "01:15".
        startText.setText(getString(R.string.trim_start, DateUtils.formatElapsedTime(startBar.getProgress() / 1000)));
        endText.setText(getString(R.string.trim_end, DateUtils.formatElapsedTime(endBar.getProgress() / 1000)));
    }

    private void trim(final long startUs, final long endUs) {
        // The copy runs on an IO thread and the result comes back on the main thread, where it may
        // touch views.
        Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return copyRange(startUs, endUs);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<File>() {
                    @Override
                    public void onSuccess(File file) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(TrimVideoActivity.this, R.string.trim_failed, Toast.LENGTH_LONG).show();
                        findViewById(R.id.btn_trim).setEnabled(true);
                    }
                });
    }

    /**
     * Copies each track's samples from the sync frame before startUs up to endUs, one track after
     * the other, with their own times (the muxer starts the file at the first one).
     */
    private File copyRange(long startUs, long endUs) throws Exception {
        File source = new File(path);
        String name = source.getName();
        // The output sits beside the source: clip.mp4 becomes clip_<current ms>.mp4.
        File output = new File(source.getParent(), name.substring(0, name.lastIndexOf('.')) + "_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            // The buffer is at least 1 MiB, raised to the largest KEY_MAX_INPUT_SIZE any track
            // declares, so one sample always fits.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // MediaMuxer accepts tracks only before start, so all tracks are added first;
                // muxerTracks maps an extractor index to its muxer index.
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            muxer.start();
            for (int i = 0; i < trackCount; i++) {
                extractor.selectTrack(i);
                // SEEK_TO_PREVIOUS_SYNC lands on a key frame, so decoding can begin there; the
                // output may start slightly before startUs.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                while (true) {
                    buffer.clear();
                    info.offset = 0;
                    info.size = extractor.readSampleData(buffer, 0);
                    long time = extractor.getSampleTime();
                    // A negative size means end of stream; a sample later than endUs ends this
                    // track, so the sample at endUs itself is still copied.
                    if (info.size < 0 || time > endUs) {
                        break;
                    }
                    // Timestamps are kept as read, not shifted to zero.
                    info.presentationTimeUs = time;
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(muxerTracks[i], buffer, info);
                    extractor.advance();
                }
                // Unselecting the track lets the next track be read on its own after its own seek.
                extractor.unselectTrack(i);
            }
            muxer.stop();
        } catch (Exception e) {
            // The partial file is removed and the exception rethrown, which reaches onError.
            output.delete();
            throw e;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
        return output;
    }
}
