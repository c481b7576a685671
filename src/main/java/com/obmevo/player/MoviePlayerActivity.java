/*
 * Plays one video file through NVTKitModel onto a TextureView and drives an overlay of playback
 * controls. Playback starts when the texture's surface becomes available. The first message to
 * VideoPlayerHandler then marks playback as started and calls onVideoStarted, which reads the
 * length, sets up the seek bar and starts a polling loop on updateTimeHandler. That loop and the
 * seek bar listener share isMoveSeekBar, so polling does not move the thumb while the user drags
 * it. Touches keep the controls visible and a three second timer on handler fades them out;
 * playback is stopped on back, on the back button and again in onDestroy.
 */
package com.obmevo.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tortetec.nvtkit.NVTKitModel;
import com.obmevo.app.R;
import com.obmevo.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MoviePlayerActivity extends AppCompatActivity {

    private static final String TAG = "WCD_APP_PlayerActivity";
    private ViewGroup controlLayout = null;
    private TextureView textureView = null;
    private FrameLayout textureLayout = null;
    private ImageButton playPauseButton = null;
    private TextView startTimeText = null;
    private TextView stopTimeText = null;
    private SeekBar seekBar = null;
    private String filePath;
    /**
     * Filled with the display's real size in onCreate and used as the surface buffer size.
     */
    protected Point screen = new Point(0,0);

    /**
     * Carries only the auto-hide fade; onDestroy clears it so a pending fade cannot run after the
     * activity is gone.
     */
    private Handler handler = new Handler();
    private Runnable autoHideControlRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades the controls from full to zero alpha over one second, then sets them GONE so
            // the hidden bar is out of layout and takes no touches.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimator.setDuration(1000);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    controlLayout.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    controlLayout.setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
        }
    };

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
            // The buffer takes the full screen resolution rather than the reported w and h, and
            // playback starts each time a surface becomes available.
            surfaceTexture.setDefaultBufferSize(screen.x, screen.y);
            startPlay();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop call is wrapped so that a failure cannot keep finish from running;
                // onDestroy calls it again.
                try {
                    NVTKitModel.videoStop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        findViewById(R.id.flush_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once playback has started this rewinds to the start; before that it retries
                // starting playback on the current surface.
                if (isPlayStart)
                    NVTKitModel.videoSetPosition(0);
                else
                    startPlay();
            }
        });

        ((TextView) findViewById(R.id.title_view)).setText(getIntent().getStringExtra("name"));
        // Must run before the surface listener reads screen; that callback arrives only after
        // layout, which follows onCreate.
        getWindowManager().getDefaultDisplay().getRealSize(screen);
        filePath = getIntent().getStringExtra("file");
        controlLayout = findViewById(R.id.control_layout);
        textureLayout = findViewById(R.id.movie_texture_layout);
        textureView = findViewById(R.id.movie_texture_view);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(
                playPauseOnClickListener);
        startTimeText = findViewById(R.id.start_time_text);
        stopTimeText = findViewById(R.id.stop_time_text);
        seekBar = findViewById(R.id.seek_bar);
        // Shows the controls at once and schedules the first fade, before any touch arrives.
        showControl();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop, which otherwise reposts itself every 500 ms and keeps calling
        // into NVTKitModel.
        updateTimeHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        try {
            NVTKitModel.videoStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            NVTKitModel.videoStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any event other than ACTION_UP, such as down or move, brings the controls back fully
        // opaque and cancels a pending fade; lifting the finger schedules a fade three seconds
        // later. The event is still passed on so the controls receive it.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handler.postDelayed(autoHideControlRunnable, 3000);
        } else {
            controlLayout.setAlpha(1.0f);
            controlLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(autoHideControlRunnable);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showControl() {
        controlLayout.setAlpha(1.0f);
        controlLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(autoHideControlRunnable);
        handler.postDelayed(autoHideControlRunnable, 3000);
    }

    /**
     * Hands the file, this activity, the layout, the texture view and a fresh VideoPlayerHandler
     * to NVTKitModel; that handler's first message is what marks playback as started. The layout
     * change listener does nothing.
     */
    private void startPlay() {
        NVTKitModel.videoPlayForFile(
                filePath,
                this,
                textureLayout,
                new VideoPlayerHandler(MoviePlayerActivity.this),
                textureView, new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    }
                });
    }

    /**
     * Set by VideoPlayerHandler on its first message and cleared by onVideoStopped, so
     * onVideoStarted runs once per start.
     */
    private boolean isPlayStart = false;
    private boolean isPause = false;
    /**
     * Video length in seconds as a float; the seek bar max and the labels use its whole part.
     */
    private float duration = 0;
    private View.OnClickListener playPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isPause tracks what the last call asked NVTKitModel for, and the icon shows the
            // action the next tap will perform.
            if (isPause) {
                NVTKitModel.videoResumePlay();
                playPauseButton.setImageResource(R.drawable.ic_files_player_pause);
                isPause = false;
            } else {
                NVTKitModel.videoPause();
                playPauseButton.setImageResource(R.drawable.ic_files_player_play);
                isPause = true;
            }
        }
    };

    private void onVideoStarted() {
        isPause = false;
        NVTKitModel.setVideoAspectRatio(0);
        // The queried length is treated as milliseconds: 125500 gives 125.5, so the label reads
        // 00:02:05 and the seek bar runs from 0 to 125.
        duration = (float) NVTKitModel.videoQryLenth() / 1000;
        stopTimeText.setText(timeToString("" + ((int) duration)));
        seekBar.setMax((int) duration);
        // The seek listener is attached only now, so the thumb cannot seek before the length is
        // known.
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.cover).setVisibility(View.GONE);
            }
        });

        // Removing first keeps a repeated start from running two polling loops; the first poll
        // happens a second later.
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        updateTimeHandler.postDelayed(updateTimeRunnable, 1000);
    }

    private void onVideoStopped() {
        // Returns early when playback never started; detaching the listener stops user drags from
        // seeking.
        if (!isPlayStart) return;
        isPlayStart = false;
        isPause = false;
        seekBar.setOnSeekBarChangeListener(null);
    }

    private Handler updateTimeHandler = new Handler();
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the position every 500 ms. With duration 125.5, a time of 123.6 is past 123.5,
            // so playback is rewound to 0 and the video loops before its last two seconds;
            // otherwise the label and thumb follow the time unless the user is dragging.
            float time = (float) NVTKitModel.videoQryCurtime() / 1000;
            Log.i(TAG, "time: " + time + "duration: " + duration);
            if (time > duration - 2) {
                NVTKitModel.videoSetPosition(0);
            } else {
                if (!isMoveSeekBar) {
                    startTimeText.setText(timeToString("" + ((int) time)));
                    seekBar.setProgress((int) time);
                }
            }
            // Reposts unconditionally, so the loop ends only when onDestroy clears this handler.
            updateTimeHandler.postDelayed(updateTimeRunnable, 500);
        }
    };

    /**
     * True while the user holds the thumb; the poll then skips its update so it does not pull the
     * thumb back.
     */
    private boolean isMoveSeekBar = false;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also fires for the poll's programmatic setProgress, so the start label tracks the
            // thumb either way.
            startTimeText.setText(timeToString("" + seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isMoveSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isMoveSeekBar = false;
            // Seeks only below max minus 2, the same window in which the poll rewinds. With max
            // 125, a release at 122 seeks to 122000, while a release at 123 is ignored and the
            // next poll moves the thumb back to the current time.
            if (seekBar.getProgress() < seekBar.getMax() - 2)
                NVTKitModel.videoSetPosition(seekBar.getProgress() * 1000);
        }
    };

    protected String timeToString(String str) {
        // Takes whole seconds as a string, and a non-numeric string throws NumberFormatException.
        // 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
        int time = Integer.parseInt(str);

        int hour = time / 3600;
        int minute = (time - (hour * 3600)) / 60;
        int second = time - (hour * 3600) - (minute * 60);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Holds the activity weakly so a queued message cannot keep a finished activity in memory.
     */
    static class VideoPlayerHandler extends Handler {
        WeakReference<MoviePlayerActivity> weakReference = null;

        VideoPlayerHandler(MoviePlayerActivity videoPlayerActivity) {
            weakReference = new WeakReference<>(videoPlayerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MoviePlayerActivity videoPlayerActivity = weakReference.get();
            if (videoPlayerActivity == null) {
                return;
            }
            // Messages are not told apart: only the first one while isPlayStart is false triggers
            // onVideoStarted, and later ones are ignored.
            if (!videoPlayerActivity.isPlayStart) {
                videoPlayerActivity.isPlayStart = true;
                videoPlayerActivity.onVideoStarted();
            }
        }
    }
}
