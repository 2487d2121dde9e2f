/*
 * Fills the view with a vertical gradient whose end colors come from a ColorLoop, advanced once
 * per draw before its tones are read.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class BackgroundView extends View {
	private Paint gradientPaint = new Paint();
    private ColorLoop colorLoop = new ColorLoop();

	public BackgroundView(Context context) {
		super(context);

		gradientPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
        colorLoop.update();
        // Rebuilt each draw since tones and height may change; dark at the top, light at the
        // bottom.
        LinearGradient gradient = new LinearGradient(0, 0,
                                                     0, getHeight(),
                                                     colorLoop.darkTone(), colorLoop.lightTone(),
                                                     Shader.TileMode.MIRROR);
        gradientPaint.setShader(gradient);
		// drawPaint covers the whole canvas clip with the gradient.
		canvas.drawPaint(gradientPaint);
	}
}
