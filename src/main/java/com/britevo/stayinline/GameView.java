/*
 * Runs an endless vertical track game inside a custom View, where each onDraw advances a game
 * clock, scrolls a ring of segment ids held in gameModel.segments, draws the segments and a finger
 * trail, and then tests the finger against the segment under it. The view calls invalidate at the
 * end of every frame, so drawing repeats for as long as the view is shown. Touch events move the
 * finger point; lifting it pauses the game, and touching again near the last point resumes it. The
 * position fields startY, queueHead and gameModel.globalStartY are shared by scrolling, drawing,
 * clearing and collision, so those steps rely on the frame order in drawGame. Run progress is
 * stored under the "progress" key in SharedPreferences and checked against the unlock score when
 * the view starts.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.Random;

public class GameView extends View
{
   /**
    * Callbacks raised by the view: onRender once per frame, and onGameOver from onDraw on every
    * frame drawn more than 2000 ms after a collision while failed stays set.
    */
   public interface GameViewListener
   {
      void onRender();
      void onInfo();
      void onNewLevelUnlocked();
      void onGamePaused();
      void onGameResumed();
      void onGameOver();
      boolean isSoundEnabled();
      void onSoundSettingsChanged(boolean isEnabled);
   }
	
   /**
    * Radius in pixels within which a touch resumes a paused or failed game; onSizeChanged sets it
    * to a tenth of the width, so a width of 720 gives 72.
    */
   private int maxDistance;
   /**
    * Number of packed finger positions kept in tail; each older circle shrinks by 1/20 of the base
    * radius, so the tenth is drawn at 55%.
    */
   private static final int TAIL_LENGTH = 10;
	
   GameViewListener viewListener;

   /**
    * globalStartY as of the previous drawTail call, used to push stored trail points down by the
    * distance scrolled since then.
    */
   float lastOffset = 0;

   /**
    * Game-clock time of the previous scroll; 0 means no frame has scrolled yet, so the first delta
    * is 0.
    */
   long lastDrawTime = 0;

   /**
    * Screen y of the top of the segment at queueHead; scrollSegments keeps adding segments until
    * it is at or above 0, so the top of the screen stays covered.
    */
   float startY = 0;
   /**
    * Ring index of the topmost segment; new segments go into the slot just before it, wrapping
    * modulo SEGMENTS_COUNT.
    */
   private int queueHead = 0;
	
   private Paint gradientPaint, linePaint, bitmapPaint, backgroundPaint;
   private Paint fingerPaint, menuPaint, counterTextPaint;
   private Paint scoresPaint, personalBestPaint;

   /**
    * Baseline offsets for score text, derived in onSizeChanged as multiples of the height of the
    * distance label.
    */
   int scoresDistanceTextPosition;
   int scoresScoreTextPosition;
   int scoresPersonalBestPosition;
	
   private Context context;
   private GameModel gameModel;

   /**
    * Height of "10000" above the baseline at the counter size, used to place the counter's
    * baseline.
    */
   private int couterTextHeight;

   public boolean failed = false;
   private boolean paused = true;
   private long failedTime;

   /**
    * Static, so it survives across GameView instances; initGame reloads tiles only on first use or
    * when the unlock target has changed.
    */
   private static int nextSegmentToUnlock = -1;
   private static boolean needsReload = true;

   /**
    * currentTime is the game clock and advances only while playing; previousSystemTime is the
    * wall-clock time of the last updateTime call.
    */
   private long currentTime = 0;
   private long previousSystemTime = 0;

   int newSegmentId = 0;
   Random random = new Random();

   /**
    * Static and loaded once, then shared by every later GameView instance.
    */
   private static TilesManager tiles;
   private static Bitmap menuSoundOn;
   private static Bitmap menuSoundOff;

   /**
    * When not -1, createNewSegment returns this id once and then resets it to -1.
    */
   private int nextSegmentToShowcase = -1;

   long lastTailUpdateTime = 0;
   boolean started = false;
   static final float SPEED = 0.25f;
   
   /**
    * Each entry packs x into the upper 32 bits and y into the lower; readers mask each half to 16
    * bits, and an x of 0 marks an empty slot.
    */
   long[] tail = new long[TAIL_LENGTH];
   float touchX, touchY;

   private ColorLoop colorLoop = new ColorLoop();
   private StringBuilder counterBuilder = new StringBuilder();

   float previousTouchX, previousTouchY, previousStartY;
   
   private Rect tempRect = new Rect();
   private RectF tempRectF = new RectF();
   
   /**
    * Frame-timing state for adjustPerformanceSettings: two smoothed 50-frame durations, one per
    * pixel-perfect mode.
    */
   private boolean performanceAdjusted = false;
   private boolean adjustmentInProgress = false;
   private boolean pixelPerfect = false;
   private int renderedFrame = 0;
   private long referenceTime = 0;
   private long pixelPerfectTime = 0;
   private long pixelImperfectTime = 0;
   
   public GameView(Context context, GameViewListener renderListener, GameModel gameModel)
   {
      super(context);

      this.context = context;

      viewListener = renderListener;
      this.gameModel = gameModel;
      random.setSeed(System.currentTimeMillis());
      
      backgroundPaint = new Paint();
      backgroundPaint.setColor(getResources().getColor(R.color.light_blue));      

      linePaint = new Paint();
      linePaint.setColor(Color.RED);
      linePaint.setStrokeWidth(50);
    	
      bitmapPaint = new Paint();
      bitmapPaint.setFilterBitmap(true);

      fingerPaint = new Paint();
      fingerPaint.setColor(getResources().getColor(R.color.light_green));
      fingerPaint.setAlpha(128);
      fingerPaint.setStyle(Paint.Style.FILL);
      fingerPaint.setAntiAlias(true);

      menuPaint = new Paint();
      menuPaint.setStyle(Paint.Style.FILL);      

      Typeface armWrestler = Typeface.createFromAsset(context.getAssets(), "fonts/ArmWrestler.ttf");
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
      
      gradientPaint = new Paint();
      
      initGame();
   }

   /**
    * Loads segment data, then settles progress: it resets progress when nothing is left to unlock,
    * and unlocks the next segment once the stored progress reaches its unlock score.
    */
   private void initGame()
   {
      gameModel.loadLockedSegments();
      gameModel.loadUnlockedSegments();

      if (gameModel.nextSegmentToUnlock == -1)
      {
         updateProgress(0);
      }
      // Progress is reset to 0 before unlocking, so the points spent on this unlock do not carry
      // over to the next one.
      if (gameModel.currentProgress() >= gameModel.unlockScore(gameModel.nextSegmentToUnlock))
      {
         updateProgress(0);
         unlockNextLevel();
      }      
       
      if (needsReload || nextSegmentToUnlock != gameModel.nextSegmentToUnlock)
      {
         nextSegmentToUnlock = gameModel.nextSegmentToUnlock;
         loadBitmaps();
      }

      // Zeroing the trail makes every slot read as x == 0, so no trail circles are drawn until the
      // finger is sampled.
      for (int i = 0; i < TAIL_LENGTH; i++)
      {
          tail[i] = 0;
      }
   }
   
   private void initTiles()
   {
      tiles = new TilesManager(context, gameModel);      
   }
   
   /**
    * Tiles and menu bitmaps are created only when the static tiles is null; later calls only clear
    * the tiles against the current model.
    */
   private void loadBitmaps()
   {
      if (tiles == null)
      {
         initTiles();
         menuSoundOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.sounds_on);
         menuSoundOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.sounds_off);
      }
      tiles.clear(gameModel);

      needsReload = false;
   }


   @Override
   protected void onDraw(Canvas canvas)
   {
      // Tones change every frame, so the trail and counter colours follow the current opposite
      // tone.
      colorLoop.update();
      
      fingerPaint.setColor(colorLoop.oppositeTone());
      fingerPaint.setAlpha(128);

      counterTextPaint.setColor(colorLoop.oppositeTone());
      
      // After a collision, a flat background is drawn in the colour checkCollision set (red);
      // otherwise a vertical gradient is built.
      if (failed)
      {
         canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
      }
      else
      {
    	  // Rebuilt every frame because both gradient tones change with colorLoop.
    	  Shader shader = new LinearGradient(0, 0, 0, getHeight(), 
    			  colorLoop.darkTone(), colorLoop.lightTone(), Shader.TileMode.MIRROR);
    	  gradientPaint.setShader(shader);
    	  canvas.drawPaint(gradientPaint);
      }      

      // The game clock is updated before drawGame, so scrollSegments sees the time that passed in
      // this frame.
      updateTime();
      // Once 2000 ms have passed since failure, the run's score is added to stored progress and
      // the listener is told the game is over.
      if (failed && System.currentTimeMillis() > failedTime + 2000)
      {
    	  updateProgress();
		  viewListener.onGameOver();
      }
      drawGame(canvas);
      
      viewListener.onRender();
      adjustPerformanceSettings();
      // Requests the next frame, which keeps the draw loop running.
      invalidate();
   }

   /**
    * Scrolling comes first so every later step uses this frame's startY; the trail is drawn
    * between static and moving layers; unused slots are freed after drawing and before the
    * collision walk; overlays come last so they sit on top.
    */
   private void drawGame(Canvas canvas)
   {
      scrollSegments();
      
      drawSegments(canvas);
      drawTail(canvas);      
      drawMovingSegments(canvas);
      clearUnusedSegments();
      checkCollision();
      drawProgressCounter(canvas);
      if (paused || failed)
      {
         drawStartPos(canvas);
      }
      if (paused)
      {
         drawMenu(canvas);
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      maxDistance = w / 10;

      // Grows the size one step at a time until "10000" is at least a fifth of the width, then
      // steps back one, leaving the last size that stayed narrower; a 500 px width targets 100 px.
      int size = 10;
      do
      {
         size++;
         counterTextPaint.setTextSize(size);
      }
      while(counterTextPaint.measureText("10000") < (getWidth() / 5));
      size--;
      counterTextPaint.setTextSize(size);
      Rect r = new Rect();
      counterTextPaint.getTextBounds("10000", 0, 5, r);
      // getTextBounds gives top as a negative offset above the baseline, so its negation is the
      // text's height above the baseline.
      couterTextHeight = -r.top;

      String distance = context.getResources().getString(R.string.distance);
      
      size = 10;
      do
      {
         size++;
         scoresPaint.setTextSize(size);
      }
      while(scoresPaint.measureText(distance) < (getWidth() * 0.75));
      size--;
      scoresPaint.setTextSize(size);
      scoresPaint.getTextBounds(distance, 0, distance.length(), r);
      scoresDistanceTextPosition = (-r.top * 2);
      scoresScoreTextPosition = (int)(-r.top * 3.7f);
      scoresPersonalBestPosition = (int)(-r.top * 4.7f);

      // Same search, starting from size 3, to fit the personal-best sample text within three
      // quarters of the width.
      size = 2;
      do
      {
         size++;
         personalBestPaint.setTextSize(size);
      }
      while(personalBestPaint.measureText("personal best: 100000:") < (getWidth() * 0.75));
      size--;
      personalBestPaint.setTextSize(size);      
   }

   /**
    * Segment id 1 maps to tile index 0, the start tile, placed flush with the bottom of the
    * screen. The finger starts at the horizontal centre, 40% of the tile height above the bottom.
    * The previous values match it, so the first collision check sees no motion.
    */
   private void addStartSegment()
   {
      gameModel.segments[0] = 1;
   	  int startTileHeight = (int)(tiles.getTile(0).getAspectRatio() * getWidth());
      startY = getHeight() - startTileHeight;
      touchX = getWidth() / 2;
      touchY = getHeight() - (int)(startTileHeight * 0.4);
      previousTouchX = touchX;
      previousTouchY = touchY;
      previousStartY = startY;
   }

   /**
    * Multiplier grows linearly with score, for example a score of 1000 gives 1 + 1000/500 = 3.
    */
   private float getSpeed()
   {
      return 1.0f + gameModel.score() / 500.0f;
   }

   private void scrollSegments()
   {
      if (!started)
      {
         addStartSegment();
         started = true;
      }

      long now = gameTimeMilis();
      long delta = 0;
      if (lastDrawTime != 0)
         delta = now - lastDrawTime;
      lastDrawTime = now;

      // Scrolls SPEED of the screen height per second, times the multiplier; with height 1000,
      // multiplier 1 and a 16 ms frame this is 0.25 * 16 / 1000 * 1000 = 4 px.
      float screenDelta = (SPEED * getSpeed()) * delta / 1000 * getHeight();
      startY += screenDelta;
      gameModel.globalStartY += screenDelta;
      // Fills the gap above the top by writing a new segment into the slot before queueHead and
      // moving startY up by its height until startY is at or above 0.
      while (startY > 0)
      {
         int previousId = (queueHead + GameModel.SEGMENTS_COUNT - 1) % GameModel.SEGMENTS_COUNT;
         gameModel.segments[previousId] = createNewSegment();

         SegmentDrawable segment = segmentBitmap(gameModel.segments[previousId]);
         segment.setScrollingSpeed(getSpeed());
         // Score position and tombstone range are in world distance, globalStartY - startY, the
         // first divided by 100.
         segment.setScorePosition((gameModel.globalStartY - startY) / 100.0f);
         setTombstone(segment, gameModel.globalStartY - startY, segment.getAspectRatio() * getWidth());
         
         queueHead = previousId;
         startY -= segment.getAspectRatio() * getWidth();
      }      
   }

   /**
    * Walks from the top segment until the first empty slot (id 0); offset stops advancing once it
    * passes the screen height, so segments below are not drawn.
    */
   private void drawSegments(Canvas canvas)
   {
      int segmentId = queueHead;
      float offset = startY;

      while (gameModel.segments[segmentId] != 0)
      {
         if (offset <= getHeight())
         {
            drawSegment(segmentId, (int) offset, canvas);
            SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);
            offset += segment.getAspectRatio() * getWidth();
         }

         segmentId = (segmentId + 1) % GameModel.SEGMENTS_COUNT;
      }      
   }

   private void drawMovingSegments(Canvas canvas)
   {
      int segmentId = queueHead;
      float offset = startY;

      while (gameModel.segments[segmentId] != 0)
      {
         if (offset <= getHeight())
         {
            drawMovingSegment(segmentId, (int) offset, canvas);
            SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);
            offset += segment.getAspectRatio() * getWidth();
         }

         segmentId = (segmentId + 1) % GameModel.SEGMENTS_COUNT;         
      }      
   }

   /**
    * Zeros every slot whose top lies below the screen; because offset stops advancing at that
    * point, all later occupied slots up to the next empty one are also cleared.
    */
   private void clearUnusedSegments()
   {
      int segmentId = queueHead;
      float offset = startY;

      while (gameModel.segments[segmentId] != 0)
      {
         if (offset > getHeight())
         {
            gameModel.segments[segmentId] = 0;
         }
         else
         {
            SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);

            offset += segment.getAspectRatio() * getWidth();
         }
         segmentId = (segmentId + 1) % GameModel.SEGMENTS_COUNT;         
      }
   }
   
   /**
    * Tombstone keys are distances in units of 100 world pixels. The first entry, in map iteration
    * order, whose distance lies strictly inside this segment's span gets an age label in the
    * largest fitting unit. For example, 5400 s ago gives 90 minutes, which is 60 or more, so it
    * shows 1 hour.
    */
   private void setTombstone(SegmentDrawable segment, float startDistance, float segmentHeight)
   {
      segment.resetTombstone();
      
      Map<Integer, Long> tombstones = gameModel.getTombstones();
      for (Map.Entry<Integer, Long> tombstone : tombstones.entrySet()) {
    	  int tombstoneDistance = tombstone.getKey() * 100;
    	  if (tombstoneDistance > startDistance && tombstoneDistance < (startDistance + segmentHeight)) {
			  long tombstoneTime = tombstone.getValue();
			  long now = System.currentTimeMillis();

			  long distanceSec = (now - tombstoneTime) / 1000;

			  if (distanceSec < 60) {
				  segment.setTombstone(tombstone.getKey(),
						  String.format(context.getResources().getString(R.string.x_s_ago), distanceSec));
				  break;
			  } else {
				  long distanceMin = distanceSec / 60;

				  if (distanceMin < 60) {
					  segment.setTombstone(tombstone.getKey(),
							  String.format(context.getResources().getString(R.string.x_m_ago), distanceMin));
					  break;
				  } else {
					  long distanceHour = distanceMin / 60;

					  if (distanceHour < 24) {
						  segment.setTombstone(tombstone.getKey(),
								  String.format(context.getResources().getString(R.string.x_h_ago), distanceHour));
						  break;
					  } else {
						  long distanceDays = distanceHour / 24;
						  segment.setTombstone(tombstone.getKey(),
								  String.format(context.getResources().getString(R.string.x_d_ago), distanceDays));
						  break;
					  }
				  }
			  }
    	  }
      }
   }

   /**
    * A positive id n selects tile n - 1 unmirrored; a negative id selects the same tile mirrored,
    * and the mirror flag is set on the drawable before each use.
    */
   private SegmentDrawable segmentBitmap(int segmentId)
   {   
      SegmentDrawable drawable = tiles.getTile(Math.abs(segmentId) - 1);
      drawable.setMirrored(segmentId < 0);
      return drawable;
   }
   
   /**
    * touchX of 0 means no finger; it is zeroed after a collision, so checks stop until the next
    * touch.
    */
   private void checkCollision()
   {
      if (touchX == 0)
         return;

      int segmentId = queueHead;
      float offset = startY;
      // The previous offsets advance by the same segment heights, so the previous finger point is
      // converted into the same segment's local coordinates.
      float previousOffset = previousStartY;


      while (gameModel.segments[segmentId] != 0)
      {
         SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);
         float bitmapScreenHeight = segment.getAspectRatio() * getWidth();

         if ((touchY > offset) && (touchY < offset + bitmapScreenHeight))
         {
            float x = touchX;
            float y = touchY - offset;
            float xp = previousTouchX;
            float yp = previousTouchY - previousOffset;

            float dx = x - xp;
            float dy = y - yp;

            boolean collide = false;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // Samples roughly every 2 px along the finger's path; a 10 px move gives resolution 5,
            // so six points from previous to current are tested.
            int resolution = (int)dist / 2;
            
            // When the segment has scrolled, sample points along the path
            // from the previous touch position to the current one
            if (offset > previousOffset && resolution > 0)
            {
            	for (int i = 0; i <= resolution; i++)
            	{
            		float xc = xp + (dx / resolution) * i;
            		float yc = yp + (dy / resolution) * i;
            		if (segment.doesCollide(xc, yc))
            		{
            			collide = true;
            			break;
            		}
            	}
            }
            else
            {
            	collide = segment.doesCollide(x, y);
            }
    	
            // On collision the game is marked failed, sounds switch and the time is noted for the
            // 2000 ms game-over delay. The last point is pushed into the trail so drawStartPos
            // marks where it ended. The touch is then cleared so the trail stops sampling.
            if (collide)
            {
               backgroundPaint.setColor(Color.RED);
               failed = true;
               CrimsonSounds.play(R.raw.game_over);
               CrimsonSounds.pauseSoundtrack();
               failedTime = System.currentTimeMillis();
               
               updateTail();
       
               touchX = 0;
               touchY = 0;
               previousTouchX = 0;
               previousTouchY = 0;
               previousStartY = startY;

               return;
            }
         }

         offset += bitmapScreenHeight;
         previousOffset += bitmapScreenHeight;
         segmentId = (segmentId + 1) % GameModel.SEGMENTS_COUNT;
      }

      // Reached only when the finger is down and no segment collided, so the red failure
      // background is restored only by a collision-free check.
      backgroundPaint.setColor(getResources().getColor(R.color.light_blue));
   }

   private void updateTail()
   {
      for (int i = TAIL_LENGTH - 1; i > 0; i--)
      {
         tail[i] = tail[i - 1];
      }

      // Packs the finger point, for example (300, 800) becomes (300 << 32) | 800.
      tail[0] = (((long)touchX) << 32) | ((long)touchY);      
   }
   
   private void drawTail(Canvas canvas)
   {      
      if (touchX > 0)
      {
         long now = System.currentTimeMillis();
         // Samples the finger at most once every 100 ms, so the ten slots cover about one second.
         if (lastTailUpdateTime == 0 || now > lastTailUpdateTime + 100)
         {
            updateTail();
            lastTailUpdateTime = now;
         }
      }

      // Adds the distance scrolled since the last call to each stored y, so trail points move down
      // with the track.
      for (int i = 0; i < TAIL_LENGTH; i++)
      {
         long x = (tail[i] >> 32) & 0xFFFF;
         long y = tail[i] & 0xFFFF;
         y += Math.round(gameModel.globalStartY - lastOffset);
         tail[i] = (x << 32) | y;
      }

      lastOffset = gameModel.globalStartY;
      
      for (int i = 0; i < TAIL_LENGTH; i++)
      {
         long x = (tail[i] >> 32) & 0xFFFF;
         long y = tail[i] & 0xFFFF;

         if (x != 0)
         {
            float circleRadius = getWidth() * 0.07f;
            // Radius shrinks by 1/20 of the base per older slot.
            canvas.drawCircle(x, y, circleRadius - (circleRadius / 20.0f) * i, fingerPaint);
         }
      }
   }
   
   private void drawProgressCounter(Canvas canvas)
   {
      counterBuilder.setLength(0);
      counterBuilder.append(gameModel.score());
      counterBuilder.append(" mm");

      canvas.drawText(counterBuilder.toString(), 10, couterTextHeight + 10, counterTextPaint);
   }
   
   private void drawSegment(int segmentId, int offset, Canvas canvas)
   {
      SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);

      tempRectF.set(0, offset, getWidth(), -1);
      // Pixel-perfect drawing is requested while paused or on screens narrower than 480 px.
      segment.setPixelPerfect(paused || getWidth() < 480);
      segment.draw(canvas, tempRectF);
   }

   private void drawMovingSegment(int segmentId, int offset, Canvas canvas)
   {
      SegmentDrawable segment = segmentBitmap(gameModel.segments[segmentId]);

      tempRectF.set(0, offset, getWidth(), -1);
      segment.setPixelPerfect(paused || getWidth() < 480);
      segment.drawMoving(canvas, tempRectF);
   }
   
   /**
    * Pulses a circle at the newest trail point, from one to two base radii, once per second.
    */
   private void drawStartPos(Canvas canvas)
   {
	  long now = System.currentTimeMillis();
      float circleScale = (now % 1000) / 1000.0f;

      long x = (tail[0] >> 32) & 0xFFFF;
      long y = tail[0] & 0xFFFF;

      float circleRadius = getWidth() * 0.07f;
      canvas.drawCircle(x, y, (circleRadius + circleRadius * circleScale), fingerPaint);
   }
   
   private void drawMenu(Canvas canvas)
   {
      // Menu height keeps the bitmap's aspect ratio when stretched across the full width; the dark
      // strip behind it is drawn only once the track has scrolled.
      int menuHeight = menuSoundOn.getHeight() * getWidth() / menuSoundOn.getWidth();
      tempRect.set(0, 0, menuSoundOn.getWidth(), menuSoundOn.getHeight());
      tempRectF.set(0, getHeight() - menuHeight, getWidth(), getHeight());

      if (gameModel.globalStartY > 0)
      {
	      menuPaint.setColor(colorLoop.darkTone());
	      canvas.drawRect(tempRectF, menuPaint);
      }
      
      if (viewListener.isSoundEnabled())
      {
         canvas.drawBitmap(menuSoundOn, tempRect, tempRectF, bitmapPaint);
      }
      else
      {
         canvas.drawBitmap(menuSoundOff, tempRect, tempRectF, bitmapPaint);
      }
   }
   
   /**
    * Picks nextInt(size - 1) + 2, an id from 2 to tiles.size(), so the start tile is never chosen,
    * with a random sign for mirroring. It retries while the tile matches the previous one unless
    * testedSegment is set. With 8 tiles, ids run from ±2 to ±8.
    */
   private int createNewSegment()
   {

      if (nextSegmentToShowcase == -1)
      {
    	  int segment = newSegmentId;
    	  while (Math.abs(segment) == Math.abs(newSegmentId))
    	  {
    		  segment = random.nextInt(tiles.size() - 1) + 2;
    		  segment *= random.nextInt(2) == 0 ? 1 : -1;
    		  
    		  if (gameModel.testedSegment != -1)
    		  {
    			  break;
    		  }
    	  }
    	  
    	  newSegmentId = segment;
    	  return newSegmentId;
      }
      else
      {
    	  int nextSegmentToShowcase = this.nextSegmentToShowcase;
         this.nextSegmentToShowcase = -1;
         return nextSegmentToShowcase;
      }
   }

   /**
    * A touch-down while paused checks two bottom corner squares of side menuHeight: the left one
    * toggles sound and the right one opens info. It then falls through to the move handling.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      switch (event.getAction())
      {
         case MotionEvent.ACTION_DOWN:
            if (paused)
            {
            	int menuHeight = menuSoundOn.getHeight() * getWidth() / menuSoundOn.getWidth();

                if (event.getX() < menuHeight && event.getY() > getHeight() - menuHeight)
                {
                    viewListener.onSoundSettingsChanged(!viewListener.isSoundEnabled());
                }
                
            	if (event.getX() > getWidth() - menuHeight && event.getY() > getHeight() - menuHeight)
            	{
            		viewListener.onInfo();
            	}

            }
            previousTouchX = touchX;
            previousTouchY = touchY;
            previousStartY = startY;
            // falls through

         case MotionEvent.ACTION_MOVE:
            // While paused or failed, only a touch within maxDistance of the last finger point
            // resumes play; any other touch is ignored.
            if (paused || failed)
            {
               float xDist = event.getX() - touchX;
               float yDist = event.getY() - touchY;
               if ((xDist * xDist + yDist * yDist) < (maxDistance * maxDistance))
               {
                  resume();
               }
               else
               {
                  break;
               }
            }
            previousTouchX = touchX;
            previousTouchY = touchY;
            previousStartY = startY;
            touchX = event.getX();
            touchY = event.getY();
            break;
         // Lifting the finger during play pauses the game, and setting previous equal to current
         // stops the next collision check from sweeping a stale path.
         case MotionEvent.ACTION_UP:
            if (!paused && !failed)
            {
               touchX = event.getX();
               touchY = event.getY();
               previousTouchX = touchX;
               previousTouchY = touchY;
               previousStartY = startY;
               pause();
            }
            break;
      }

      return true;
   }

   /**
    * The wall-clock reference always advances, but game time grows only during play, so time spent
    * paused or failed never scrolls the track.
    */
   private void updateTime()
   {
      long now = System.currentTimeMillis();

      if (!paused && !failed)
         currentTime += (now - previousSystemTime);

      previousSystemTime = now;
   }

   private void resume()
   {
      paused = false;
	  CrimsonSounds.resumeSountrack();
      viewListener.onGameResumed();
   }

   private void pause()
   {
      paused = true;
   	  CrimsonSounds.pauseSoundtrack();
   	  viewListener.onGamePaused();
   }

   private long gameTimeMilis()
   {
      return currentTime;
   }

   /**
    * Adds this run's score to the stored progress while a segment remains to unlock; otherwise
    * progress is reset to 0.
    */
   private void updateProgress()
   {
       SharedPreferences prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
   	   if (gameModel.nextSegmentToUnlock != -1)
   	   {
   		   updateProgress(prefs.getInt("progress", 0) + gameModel.score());
   	   }
   	   else
   	   {
   		   updateProgress(0);
   	   }
   }

   private void updateProgress(int progress)
   {
       SharedPreferences prefs = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = prefs.edit();
       editor.putInt("progress", progress);

       // commit writes synchronously, so initGame in a later instance reads the updated value.
       editor.commit();
   }
      
   /**
    * Records the current target as unlocked, picks the next target and saves the list before
    * notifying the listener.
    */
   private void unlockNextLevel()
   {
      if(gameModel.nextSegmentToUnlock != -1)
      {
         gameModel.addUnlockedSegment(gameModel.nextSegmentToUnlock);
      }
      
      gameModel.nextSegmentToUnlock = gameModel.findNextSegmentToUnlock();
      gameModel.saveUnlockedSegments();
      viewListener.onNewLevelUnlocked();
   }

   /**
    * Times 50-frame batches, alternating between modes. It re-measures the faster mode, or a mode
    * not yet timed. On the first call only the imperfect time is 0, so imperfect is measured;
    * next, perfect is 0, so perfect is measured. Later results are smoothed, so an old 800 ms and
    * a new 900 ms give 820 ms.
    */
   private void adjustPerformanceSettings()
   {
	   if (adjustmentInProgress == false)
	   {
		   if (pixelImperfectTime == 0 || pixelImperfectTime < pixelPerfectTime)
		   {
			   adjustmentInProgress = true;
			   renderedFrame = 0;
			   pixelPerfect = false;
		   }
		   else if (pixelPerfectTime == 0 || pixelPerfectTime < pixelImperfectTime)
		   {
			   adjustmentInProgress = true;
			   renderedFrame = 0;
			   pixelPerfect = true;
		   }
		   else
		   {
			   adjustmentInProgress = true;
			   renderedFrame = 0;
		   }
	   }
	   
	   // Frame 0 stores the reference time and frame 50 records the elapsed time and ends the
	   // batch, so the next call starts a new one.
	   if (renderedFrame == 0)
	   {
		   referenceTime = System.currentTimeMillis();
	   }
	   else if (renderedFrame == 50)
	   {
		   long now = System.currentTimeMillis();
		   if (pixelPerfect)
		   {
			   if (pixelPerfectTime == 0)
			   {
				   pixelPerfectTime = (now - referenceTime);				   
			   }
			   else
			   {
				   pixelPerfectTime = (long)(pixelPerfectTime * 0.8 + (now - referenceTime) * 0.2);
			   }
		   }
		   else
		   {
			   if (pixelImperfectTime == 0)
			   {
				   pixelImperfectTime = (now - referenceTime);
			   }
			   else
			   {
				   pixelImperfectTime = (long)(pixelImperfectTime * 0.8 + (now - referenceTime) * 0.2);
			   }
		   }
		   adjustmentInProgress = false;
	   }
	   
	   renderedFrame++;
   }

   /**
    * True while paused, or once adjustment is marked finished with pixel-perfect mode chosen.
    */
   private boolean shouldRenderPixelPerfect()
   {
	   return (paused || (performanceAdjusted && pixelPerfect));
   }
}
