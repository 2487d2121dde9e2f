/*
 * Chooses which segment drawables a level can use from the model's unlocked segment list and
 * builds them with colliders half the display width wide. With at least nine unlocked segments it
 * builds nine tiles: the first segment, four distinct random ones from the middle of the list and
 * the last four; otherwise one tile per unlocked segment. addMovingParts attaches an animated part
 * to segments that have one, matched by absolute resource id. clear recycles the old bitmaps and
 * rebuilds whenever the tile count differs from the unlocked count.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Manages the segment tiles. With nine or more unlocked segments it keeps a fixed set of nine tiles
 * (the first segment, randomly chosen segments and the latest segments), otherwise one tile per
 * unlocked segment.
 */
public class TilesManager {

    private SegmentDrawable[] tiles;
    private int colliderWidth;
    private Context context;

    private static final int LATEST_TILES = 4;
    private static final int RANDOM_TILES = 4;
    private final boolean fixedNumOfTiles = true;

    public TilesManager(Context context, GameModel model) {
        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Collider precision is half the display width, so collision is sampled at half screen
        // resolution.
        colliderWidth = display.getWidth() / 2;
        initTiles(model);
    }


    private void initTiles(GameModel model) {
        //fixed 9 tiles
        if(model.unlockedSegments.size() >= 9){
            initTilesFixed(model);
        } else {
            initTilesFull(model);
        }
    }


    private void initTilesFull(GameModel gameModel) {
        tiles = new SegmentDrawable[gameModel.unlockedSegments.size()];
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = new SegmentDrawable(context, gameModel.unlockedSegments.get(i), colliderWidth);
            addMovingParts(tiles[i], gameModel.unlockedSegments.get(i));
        }
    }

    private void initTilesFixed(GameModel model) {
        tiles = new SegmentDrawable[1 + RANDOM_TILES + LATEST_TILES];

        // Tile 0 is built without addMovingParts, so it never gets an animated part.
        tiles[0] = new SegmentDrawable(context, model.unlockedSegments.get(0), colliderWidth);

        //build up list of random tiles to choose from
        ArrayList<Integer> randomTiles = new ArrayList<Integer>();
        // The pool excludes index 0 and the last LATEST_TILES entries; nine or more unlocked
        // leaves at least four, e.g. exactly nine gives indices 1 to 4, all of which get chosen.
        for (int i = 1; i < model.unlockedSegments.size() - LATEST_TILES; ++i) {
            randomTiles.add(i);
        }

        final Random random = new Random(System.currentTimeMillis());
        //fill list of random tiles
        for (int i = 1; i < 1 + RANDOM_TILES; ++i) {
            int randomIndex = random.nextInt(randomTiles.size());
            int segmentIndex = randomTiles.get(randomIndex);
            // Removing the picked entry keeps the random tiles distinct.
            randomTiles.remove(randomIndex);

            tiles[i] = new SegmentDrawable(context, model.unlockedSegments.get(segmentIndex), colliderWidth);

            addMovingParts(tiles[i], model.unlockedSegments.get(segmentIndex));
        }

        //fill latest tiles
        for (int i = 1 + RANDOM_TILES; i < 1 + RANDOM_TILES + LATEST_TILES; ++i) {
            //last tiles
            int segmentIndex = model.unlockedSegments.size() - LATEST_TILES - RANDOM_TILES - 1 + i;
            // The index runs from size minus 4 to size minus 1; e.g. with 12 unlocked it covers 8
            // to 11.
            tiles[i] = createSegment(context, model.unlockedSegments.get(segmentIndex), colliderWidth);
        }
    }

    private static void addMovingParts(SegmentDrawable drawable, int segmentSVG) {
        // Absolute value so mirrored (negative) ids get the same part; the period argument is in
        // milliseconds, and e.g. segment_033 inflates by up to 0.8 every 1.5 seconds.
        switch(Math.abs(segmentSVG)){
            case R.raw.segment_011: drawable.addSpinningPart(R.raw.segment_011_1, 8 * 1000); break;
        case R.raw.segment_015: drawable.addSpinningPart(R.raw.segment_015_1, 8 * 1000); break;
        case R.raw.segment_016: drawable.addSpinningPart(R.raw.segment_016_1, 6 * 1000); break;
        case R.raw.segment_025: drawable.addSpinningPart(R.raw.segment_025_1, 6 * 1000); break;
        case R.raw.segment_026: drawable.addSpinningPart(R.raw.segment_026_1, 6 * 1000); break;
        case R.raw.segment_031: drawable.addSwingingPart(R.raw.segment_031_1, 6 * 1000, 15, true); break;
        case R.raw.segment_033: drawable.addInflatingPart(R.raw.segment_033_1, (int) (1.5f * 1000), 0.8f); break;
        case R.raw.segment_034: drawable.addInflatingPart(R.raw.segment_034_1, (int) (1.5f * 1000), 0.6f);  break;
        case R.raw.segment_035: drawable.addSpinningPart(R.raw.segment_035_1, -3 * 1000); break;
        case R.raw.segment_036: drawable.addBouncingPart(R.raw.segment_036_1, 2 * 1000, 0.1f, true); break;
        case R.raw.segment_037: drawable.addBouncingPart(R.raw.segment_037_1, 2 * 1000, 0.07f, true); break;
        case R.raw.segment_038: drawable.addBouncingPart(R.raw.segment_038_1, 2 * 1000, 0.10f, true); break;
        case R.raw.segment_039: drawable.addSpinningPart(R.raw.segment_039_1, 6 * 1000); break;
        case R.raw.segment_040: drawable.addSwingingPart(R.raw.segment_040_1, 2 * 1000, 6, false); break;
        case R.raw.segment_041: drawable.addBouncingPart(R.raw.segment_041_1, 2 * 1000, 0.20f, true); break;
        case R.raw.segment_042: drawable.addBouncingPart(R.raw.segment_042_1, 2 * 1000, 0.10f, false); break;
        case R.raw.segment_046: drawable.addSpinningPart(R.raw.segment_046_1, 5 * 1000); break;
        case R.raw.segment_047: drawable.addSpinningPart(R.raw.segment_047_1, 6 * 1000); break;
        default: break;
        }
    }

    public static SegmentDrawable createSegment(Context context, int segmentSVG, int colliderWidth){
        SegmentDrawable drawable = new SegmentDrawable(context, segmentSVG, colliderWidth);
        addMovingParts(drawable, segmentSVG);
        return drawable;
    }

    public void clear(GameModel model) {
        // In fixed mode with more than nine unlocked the counts never match, so every clear
        // rebuilds and picks new random segments; with exactly nine, or in full mode, rebuilding
        // happens only after the unlocked count changes.
        if (tiles.length != model.unlockedSegments.size()) {
            for (SegmentDrawable drawable : tiles) {
                drawable.recycle();
            }
            initTiles(model);
            return;
        }
    }

    public SegmentDrawable getTile(int tileIndex) {
        // No bounds check is made; tileIndex must be below size().
        return tiles[tileIndex];
    }

    public int size() {
        return tiles.length;
    }
}
