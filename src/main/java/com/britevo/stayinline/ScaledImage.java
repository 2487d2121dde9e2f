package com.britevo.stayinline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fills in a zero dimension from its bitmap's aspect ratio.
 */
public class ScaledImage extends ImageView {
	public ScaledImage(Context context) {
		super(context);
	}
	
	public ScaledImage(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int wmode = MeasureSpec.getMode(heightMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    int wwmode = MeasureSpec.getMode(widthMeasureSpec);
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    
	    // The drawable must be a BitmapDrawable.
	    Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
	    int iwidth = bitmap.getWidth();
	    int iheight = bitmap.getHeight();
	    
	    if (height == 0 && iwidth > 0) {
	    	// For example, width 300 with a 200x100 bitmap gives height 150. Integer division
	    	// truncates the result.
	    	height = width * iheight / iwidth;
	    }	    
	    if (width == 0 && iheight > 0) {
	    	width = height * iwidth / iheight;
	    }
	    
	    // The original measure modes are kept.
	    super.onMeasure(MeasureSpec.makeMeasureSpec(width, wwmode), MeasureSpec.makeMeasureSpec(height, wmode));
	}
}
