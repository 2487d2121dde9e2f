/*
 * Shows a full-screen ad view and handles its two callbacks. Closing recycles the ad bitmap and
 * finishes the activity. A click opens the store listing for a fixed package and falls back to the
 * web store page.
 */
package com.britevo.stayinline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class FTL2AdActivity extends Activity {
	
	private FTL2AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    adView = new FTL2AdView(this, new FTL2AdView.Listener() {
			@Override
			public void onClosed() {
				// The bitmap is recycled before finish, and the view's onDraw skips drawing once
				// the bitmap is null.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						adView.recycle();
						finish();
					}
				});
				
			}

			@Override
			public void onClicked() {
				final String appId = "com.britevo.geometryrace";
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				goToMarket.setData(Uri.parse("market://details?id=" + appId));
				
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException anfe) {
					// No market app installed, fall back to the browser
					try
					{
						// If no app handles the web link either, the inner catch swallows the
						// error and the click does nothing.
						goToMarket = new Intent(Intent.ACTION_VIEW);
						goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
						startActivity(goToMarket);
					}
					catch (ActivityNotFoundException anfe1)
					{}
				}
			}
	    });
	    
	    setContentView(adView);
	    
	}
	
}
