/*
 * Plays short effects through a shared SoundPool and loops a soundtrack through a MediaPlayer, all
 * held in static state. enable(context, true) is the entry point: it loads the pool, the
 * soundtrack and the AudioManager once, then starts the soundtrack. While disabled, play, restart
 * and resume do nothing. release frees the pool and the player, and a later enable loads them
 * again because the map is cleared along with them.
 */
package com.britevo.stayinline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class CrimsonSounds {
	
	/**
	 * Stays false until enable runs, which keeps play from reaching audioManager before initSounds
	 * assigns it.
	 */
	private static boolean enabled = false;
	public static final int SOUND_GAME_OVER = R.raw.game_over;
	public static final int SOUND_LEVEL_UNLOCKED = R.raw.level_unlocked;
	public static final int SOUND_PERSONAL_BEST = R.raw.personal_best;
	public static final int SOUND_COUNTER = R.raw.score_counter;
	public static final int SOUND_TOUCH = R.raw.touch;
	private static SoundPool soundPool;
	private static SparseIntArray soundPoolMap;	
	private static AudioManager audioManager;
	
	private static MediaPlayer mediaPlayer;
	
	private static void initSounds(Context context) {
		if (soundPoolMap == null) {
			// Runs once until release, because soundPoolMap doubles as the initialized flag. At
			// most 2 sounds play at the same time.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);		        
	        // Maps each raw resource id to the id that SoundPool.load returns, which play looks
	        // up.
	        soundPoolMap = new SparseIntArray(5);	     
	        soundPoolMap.put(SOUND_LEVEL_UNLOCKED, soundPool.load(context, SOUND_LEVEL_UNLOCKED, 1));
	        soundPoolMap.put(SOUND_PERSONAL_BEST, soundPool.load(context, SOUND_PERSONAL_BEST, 2));
	        soundPoolMap.put(SOUND_COUNTER, soundPool.load(context, SOUND_COUNTER, 3));
	        soundPoolMap.put(SOUND_GAME_OVER, soundPool.load(context, SOUND_GAME_OVER, 4));
	        soundPoolMap.put(SOUND_TOUCH, soundPool.load(context, SOUND_TOUCH, 5));
	        // MediaPlayer.create can return null, and every soundtrack call checks for that.
	        mediaPlayer = MediaPlayer.create(context, R.raw.soundtrack);
	        if (mediaPlayer != null)
	        	mediaPlayer.setLooping(true);
	        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}	
	}	
	
	public static void release() {
		 if (soundPool != null) {
	    	soundPool.release();
	    	soundPool = null;
	    	soundPoolMap = null;
	  	}
		 if (mediaPlayer != null) {
			 mediaPlayer.release();
			 mediaPlayer = null;
		 }
	}
	
	public static void play(int sound) {
		if (enabled) {
			// Getting the user sound settings
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Scales the current music volume by three, so a volume of 5 out of 15 gives 1.0.
			float finalVolume = actualVolume / maxVolume * 3;		     
		    // Is the sound loaded already?
		    if (soundPool != null)
		    	soundPool.play(soundPoolMap.get(sound), finalVolume, finalVolume, 1, 0, 1f);
		}

	}	
	
	public static void restartSoundtrack() {
		if (enabled && mediaPlayer != null)
			mediaPlayer.seekTo(0);
	}
	
	/**
	 * Unlike resume, pausing ignores the enabled flag, so the disabling branch of enable can stop
	 * playback.
	 */
	public static void pauseSoundtrack() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}
	
	public static void resumeSountrack() {
		if (enabled && mediaPlayer != null)
			mediaPlayer.start();	
	}
	
	public static void enable(Context context, boolean value) {
		enabled = value;
		if (enabled) {
			initSounds(context);
			resumeSountrack();
		}
		else
			pauseSoundtrack();
	}

}
