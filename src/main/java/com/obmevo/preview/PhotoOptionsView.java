/*
 * Controls a photo options panel that already exists in the activity layout and is found by id.
 * show and hide switch its visibility and report each change to an optional Listener. The panel
 * consumes every touch it receives and closes when a finger lifts, so a tap anywhere on it
 * dismisses it and nothing beneath it reacts.
 */
package com.obmevo.preview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obmevo.app.R;

public class PhotoOptionsView {
    private Activity activity;
    private ViewGroup photoOptionsView;
    private Listener listener;
    private RelativeLayout topLayout = null;

    public PhotoOptionsView(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;

        photoOptionsView = activity.findViewById(R.id.photo_options_layout);
        photoOptionsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });
    }

    public void show() {
        photoOptionsView.setVisibility(View.VISIBLE);
        // The listener may be null and is notified on every call, even when the panel was already
        // in that state.
        if (listener != null) {
            listener.onShow();
        }
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE returns false just as GONE does.
        return photoOptionsView.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        photoOptionsView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHide();
        }
    }

    public interface Listener {
        void onShow();

        void onHide();
    }

}
