package com.britevo.stayinline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * ScoresView
 * Displays scores dialog at the end of the game
 */

public class ScoresView extends View {

	//interface used to notify of a "New Game" 
	public interface ScoresListener {						
		/**
		 * finish ignores the returned value.
		 */
		public boolean onNewGame();
	}
	
	//listener notified on new game
	ScoresListener scoresListener;
	
	//game model
	private GameModel gameModel;
	
	//context
	private Context context;
	
	//numbers
	private long drawScoresStart = 0;	//time of start of this scores screen
	int scoresDistanceTextPosition;		//(baseline) y position of scores text "Distance"
	int scoresScoreTextPosition;		//y position of scores text score
	int scoresPersonalBestPosition;		//(baseline) y position of scores text "Personal Best"
	private boolean newPersonalBestSoundPlayed = false;	//flag indicating that "new personal best" sound was played (to avoid multiple playings)
	private boolean newSegmentSoundPlayed = false;		//flag indicating that "new segment unlocked" sound was played (to avoid multiple playings)
	
	//bitmaps
	private static SegmentDrawable segmentPreview;	//segment preview
	private static Bitmap segmentPreviewBitmap; 	//segment preview (used when next segment to unlock = -1)
	private static Bitmap reload;			//reload button
	private static Bitmap question;			//question - used for locked previews
	private static Bitmap questionFrame;	//question frame
	private static Bitmap newSegment;		//new segment
	private static boolean needsReload = true;			//true when bitmaps need to be reloaded

	//communication
	Handler timeoutHandler = new Handler();
	
	//paints
	private Paint backgroundPaint;			//background color
	private Paint bitmapPaint;				//bitmap paint
	private Paint counterTextPaint;			//for counter numerals
	private Paint scoresPaint;				//for scores numbers
	private Paint personalBestPaint;		//for personal best time
	
	//used by scores drawing routines
	private StringBuilder counterBuilder = new StringBuilder();
	private Rect tempRect = new Rect();
	private RectF tempRectF = new RectF();
	
/**
 * Constructor - initializes the scores screen
 */	
	public ScoresView(Context c, ScoresListener listener, GameModel model) {
		super(c);
		context = c;
		scoresListener = listener;
		gameModel = model;
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.light_blue));
		
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);

		Typeface armWrestler = Typeface.createFromAsset(c.getAssets(), "fonts/ArmWrestler.ttf");
		
		counterTextPaint = new Paint();
		counterTextPaint.setColor(getResources().getColor(R.color.dark_green));
		counterTextPaint.setAntiAlias(true);
		counterTextPaint.setTypeface(armWrestler);
		
		scoresPaint = new Paint();
		scoresPaint.setTextAlign(Paint.Align.CENTER);
		scoresPaint.setAntiAlias(true);
		scoresPaint.setTypeface(armWrestler);
		
		personalBestPaint = new Paint();
		personalBestPaint.setTextAlign(Paint.Align.CENTER);
		personalBestPaint.setAntiAlias(true);
		personalBestPaint.setTypeface(armWrestler);
		personalBestPaint.setColor(getResources().getColor(R.color.light_yellow));
		
		initGame();
	}

	private void initGame() {
		gameModel.loadLockedSegments();
		gameModel.loadUnlockedSegments();
		// When no segment is left to unlock, the stored progress is reset to 0.
		if(gameModel.nextSegmentToUnlock == -1) updateProgress(0);
		loadBitmaps();
	}
	
	private void loadBitmaps() {
		
		// The bitmaps are static and shared by all instances; they are decoded again only after
		// reloadBitmaps() sets the flag.
		if(!needsReload) return;
		
		// On a reload only newSegment is decoded again; the reload, question and frame bitmaps
		// decoded on the first load are kept.
		if(newSegment != null) {
			newSegment.recycle();
			newSegment = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_segment);
		} else {
			reload = BitmapFactory.decodeResource(context.getResources(), R.drawable.reload);
			question = BitmapFactory.decodeResource(context.getResources(), R.drawable.question);
			questionFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame);
			newSegment = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_segment);
		}
		
		// After this exactly one of segmentPreview and segmentPreviewBitmap is non-null, depending
		// on nextSegmentToUnlock.
		if(segmentPreview != null) segmentPreview.recycle();
		if(segmentPreviewBitmap != null) segmentPreviewBitmap.recycle();
		
		segmentPreviewBitmap = null;
		segmentPreview = null;

		if(gameModel.nextSegmentToUnlock != -1) {
			segmentPreview = TilesManager.createSegment(context, gameModel.nextSegmentToUnlock, 0);
		} else {
			segmentPreviewBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.segment_preview_none);
		}
		
		needsReload = false;
	}

/**
 * Scores - drawing functions:
 */
	
	@Override
	protected void onDraw(Canvas canvas) {
		//draw background
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		drawScores(canvas);
		invalidate(); //redraw continuously for the animation
	}

	private void drawScores(Canvas canvas) {
		
		// Timeline: the counter runs from 0 to 1000 ms, the personal-best pulse from 1000 to 1500
		// ms, and the unlock progress from 1500 to 2500 ms.
		final int BLINK_TIME = 100;
		final int COUNTER_TIME = BLINK_TIME * 10;
		final int NEW_BEST_TIME = COUNTER_TIME / 2;
		final int PROGRESS_TIME = 1000;
		
		//record scores start time
		if(drawScoresStart == 0) {
			drawScoresStart = System.currentTimeMillis();
			if(gameModel.score() >= 5) CrimsonSounds.play(R.raw.score_counter); //start counting scores sound
		}
		
		long drawScoresTime = System.currentTimeMillis() - drawScoresStart;
		
		//draw scores text
		scoresPaint.setColor(Color.WHITE);
		canvas.drawText(context.getResources().getString(R.string.distance), 
				getWidth()/2, 
				scoresDistanceTextPosition, 
				scoresPaint);
		float scale = 1.0f;
		int counter = gameModel.score();
		boolean counting = false;
		// Below 10 the counter steps one unit per 100 ms (a score of 7 is reached at 700 ms).
		// Larger scores grow linearly over 1000 ms, so 200 shows 100 at 500 ms.
		if(gameModel.score() < 10) { //for small scores, just count
			if((int)(drawScoresTime/BLINK_TIME) < gameModel.score()) {
				counter = (int)drawScoresTime/BLINK_TIME;
				counting = true;
			}
		} else {
			if(drawScoresTime < COUNTER_TIME) {	
				float progress = (float)drawScoresTime/COUNTER_TIME;
				counter = (int)(gameModel.score()*progress);
				counting = true;
			}
		}
		//animate
		if(counting) {
			// A sawtooth pulse: the scale goes from 1.0 to 1.1 every 100 ms while counting.
			float x = drawScoresTime%BLINK_TIME;
			float y = x/BLINK_TIME;
			scale = 1.0f+0.1f*y;
		}
		float textSize = scoresPaint.getTextSize();
		scoresPaint.setTextSize(textSize*scale);
		scoresPaint.setColor(Color.BLACK);
		counterBuilder.setLength(0);
		counterBuilder.append(counter);
		counterBuilder.append(" mm");
		canvas.drawText(counterBuilder.toString(),
				getWidth()/2, 
				scoresScoreTextPosition, 
				scoresPaint);
		// Restore the size so the scale does not build up from frame to frame.
		scoresPaint.setTextSize(textSize);
		
		
		//draw personal best time
		float pbTextSize = personalBestPaint.getTextSize();
		counterBuilder.setLength(0);
		int personalBest;
		if(drawScoresTime > COUNTER_TIME) {
			personalBest = gameModel.personalBest(gameModel.score());
		} else {
			personalBest = gameModel.personalBest(0);
		}
		if(personalBest == gameModel.score()) {		//new personal best!!
			counterBuilder.append(context.getResources().getString(R.string.new_personal_best));
			if(newPersonalBestSoundPlayed == false) { 
				newPersonalBestSoundPlayed = true;
				CrimsonSounds.play(R.raw.personal_best);
			}
			//amplify in
			if(drawScoresTime > COUNTER_TIME && drawScoresTime < (COUNTER_TIME + NEW_BEST_TIME)) {
				// The sine goes 0 to 1 to 0 over 500 ms, so the size peaks at 1.2 times at 1250
				// ms.
				double pulse = Math.sin(Math.PI*(drawScoresTime - COUNTER_TIME)/NEW_BEST_TIME);
				personalBestPaint.setTextSize((1.0f + 0.2f*(float)pulse) * pbTextSize);
			}
		} else {
			counterBuilder.append(context.getResources().getString(R.string.personal_best));
			counterBuilder.append(": ");
			counterBuilder.append(personalBest);
			counterBuilder.append(" mm");
		}
		canvas.drawText(counterBuilder.toString(), getWidth()/2, scoresPersonalBestPosition, personalBestPaint); 
		personalBestPaint.setTextSize(pbTextSize);
		
		//calculate reload button height
		int previewHeight = reload.getHeight() * getWidth() / reload.getWidth();
		
		//calculate preview rect
		String questionTestString = context.getResources().getString(R.string.new_personal_best);
		counterTextPaint.getTextBounds(questionTestString, 0, questionTestString.length(), tempRect); //use new_personal_best to reserve enough space
		// The preview starts one text height (-top) below the personal best baseline and ends
		// above the reload button.
		tempRectF.set(0, scoresPersonalBestPosition-tempRect.top, getWidth(), getHeight() - previewHeight);
		// Inset by 10% on each side.
		float yMargin = tempRectF.height() * 0.1f;
		float xMargin = tempRectF.width() * 0.1f;
		tempRectF.set(tempRectF.left + xMargin, tempRectF.top + yMargin, tempRectF.right - xMargin, tempRectF.bottom - yMargin);
		// From here tempRect holds the question bitmap bounds, and the frame, question and
		// fallback preview drawing below all use it as their source rect.
		tempRect.set(0, 0, question.getWidth(), question.getHeight());
		
		//shrink the preview rect to the aspect ratio of the question bitmap
		if(tempRectF.width()/tempRect.width() < tempRectF.height()/tempRect.height()) {
			float remainder = tempRectF.height() - tempRectF.width() * tempRect.height() / tempRect.width();
			remainder /= 2.0f;
			tempRectF.set(tempRectF.left, tempRectF.top+remainder, tempRectF.right, tempRectF.bottom-remainder);
		} else {
			float remainder = tempRectF.width() - tempRectF.height() * tempRect.width() / tempRect.height();
			remainder /= 2.0f;
			tempRectF.set(tempRectF.left+remainder, tempRectF.top, tempRectF.right-remainder, tempRectF.bottom);
		}
		
		//progress bar
		float progress = 0.0f;
		// Progress stays 0 until 1500 ms, rises linearly to 1 by 2500 ms, then stays 1.
		if(drawScoresTime > (COUNTER_TIME+NEW_BEST_TIME) && drawScoresTime < (COUNTER_TIME+NEW_BEST_TIME + PROGRESS_TIME)) {
			progress = (float)(drawScoresTime-COUNTER_TIME-NEW_BEST_TIME)/PROGRESS_TIME;
		}  else if(drawScoresTime > (COUNTER_TIME+NEW_BEST_TIME + PROGRESS_TIME)) {
			progress = 1.0f;
		}
		//calculate progress ratio
		float progressRatio = (float)(gameModel.currentProgress() - gameModel.score())/gameModel.unlockScore(gameModel.nextSegmentToUnlock);
		progressRatio += (gameModel.score() * progress)/gameModel.unlockScore(gameModel.nextSegmentToUnlock);
		if(gameModel.nextSegmentToUnlock != -1) { 
			if(progressRatio >= 1.0f) {				//draw new segment unlocked
				tempRect.top = tempRect.bottom - tempRect.height();
				tempRectF.top = (int)(tempRectF.bottom - tempRectF.height());
				drawSegmentPreview(canvas, tempRectF);
				//draw new segment
				tempRect.set(0, 0, newSegment.getWidth(), newSegment.getHeight());
				tempRect.top = tempRect.bottom - tempRect.height();
				canvas.drawBitmap(newSegment, tempRect, tempRectF, bitmapPaint);
				if(newSegmentSoundPlayed == false) {
					CrimsonSounds.play(R.raw.level_unlocked);
					newSegmentSoundPlayed = true;
				}
			} else {								//draw animating "question"
				//draw preview
				segmentPreview.setPixelPerfect(true);
				drawSegmentPreview(canvas, tempRectF);
				//draw frame
				canvas.drawBitmap(questionFrame, tempRect, tempRectF, bitmapPaint);
				//draw question symbol
				tempRect.bottom = (int)(tempRect.top + tempRect.height()*(1.0f - progressRatio));
				tempRectF.bottom = (int)(tempRectF.top + tempRectF.height()*(1.0f - progressRatio));
				canvas.drawBitmap(question, tempRect, tempRectF, bitmapPaint);
			}
		} 
		
		//draw reload bitmap
		tempRect.set(0, 0, reload.getWidth(), reload.getHeight());
		tempRectF.set(0, getHeight() - previewHeight, getWidth(), getHeight());
		canvas.drawBitmap(reload, tempRect, tempRectF, bitmapPaint);
	}
	
	private void drawSegmentPreview(Canvas canvas, RectF rect) {
		if(segmentPreview != null) {
			segmentPreview.setPixelPerfect(true);
			segmentPreview.draw(canvas, rect);
			segmentPreview.drawMoving(canvas, rect);
		} else {
			// tempRect is the source rect here, so the caller must set it first.
			canvas.drawBitmap(segmentPreviewBitmap, tempRect, rect, bitmapPaint);
		}
	}
	
/**
* Events and animation:
*/	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int DISTANCE_TO_SCORES_FACTOR = 2;
		int fontSize = 10;
		//size counter
		float textWidth;
		// Grow the font from 11 until "10000" reaches a fifth of the width, then step back one to
		// the last size below it.
		do {
			counterTextPaint.setTextSize(++fontSize);
			textWidth = counterTextPaint.measureText("10000");
		} while(textWidth < getWidth()/5);
		counterTextPaint.setTextSize(--fontSize);
		Rect textBounds = new Rect();
		counterTextPaint.getTextBounds("10000", 0, 5, textBounds);
		
		//size scores
		String distanceText = context.getResources().getString(R.string.distance);
		fontSize = 10;
		do {
			scoresPaint.setTextSize(++fontSize);
		} while(scoresPaint.measureText(distanceText) < getWidth()*0.75);
		scoresPaint.setTextSize(--fontSize);
		scoresPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
		//determine locations
		scoresDistanceTextPosition = (int) (-textBounds.top*DISTANCE_TO_SCORES_FACTOR);
		scoresScoreTextPosition = (int) (-textBounds.top*DISTANCE_TO_SCORES_FACTOR*1.85f);
		scoresPersonalBestPosition = (int) (-textBounds.top*DISTANCE_TO_SCORES_FACTOR*2.35f);
		
		//size personal best
		fontSize = 2;
		do {
			personalBestPaint.setTextSize(++fontSize);
		} while(personalBestPaint.measureText("personal best: 100000:") < getWidth()*0.75);
		personalBestPaint.setTextSize(--fontSize);
		
	}

/**
 * Finish
 * notifies the listener that "New Game" was requested
 * 
 */
	private void finish() {
		//notify listener to start a new game
		scoresListener.onNewGame();
	}

/**
 * Events:
 * - Touch event handler
 */	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//handle user touch event (reset game)
		switch(event.getAction()) {
			
		// Any down or move starts a new game, so one drag can call finish several times.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			finish();
			break;

		case MotionEvent.ACTION_CANCEL:
			break;

		case MotionEvent.ACTION_UP:
			break;
		}
		
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

/**
 * Progress save function
 * Shared (current) progress value
 */	
	private void updateProgress(int progress) {
		// commit() writes synchronously, as in GameView.updateProgress.
		SharedPreferences prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("progress", progress);
		editor.commit();
	}

	/**
	 * This only sets the flag; decoding happens in loadBitmaps when the next view is created.
	 */
	public static void reloadBitmaps() {
		needsReload = true;
	}

}
