/*
 * Keeps the player's unlocked track segments, best score and past results, storing each in
 * SharedPreferences. Segments are raw resource ids. loadLockedSegments fills the unlock order that
 * findNextSegmentToUnlock and the fallbacks in loadUnlockedSegments read, so it needs to run
 * first. loadUnlockedSegments reads the current comma list, falls back to an older format and then
 * to a default set, and saveUnlockedSegments writes the list back with unlocked ids as offsets
 * from segment_000. Tombstones map a score to the time it was reached and are read lazily, while
 * score is derived from globalStartY.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.content.SharedPreferences;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class GameModel {
	
	public static final int SEGMENTS_COUNT = 10;
	private static final boolean FAST_UNLOCK = false;
	public static final boolean unlockAllSegments = false;
	
	/**
	 * Resource ids of playable segments; addUnlockedSegment keeps them unique.
	 */
	public ArrayList<Integer> unlockedSegments = new ArrayList<Integer>();
	/**
	 * Unlock order: findNextSegmentToUnlock returns the first entry here that is not yet unlocked.
	 */
	public ArrayList<Integer> lockedSegments = new ArrayList<Integer>();	
	public int nextSegmentToUnlock = -1;
	/**
	 * When set to an id, loading yields only segment_000 plus this segment, and saving is skipped.
	 */
	public int testedSegment = -1;
	public int[] segments = new int[SEGMENTS_COUNT];
	public float globalStartY = 0;
	public class Tombstone {
		public int score;
		public long time;
		
		public Tombstone(int score, long time) {
			this.score = score;
			this.time = time;
		}
	}
	private TreeMap<Integer, Long> tombstones;
	private Context context;
	
	public GameModel(Context context) {
		this.context = context;
		for(int i=0; i< SEGMENTS_COUNT; i++)
			segments[i] = 0;
	}
	
	public void load() {}
	
	public void save() {}	
	
	public void loadLockedSegments() {
		lockedSegments.add(R.raw.segment_009);
		lockedSegments.add(R.raw.segment_015);
		lockedSegments.add(R.raw.segment_012);
		lockedSegments.add(R.raw.segment_016);
		lockedSegments.add(R.raw.segment_014);
		lockedSegments.add(R.raw.segment_033);		
		lockedSegments.add(R.raw.segment_010);
		lockedSegments.add(R.raw.segment_017);
		lockedSegments.add(R.raw.segment_025);
		lockedSegments.add(R.raw.segment_019);
		lockedSegments.add(R.raw.segment_026);
		lockedSegments.add(R.raw.segment_013);
		lockedSegments.add(R.raw.segment_031);		
		lockedSegments.add(R.raw.segment_021);
		lockedSegments.add(R.raw.segment_035);
		lockedSegments.add(R.raw.segment_022);
		lockedSegments.add(R.raw.segment_034);		
		lockedSegments.add(R.raw.segment_020);
		lockedSegments.add(R.raw.segment_024);
		lockedSegments.add(R.raw.segment_036);
		lockedSegments.add(R.raw.segment_018);
		lockedSegments.add(R.raw.segment_023);
		lockedSegments.add(R.raw.segment_041);		
		lockedSegments.add(R.raw.segment_032);
		lockedSegments.add(R.raw.segment_037);
		lockedSegments.add(R.raw.segment_027);
		lockedSegments.add(R.raw.segment_038);
		lockedSegments.add(R.raw.segment_028);
		lockedSegments.add(R.raw.segment_039);		
		lockedSegments.add(R.raw.segment_029);
		lockedSegments.add(R.raw.segment_047);
		lockedSegments.add(R.raw.segment_030);
		lockedSegments.add(R.raw.segment_040);		
	}
	
	/**
	 * Accepts only ids from segment_000 up to 72 above it that aren't already listed; any other id
	 * is dropped silently.
	 */
	public void addUnlockedSegment(int id) {
		if (id >= R.raw.segment_000 &&
			id < (R.raw.segment_000 + 73) &&
			!unlockedSegments.contains(id)) {
			unlockedSegments.add(id);			
		}
	}
		
	public void loadUnlockedSegments() {
		// Starts empty on each call, so reloading doesn't append to the previous list.
		unlockedSegments.clear();
		if (testedSegment != -1) {
			unlockedSegments.add(R.raw.segment_000);
			unlockedSegments.add(testedSegment);
		} else {		
			SharedPreferences settings = context.getSharedPreferences("unlocked_segments2", Context.MODE_PRIVATE);
			String segmentsList = settings.getString("elements", "");
			if (segmentsList.length() > 0) {
				// The stored value reads "next,offset,offset,...", where the first item is the
				// segment to unlock next; items that don't parse are skipped by the catch.
				String[] elements = segmentsList.split(",");
				for(int i=0; i<elements.length; i++) {
					try {
						if (i == 0)
							nextSegmentToUnlock = segmentId(elements[0]);
						else
							addUnlockedSegment(segmentId(elements[i]));
					} catch (NumberFormatException e) {}
				}
				// Verify the segment 0
				int fix = unlockedSegments.isEmpty() ? 0 : unlockedSegments.get(0) - R.raw.segment_000;
				
				// If the first unlocked id isn't segment_000, every id and the next segment shift
				// by that gap; for example, "14,2,3,7" becomes next at offset 12 and unlocked
				// offsets 0, 1 and 5.
				if (fix != 0) {
					if (nextSegmentToUnlock != -1)
						nextSegmentToUnlock -= fix;						
					for(int i=0; i<unlockedSegments.size(); i++)
						unlockedSegments.set(i, unlockedSegments.get(i) - fix);
				}
								
				// Fix the next segment value if incorrect
				nextSegmentToUnlock = fixedNextSegment(nextSegmentToUnlock);	
				
			}
			// Reached when nothing was stored, or when no stored item passed the range check.
			if (unlockedSegments.isEmpty()) {
				// Load the old unlocked segments
				if (!loadOldUnlockedSegments()) {
					// Default set when no segment was saved: segments 0 to 8 plus 11.
					unlockedSegments.add(R.raw.segment_000);				
					unlockedSegments.add(R.raw.segment_001);
					unlockedSegments.add(R.raw.segment_002);
					unlockedSegments.add(R.raw.segment_003);
					unlockedSegments.add(R.raw.segment_004);
					unlockedSegments.add(R.raw.segment_005);
					unlockedSegments.add(R.raw.segment_006);
					unlockedSegments.add(R.raw.segment_007);
					unlockedSegments.add(R.raw.segment_008);
					unlockedSegments.add(R.raw.segment_011);				
					// Picks the first entry of lockedSegments that is not among the defaults.
					nextSegmentToUnlock = findNextSegmentToUnlock();
				}	
			}
		}		
	}
	
	// Segments translate to the new format
	private int segmentId(String desc) {
		// A non-numeric string throws NumberFormatException, which both callers catch.
		return R.raw.segment_000 + Integer.parseInt(desc);
	}
	
	// Segments translate to the new format
	private String segmentDesc(int id) {
		return "" + (id - R.raw.segment_000);
	}
	
	private int fixedNextSegment(int nextSegment) {
		// Out-of-range values, including -1, are replaced by a freshly computed next segment,
		// which is itself -1 when nothing is left to unlock.
		if (nextSegment < R.raw.segment_000 || nextSegment >= (R.raw.segment_000 + 73))
			nextSegment = findNextSegmentToUnlock();
		return nextSegment;
	}
	
	/**
	 * Reads the older "unlocked_segments" store, whose items are absolute ids rather than offsets.
	 * Returns true only if at least one id was added, and leaves the old store in place.
	 */
	private boolean loadOldUnlockedSegments() {
		boolean result = false;
		SharedPreferences settings = context.getSharedPreferences("unlocked_segments", Context.MODE_PRIVATE);
		String segmentsList = settings.getString("elements", "");																
		// Attaches the stored string's length to crash reports.
		BugSenseHandler.addCrashExtraData("unlocked_segments_count", "" + segmentsList.length());
		if (segmentsList.length() > 0) {						
			ArrayList<Integer> tempSegments = new ArrayList<Integer>();
			String[] elements = segmentsList.split(",");
			for(int i=0; i<elements.length; i++) {
				try {
					if (i == 0)
						nextSegmentToUnlock = Integer.parseInt(elements[0]);
					else					
						tempSegments.add(Integer.parseInt(elements[i]));						
				} catch (NumberFormatException e) {}
			}
			// Fix segments ID
			int fix = tempSegments.isEmpty() ? 0 : tempSegments.get(0) - R.raw.segment_000;
			// As in the newer format, ids shift so that the first one lands on segment_000, and
			// the next segment shifts by the same amount.
			if (nextSegmentToUnlock != -1)
				nextSegmentToUnlock -= fix;
			for(int i=0; i< tempSegments.size(); i++){
				int id = tempSegments.get(i) - fix;
				if (id >= R.raw.segment_000 &&
					id < (R.raw.segment_000 + 73) &&
					!unlockedSegments.contains(id)) {
					unlockedSegments.add(id);			
				}
			}
			// False when no id was left, so the default set is loaded instead.
			result = !unlockedSegments.isEmpty();
		}
		return result;
	}
	
	public void saveUnlockedSegments() {
		// Skipped while a single segment is being tested, so that session's reduced list never
		// overwrites the stored one.
		if (testedSegment == -1) {
			StringBuilder sb = new StringBuilder();
			sb.append(nextSegmentToUnlock);
			for(Integer id : unlockedSegments)
				sb.append(",").append(segmentDesc(id));
			 
			SharedPreferences settings = context.getSharedPreferences("unlocked_segments2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("elements", sb.toString());
			editor.commit();
		 }
	}
	
	/**
	 * Builds a set for lookups, then walks lockedSegments in order; -1 means every listed segment
	 * is unlocked or the list is empty.
	 */
	public int findNextSegmentToUnlock() {
		TreeSet<Integer> unlockedSegmentsSet = new TreeSet<Integer>();
		for(Integer id : unlockedSegments)
			unlockedSegmentsSet.add(id);		
		for(Integer id : lockedSegments)
			if (!unlockedSegmentsSet.contains(id))
				return id;
		return -1;
	}
	
	public void saveTombstone() {
		// Keyed by score, so a repeated score only updates its time.
		getTombstones().put(score(), System.currentTimeMillis());
		// Once more than 50 are stored, only the most recent ones are kept
		long boundaryTime = 0; // All
		// With 51 entries, the boundary is the 20th newest time, and only entries strictly newer
		// than it are written. The map in memory keeps every entry until the next load.
		if (getTombstones().size() > 50) {
			long[] times = new long[getTombstones().size()];
			int off = 0;
			for (Map.Entry<Integer, Long> entry : tombstones.entrySet()) {					    
				times[off++] = entry.getValue();				
			}
			Arrays.sort(times);
			boundaryTime = times[times.length - 20];
		}			
		
		StringBuilder sb = new StringBuilder();
		
		// Writes "score-time|" for each entry, the format that getTombstones parses.
		for (Map.Entry<Integer, Long> entry : tombstones.entrySet())
			if (entry.getValue() > boundaryTime)
				sb.append(entry.getKey()).append("-").append(entry.getValue()).append("|");		
		
		SharedPreferences settings = context.getSharedPreferences("application_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tombstones", sb.toString());
		editor.commit();
	}
	
	public TreeMap<Integer, Long> getTombstones() {
		
		// Parsed once; later calls return the same map, which saveTombstone also changes.
		if (tombstones == null) {
			tombstones = new TreeMap<Integer, Long>();
			SharedPreferences settings = context.getSharedPreferences("application_data", Context.MODE_PRIVATE);
			String serialized = settings.getString("tombstones", "");			
			if (serialized.length() > 0) {
				String[] entries = serialized.split("\\|");
				for(String entry : entries) {
					entry.replace("|", "");
					String[] values = entry.split("-");					
					// Skips entries that don't split into exactly two parts on the dash, and
					// entries with non-numeric parts.
					if (values.length == 2)
						try {							 
							int score = Integer.parseInt(values[0]);
							long time = Long.parseLong(values[1]);
							tombstones.put(score, time);
						} catch (NumberFormatException e) {}
				}
			}
		} 
		return tombstones;
	}
	
	public int score() {
		// The cast binds to globalStartY before the integer division, so 1234.7 gives 1234 / 100 =
		// 12.
		return (int) globalStartY / 100;
	}
	
	/**
	 * Returns the larger of score and the stored best, writing only when the new score is higher:
	 * with 40 stored, 55 is saved and returned, while 30 returns 40.
	 */
	public int personalBest(int score) {
		SharedPreferences settings = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
		int personalBest = settings.getInt("best_score", 0);
		if (score > personalBest) {
			personalBest = score;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("best_score", personalBest);
			editor.commit();
		}
		return personalBest;
	}
	
	public int unlockScore(int nextSegmentToUnlock) {
		int result = 0;
		// Segments 8 to 12 have their own thresholds, -1 (nothing left to unlock) needs 0, and any
		// other id needs 1500.
		switch (nextSegmentToUnlock) {
			case R.raw.segment_008: result = 500; break;
			case R.raw.segment_009: result = 400; break;
			case R.raw.segment_010: result = 600; break;
			case R.raw.segment_011: result = 800; break;
			case R.raw.segment_012: result = 500; break;
			case -1: result = 0; break;
			default: result = 1500;
		}
		   	
    	return result;
	}
	
	public int currentProgress() {
		// Reads a value that this class never writes; returns 0 when it is absent.
		SharedPreferences settings = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
		return settings.getInt("progress", 0);
	}
	
}
