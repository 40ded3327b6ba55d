/*
 * Backs the gallery's RecyclerView with a list of MediaItem videos and images. Binding fills each
 * row with a Glide thumbnail, formatted duration, size, name and relative date. Each view holder
 * wires handlers for opening, deleting, sharing, renaming and trimming its row. The share, rename
 * and compress listeners of the package reach the items list, preferences and context through
 * VideoViewHolder.adapter. ItemActionListener hears when a row action starts and when a delete
 * changes the data, and an interstitial ad is loaded on bind and shown when a trim starts.
 */
package obdelor.info.screenrecorder.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import obdelor.info.screenrecorder.AdIds;
import obdelor.info.screenrecorder.GalleryActivity;
import obdelor.info.screenrecorder.R;
import obdelor.info.screenrecorder.ShowImageActivity;
import obdelor.info.screenrecorder.TrimVideoActivity;
import obdelor.info.screenrecorder.model.MediaItem;
import obdelor.info.screenrecorder.video.NewVideoPlayerActivity;
import obdelor.info.screenrecorder.videotrimmer.utils.FileUtils;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    /**
     * Backing list, changed in place by addItem, clearItems, the delete handler and
     * RenameConfirmListener. Each row click handler checks its position against the current size
     * before indexing.
     */
    List<MediaItem> items = new ArrayList<>();

    /**
     * Default shared preferences; the share path reads "notifications_compress" here to decide
     * whether to offer compression first.
     */
    final SharedPreferences prefs;
    /**
     * Activities are started for a result only when this is a GalleryActivity; the share and
     * rename listeners also use it for dialogs and strings.
     */
    final Context context;
    /**
     * May be null, and each call site checks before notifying it.
     */
    ItemActionListener listener;

    /**
     * Replaced on every loadInterstitialAd call, so it refers to the ad from the most recent bind.
     */
    private InterstitialAd interstitialAd;

    private final FirebaseAnalytics analytics;


    /**
     * Marks the GalleryActivity as sharing at once, then logs a SELECT_CONTENT analytics event
     * three seconds later. The event carries a random item id and a content type of "Share-Video"
     * or "Share-Image". Both share scan listeners call this after starting the chooser.
     */
    final void logShareSelection(final boolean isVideo) {

        if(context instanceof GalleryActivity){
            ((GalleryActivity) context).isSharing = true;
        }
        // Single.timer emits on RxJava's computation scheduler by default, so the analytics call
        // runs off the main thread.
        Single.timer(3000, TimeUnit.MILLISECONDS).subscribe(new DisposableSingleObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Long aLong) {
                Random rand = new Random();
                Bundle bundle = new Bundle();
                // The item id is a fresh random int and is not tied to the shared file.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(rand.nextInt()));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, isVideo?"Share-Video":"Share-Image");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
    }

    /**
     * Shows the interstitial only if one exists, has finished loading and is still valid;
     * otherwise it returns silently and the trim goes ahead without an ad.
     */
    private void showInterstitialAd() {

        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
           return;
        }
        // Do not show an ad that is already expired or invalidated.
        if (interstitialAd.isAdInvalidated()) {
            return;
        }
        // Show the ad
        interstitialAd.show();
    }

    /**
     * Keeps the context and listener, and fetches the default preferences and the
     * FirebaseAnalytics instance once for the adapter's lifetime.
     */
    public VideoListAdapter(Context context, boolean first, ItemActionListener listener,boolean image) {
        this.listener = listener;
        this.context = context;
        this.context.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Appends at the end and announces only that index: with two items present, the new one lands
     * at index 2 and notifyItemInserted(2) runs.
     */
    public void addItem(MediaItem info) {
        items.add(info);
        notifyItemInserted(items.size() - 1);
    }



    /**
     * Creates a new interstitial for the configured ad id and starts loading it. The listener's
     * callbacks do nothing, so readiness is checked later through isAdLoaded in
     * showInterstitialAd.
     */
    public void loadInterstitialAd() {
     interstitialAd = new InterstitialAd(context, AdIds.adIdFirst);

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback


            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        interstitialAd.loadAd(
        interstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }
    @Override
    public void onBindViewHolder(VideoViewHolder videoViewHolder, int i) {
        // Each bind starts a new ad load and replaces the interstitial field.
        loadInterstitialAd();
        MediaItem info = items.get(i);
        // Videos get a duration label and a frame thumbnail; anything else is treated as an image
        // and loaded directly by Glide.
        if (info.isVideo()) {
            videoViewHolder.duration.setVisibility(View.VISIBLE);
            // A zero duration hides the label. Durations under an hour show as MM:SS and longer
            // ones as HH:MM:SS.
            if (info.isVideo() && info.getDuration() != 0) {
                videoViewHolder.duration.setVisibility(View.VISIBLE);
                if (TimeUnit.MILLISECONDS.toHours(info.getDuration()) == 0) {
                    Log.i("jj",String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes( info.getDuration() % (1000 * 60 * 60)),
                            TimeUnit.MILLISECONDS.toSeconds( info.getDuration() % (1000 * 60 * 60) % ( 1000 * 60)))
                    );
                    // Minutes come from the remainder within the hour and seconds from the
                    // remainder within the minute, so 125,000 ms gives "02:05".
                    videoViewHolder.duration.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes( info.getDuration() % (1000 * 60 * 60)),
                            TimeUnit.MILLISECONDS.toSeconds( info.getDuration() % (1000 * 60 * 60) % ( 1000 * 60))));

                } else {
                    Log.i("jj",String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours( info.getDuration()),
                            TimeUnit.MILLISECONDS.toMinutes( info.getDuration() % (1000 * 60 * 60)),
                            TimeUnit.MILLISECONDS.toSeconds( info.getDuration() % (1000 * 60 * 60) % ( 1000 * 60)))
                    );
                    // Hours are not reduced, so 3,725,000 ms gives "01:02:05" and a 100-hour clip
                    // prints "100:00:00".
                    videoViewHolder.duration.setText(String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(info.getDuration() ),
                            TimeUnit.MILLISECONDS.toMinutes( info.getDuration() % (1000 * 60 * 60)),
                            TimeUnit.MILLISECONDS.toSeconds(info.getDuration() % (1000 * 60 * 60) % ( 1000 * 60))));
                }
            } else {
                videoViewHolder.duration.setVisibility(View.GONE);
            }
            try {
                // A null path skips the thumbnail load and leaves the thumbnail view untouched.
                if (info.getPath() != null) {
                    BitmapRequestBuilder<String, Bitmap> videoRequest = Glide.with(context).load(info.getPath()).asBitmap();
                    // The video decoder asks for the frame at 1,000,000 microseconds, one second
                    // into the clip, decoded as ARGB_8888.
                    videoRequest.videoDecoder(new FileDescriptorBitmapDecoder(new VideoBitmapDecoder(1000_000), Glide.get(context).getBitmapPool(), DecodeFormat.PREFER_ARGB_8888));
                    videoRequest.centerCrop();
                    videoRequest.into(videoViewHolder.thumbnail);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                DrawableRequestBuilder<String> request = Glide.with(context).load(info.getPath());
                request.centerCrop();
                request.into(videoViewHolder.thumbnail);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Names ending in .mp4 lose every ".mp4" they contain, and all other names lose ".jpg", so
        // "clip.mp4" shows as "clip".
        if (info.getName().endsWith(".mp4")) {
            videoViewHolder.fileName.setText(info.getName().replace(".mp4", ""));
        } else {
            videoViewHolder.fileName.setText(info.getName().replace(".jpg", ""));
        }
        try {
            // A size of zero is filled from the file's length on disk and cached in the item. An
            // empty or missing file still gives 0, so it is read again on the next bind.
            if (info.getSize() == 0) {
                File file = new File(info.getPath());
                long fileSizeInBytes = file.length();
                info.setSize(fileSizeInBytes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With a whole-number byte count, the divisions truncate before the rounding. For example,
        // 5,500,000 bytes times 100 is 550,000,000; divided by 1024 it is 537,109, and divided
        // again it is 524, which shows as "5.24M".
        videoViewHolder.fileSize.setText(Math.round(info.getSize() * 100 / 1024 / 1024) / 100.0 + "M");
        if (info.getResolution() != null) {
            videoViewHolder.resolution.setText(info.getResolution());
        }
        try {
            // The date is shown relative to now with second resolution, such as "5 minutes ago"; a
            // failure here only skips the label.
            videoViewHolder.time.setText(DateUtils.getRelativeTimeSpanString(info.getDate(), System.currentTimeMillis(), 1000L).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates vid_new_list_item with the parent for layout params but without attaching it,
        // as RecyclerView requires.
        return new VideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vid_new_list_item, viewGroup, false));
    }
    /**
     * Empties the list and notifies a full data change rather than a range.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callback to the hosting screen: onItemActionStarted fires when a row is opened, shared or
     * trimmed, and onDataChanged fires after a delete removes a row.
     */
    public interface ItemActionListener {
        void onItemActionStarted();
        void onDataChanged();
    }

    /**
     * Holds one row's views and wires its action handlers once, when the holder is created. Each
     * handler reads the row's position through getAdapterPosition() at click time rather than
     * capturing an index.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        // The owning adapter, used by the listeners of this package.
        final VideoListAdapter adapter = VideoListAdapter.this;

        ImageView thumbnail;
        TextView fileName;
        TextView duration;

        TextView time;
        TextView resolution;
        TextView fileSize;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_file);
            fileName = itemView.findViewById(R.id.txt_file_name);
            duration = itemView.findViewById(R.id.txt_file_duration);

            time = itemView.findViewById(R.id.txt_time);
            resolution = itemView.findViewById(R.id.txt_resolution);
            fileSize = itemView.findViewById(R.id.txt_file_size);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Videos open in NewVideoPlayerActivity with their path and duration, and
                    // images open in ShowImageActivity with their path. Both are started for a
                    // result with their own request code, and only when the context is a
                    // GalleryActivity.
                    int pos = getAdapterPosition();
                    if (pos < 0 || pos >= items.size())
                        return;

                    MediaItem item = items.get(pos);
                    if (item.isVideo()) {
                        //Initialize intent to start video player activity.
                        Intent intent = new Intent(context, NewVideoPlayerActivity.class);
                        intent.putExtra("VideoPath", item.getPath());
                        intent.putExtra("duration", item.getDuration());
                        if(context instanceof GalleryActivity) {
                            ((GalleryActivity) context).startActivityForResult(intent, 734);
                        }
                    } else {
                        Intent intent = new Intent(context, ShowImageActivity.class);
                        intent.putExtra("ImgPath", item.getPath());
                        if(context instanceof GalleryActivity) {
                            ((GalleryActivity) context).startActivityForResult(intent, 3411);
                        }
                    }

                    // The listener is notified even when no activity was started because the
                    // context is not a GalleryActivity.
                    if (listener != null) {
                        listener.onItemActionStarted();
                    }
                }
            });

            itemView.findViewById(R.id.img_delete_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the delete icon is tapped and reused when the
                    // user confirms, so it may be stale by then; onSuccess checks it again before
                    // removing.
                    final int pos = getAdapterPosition();
                    if (items.size() > 0 && pos < items.size() && pos >= 0) {
                        final MediaItem item = items.get(pos);
                        View dialogView = LayoutInflater.from(context).inflate(R.layout.delete_check_dialog_fragment, null);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setView(dialogView);
                        final AlertDialog deleteDialog = dialogBuilder.create();
                        TextView yesBtn = dialogView.findViewById(R.id.txt_yes);

                        TextView tv = dialogView.findViewById(R.id.txt_dialog_desc);
                        tv.setText(R.string.delete_recording);

                        yesBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The MediaStore entry matching the path is removed first, then
                                // the file itself. The item leaves items only when the position
                                // reaches onSuccess below.
                                Single.just(pos)
                                        .flatMap(new Function<Integer, SingleSource<Integer>>() {
                                            @Override
                                            public SingleSource<Integer> apply(final Integer integer) {
                                                return Single.create(new SingleOnSubscribe<Integer>() {
                                                    @Override
                                                    public void subscribe(SingleEmitter<Integer> emitter) {
                                                        // No scheduler is applied to this chain, so the
                                                        // content resolver call and the file delete run
                                                        // synchronously on the main thread inside the
                                                        // yes-button click.
                                                        File video = new File(item.getPath());
                                                        // The table is chosen by item type;
                                                        // MediaStore.Images.Media.DATA names the same data
                                                        // column that the video table uses.
                                                        context.getContentResolver().delete(
                                                                item.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                MediaStore.Images.Media.DATA + "=?",
                                                                new String[]{item.getPath()}
                                                        );

                                                        // A failed file delete ends the chain with an
                                                        // IOException. The error handler only prints it and
                                                        // closes the dialog, so the row stays in the list.
                                                        if (!video.delete()) {
                                                            emitter.onError(new IOException("Unable to delete " + video));
                                                            return;
                                                        }

                                                        if (!emitter.isDisposed()) {
                                                            emitter.onSuccess(integer);
                                                        }
                                                    }
                                                });
                                            }
                                        })
                                        .subscribe(new DisposableSingleObserver<Integer>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                e.printStackTrace();
                                                deleteDialog.dismiss();
                                            }

                                            @Override
                                            public void onSuccess(Integer integer) {
                                                // Removing a row shifts the later rows up, and
                                                // notifyItemRemoved updates just this one index.
                                                if (items.size() > 0 && integer < items.size() && integer >= 0) {
                                                    items.remove(integer.intValue());
                                                    VideoListAdapter.this.notifyItemRemoved(integer);
                                                    if (listener != null) {
                                                        listener.onDataChanged();
                                                    }
                                                }
                                                deleteDialog.dismiss();
                                            }
                                        });

                            }
                        });

                        TextView laterBtn = dialogView.findViewById(R.id.txt_later);
                        laterBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteDialog.dismiss();
                            }
                        });

                        deleteDialog.show();
                    }
                }
            });

            // The share and rename handlers live in their own classes and reach the adapter
            // through this holder's adapter field.
            itemView.findViewById(R.id.img_share_video).setOnClickListener(new ShareClickListener(this, VideoListAdapter.this));

            itemView.findViewById(R.id.img_rename_video).setOnClickListener(new RenameClickListener(this, VideoListAdapter.this));

            itemView.findViewById(R.id.img_trim_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Out-of-range positions are ignored. The listener is notified before the
                    // duration check, so a rejected short clip still counts as a started action.
                    if (getAdapterPosition() < 0 || getAdapterPosition() >= items.size())
                        return;

                    if (listener != null) {
                        listener.onItemActionStarted();
                    }

                    MediaItem info = items.get(getAdapterPosition());
                    // Clips shorter than 5000 ms, five seconds, only get a toast. Longer ones open
                    // TrimVideoActivity with the path resolved through FileUtils.getPath from a
                    // file Uri, and the duration under "Video Duration".
                    if(info.getDuration() < 5000){

                        Toast.makeText(context, "Trim Not Allowed for videos below 5 seconds", Toast.LENGTH_LONG).show();

                    }else {
                        Intent intent = new Intent(context, TrimVideoActivity.class);
                        intent.putExtra("TrimVideoPath", FileUtils.getPath(context, Uri.fromFile(new File(info.getPath()))));
                        intent.putExtra("Video Duration", info.getDuration());
                        if (context instanceof GalleryActivity) {

                            ((GalleryActivity) context).startActivityForResult(intent, 342);
                            // The interstitial is offered right after the trim screen is launched,
                            // and only when that launch happened.
                            showInterstitialAd();
                        }
                    }
                }
            });

            attachTouchFeedback(R.id.img_delete_video);
            attachTouchFeedback(R.id.img_share_video);
            attachTouchFeedback(R.id.img_trim_video);
            attachTouchFeedback(R.id.img_rename_video);

        }


        /**
         * Installs a TouchListener built around the given child view as that view's own touch
         * listener; the constructor applies it to all four action icons.
         */
        private void attachTouchFeedback(int viewId) {

            TouchListener listener = new TouchListener(itemView.findViewById(viewId));
            itemView.findViewById(viewId).setOnTouchListener(listener);
        }
    }

}
