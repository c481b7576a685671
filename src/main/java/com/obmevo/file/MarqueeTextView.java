/*
 * Single-line TextView that scrolls text too long for its width as a repeating marquee, even when
 * it has no focus.
 */
package com.obmevo.file;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
	
	public MarqueeTextView(Context context) {
		super(context);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init(){
		this.setSingleLine();      
        this.setHorizontallyScrolling(true);//水平滚动     
        this.setMarqueeRepeatLimit(Integer.MAX_VALUE);      
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE ); //选择跑马灯模式

	}
	/**
	 * Marquee text only scrolls while the view reports itself selected, so always returning true
	 * keeps it moving without selection or focus.
	 */
	@Override    
    public boolean isSelected() {    
        return true;    
    }
}
