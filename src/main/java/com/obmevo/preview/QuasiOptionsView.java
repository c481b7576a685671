/*
 * Shows an overlay panel where a point is picked on a 0 to 200 by 0 to 110 grid, either by
 * touching a pad or by stepping with four arrow buttons. Both inputs go through setQuasi, which
 * clamps the point, prints it in the center label, moves the marker image over the pad and stores
 * it in quasiX and quasiY. The listener hears the stored point after every button step but only at
 * the end of a touch gesture. The constructor needs the activity's layout to already contain the
 * panel's views, and the panel hides itself when a touch on its own background ends.
 */
package com.obmevo.preview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmevo.app.R;
import com.obmevo.util.Log;

import java.util.Locale;

public class QuasiOptionsView {

    private static final String TAG = "QuasiOptionsView";

    private Activity activity = null;
    private Listener listener = null;
    private ViewGroup layout = null;
    private FrameLayout touchLayout = null;
    private ImageView quasiImage = null;
    private TextView centerText = null;

    /**
     * Grid bounds, inclusive at both ends; they drive the clamping, the pixel scaling in both
     * directions and the four corner labels.
     */
    private final int startX = 0;
    private final int endX = 200;
    private final int startY = 0;
    private final int endY = 110;

    /**
     * Last clamped point, written only at the end of setQuasi; button steps start from it and it
     * is what listeners receive.
     */
    private int quasiX = 0;
    private int quasiY = 0;

    public interface Listener {
        void onQuasiChange(int x, int y);
    }

    public QuasiOptionsView(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;

        layout = activity.findViewById(R.id.quasi_options_layout);
        touchLayout = layout.findViewById(R.id.quasi_touch_layout);
        touchLayout.setOnTouchListener(touchListener);
        quasiImage = layout.findViewById(R.id.quasi_touch_view);
        centerText = layout.findViewById(R.id.center_quasi_text);

        layout.findViewById(R.id.quasi_left_button).setOnClickListener(onClickListener);
        layout.findViewById(R.id.quasi_right_button).setOnClickListener(onClickListener);
        layout.findViewById(R.id.quasi_up_button).setOnClickListener(onClickListener);
        layout.findViewById(R.id.quasi_down_button).setOnClickListener(onClickListener);

        // Touches that no child consumes land here; returning true keeps the gesture, so its
        // ACTION_UP arrives and closes the panel.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });


        TextView leftTopText = layout.findViewById(R.id.quasi_left_top_text);
        leftTopText.setText(String.format(Locale.getDefault(), "(%d, %d)", startX, startY));
        TextView rightTopText = layout.findViewById(R.id.quasi_right_top_text);
        rightTopText.setText(String.format(Locale.getDefault(), "(%d, %d)", endX, startY));
        TextView leftBottomText = layout.findViewById(R.id.quasi_left_bottom_text);
        leftBottomText.setText(String.format(Locale.getDefault(), "(%d, %d)", startX, endY));
        TextView rightBottomText = layout.findViewById(R.id.quasi_right_bottom_text);
        rightBottomText.setText(String.format(Locale.getDefault(), "(%d, %d)", endX, endY));
    }

    public void show() {
        layout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        layout.setVisibility(View.GONE);
    }

    /**
     * A panel that other code sets INVISIBLE also reports false here.
     */
    public boolean isShowing() {
        return layout.getVisibility() == View.VISIBLE;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Each button steps one unit from the last stored position. setQuasi clamps the result
            // at the grid edges, and the listener is told the stored position.
            int x = quasiX;
            int y = quasiY;
            switch (view.getId()) {
                case R.id.quasi_left_button:
                    x--;
                    break;
                case R.id.quasi_right_button:
                    x++;
                    break;
                case R.id.quasi_up_button:
                    y--;
                    break;
                case R.id.quasi_down_button:
                    y++;
                    break;
            }
            setQuasi(x, y);
            if (listener != null) {
                listener.onQuasiChange(quasiX, quasiY);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.i(TAG, "event:" + event);
            float touchX = event.getX();
            float touchY = event.getY();
            // Scales the touch position to the grid range. For example, a width of 400 px and
            // touchX 100 give 100 / 400 * 200 = 50. Dragging past the view edges yields values
            // outside the grid, and setQuasi clamps them when storing. These locals shadow the
            // fields, which the listener is told.
            int quasiX = (int) (touchX / touchLayout.getWidth() * (endX - startX) + startX);
            int quasiY = (int) (touchY / touchLayout.getHeight() * (endY - startY) + startY);

            setQuasi(quasiX, quasiY);
            // Moves during a drag only reposition the marker; the listener hears once, when the
            // finger lifts, and gets the clamped point rather than the raw local values.
            if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                listener.onQuasiChange(QuasiOptionsView.this.quasiX, QuasiOptionsView.this.quasiY);
            }
            return true;
        }
    };

    /**
     * Can be called from outside to preset the point, and it does not notify the listener.
     */
    public void setQuasi(int x, int y) {
        Log.i(TAG, "setQuasi: x: " + x + "  y: " + y);
        if (x < startX) {
            x = startX;
        }
        if (endX < x) {
            x = endX;
        }
        if (y < startY) {
            y = startY;
        }
        if (endY < y) {
            y = endY;
        }
        centerText.setText(String.format(Locale.getDefault(), "(%d, %d)", x, y));


        Log.i(TAG, "width: " + touchLayout.getWidth() + " height: " + touchLayout.getHeight());
        // Maps the grid value back to pixels and subtracts half the marker size so the marker is
        // centered on the point. For example, x 50, a pad width of 400 and a 40 px marker give 50
        // / 200 * 400 - 20 = 80. Before the pad is laid out its width is 0, so the marker lands at
        // minus half its own width.
        float posX = (x - startX) / (float) (endX - startX) * touchLayout.getWidth() - quasiImage.getWidth() / 2;
        float posY = (y - startY) / (float) (endY - startY) * touchLayout.getHeight() - quasiImage.getHeight() / 2;
        Log.i(TAG, "posX: " + posX + " posY: " + posY);

        quasiImage.setX(posX);
        quasiImage.setY(posY);

        quasiX = x;
        quasiY = y;
    }
}
