/*
 * Runs the game's single screen: a splash layout shows for three seconds, then a game view and
 * later a scores view are swapped into the container frame in response to callbacks from those
 * views. Interstitial ads are preloaded in onCreate and shown only through displayAd, which needs
 * both a grace period since the stored install time and a minimum gap since the last opened ad.
 * Both times persist in shared preferences, so the gap carries across restarts. A failed load or a
 * shown ad sets shouldLoadNewAd, and the next onRender callback requests a new one. Banner ads, a
 * rate-me dialog, the sound preference and analytics sessions follow the same lifecycle.
 */
package com.britevo.stayinline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements GameView.GameViewListener, ScoresView.ScoresListener {
    
    public static final String SETTINGS = "settings";
    public static final String PREF_LAST_INTERSTITIAL = "last_interstitial";
    public static final String LAST_INTERSTITIAL_TIME = "last_interstitial_time";
    
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    /**
     * Minimum gap between interstitials for ordinary checks: 3 * 60 * 1000 = 180000 ms.
     */
    public static int INTERSTITIAL_INTERVAL = 3 * MINUTE;
    /**
     * Stricter gap used when the game is paused, so pausing shows an ad less often than starting a
     * game.
     */
    public static int INTERSTITIAL_INTERVAL_ON_PAUSE = 5 * MINUTE;
    /**
     * No interstitial is shown until this long after the install time recorded by
     * timeSinceInstall.
     */
    public static int INTERSTITIAL_GRACE_PERIOD = 7 * MINUTE;
    public static int RATE_ME_DIALOG_TIME = 60 * MINUTE;
    /**
     * With a zero interval, any positive time since the last ad passes, so on back only the grace
     * period and readiness decide.
     */
    public static int BACK_INTERVAL = 0;
    
    private GameView gameView;
    private ScoresView scoresView;
    private GameModel gameModel;
    
    private boolean soundsEnabled = true;
    static MediaPlayer mediaPlayer;
        
    private InterstitialAd interstitial;
    /**
     * Set by the load callback and cleared on failure or after showing, so show() is only called
     * on a loaded ad.
     */
    private boolean interstitialReady = false;
    /**
     * Rebuilt by preloadInterstitial and reused by onRender for reloads.
     */
    AdRequest.Builder adRequestBuilder; 
    /**
     * One builder shared by all banner requests across every initGame call.
     */
    AdRequest.Builder builder = new AdRequest.Builder();
    /**
     * Raised after a load failure or a shown ad; onRender consumes it.
     */
    private boolean shouldLoadNewAd = false;
    
    /**
     * Created during construction on the main thread, so runnables posted here run on the UI
     * thread after the current callback returns.
     */
    Handler timeoutHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        soundsEnabled = prefs.getBoolean("sound", true);
        // Hardware volume keys then adjust the music stream used by game audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        CrimsonSounds.enable(this, isSoundEnabled());
        setContentView(R.layout.splash_screen);
        // Loading starts during the splash so an interstitial may be ready when the splash ends.
        preloadInterstitial();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Skips building the game if the user left during the three-second splash.
                        if (!isFinishing()) {
                            displayAd(INTERSTITIAL_INTERVAL);
                            setContentView(R.layout.game_view);            
                            initGame();
                        }
                    }
                });
            }
        }, 3000);  
     }
    
    @Override
    protected void onDestroy() {
        CrimsonSounds.release();
        super.onDestroy();
    }  

    protected void onStart() 
    {
      super.onStart();

      // Analytics sessions only start on API 10 and later; onStop ends them under the same check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");      
              
      }
    }    
    
    protected void onStop() 
    {
      super.onStop();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        FlurryAgent.onEndSession(this);
      }      
    }
    
    /**
     * Example: installed 10 minutes ago, last ad 4 minutes ago: true for the 3-minute interval,
     * false for the 5-minute pause interval.
     */
    private boolean timeToShowAd(int interval) {
        return timeSinceInstall() > INTERSTITIAL_GRACE_PERIOD && timeSinceAd() > interval;
    }   
    
    @Override
    protected void onPause() {
      super.onPause();
      // Paired with the resume call in onResume so music stops while the activity is hidden.
      CrimsonSounds.pauseSoundtrack();
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      
      // Send our screen view.
      CrimsonApplication application = (CrimsonApplication) getApplication();
      application.sendScreenView("main_activity");
        
      // Each return to the foreground is another chance to show an interstitial.
      displayAd(INTERSTITIAL_INTERVAL);  
      
      CrimsonSounds.resumeSountrack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // A repeat count of zero ignores the auto-repeat events of a held key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            displayAd(BACK_INTERVAL);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * The first call ever stores the current time as the install time and returns 0; later calls
     * return elapsed milliseconds. Whichever check runs first therefore fixes the install moment.
     */
    private long timeSinceInstall() {
        SharedPreferences pref = getSharedPreferences("time", MODE_PRIVATE);
        long install_time = pref.getLong("install", 0);
        long since_install = 0;
        if (install_time == 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("install", System.currentTimeMillis());
            editor.commit();
        } else {
            since_install = System.currentTimeMillis() - install_time;
        }
        return since_install;
    }
    
    private long timeSinceAd() {
        SharedPreferences pref = getSharedPreferences(PREF_LAST_INTERSTITIAL, MODE_PRIVATE);
        // With no ad recorded, last_ad is 0 and the result is the full epoch time, which passes
        // any interval check.
        long last_ad = pref.getLong(LAST_INTERSTITIAL_TIME, 0);
        return System.currentTimeMillis() - last_ad;
    }   
    
    /**
     * Permanent opt-out; showRateMeDialog returns without a dialog once this flag is true.
     */
    private void dismissNotice() {
        SharedPreferences pref = getSharedPreferences("rate_me_notice", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("dismissed", true);
        editor.commit();        
    }
    
    /**
     * Static, so the ten-minute throttle is shared by every instance in the process and resets
     * when the process ends.
     */
    private static long lastCheckTime = 0;
    private void showRateMeDialog() {
        SharedPreferences pref = getSharedPreferences("rate_me_notice", MODE_PRIVATE);
        if (pref.getBoolean("dismissed", false) == false) {        
            if (System.currentTimeMillis() - lastCheckTime < 10 * MINUTE) {
                return;
            }
            lastCheckTime = System.currentTimeMillis();
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Activity activity = this;
            // The dialog cannot be cancelled, so the user must pick one of the three buttons.
            builder.setMessage(getResources().getString(R.string.rate_me_message))
                   .setCancelable(false)
                   .setPositiveButton(getResources().getString(R.string.rate_me_message_positive), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dismissNotice();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.britevo.stayinline"));
                            // If no store app handles the link, the exception is swallowed and
                            // only the dialog closes.
                            try {
                                activity.startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {}
                            dialog.dismiss();
                       }
                   })
                   .setNeutralButton(getResources().getString(R.string.rate_me_message_neutral), new DialogInterface.OnClickListener() {
                       // Leaving the flag unset lets the dialog return on a later initGame once
                       // ten minutes have passed.
                       public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                       }
                   }).setNegativeButton(getResources().getString(R.string.rate_me_message_negative), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dismissNotice();
                       }
                   })
                   .setTitle(getResources().getString(R.string.rate_me_message_title))
                   .setIcon(R.drawable.ic_launcher);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }    
    
    /**
     * Creates a fresh interstitial object; later reloads from onRender reuse this same object with
     * a new request.
     */
    private void preloadInterstitial() 
    {
        interstitialReady = false;
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // Create ad request.
        adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdRequest adRequest = adRequestBuilder.build();
        
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Save success.
                interstitialReady = true;
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Save failure.
                interstitialReady = false;
                shouldLoadNewAd = true;
            }
            
            // Recording the time when the ad actually opens makes timeSinceAd measure from the
            // real showing, not from the show request.
            @Override
            public void onAdOpened() {
                // Update last interstitial time.
                SharedPreferences pref = getSharedPreferences(PREF_LAST_INTERSTITIAL, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(LAST_INTERSTITIAL_TIME, System.currentTimeMillis());
                editor.commit(); 
            }
        });
        
        // Begin loading interstitial ad.
        interstitial.loadAd(adRequest);
    }
    
    /**
     * Checking isLoaded avoids replacing an ad that is already waiting; clearing the flag stops
     * repeat requests until another failure or showing sets it again.
     */
    @Override
    public void onRender() {
        // Load the ad if needed.
        if (shouldLoadNewAd && !interstitial.isLoaded()) {
            interstitial.loadAd(adRequestBuilder.build());
            shouldLoadNewAd = false;
        }
    }

    /**
     * Builds a new model and game view, drops any scores view, and resets the layout so the banner
     * views are fresh. The static banner is hidden during play and shown on game over; the
     * floating banner loads only after the static one has loaded and stays invisible until the
     * game is paused.
     */
    private void initGame() {
        gameModel = new GameModel(this);
        gameView = new GameView(this, this, gameModel);
        scoresView = null;
        setContentView(R.layout.game_view);
        ((FrameLayout) findViewById(R.id.container)).removeAllViews();
        ((FrameLayout) findViewById(R.id.container)).addView(gameView);
               
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdRequest adRequest = builder.build(); 
        
        AdView adViewStatic = (AdView) findViewById(R.id.adViewStatic);
        adViewStatic.setVisibility(View.GONE);
        adViewStatic.loadAd(adRequest);        
        adViewStatic.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
               AdView adViewFloating = (AdView) findViewById(R.id.adViewFloating);
               adViewFloating.loadAd(builder.build());
            }
        });
        
        AdView adViewFloating = (AdView) findViewById(R.id.adViewFloating);
        adViewFloating.setVisibility(View.INVISIBLE);                
        
        // Requires an hour since install and more than two minutes since the last interstitial, so
        // the dialog does not follow an ad closely.
        if (timeSinceInstall() > RATE_ME_DIALOG_TIME && timeSinceAd() > 2 * MINUTE) {
            showRateMeDialog();
        }
    }
    
    /**
     * @return true if ad was shown, false otherwise
     */
    private boolean displayAd(int interval) 
    {
        // Returns true only when show() was called; the interval is in milliseconds.
        boolean shown = true;
        // Check last ad time.
        if (timeToShowAd(interval) && interstitialReady) {
            // Show interstitial.
            interstitial.show();
            
            // Marks the ad as used so it is not shown twice, and asks onRender to load the next
            // one.
            interstitialReady = false;
            shouldLoadNewAd = true;
        } else {
            shown = false;
        }
        return shown;
    }
    
    @Override
    public boolean onNewGame() {
        CrimsonApplication application = (CrimsonApplication) getApplication();
        application.sendScreenView("new_game", gameModel.unlockedSegments.size(), gameModel.personalBest(0));
        
        // The tombstone is saved before the model is replaced by initGame.
        gameModel.saveTombstone();

        CrimsonSounds.play(R.raw.touch);
        CrimsonSounds.restartSoundtrack();

        boolean shown;
        // When an ad was shown the rebuild waits one second; otherwise it is posted with no delay.
        // Both paths post rather than call initGame directly, so the rebuild runs after this
        // callback returns, and the result tells the caller whether an ad appeared.
        if (displayAd(INTERSTITIAL_INTERVAL)) {
            timeoutHandler.postDelayed(new Runnable() {         
                @Override
                public void run() {
                    // Create the game view.
                    initGame();
                }
            }, 1 * SECOND);
            shown = true;
        } else {
            timeoutHandler.postDelayed(new Runnable() {         
                @Override
                public void run() {
                    // Create the game view.
                    initGame();
                }
            }, 0);
            shown = false;
        }          
        return shown;
    }
    
    @Override
    public boolean isSoundEnabled() {
        return soundsEnabled;
    }

    @Override
    public void onSoundSettingsChanged(boolean enable) {
        // The new value is kept in memory, persisted for the next onCreate, and applied to the
        // sound player.
        soundsEnabled = enable;
        SharedPreferences prefs = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sound", enable);
        editor.commit();

        CrimsonSounds.enable(this, enable);
    }
    
    @Override
    public void onGameOver() {
        // The swap is posted so the game view is not removed while its own callback is still
        // running.
        timeoutHandler.postDelayed(new Runnable() {         
            @Override
            public void run() {
                // Create the scores view.
                scoresView = new ScoresView(MainActivity.this, MainActivity.this, gameModel);
                gameView = null;
                ((FrameLayout) findViewById(R.id.container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.container)).addView(scoresView);
                
                findViewById(R.id.adViewStatic).setVisibility(View.VISIBLE);
            }
        }, 0);
    }

    @Override
    public void onGamePaused() {        
        // Pausing uses the longer interval and shows the floating banner; onGameResumed hides it
        // again.
        displayAd(INTERSTITIAL_INTERVAL_ON_PAUSE);
        
        AdView adViewFloating = (AdView) findViewById(R.id.adViewFloating);
        adViewFloating.setVisibility(View.VISIBLE);        
    }
    
    @Override
    public void onGameResumed() {
        AdView adViewFloating = (AdView) findViewById(R.id.adViewFloating);
        adViewFloating.setVisibility(View.INVISIBLE);        
    }    
    
    @Override
    public void onNewLevelUnlocked() {
        timeoutHandler.postDelayed(new Runnable() {         
            @Override
            public void run() {
                // Bitmap reload is posted to the UI thread after the unlock callback finishes.
                ScoresView.reloadBitmaps();
            }            
        }, 0);
    }
    
    @Override
    public void onInfo() {
        // Opens the info page in a browser; with no browser installed nothing happens.
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, 
                  Uri.parse("http://www.game-studio.example/followtheline/"));
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            // Go nowhere if not a valid browser
        }
    }   
}
