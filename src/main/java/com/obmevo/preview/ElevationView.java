/*
 * Draws an instrument overlay with three scales. A curved left scale and a straight right scale of
 * 31 ticks each are centred on two angles, and a 21-tick compass strip along the top is centred on
 * a heading. setAngle and setValue store the values and request a redraw. onDraw derives tick
 * spacing from the screen size, draws the ticks, then positions and fills text views that it looks
 * up by id in the host activity. The view must be created with an Activity context, since initView
 * and onDraw both cast to Activity.
 */
package com.obmevo.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obmevo.app.R;

import java.util.Locale;

public class ElevationView extends View {
    private static final String TAG = "ElevationView";
    /**
     * Each side spans this many degrees, so its ticks show the angle plus or minus 15.
     */
    private static final int LEFT_ANGLE_LINE_NUM = 30;
    private static final int RIGHT_ANGLE_LINE_NUM = 30;
    private static final int COMPASS_LINE_NUM = 20;
    /**
     * Base length in pixels; ticks at 10s, at 5s and at other degrees use 4, 2 and 1 times it.
     */
    private static final int lineWidth = 8;
    private Paint paint = new Paint();
    private Point screenSize = new Point();
    private TextView leftTextView = null;
    private TextView leftTopTextView = null;
    private TextView leftBottomTextView = null;
    private TextView rightTextView = null;
    private TextView rightTopTextView = null;
    private TextView rightBottomTextView = null;
    private Paint centerPaint = new Paint();
    private TextView topTextView = null;

    public ElevationView(Context context) {
        super(context);
        initView();
    }

    public ElevationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ElevationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint.setColor(0xFFFF9000);
        paint.setStrokeWidth(2);

        centerPaint.setColor(Color.RED);
        centerPaint.setStrokeWidth(4);


        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        // The starting values 137, 244 and 73 give labels 122 and 152 on the left, 229 and 259 on
        // the right, and E 73 at the top.
        setValue(137, 244, 73);
    }

    /**
     * Start angles are the values at tick 0, the angle minus 15; tick i stands for start plus i.
     */
    private int startLeftAngle = 0;
    private int leftAngle = 0;
    private int startRightAngle = 0;
    private int rightAngle = 0;
    private int compass = 0;

    /**
     * Unlike setValue, this leaves the compass heading unchanged. postInvalidate lets either
     * setter be called off the UI thread.
     */
    public void setAngle(int leftAngle, int rightAngle) {
        this.leftAngle = leftAngle;
        this.startLeftAngle = leftAngle - LEFT_ANGLE_LINE_NUM / 2;
        this.rightAngle = rightAngle;
        this.startRightAngle = rightAngle - RIGHT_ANGLE_LINE_NUM / 2;
        postInvalidate();
    }

    public void setValue(int leftAngle, int rightAngle, int compass) {
        this.leftAngle = leftAngle;
        this.startLeftAngle = leftAngle - LEFT_ANGLE_LINE_NUM / 2;
        this.rightAngle = rightAngle;
        this.startRightAngle = rightAngle - RIGHT_ANGLE_LINE_NUM / 2;
        this.compass = compass;
        postInvalidate();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onDraw(Canvas canvas) {

        // Scale height in whole pixels (integer arithmetic)
        int margin = screenSize.y / 5 * 3;

        // Skips drawing until the view is larger than 20 px both ways, as before layout.
        if (getWidth() <= COMPASS_LINE_NUM || getHeight() <= COMPASS_LINE_NUM)
            return;

        int lengthFactor;
        float tickX;
        int lineLength;
        float lineBias;
        float unitLength;
        float offset;

        // margin / 30 is integer division. With a screen height of 1080, margin is 648 and the
        // spacing 21 px, so the scale is 630 px tall and offset centres it in the view height.
        unitLength = margin / LEFT_ANGLE_LINE_NUM;
        offset = (getHeight() - unitLength * LEFT_ANGLE_LINE_NUM) / 2;

        int topLeftAngle = leftAngle - LEFT_ANGLE_LINE_NUM / 2;
        // End labels wrap around: an angle of 10 gives a top of -5, shown as 355, and 355 gives a
        // bottom of 370, shown as 10. Exactly 360 is not wrapped.
        topLeftAngle = (topLeftAngle < 0) ? (360 + topLeftAngle) : topLeftAngle;
        int bottomLeftAngle = leftAngle + LEFT_ANGLE_LINE_NUM / 2;
        bottomLeftAngle = (bottomLeftAngle > 360) ? (bottomLeftAngle - 360) : bottomLeftAngle;

        for (int i = 0; i <= LEFT_ANGLE_LINE_NUM; i = i + 1) {
            if ((i == LEFT_ANGLE_LINE_NUM / 2))
                canvas.drawLine(4 * lineWidth, i * unitLength + offset, 5 * lineWidth, i * unitLength + offset, paint);

            // tickX bends the left scale. The cosine is 1 at the middle tick (i = 15), giving x =
            // 0, and 0 at both ends, giving x = 40, so the scale bulges to the left edge at its
            // centre. lineBias runs from -8 to 8, tilting ticks more the farther they are from the
            // middle.
            tickX = (float) (5 * lineWidth - 5 * lineWidth * Math.cos(Math.PI / 2 * ((i - LEFT_ANGLE_LINE_NUM / 2) / ((float) LEFT_ANGLE_LINE_NUM / 2))));
            lineBias = lineWidth * ((i - LEFT_ANGLE_LINE_NUM / 2) / ((float) LEFT_ANGLE_LINE_NUM / 2));
            if ((i + startLeftAngle) % 10 == 0) {
                canvas.drawLine(tickX, i * unitLength + offset + lineBias, tickX + 4 * lineWidth, i * unitLength + offset - lineBias, paint);
            } else if (Math.abs((i + startLeftAngle) % 10) == 5) {
                canvas.drawLine(tickX, i * unitLength + offset + lineBias, tickX + 2 * lineWidth, i * unitLength + offset - lineBias, paint);
            } else {
                // Short ticks keep their end at the unbiased y, so only the longer ticks tilt
                // symmetrically.
                canvas.drawLine(tickX, i * unitLength + offset + lineBias, tickX + lineWidth, i * unitLength + offset, paint);
            }
        }

        // Label views belong to the activity layout and are looked up once, on the first draw,
        // then cached.
        if (leftTextView == null) {
            leftTextView = ((Activity) getContext()).findViewById(R.id.left_elevation_text);
            leftTextView.setTextColor(Color.RED);
        }
        leftTextView.setX(5 * lineWidth);
        leftTextView.setText(String.format(Locale.getDefault(), " %d", leftAngle));

        if (leftTopTextView == null) {
            leftTopTextView = ((Activity) getContext()).findViewById(R.id.left_top_elevation_text);
        }
        leftTopTextView.setX(5 * lineWidth);
        // Centres each end label vertically on the first or last tick; on the first draw a label's
        // height may still be 0.
        leftTopTextView.setY(offset - leftTopTextView.getHeight() / 2.0f);
        leftTopTextView.setText(String.format(Locale.getDefault(), " %d", topLeftAngle));

        if (leftBottomTextView == null) {
            leftBottomTextView = ((Activity) getContext()).findViewById(R.id.left_bottom_elevation_text);
        }
        leftBottomTextView.setX(5 * lineWidth);
        leftBottomTextView.setY(offset + unitLength * LEFT_ANGLE_LINE_NUM - leftBottomTextView.getHeight() / 2.0f);
        leftBottomTextView.setText(String.format(Locale.getDefault(), " %d", bottomLeftAngle));

        unitLength = margin / RIGHT_ANGLE_LINE_NUM;
        offset = (getHeight() - unitLength * RIGHT_ANGLE_LINE_NUM) / 2;

        int topRightAngle = rightAngle - RIGHT_ANGLE_LINE_NUM / 2;
        topRightAngle = (topRightAngle < 0) ? (360 + topRightAngle) : topRightAngle;
        int bottomRightAngle = rightAngle + RIGHT_ANGLE_LINE_NUM / 2;
        bottomRightAngle = (bottomRightAngle > 360) ? (bottomRightAngle - 360) : bottomRightAngle;

        for (int i = 0; i <= RIGHT_ANGLE_LINE_NUM; i = i + 1) {
            if (i == RIGHT_ANGLE_LINE_NUM / 2)
                canvas.drawLine(getWidth() - 5 * lineWidth, i * unitLength + offset, getWidth() - 4 * lineWidth, i * unitLength + offset, paint);

            // The length multiplier is 4 at multiples of 10, 2 at the 5s (a start below 0 gives -5)
            // and 1 otherwise. Ticks are drawn inward from the right edge.
            lengthFactor = (((i + startRightAngle) % 10 == 0) ? 4 : ((Math.abs((i + startRightAngle) % 10) == 5) ? 2 : 1));

            // Right ticks are horizontal and run inward from the right edge by 32, 16 or 8 px.
            canvas.drawLine(getWidth() - lengthFactor * lineWidth, i * unitLength + offset, getWidth(), i * unitLength + offset, paint);
        }

        if (rightTextView == null) {
            rightTextView = ((Activity) getContext()).findViewById(R.id.right_elevation_text);
            rightTextView.setTextColor(Color.RED);
        }

        rightTextView.setText(String.format(Locale.getDefault(), "%3d", rightAngle));
        // Labels sit left of the ticks, 44 px plus their own width in from the right edge.
        rightTextView.setX(getWidth() - 36 - rightTextView.getWidth() - 8);

        if (rightTopTextView == null) {
            rightTopTextView = ((Activity) getContext()).findViewById(R.id.right_top_elevation_text);
        }
        rightTopTextView.setText(String.format(Locale.getDefault(), "%3d", topRightAngle));
        rightTopTextView.setX(getWidth() - 36 - rightTopTextView.getWidth() - 8);
        rightTopTextView.setY(offset - rightTopTextView.getHeight() / 2.0f);

        if (rightBottomTextView == null) {
            rightBottomTextView = ((Activity) getContext()).findViewById(R.id.right_bottom_elevation_text);
        }

        rightBottomTextView.setText(String.format(Locale.getDefault(), "%3d", bottomRightAngle));
        rightBottomTextView.setX(getWidth() - 36 - rightBottomTextView.getWidth() - 8);
        rightBottomTextView.setY(offset + unitLength * RIGHT_ANGLE_LINE_NUM - rightBottomTextView.getHeight() / 2.0f - 8);

        // Each compass step is a quarter of the screen width over 20 ticks; 1920 px gives 24 px.
        // Here the offset is horizontal and centres the scale.
        unitLength = (float) screenSize.x / 4 / COMPASS_LINE_NUM;
        offset = (getWidth() - unitLength * COMPASS_LINE_NUM) / 2;
        // The compass strip hangs from the top edge. The centre marker runs from y = 36 to y = 40,
        // below the longest ticks, and the heading label sits at y = 36.
        float centerPointY = 36;
        for (int i = 0; i <= COMPASS_LINE_NUM; i++) {
            if (i == COMPASS_LINE_NUM / 2)
                canvas.drawLine(offset + i * unitLength, centerPointY, offset + i * unitLength, 5 * lineWidth, paint);

            // The compass ticks follow the compass reading, centred on tick 10.
            if ((i + compass - COMPASS_LINE_NUM / 2) % 10 == 0) {
                canvas.drawLine(offset + i * unitLength, 0, offset + i * unitLength, 4 * lineWidth, paint);
            } else if (Math.abs((i + compass - COMPASS_LINE_NUM / 2) % 10) == 5) {
                canvas.drawLine(offset + i * unitLength, 0, offset + i * unitLength, 2 * lineWidth, paint);
            } else {
                canvas.drawLine(offset + i * unitLength, 0, offset + i * unitLength, lineWidth, paint);
            }
        }

        if (topTextView == null) {
            topTextView = ((Activity) getContext()).findViewById(R.id.top_elevation_text);
            topTextView.setTextColor(Color.RED);
        }

        String direction = "N";
        // Headings above 45 and up to 135 read E, up to 225 read S and up to 315 read W; anything
        // else, including 0 to 45, above 315 or negative, reads N.
        if (45 < compass && compass <= 315) {
            direction = (compass <= 135) ? "E" : ((compass <= 225) ? "S" : "W");
        }

        topTextView.setText(String.format(Locale.getDefault(), "%s %d", direction, this.compass));
        // Centred using the label's width as measured before the new text has been laid out.
        topTextView.setX((getWidth() - topTextView.getWidth()) / 2);
        topTextView.setY(centerPointY);

        super.onDraw(canvas);
    }
}
