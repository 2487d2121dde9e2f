package com.trevorpage.tpsvg;

import android.content.Context;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Stand-in for the tpsvg SVG renderer, which no registry serves. It hands the parsing and drawing
 * on to androidsvg.
 */
public class SVGParserRenderer {

    private final SVG svg;

    public SVGParserRenderer(Context context, int rawResourceId) {
        try {
            svg = SVG.getFromResource(context.getResources(), rawResourceId);
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Cannot parse SVG resource " + rawResourceId, e);
        }
    }

    public int getDocumentWidth() {
        return (int) svg.getDocumentWidth();
    }

    public int getDocumentHeight() {
        return (int) svg.getDocumentHeight();
    }

    /**
     * Draws the whole document scaled into width x height at the canvas origin.
     */
    public void paintImage(Canvas canvas, String subtreeId, int width, int height, Object userData,
            boolean fill, int rotation) {
        canvas.save();
        canvas.scale(width / svg.getDocumentWidth(), height / svg.getDocumentHeight());
        svg.renderToCanvas(canvas);
        canvas.restore();
    }
}
