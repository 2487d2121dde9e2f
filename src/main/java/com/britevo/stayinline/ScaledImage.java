/*
 * Measures an ImageView so a zero width or height is filled in from the other side using the
 * bitmap's aspect ratio, keeping the given measure modes.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaledImage extends ImageView {
	public ScaledImage(Context context) {
		super(context);
	}
	
	public ScaledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    
	    // The cast requires the drawable to be a BitmapDrawable.
	    Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
	    int bitmapWidth = bitmap.getWidth();
	    int bitmapHeight = bitmap.getHeight();
	    
	    // Example: width 600 with a 300x150 bitmap gives height 600 * 150 / 300 = 300; integer
	    // division truncates, and the zero checks prevent division by zero.
	    if (height == 0 && bitmapWidth > 0) {
	    	height = width * bitmapHeight / bitmapWidth;
	    }	    
	    if (width == 0 && bitmapHeight > 0) {
	    	width = height * bitmapWidth / bitmapHeight;
	    }
	    
	    super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}
}
