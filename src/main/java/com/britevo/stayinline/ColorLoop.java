/*
 * Produces three colors that drift through a fixed palette over a repeating two-minute cycle. Each
 * call to update reads the clock, picks the two neighboring palette entries for the current moment
 * and blends them linearly. The getters return the last blended results, so update must run before
 * the first read; until then they return 0. The opposite color blends the same palette shifted by
 * half its length.
 */
package com.britevo.stayinline;

import android.graphics.Color;

public class ColorLoop {
	
	/**
	 * Set on the first update call, so the cycle starts then rather than at construction.
	 */
	private long cycleStart = 0;
	static final int CYCLE_LENGTH = 120000;
	private int colorLight, colorDark, colorOpposite;
	private int [] DARK_TONES = {
			0x3D96D4,
			0x0093B1,
			0x783F6B,
			0xAA418D,
			0xE54072,
			0xE94540,
			0xD16D23,
			0xFE7C00,
			0xFEC100,
			0xFFE400,
			0x8DBA00,
			0x3CA6A0 };
		
	private int [] LIGHT_TONES = {
			0xABCEF1,
			0xADD2E4,
			0xA45490,
			0xD673B7,
			0xF578A6,
			0xF86E70,
			0xE69B5F,
			0xFFAA42,
			0xFFDA5A,
			0xFFED70,
			0xBADC74,
			0x93C4C1 };
						
	
	public int darkTone() { return colorDark; }	
	public int lightTone() { return colorLight; }
	public int oppositeTone() { return colorOpposite; }
	
	public void update() {		
		if (cycleStart == 0)
			cycleStart = System.currentTimeMillis();
		
		// The remainder stays below CYCLE_LENGTH, so firstIndex below stays within the palette.
		long timeOffset = (System.currentTimeMillis() - cycleStart) % CYCLE_LENGTH;
		timeOffset = Math.max(0, timeOffset);
		// With 12 tones over 120000 ms, each tone lasts 10000 ms; at 25000 ms firstIndex is 2 and
		// fraction is 0.5, giving the midpoint between entries 2 and 3.
		int firstIndex = (int) ((timeOffset * DARK_TONES.length) / CYCLE_LENGTH);
		// Wraps so that the last entry blends back into the first.
		int secondIndex = (firstIndex + 1) % DARK_TONES.length;			 
		float fraction = timeOffset / (float)CYCLE_LENGTH * DARK_TONES.length - firstIndex;		
		colorLight = Color.rgb(
			(int) (Color.red(LIGHT_TONES[firstIndex]) * (1 - fraction) + Color.red(LIGHT_TONES[secondIndex]) * fraction),
			(int) (Color.green(LIGHT_TONES[firstIndex]) * (1 - fraction) + Color.green(LIGHT_TONES[secondIndex]) * fraction),
			(int) (Color.blue(LIGHT_TONES[firstIndex]) * (1 - fraction) + Color.blue(LIGHT_TONES[secondIndex]) * fraction));					
		colorDark = Color.rgb(
			(int) (Color.red(DARK_TONES[firstIndex]) * (1 - fraction) + Color.red(DARK_TONES[secondIndex]) * fraction),
			(int) (Color.green(DARK_TONES[firstIndex]) * (1 - fraction) + Color.green(DARK_TONES[secondIndex]) * fraction),
			(int) (Color.blue(DARK_TONES[firstIndex]) * (1 - fraction) + Color.blue(DARK_TONES[secondIndex]) * fraction));
		
		// Shifts by half the palette, so index 2 becomes 8 and blends toward 9 with the same
		// fraction.
		firstIndex = (DARK_TONES.length / 2 + firstIndex) % DARK_TONES.length;
		secondIndex = (firstIndex + 1) % DARK_TONES.length;
		colorOpposite = Color.rgb(
				(int) (Color.red(DARK_TONES[firstIndex]) * (1 - fraction) + Color.red(DARK_TONES[secondIndex]) * fraction),
				(int) (Color.green(DARK_TONES[firstIndex]) * (1 - fraction) + Color.green(DARK_TONES[secondIndex]) * fraction),
				(int) (Color.blue(DARK_TONES[firstIndex]) * (1 - fraction) + Color.blue(DARK_TONES[secondIndex]) * fraction));
	}
}
