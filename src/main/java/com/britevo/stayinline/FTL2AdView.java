/*
 * Draws one bundled bitmap that fills the view height and is centre-cropped horizontally. Each
 * touch-down becomes a close or a click callback on the listener given at construction. The
 * one-argument constructor sets neither a listener nor a bitmap.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class FTL2AdView extends View {

	public interface Listener {
		public void onClosed();
		public void onClicked();
	}
	
	private Listener listener;
	
	private Bitmap background;

	private Paint bitmapPaint;

	private Rect backgroundSize = new Rect();
	private RectF screenSize = new RectF();
	
	public FTL2AdView(Context context) {
		super(context);
	}
	
	public FTL2AdView(Context context, Listener listener) {
		super(context);
		
		this.listener = listener;

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		
		background = BitmapFactory.decodeResource(context.getResources(), R.drawable.gr_ad);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: an 800x1280 bitmap in a 720x1280 view gives ratio 1.0, width 720 and margin
		// -40, so the source rect spans 40 to 760 and trims 40 pixels from each side.
		float scaleRatio = (float)h / background.getHeight();
		
		screenSize.set(0, 0, w, h);
		
		// Crop the bitmap horizontally so it fills the screen height while staying centered
		float backgroundWidth = w / scaleRatio;
		float backgroundMargin = (backgroundWidth - background.getWidth()) / 2;
		backgroundSize.set((int)-backgroundMargin, 0, (int)(backgroundWidth - backgroundMargin), background.getHeight());
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (background!=null) {
			canvas.drawBitmap(background, backgroundSize, screenSize, bitmapPaint);
			
			// Requests another draw every time, so the view redraws continuously while the bitmap
			// exists.
			invalidate();
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        int y=(int)event.getY();
 
        switch (event.getAction()) 
        { 
            case MotionEvent.ACTION_DOWN:    
            	// Top strip of the screen acts as the close button
            	if (y<getHeight()*0.11) {
            		listener.onClosed();
            	} else {
            		listener.onClicked();
            	}
            	performClick();
            	break; 
        } 
 
        return true; 
    }

	@Override
	public boolean performClick() {
	    return super.performClick();
	}
    
	public void recycle() {
		// The null check turns a second call into a no-op.
		if (background!=null) {
    		background.recycle();
			background = null;
    	}
	}
}
