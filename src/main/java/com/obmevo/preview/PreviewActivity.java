/*
 * Shows the camera's live RTSP stream on a SurfaceView and turns button presses into device
 * commands, whose replies come back through onDeviceResultChange and update the overlay, the
 * reticle, the photo option spinners, the record button and toasts. The surface callbacks start
 * and stop the stream: a Dispatcher opens the stream URL and an RtspPlayer draws it onto the
 * surface, and a cover view stays up until the player reports that it has started. While the
 * screen is resumed on a device with elevation support, a self-posting runnable queries the
 * rotation every 500 ms. The photo options fill in only after both the menu list and the device
 * status replies have arrived. Each button that opens another screen also finishes this one.
 */
package com.obmevo.preview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.obmevo.BaseActivity;
import com.obmevo.app.R;
import com.obmevo.file.FileActivity;
import com.obmevo.file.LocalFileActivity;
import com.obmevo.info.DeviceInfoActivity;
import com.obmevo.info.Info;
import com.obmevo.rtsp.dispatcher.Dispatcher;
import com.obmevo.rtsp.dispatcher.RtspPlayer;
import com.obmevo.settings.SettingsActivity;
import com.obmevo.util.Log;
import com.tortetec.util.Util;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Live view of the camera with the elevation and compass overlay, the reticle adjustment and the
 * photo options; takes photos, records, and opens the other screens.
 */
public class PreviewActivity extends BaseActivity {
    private static final String TAG = "WCD_APP_PreviewActivity";
    /** Pace of the rotation queries while the screen is resumed. */
    private static final int ROTATION_INTERVAL_MS = 500;

    private ElevationView elevationView;
    private QuasiOptionsView quasiOptionsView;
    private PhotoOptionsView photoOptionsView;
    private Dispatcher dispatcher;
    private RtspPlayer rtspPlayer;
    /**
     * Changes only on a reply of exactly "success" to RecordStart or RecordStop, so the record
     * button always sends the opposite of the last state the camera confirmed.
     */
    private boolean isRecording = false;
    /**
     * Menu definitions keyed by menu code; setPhotoOption uses an entry only if it is a Map from
     * Index strings to label strings. It is set back to null each time the photo options open, so
     * menus from an earlier opening are never reused.
     */
    private TreeMap menuItemList;
    /**
     * Current value for each menu code, as a string that setPhotoOption parses and looks up among
     * the menu's Index values.
     */
    private Map deviceStatus;

    /**
     * Built without a looper argument, so it runs the rotation poll on the looper of the thread
     * that creates the activity.
     */
    private Handler handler = new Handler();
    /**
     * Re-posts itself after each query, so a single post from onResume starts a poll that lasts
     * until onPause removes it. Each query goes out on the clock without waiting for the previous
     * reply.
     */
    private Runnable queryRotationRunnable = new Runnable() {
        @Override
        public void run() {
            exec(DeviceCmd.QueryDevRotation);
            handler.postDelayed(this, ROTATION_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ((SurfaceView) findViewById(R.id.preview_surface_view)).getHolder().addCallback(surfaceCallback);

        elevationView = findViewById(R.id.elevation_view);
        // The overlay is shown only when Info.isSupportElevation is set, and onResume checks the
        // same flag before polling, so a hidden overlay is never sent values.
        findViewById(R.id.elevation_layout).setVisibility(Info.isSupportElevation ? View.VISIBLE : View.GONE);

        quasiOptionsView = new QuasiOptionsView(this, new QuasiOptionsView.Listener() {
            @Override
            public void onQuasiChange(int x, int y) {
                // Sends the position as "x:y", the same form that the QueryReticleAdj reply is
                // split on in onDeviceResultChange.
                exec(DeviceCmd.SetReticleAdj, x + ":" + y);
            }
        });
        photoOptionsView = new PhotoOptionsView(this, new PhotoOptionsView.Listener() {
            @Override
            public void onShow() {
                // Both maps are cleared before the two queries go out, so updatePhotoOptions waits
                // for fresh copies of both and ignores older ones.
                menuItemList = null;
                deviceStatus = null;
                exec(DeviceCmd.QueryMenuItemList);
                exec(DeviceCmd.QueryDeviceStatus);
            }

            @Override
            public void onHide() {
            }
        });

        findViewById(R.id.quasi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quasiOptionsView.show();
                // The dialog opens first, and setQuasi fills in the camera's current position once
                // the reply arrives.
                exec(DeviceCmd.QueryReticleAdj);
            }
        });
        findViewById(R.id.photo_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoOptionsView.show();
            }
        });
        findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exec(DeviceCmd.TakePhoto);
            }
        });
        findViewById(R.id.record_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRecording picks the command, so a failed start leaves the button still sending
                // RecordStart.
                exec(isRecording ? DeviceCmd.RecordStop : DeviceCmd.RecordStart);
            }
        });
        // Every screen reached from here finishes this one (see setOpenButton), which runs onStop
        // and stops the live view.
        setOpenButton(R.id.file_button, FileActivity.class);
        setOpenButton(R.id.local_file_button, LocalFileActivity.class);
        setOpenButton(R.id.settings_button, SettingsActivity.class);
        setOpenButton(R.id.info_button, DeviceInfoActivity.class);
    }

    /** Each screen comes back by starting a new preview, so this one finishes. */
    private void setOpenButton(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PreviewActivity.this, screen));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in movie mode, as the camera files screen leaves it in playback mode.
        exec(DeviceCmd.ChangeMode, "1");
        // post runs the first query straight away, and the runnable keeps re-posting itself after
        // that.
        if (Info.isSupportElevation) {
            handler.post(queryRotationRunnable);
        }
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause because onResume posts the runnable again; without this,
        // each pause and resume would add another polling chain.
        handler.removeCallbacks(queryRotationRunnable);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // surfaceDestroyed also stops the stream. A second call does nothing, because stopLiveView
        // nulls both fields after releasing them.
        stopLiveView();
        super.onStop();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The stream can start only once a Surface exists, so it is started here and not in
            // onCreate.
            startLiveView(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopLiveView();
        }
    };

    private void startLiveView(SurfaceHolder holder) {
        // Any earlier session is ended first, so a surface that is created again never has two
        // players reading at once.
        stopLiveView();
        // The cover hides the surface until the player's onStarted removes it.
        findViewById(R.id.cover).setVisibility(View.VISIBLE);
        dispatcher = new Dispatcher();
        // The URL is built from the device IP that Util.getDeciceIP returns.
        dispatcher.open("rtsp://" + Util.getDeciceIP() + "/xxx.mov", new Dispatcher.Listener() {
            @Override
            public void onStarted(String msg) {
                Log.i(TAG, "live view started " + msg);
            }

            @Override
            public void onStopped() {
                Log.i(TAG, "live view stopped");
            }
        });
        rtspPlayer = new RtspPlayer();
        // The player takes its data from the dispatcher and draws into the surface it is given.
        rtspPlayer.create(dispatcher, holder.getSurface(), new RtspPlayer.Listener() {
            @Override
            public void onStarted() {
                // onStarted goes through runOnUiThread because the cover is a view and may be
                // changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.cover).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void stopLiveView() {
        if (rtspPlayer != null) {
            // The player is released and waited on before the dispatcher closes. The wait lasts at
            // most 1000 ms, and after that the dispatcher is closed anyway.
            rtspPlayer.release();
            // The player reads from the dispatcher until its loop ends.
            try {
                rtspPlayer.join(1000);
            } catch (InterruptedException e) {
                // An interrupted wait is only printed, and the teardown goes on.
                e.printStackTrace();
            }
            rtspPlayer = null;
        }
        if (dispatcher != null) {
            dispatcher.close();
            dispatcher = null;
        }
    }

    @Override
    protected void onDeviceResultChange(DeviceResult result) {
        // The superclass sees every reply first; the branches below handle only the commands this
        // screen sends.
        super.onDeviceResultChange(result);
        if (result.cmd == DeviceCmd.QueryDevRotation) {
            // A null reply gives an empty array, and any reply that does not split into exactly
            // three parts is dropped. For example, "12.4;-3.6;270.2" becomes 12, -4 and 270 after
            // Math.round.
            String[] degrees = result.result == null ? new String[0] : result.result.split(";");
            if (degrees.length == 3) {
                try {
                    elevationView.setValue(Math.round(Float.parseFloat(degrees[0])),
                            Math.round(Float.parseFloat(degrees[1])), Math.round(Float.parseFloat(degrees[2])));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "rotation: " + result.result);
                }
            }
        } else if (result.cmd == DeviceCmd.QueryReticleAdj) {
            // The parts are trimmed before parsing, so " 5 : -3 " gives setQuasi(5, -3). A reply
            // that is not two integers is only logged.
            String[] position = result.result == null ? new String[0] : result.result.split(":");
            if (position.length == 2) {
                try {
                    quasiOptionsView.setQuasi(Integer.parseInt(position[0].trim()), Integer.parseInt(position[1].trim()));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "reticle: " + result.result);
                }
            }
        } else if (result.cmd == DeviceCmd.QueryMenuItemList) {
            // The two replies may come in either order; each one stores its part and calls the
            // update, which goes ahead only once both are present.
            menuItemList = result.menuItemList;
            updatePhotoOptions();
        } else if (result.cmd == DeviceCmd.QueryDeviceStatus) {
            deviceStatus = result.deviceStatus;
            updatePhotoOptions();
        } else if (result.cmd == DeviceCmd.TakePhoto) {
            // A photo counts as taken only when takePhotoMap has "Status" equal to "0"; a missing
            // map or any other status shows the failure toast.
            boolean taken = result.takePhotoMap != null && "0".equals(result.takePhotoMap.get("Status"));
            Toast.makeText(this, taken ? R.string.photo_success : R.string.photo_failure, Toast.LENGTH_SHORT).show();
        } else if (result.cmd == DeviceCmd.RecordStart || result.cmd == DeviceCmd.RecordStop) {
            // Any reply other than exactly "success", including null, leaves isRecording and the
            // button text as they were.
            if (!"success".equals(result.result)) {
                Toast.makeText(this, R.string.record_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            isRecording = result.cmd == DeviceCmd.RecordStart;
            ((Button) findViewById(R.id.record_button)).setText(isRecording ? R.string.record_stop : R.string.record_start);
            Toast.makeText(this, isRecording ? R.string.record_started : R.string.record_stopped, Toast.LENGTH_SHORT).show();
        } else if (result.cmd == DeviceCmd.SetPreviewColor || result.cmd == DeviceCmd.SetPreviewZoom
                || result.cmd == DeviceCmd.SetQuasiStyle || result.cmd == DeviceCmd.SetQuasiColor) {
            // Only a successful setting gets a toast; a failed one is silent.
            if ("success".equals(result.result)) {
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Once both the menus and the current values are in, while the options show. */
    private void updatePhotoOptions() {
        // The spinners are filled only while the options view is showing, so replies that arrive
        // after it closes are stored but not applied.
        if (menuItemList == null || deviceStatus == null || !photoOptionsView.isShowing()) {
            return;
        }
        // The same code keys both menuItemList and deviceStatus. Each spinner is tied to one code
        // and to the command that sets it.
        setPhotoOption(R.id.preview_color_spinner, "3042", DeviceCmd.SetPreviewColor);
        setPhotoOption(R.id.preview_zoom_spinner, "3043", DeviceCmd.SetPreviewZoom);
        setPhotoOption(R.id.quasi_style_spinner, "3044", DeviceCmd.SetQuasiStyle);
        setPhotoOption(R.id.quasi_color_spinner, "3045", DeviceCmd.SetQuasiColor);
    }

    private void setPhotoOption(int viewId, String menuCmd, final DeviceCmd setCmd) {
        Object menu = menuItemList.get(menuCmd);
        // A code that is missing from the menu list, or whose entry is not a Map, leaves its
        // spinner untouched.
        if (!(menu instanceof Map)) {
            return;
        }
        // The menu's Index values, in number order, with their Ids as labels.
        TreeMap<Integer, String> options = new TreeMap<>();
        for (Object entry : ((Map) menu).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            try {
                // Keys that don't parse as integers are skipped, and keys that parse to the same
                // number keep the label seen last. For example, {"1":"Red","0":"White","x":"?"}
                // gives White at position 0 and Red at position 1.
                options.put(Integer.parseInt((String) e.getKey()), (String) e.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        // Maps each spinner position back to its Index. With indexes [0, 2, 5], picking position 2
        // sends "5".
        final ArrayList<Integer> indexes = new ArrayList<>(options.keySet());
        AppCompatSpinner spinner = findViewById(viewId);
        // The old listener is removed before the adapter and selection change, so refilling the
        // spinner sends no command to the camera.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.options_item_text_view, new ArrayList<>(options.values())));
        try {
            // A current value that is missing, not a string or not numeric is caught and logged. A
            // value not among the Indexes gives -1. In both cases the spinner stays on whatever
            // the new adapter selects first.
            int position = indexes.indexOf(Integer.parseInt((String) deviceStatus.get(menuCmd)));
            if (position >= 0) {
                spinner.setSelection(position, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "no current value for " + menuCmd);
        }
        // The position now shown is recorded so that the onItemSelected callback Android makes for
        // the initial selection sends nothing.
        final int current = spinner.getSelectedItemPosition();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int sent = current;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position is sent only when it differs from the last one sent; re-selecting the
                // same item is ignored.
                if (position == sent) {
                    return;
                }
                sent = position;
                // The command carries the Index as a decimal string, not the spinner position.
                exec(setCmd, "" + indexes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
