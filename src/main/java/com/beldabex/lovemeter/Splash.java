/*
 * Plays an intro sound over the splash layout, then a background thread waits and opens
 * ThermometerActivity by explicit component name before stopping the player and finishing this
 * activity. That thread shares two volatile flags with the lifecycle callbacks and the key
 * handler: pausing freezes the countdown, and a key press ends it early. The finally block stops
 * and releases the MediaPlayer and calls finish, so these run even if the wait or the activity
 * start throws.
 */
package com.beldabex.lovemeter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class Splash extends Activity {
	static final long m_dwSplashTime	= 1000;		// show splash min 1000 ms
	volatile boolean m_bPaused 	= false;
	volatile boolean m_bSplashActive = true;
	MediaPlayer mp; 
	/** first method invoked when app is launched, it will simply subtract
	   timing and then invoke ThermometerActivity, and then kills itself */
	@Override
	public void onCreate(Bundle icicle) {
	        super.onCreate (icicle);
	        setContentView(R.layout.splash);
	        mp = MediaPlayer.create(Splash .this, R.raw.introspanish);
	        mp.start();	 
	        Thread splashTimer = new Thread() 
	        {
	           public void run() { 
	              try 
	              {
	                 // show a simple splash screen
	                 sleep (2000); 

	                 // Iterate max 1000 ms 
	                 // also the application can tell us if we're paused
	                 for(long dwCount = 0; m_bSplashActive && dwCount < m_dwSplashTime; )
	                 {
	                    // Only unpaused seconds are counted, so time spent paused lengthens the
	                    // wait; unpaused, the total is 2000 + 1000 = 3000 ms. Both flags are
	                    // checked once per second, so a key press takes effect only after the
	                    // current sleep ends.
	                    sleep(1000);
	                    if (!m_bPaused)
	                       dwCount += 1000;
	                 }
	                 Intent i = new Intent();
	                 i.setComponent(new ComponentName("com.beldabex.lovemeter",
							"com.beldabex.lovemeter.ThermometerActivity"));
	                 startActivity (i);
	              }
	              catch(Exception e) 
	              {
	                 Log.e("Splash", e.toString());
	              }
	              finally
	              {
		                // stop throws IllegalStateException when the player is in a state that
		                // cannot be stopped; ignoring it lets release and finish still run.
		                try {mp.stop();} catch(java.lang.IllegalStateException e) {}
	            	  	mp.release();
	                 // kill ourselves
	                 finish();
	              }
	           }
	        };
	        splashTimer.start();
	      }
	      protected void onPause() 
	      {
	         super.onPause();
	         m_bPaused = true;
	      }
	      protected void onResume() 
	      {
	         super.onResume();
	         m_bPaused = false;
	      }
	      protected void onStop() 
	      {
	         super.onStop();
	      }
	      protected void onDestroy() 
	      {
	         super.onDestroy();
	      }
	      public boolean onKeyDown(int keyCode, KeyEvent msg) 
	      {
	         super.onKeyDown(keyCode, msg);
	         // Every key is consumed by returning true, and any key press ends the countdown loop
	         // early.
	         m_bSplashActive = false;
	         return true;
	      }



}
