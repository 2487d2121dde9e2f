/*
 * Renders one level segment from an SVG resource, pre-rendering it into a collider bitmap that is
 * also the fast drawing source, and can add one animated moving part with its own collider.
 * Callers position it by passing a clip rect to draw and drawMoving, which set xPos, yPos, width
 * and height through setPosition. Collision queries use those dimensions and the rotation phase
 * advanced by the latest drawMoving call, so a test matches the last drawn frame. Collision colour
 * is judged against the collider's top-left pixel. A tombstone (score plus text) is drawn at a
 * height derived from its score and scorePosition, and only where the collider is empty around
 * that spot.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.bugsense.trace.BugSenseHandler;
import com.trevorpage.tpsvg.SVGParserRenderer;

/**
 * Segment drawables represent a single part which is used to build the level image.
 * They contain their own collision bitmap and draw code.
 * <p/>
 * They also contain code for drawing the player tombstones.
 */
public class SegmentDrawable extends Drawable {
    /**
     * Screen position and size of the segment, refreshed by setPosition on every draw and
     * drawMoving call; doesCollide scales view coordinates by collider width over this width, so
     * results reflect the last drawn size.
     */
    float xPos;
    float yPos;
    float width = 0;
    float height;
    /**
     * -1 means no tombstone: resetTombstone restores it and drawTombstones then draws nothing.
     */
    private int tombstoneScore = -1;
    private String tombstoneText;
    private String tombstoneScoreText;
    private SVGParserRenderer svgRenderer;
    /**
     * The SVG rendered at colliderPrecision pixels wide with the document's aspect ratio; used for
     * collision and, unless pixelPerfect is set, as the bitmap that draw scales onto the canvas.
     * Null when colliderPrecision is 0.
     */
    private Bitmap primaryCollider;
    /**
     * Built with the same dimensions as primaryCollider, so both can share the bounds check in
     * doesCollide.
     */
    private Bitmap movingPartCollider;
    private Paint bitmapPaint;
    private Paint movingBitmapPaint;
    /**
     * Scratch rectangles reused by draw and drawTombstones so no objects are allocated per frame.
     */
    private Rect tempRect = new Rect();
    private RectF tempRectF = new RectF();

    public enum MoveType {SPIN, SWING_TOP, SWING_BOTTOM, INFLATE, BOUNCE_HORIZONTAL, BOUNCE_VERTICAL}

    /**
     * Set from a negative resource id, but honoured only while no moving-part collider exists (see
     * isMirrored()).
     */
    private boolean isMirrored;
    private Paint tombstonePaint;
    private Matrix mirrorMatrix;
    private Resources resources;
    /**
     * False draws the cached collider bitmap; true repaints the SVG on every draw.
     */
    private boolean pixelPerfect = false;
    /**
     * Divides the moving-part period, so a value of 2 makes animations run twice as fast.
     */
    private float scrollingSpeed = 1f;
    private Context context;

    //for movable parts
    private MoveType moveType;
    /**
     * Animation phase in degrees, advanced in drawMovingParts and kept inside (-360, 360) by the
     * modulo; SPIN uses it directly as the angle, the other move types feed it to a sine.
     */
    float rotation = 0;
    long animationStartTime = System.currentTimeMillis();
    /**
     * Stays 0 until the first drawMovingParts call, so the first frame advances the animation by
     * nothing.
     */
    long lastDrawTime = 0;
    private float swingAngle;
    private float inflateRatio;
    /**
     * Length of one animation cycle in milliseconds; a negative value runs the cycle backwards.
     */
    private int speed;
    private boolean swingFromTop;
    private float bounceOffset;
    private SVGParserRenderer svgRendererMoving;


    /**
     * Text size cache shared by all instances: the last width that needed measuring and the size
     * found for it, so segments of equal width skip the measuring loop.
     */
    static float staticWidth = 0;
    static float staticTextSize = 0;

    public SegmentDrawable(Context context, int svgResourceId, int colliderPrecision) {
        this.context = context;
        resources = context.getResources();

        // A negative id selects the horizontally flipped version of the same resource, whose
        // absolute value is what gets loaded.
        isMirrored = svgResourceId < 0;
        int resourceId = Math.abs(svgResourceId);

        // Note that we only save the last segment drawable that was loaded.
        BugSenseHandler.addCrashExtraData("last_loaded_segment_bitmap", resourceId + "");

        svgRenderer = new SVGParserRenderer(context, resourceId);

        // Height over width; e.g. a 600 by 1200 document gives 2.0, so a 270-wide collider is 540
        // pixels tall.
        float aspectRatio = svgRenderer.getDocumentHeight() / (float) svgRenderer.getDocumentWidth();

        //no collider is built when colliderPrecision is 0
        if (colliderPrecision > 0) {
            //pre calculate collider
            //width of collider bitmap is accuracy for collision detection
            primaryCollider = Bitmap.createBitmap(colliderPrecision, (int) (colliderPrecision * aspectRatio), Bitmap.Config.ARGB_8888);
            // The collider is painted once here, and its top-left pixel later serves as the
            // reference colour in doesCollide.
            Canvas canvas = new Canvas(primaryCollider);
            svgRenderer.paintImage(canvas, null, colliderPrecision, (int) (colliderPrecision * aspectRatio), null, false, 0);
        }

        mirrorMatrix = new Matrix();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        movingBitmapPaint = new Paint();
        movingBitmapPaint.setFilterBitmap(true);
        movingBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Typeface armWrestler = Typeface.createFromAsset(context.getAssets(), "fonts/ArmWrestler.ttf");
        tombstonePaint = new Paint();
        tombstonePaint.setColor(Color.WHITE);
        tombstonePaint.setAntiAlias(true);
        tombstonePaint.setTypeface(armWrestler);
        tombstonePaint.setTextAlign(Paint.Align.LEFT);
        tombstonePaint.setStrokeWidth(3);
    }


    public void setMirrored(boolean isMirrored) {
        this.isMirrored = isMirrored;
    }

    private boolean isMirrored() {
        // Mirroring is ignored once a moving part has a collider, so drawing, collision and
        // tombstone placement all treat such segments as unmirrored.
        return isMirrored && movingPartCollider == null;
    }

    /**
     * @param msPerSpin     how long is a single spin period, insert negative value to spin counter clockwise
     */
    public void addSpinningPart(int svgResourceId, int msPerSpin) {
        // Every add*Part method overwrites the same animation fields, so a segment holds at most
        // one moving part and a later call replaces the earlier one.
        speed = msPerSpin;
        addMovingPart(svgResourceId, MoveType.SPIN);
    }

    /**
     * @param totalAngle    the maximum angle of a swing in degrees, the part swings from -totalAngle to +totalAngle
     * @param swingFromTop  if set, the axis will be on the top side of the primary parts rect
     */
    public void addSwingingPart(int svgResourceId, int msPerSpin, int totalAngle, boolean swingFromTop) {
        speed = msPerSpin;
        swingAngle = totalAngle;
        this.swingFromTop = swingFromTop;
        if (swingFromTop) {
            addMovingPart(svgResourceId, MoveType.SWING_TOP);
        } else {
            addMovingPart(svgResourceId, MoveType.SWING_BOTTOM);
        }
    }

    /**
     * @param maxZoom       0 for no inflation, 1 for double the size on inflation
     */
    public void addInflatingPart(int svgResourceId, int msPerSpin, float maxZoom) {
        speed = msPerSpin;
        // E.g. maxZoom 0.8 scales the part between 1.0 and 1.8 as the inflate phase runs from 0 to
        // 1.
        inflateRatio = maxZoom;
        addMovingPart(svgResourceId, MoveType.INFLATE);
    }

    /**
     * @param maxOffset     as a fraction of segment width (of segment height when vertical)
     * @param horizontal    otherwise vertical
     */
    public void addBouncingPart(int svgResourceId, int msPerSpin, float maxOffset, boolean horizontal) {
        speed = msPerSpin;
        // E.g. 0.1 on a 500-pixel-wide segment moves the part up to 50 pixels either way.
        bounceOffset = maxOffset;
        if (horizontal) {
            addMovingPart(svgResourceId, MoveType.BOUNCE_HORIZONTAL);
        } else {
            addMovingPart(svgResourceId, MoveType.BOUNCE_VERTICAL);
        }
    }

    private void addMovingPart(int svgResourceId, MoveType moveType) {
        svgRendererMoving = new SVGParserRenderer(context, svgResourceId);

        if (primaryCollider != null) {
            //pre calculate collider, using same resolution as primaryCollider
            int colliderPrecision = primaryCollider.getWidth();
            // The moving collider uses the primary SVG's aspect ratio, not its own document's, so
            // both bitmaps get identical dimensions.
            float aspectRatio = svgRenderer.getDocumentHeight() / (float) svgRenderer.getDocumentWidth();

            movingPartCollider = Bitmap.createBitmap(colliderPrecision, (int) (colliderPrecision * aspectRatio), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(movingPartCollider);
            svgRendererMoving.paintImage(canvas, null, colliderPrecision, (int) (colliderPrecision * aspectRatio), null, false, 0);
        }

        this.moveType = moveType;
    }

    public float getAspectRatio() {
        return svgRenderer.getDocumentHeight() / (float) svgRenderer.getDocumentWidth();
    }


    public void recycle() {
        // Both drawing and collision read these bitmaps, so the drawable must not be drawn or
        // queried after this.
        if (primaryCollider != null)
            primaryCollider.recycle();
        if (movingPartCollider != null)
            movingPartCollider.recycle();
    }

    /**
     * Does the given point collide with this segment?
     *
     * @param xPos relative to clip
     * @param yPos relative to clip
     */
    public boolean doesCollide(float xPos, float yPos) {
        // The primary layer counts as a hit where its pixel equals the reference corner colour,
        // the moving part where its pixel differs from it.
        return doesCollide(primaryCollider, xPos, yPos, true) ||
                (movingPartCollider != null && doesMovingPartCollide(movingPartCollider, xPos, yPos));
    }


    private boolean doesMovingPartCollide(Bitmap collider, float xPos, float yPos) {
        // Each branch applies the inverse of the transform used in drawMovingParts, mapping the
        // point back into the part's unmoved frame before sampling; e.g. at rotation 90 a point 10
        // px right of centre samples the collider 10 px above centre.
        if (moveType == MoveType.SPIN) {
            float rotation = getRotation() * (float) Math.PI / 180;
            float pivotX = width / 2f;
            float pivotY = height / 2f;

            double rotatedX = pivotX + Math.cos(-rotation) * (xPos - pivotX) - Math.sin(-rotation) * (yPos - pivotY);
            double rotatedY = pivotY + Math.sin(-rotation) * (xPos - pivotX) + Math.cos(-rotation) * (yPos - pivotY);

            return doesCollide(collider, (float) rotatedX, (float) rotatedY, false);
        } else if (moveType == MoveType.SWING_TOP) {
            // Angle is swingAngle times sin(rotation): with swingAngle 15, rotation 90 gives 15
            // degrees and rotation 270 gives -15.
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);
            float angle = swingAngle * phase * (float) Math.PI / 180;
            float pivotX = width / 2f;
            float pivotY = 0;

            double rotatedX = pivotX + Math.cos(-angle) * (xPos - pivotX) - Math.sin(-angle) * (yPos - pivotY);
            double rotatedY = pivotY + Math.sin(-angle) * (xPos - pivotX) + Math.cos(-angle) * (yPos - pivotY);

            return doesCollide(collider, (float) rotatedX, (float) rotatedY, false);
        } else if (moveType == MoveType.SWING_BOTTOM) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);
            float angle = swingAngle * phase * (float) Math.PI / 180;
            float pivotX = width / 2f;
            float pivotY = height;

            double rotatedX = pivotX + Math.cos(-angle) * (xPos - pivotX) - Math.sin(-angle) * (yPos - pivotY);
            double rotatedY = pivotY + Math.sin(-angle) * (xPos - pivotX) + Math.cos(-angle) * (yPos - pivotY);

            return doesCollide(collider, (float) rotatedX, (float) rotatedY, false);
        } else if (moveType == MoveType.INFLATE) {
            // Shifted and halved sine, so the phase stays in [0, 1] and the part never shrinks
            // below its drawn size.
            float phase = (1f + (float) Math.sin(rotation / 360 * 2 * Math.PI)) * 0.5f;

            //the center is a static point
            xPos -= width / 2f;
            yPos -= height / 2f;

            //calculate where the point would've been if no inflation would have taken place
            xPos = xPos / (1 + inflateRatio * phase);
            yPos = yPos / (1 + inflateRatio * phase);

            xPos += width / 2f;
            yPos += height / 2f;

            return doesCollide(collider, xPos, yPos, false);
        } else if (moveType == MoveType.BOUNCE_HORIZONTAL) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);

            // Undoes the bounce shift from drawMovingParts, which moves the part by bounceOffset
            // times the sine phase times width.
            xPos -= bounceOffset * phase * width;
            return doesCollide(collider, xPos, yPos, false);
        } else if (moveType == MoveType.BOUNCE_VERTICAL) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);

            yPos -= bounceOffset * phase * height;
            return doesCollide(collider, xPos, yPos, false);
        } else {
            return false;
        }
    }

    /**
     * @param collider           Will check collision according to this bitmap
     * @param xPos               relative to segment
     * @param yPos               relative to segment
     * @param pixelEqualsOutline if the pixel equals the outline color there'll be a collision
     */
    public boolean doesCollide(Bitmap collider, float xPos, float yPos, boolean pixelEqualsOutline) {
        // Mirroring reflects x across the segment width before scaling to the bitmap.
        if (isMirrored())
            xPos = width - xPos;

        //translate xPos and yPos from view coordinate system into bitmap coordinate system
        xPos = (collider.getWidth() * xPos / width);
        yPos = (collider.getWidth() * yPos / width);

        //outside of relevant part
        if (xPos < 0 || yPos < 0 || xPos > primaryCollider.getWidth() - 1 || yPos > primaryCollider.getHeight() - 1) {
            return false;
        }

        int pixel = collider.getPixel((int) xPos, (int) yPos);

        return (pixelEqualsOutline && pixel == collider.getPixel(0, 0)) || (!pixelEqualsOutline && pixel != collider.getPixel(0, 0));
    }


    private void setPosition(float left, float top, float right, float bottom) {
        xPos = left;
        yPos = top;
        float lastWidth = width;
        width = right - left;
        // A non-positive bottom means the segment is unbounded below: height follows the aspect
        // ratio, e.g. width 500 and ratio 2 give 1000.
        if (bottom > 0) {
            height = bottom - top;
        } else {
            height = width * getAspectRatio();
        }

        // Flips about the vertical centre line of a segment-sized box at the origin; draw installs
        // it in place of the canvas matrix.
        mirrorMatrix.setScale(-1, 1, width / 2f, height / 2f);

        // Text size is recomputed only when width changes, and reused from the static cache when
        // another segment already measured this width.
        if (width != lastWidth) {

            if (width == staticWidth) {
                tombstonePaint.setTextSize(staticTextSize);
            } else {
                // make the text fill 20% of the width
                float textSize = 2;
                String testPolish = String.format(resources.getString(R.string.x_s_ago), 55);
                do {
                    tombstonePaint.setTextSize(++textSize);
                } while (tombstonePaint.measureText(testPolish) < width * 0.2);
                tombstonePaint.setTextSize(--textSize);

                staticWidth = width;
                staticTextSize = textSize;
            }

        }
    }

    /**
     * Draws primary layer of segment. See drawMoving for animated movable parts.
     */
    public void draw(Canvas canvas, RectF clip) {
        setPosition(clip.left, clip.top, clip.right, clip.bottom);
        canvas.save();
        if (isMirrored()) {
            // setMatrix replaces the canvas matrix instead of composing with it; the surrounding
            // save and restore bring the previous matrix back.
            canvas.setMatrix(mirrorMatrix);
        }

        //no clipping when clip.bottom is not positive
        if (clip.bottom > 0)
            canvas.clipRect(clip);

        // Only y is translated, so the cached bitmap is drawn starting at x 0.
        canvas.translate(0, yPos);

        float newWidth = width;

        float aspectRatio = svgRenderer.getDocumentHeight() / (float) svgRenderer.getDocumentWidth();

        // LIVE_DRAW is a constant false, so the SVG branch runs only when pixelPerfect is set.
        boolean LIVE_DRAW = false;
        if (LIVE_DRAW || pixelPerfect) {
            if (clip.bottom > 0) {
                //is it width or height constrained?
                float clipRatio = clip.height() / clip.width();
                // If the clip is relatively wider than the SVG, fit to the clip height and centre
                // horizontally; e.g. a 400 by 300 clip (0.75) with aspect 1.0 gives newWidth 300,
                // shifted 50 px plus clip.left.
                if (clipRatio < aspectRatio) {
                    newWidth = (clip.height() / aspectRatio);
                    canvas.translate(clip.left + (width - newWidth) / 2, 0);
                }
            }
            svgRenderer.paintImage(canvas, null, (int) newWidth, (int) (newWidth * aspectRatio), null, false, 0);
        } else {
            float newHeight = getAspectRatio() * width;
            // Scales the whole collider onto width by width times aspect, which needs
            // primaryCollider, so this path requires a positive colliderPrecision.
            tempRect.set(0, 0, primaryCollider.getWidth(), primaryCollider.getHeight());
            tempRectF.set(0, 0, width, newHeight);
            canvas.drawBitmap(primaryCollider, tempRect, tempRectF, bitmapPaint);
        }
        canvas.restore();

        // Drawn after restore, so tombstones ignore both the clip and the mirror matrix.
        drawTombstones(canvas);
    }


    public void drawMoving(Canvas canvas, RectF clip) {
        setPosition(clip.left, clip.top, clip.right, clip.bottom);

        if (svgRendererMoving != null) {
            drawMovingParts(canvas, clip);
        }
    }

    public void setTombstone(int score, String text) {
        this.tombstoneScore = score;
        this.tombstoneText = text;
        // Built once here, so drawTombstones does no string work per frame.
        this.tombstoneScoreText = tombstoneScore + " mm";
    }

    public void resetTombstone() {
        this.tombstoneScore = -1;
    }

    private void drawTombstones(Canvas canvas) {
        if (tombstoneScore != -1) {
            // Score distance times 100 px, measured up from the segment bottom; e.g. score 12 at
            // scorePosition 10.5 gives 150, which on a 600-tall segment lands 450 px below its
            // top.
            float scoreYOffset = (tombstoneScore - scorePosition) * 100;
            if (scoreYOffset < this.height) {
                scoreYOffset = this.height - scoreYOffset;

                tombstonePaint.getTextBounds(tombstoneText, 0, tombstoneText.length(), tempRect);
                float height = tempRect.height();

                int y = (int) (yPos + scoreYOffset + 5);
                // Converts the same y into collider pixels with the width ratio used by
                // doesCollide.
                int segmentBitmapYPos = (int) ((5 + scoreYOffset) * primaryCollider.getWidth() / (float) width);
                //draw only if there are no obstacles in the area
                if (goodPlaceToDrawTombstone(segmentBitmapYPos)) {
                    // Score above the line and text below it, both starting at 80% of the width;
                    // the line runs to the right edge.
                    canvas.drawText(tombstoneScoreText, width * 0.8f, y - 5, tombstonePaint);
                    canvas.drawLine(width * 0.8f, y, width, yPos + scoreYOffset + 5, tombstonePaint);
                    canvas.drawText(tombstoneText, width * 0.8f, y + height, tombstonePaint);
                }
            }
        }
    }

    /**
     * Checks if it's a good place to draw the tomb stone.
     *
     * @param yOffset collider bitmap y position around which there must be no objects
     */
    private boolean goodPlaceToDrawTombstone(int yOffset) {
        // Grid step is one twentieth of the collider width.
        int offset = primaryCollider.getWidth() / 20;

        //assuming point [0,1] is surely in the transparent area
        int pixel = primaryCollider.getPixel(0, 1);

        // Samples 5 columns by 3 rows around 80% of the width (20% when mirrored); e.g. a 270-wide
        // collider has step 13, columns 190 to 242 and rows yOffset to yOffset+26. Rows outside
        // the bitmap are skipped, and any other pixel differing from (0, 1) rejects the spot.
        for (int x = -2; x <= 2; ++x) {
            int xMod = x * offset;
            for (int y = 0; y <= 2; ++y) {
                int yMod = y * offset;

                //left side only if it's mirrored (i.e looks to the left side)
                int xPos;
                if (isMirrored()) {
                    xPos = (int) (primaryCollider.getWidth() * 0.2 - xMod);
                } else {
                    xPos = (int) (primaryCollider.getWidth() * 0.8 + xMod);
                }

                int yPos = yOffset + yMod;

                if (yPos >= 0 && yPos < primaryCollider.getHeight()) {
                    if (primaryCollider.getPixel(xPos, yPos) != pixel) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    private float getRotation() {
        // Negated for mirrored segments so the spin direction flips together with the image.
        return rotation * (isMirrored() ? -1 : 1);
    }

    private void drawMovingParts(Canvas canvas, RectF clip) {
        canvas.save();


        float diff = 0;
        // The first call only records the time; later calls measure the elapsed milliseconds since
        // the previous one.
        if (lastDrawTime == 0) {
            lastDrawTime = System.currentTimeMillis();
        } else {
            long now = System.currentTimeMillis();
            diff = now - lastDrawTime;
            lastDrawTime = now;
        }

        // Degrees to advance are 360 times the elapsed time over the period divided by
        // scrollingSpeed; e.g. speed 6000, scrollingSpeed 1 and 30 ms give 1.8, scrollingSpeed 2
        // gives 3.6. Negative speed runs backwards, and Java's % keeps the sign.
        float added = 360 * diff / (speed / scrollingSpeed);
        rotation += added;
        rotation = rotation % 360;

        if (clip.bottom > 0)
            canvas.clipRect(clip);

        // Pivots include xPos and yPos because these transforms are applied before the yPos
        // translation below.
        if (moveType == MoveType.SPIN) {
            canvas.rotate(getRotation(), xPos + width / 2, yPos + height / 2);
        } else if (moveType == MoveType.SWING_TOP) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);
            canvas.rotate(swingAngle * phase, xPos + width / 2, yPos);
        } else if (moveType == MoveType.SWING_BOTTOM) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);
            canvas.rotate(swingAngle * phase, xPos + width / 2, yPos + height);
        } else if (moveType == MoveType.INFLATE) {
            float phase = (1f + (float) Math.sin(rotation / 360 * 2 * Math.PI)) * 0.5f;

            canvas.scale(1 + inflateRatio * phase, 1 + inflateRatio * phase, xPos + width / 2, yPos + height / 2);
        } else if (moveType == MoveType.BOUNCE_HORIZONTAL) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);
            // Cast to int, so the bounce moves in whole pixels.
            canvas.translate((int) (bounceOffset * phase * width), 0);
        } else if (moveType == MoveType.BOUNCE_VERTICAL) {
            float phase = (float) Math.sin(rotation / 360 * 2 * Math.PI);

            canvas.translate(0, (int) (bounceOffset * phase * height));
        }

        canvas.translate(0, yPos);

        // The moving SVG is laid out with the primary document's aspect ratio, so it lines up with
        // the primary layer and with the collider.
        float aspectRatio = svgRenderer.getDocumentHeight() / (float) svgRenderer.getDocumentWidth();
        float newWidth = width;

        if (clip.bottom > 0) {
            //is it width or height constrained?
            float clipRatio = clip.height() / clip.width();
            if (clipRatio < aspectRatio) {
                newWidth = (clip.height() / aspectRatio);
                canvas.translate(clip.left + (width - newWidth) / 2, 0);
            }
        }


        // The moving part is always painted from the SVG, never from its collider bitmap.
        svgRendererMoving.paintImage(canvas, null, (int) newWidth, (int) (newWidth * aspectRatio), null, false, 0);

        canvas.restore();
    }

    /**
     * Score value that tombstone offsets are measured against in drawTombstones.
     */
    private float scorePosition;

    public void setScrollingSpeed(float speed) {
        this.scrollingSpeed = speed;
    }

    public void setScorePosition(float scorePosition) {
        this.scorePosition = scorePosition;
    }

    /**
     * @param val true to draw segment as SVG, false to draw the pre calculated bitmap
     */
    public void setPixelPerfect(boolean val) {
        pixelPerfect = val;
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
