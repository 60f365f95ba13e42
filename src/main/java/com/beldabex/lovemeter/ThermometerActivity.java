/*
 * Runs a two-touch game in which each of two tap areas must be held for transitionTime while a
 * fade plays, a beep sounds and the phone vibrates; lifting early cancels the pending completion
 * and rewinds the fade. When both areas are complete, verifyStatus draws a random rate, aims the
 * Thermometer hand at it and, after a pause, shows a managed dialog whose picture, text and button
 * depend on that rate; reset then starts a new round. The touch listeners and the delayed
 * runnables share the isReading and isReaded flags on the main thread. Sounds go through a
 * SoundPool keyed by small indexes registered in onCreate.
 */
package com.beldabex.lovemeter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Random;

/**
 * Main screen: holding both readers drives the thermometer and shows the result dialog.
*/
public class ThermometerActivity extends Activity {

	/**
	 * Holds the latest drawn rate, which is set in verifyStatus and read later by onPrepareDialog.
	 */
	int rand;
	int factorH;
	int factorW;
	private Thermometer thermometer = null;

    /**
     * Set only by runnable1 or runnable2 after a full hold, and cleared by reset.
     */
    private boolean isReaded1 = false;
    private boolean isReaded2 = false;
    private Handler mHandlerPause = new Handler();
    /**
     * True while a finger is down on a reader and its completion is still pending, so ACTION_UP
     * can tell a started hold from a press that was ignored because the reader was already
     * complete.
     */
    private boolean isReading1 = false;
    private boolean isReading2 = false;
    /** Set once verifyStatus has drawn this round's rate, until reset starts a new round. */
    private boolean isRated = false;


	private ImageView imageViewReader1    = null;
	private ImageView imageViewTaskManager1    = null;
	private ImageView imageViewReader2    = null;
	private ImageView imageViewTaskManager2    = null;
	private ImageView imageViewFinger1 	  = null;
	private ImageView imageViewFinger2 	  = null;
	TransitionDrawable transition1 = null;
	TransitionDrawable transition2 = null;
	Vibrator vibratorEngine;
	/**
	 * Passed to vibrate with repeat index 0, so these off/on durations in ms cycle from the start
	 * until vibratorEngine.cancel is called on a lift or on completion.
	 */
	long[] vibroPattern  = {0, 0, 200, 50, 500, 60, 500, 70, 500, 80, 500, 90, 500};
	/**
	 * Milliseconds used both for the fade and for the hold needed to complete a reader.
	 */
	static final int transitionTime = 3000;
	private Dialog screenDialog;
	static final int ID_SCREENDIALOG = 1;
	ImageView dialogImage;
	TextView textOut;
	
    private SoundPool mSoundPool;
    private AudioManager  mAudioManager;
    private Context mContext;
    /**
     * Maps the sound indexes 1 to 3 to the IDs that SoundPool.load returns.
     */
    private HashMap     mSoundPoolMap;
    int lastStreamId;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        vibratorEngine = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		imageViewReader1    = (ImageView) findViewById(R.id.ImageViewReader1);
		imageViewReader2    = (ImageView) findViewById(R.id.ImageViewReader2);
		imageViewFinger1 	= (ImageView) findViewById(R.id.imageViewFinger1);
		imageViewFinger2 	= (ImageView) findViewById(R.id.imageViewFinger2);
		imageViewTaskManager1 = (ImageView) findViewById(R.id.imageViewTaskManager1);
		imageViewTaskManager2 = (ImageView) findViewById(R.id.imageViewTaskManager2);

        Resources res = getApplicationContext().getResources();
		transition1 = (TransitionDrawable) res.getDrawable(R.drawable.fadein);
		transition2 = (TransitionDrawable) res.getDrawable(R.drawable.fadein);
		thermometer = (Thermometer) findViewById(R.id.thermometer);
		

        // The views are found and the sounds registered before reset runs, because reset sets
        // images and the thermometer hand.
        initSounds(this.getBaseContext());
        addSound(1, R.raw.beep);
        addSound(2, R.raw.boing);
        addSound(3, R.raw.dialog);
        

		imageViewTaskManager1.setAlpha(95);
		imageViewTaskManager2.setAlpha(95);

		reset();
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		// Integer division against a 320x480 base. For example, 480x800 gives factorW 1 and
		// factorH 1. Any size under the base gives 1.
		factorH = Math.max(1, height/480);
		factorW = Math.max(1, width/320);
	
 		// Each tap area, finger and status image is a square one third of the screen width; on a
 		// 480x800 screen that is 160 px.
 		imageViewFinger1.getLayoutParams().height = width/3;
 		imageViewFinger1.getLayoutParams().width = width/3;
 		imageViewFinger2.getLayoutParams().height = width/3;
 		imageViewFinger2.getLayoutParams().width = width/3;
 		imageViewTaskManager1.getLayoutParams().height = width/3;
 		imageViewTaskManager1.getLayoutParams().width = width/3;	
 		imageViewTaskManager2.getLayoutParams().height = width/3;
 		imageViewTaskManager2.getLayoutParams().width = width/3;
 		imageViewReader1.getLayoutParams().height = width/3;
 		imageViewReader1.getLayoutParams().width = width/3;
 		imageViewReader2.getLayoutParams().width = width/3;
 		imageViewReader2.getLayoutParams().height = width/3;
 		// The thermometer gets a square whose side is the height left after two such rows: 800 -
 		// 160*2 = 480 on a 480x800 screen.
 		thermometer.getLayoutParams().height = height - width/3*2;
 		thermometer.getLayoutParams().width = height - width/3*2;
 		

 		imageViewReader1.setOnTouchListener(new View.OnTouchListener(){
            @Override
        	public boolean onTouch (View v, MotionEvent event){
                // Returning true below consumes ACTION_DOWN, so this view keeps receiving the
                // matching ACTION_UP.
                switch (event.getAction()){
                	case MotionEvent.ACTION_DOWN:
                		// Once a reader is complete it ignores new presses until reset.
                		if (!isReaded1){
                			isReading1 = true;
                			playSound(1);
                			imageViewReader1.setImageDrawable(transition1);
                			transition1.startTransition(transitionTime);
                			// runnable1 marks reader 1 complete only if the finger stays down for
                			// the full transitionTime; otherwise ACTION_UP removes it first.
                			handler1.postDelayed(runnable1, transitionTime);
                			// While reader 1 is held, the other side shows its wait image unless
                			// that side is already complete.
                			if (!isReaded2){
                				imageViewTaskManager2.setImageResource(R.drawable.wait2);
                				imageViewFinger2.setVisibility(View.INVISIBLE);
                			}
                			vibratorEngine.vibrate(vibroPattern, 0);
                			isReading1 = true;
                		}
							break;
					case MotionEvent.ACTION_UP:
						// Only a press that started a hold is undone here: the pending completion
						// is removed, vibration and beep stop, and side 2 goes back to ready if it
						// is still incomplete.
						if (isReading1){
                			isReading1 = false;
                			stopSound(1);
                			handler1.removeCallbacks(runnable1);
                			vibratorEngine.cancel();
	                			if (!isReaded2){
	                				imageViewTaskManager2.setImageResource(R.drawable.ready2);
	                				imageViewFinger2.setVisibility(View.VISIBLE);
	                			}			
                		}						
						// If the hold completed, this lift may be the second one needed, so
						// verifyStatus checks both readers; otherwise the fade is rewound for
						// another try.
						if (isReaded1){
							verifyStatus();							
						}
						else{
                			transition1.resetTransition();
						}
						break;
					}
				return true;
				}
			});

 		// Mirrors reader 1 with the two sides swapped.
 		imageViewReader2.setOnTouchListener(new View.OnTouchListener(){
            @Override
           	public boolean onTouch (View v, MotionEvent event){
                switch (event.getAction()){
                	case MotionEvent.ACTION_DOWN:
                		if (!isReaded2){
                			isReading2 = true;
                			imageViewReader2.setImageDrawable(transition2);
                			if (!isReaded1){
	                    		imageViewTaskManager1.setImageResource(R.drawable.wait1);
		        				imageViewFinger1.setVisibility(View.INVISIBLE);
	                		}
                			playSound(1);
	                		transition2.startTransition(transitionTime);
	                		handler2.postDelayed(runnable2, transitionTime);
	                		vibratorEngine.vibrate(vibroPattern, 0);
	                		isReading2 = true;
                		}
						break;
					case MotionEvent.ACTION_UP:
						if (isReading2){
							isReading2 = false;
							handler2.removeCallbacks(runnable2);
                			vibratorEngine.cancel();
                			stopSound(1);
                			if (!isReaded1){
		        				imageViewTaskManager1.setImageResource(R.drawable.ready1);
		        				imageViewFinger1.setVisibility(View.VISIBLE);
	                		}
						}
						if (isReaded2){
							imageViewTaskManager2.setVisibility(View.VISIBLE);
							verifyStatus();
						}
						else{
                			transition2.resetTransition();
						}

                		break;
              	}
				return true;
			}
		});
 	}
    
    /**
     * Runs only when both readers are done, once a round. It draws the rate, moves the hand, and
     * after 3000 ms shows the result dialog and resets for a new round.
     */
    protected void verifyStatus(){
    	// isRated stops a second draw when later lifts call this before reset has run.
    	if ((isReaded1) && (isReaded2) && !isRated){
    		isRated = true;
    		int min = Thermometer.getMindegrees();
    		int max = Thermometer.getMaxdegrees();

    		
    	    Random generator = new Random();
    	    // nextInt(n) gives 0..n-1, so after adding min + 1 the rate falls in min+1..max; for
    	    // example, min -20 and max 100 give nextInt(120), so 0..119 becomes -19..100. nextInt
    	    // throws if max is not above min.
    	    rand = generator.nextInt(max - min);
    	    rand += min +1;
    		playSound(2);
    		thermometer.setHandTarget(rand);
    		// After 3000 ms the boing stops, the dialog is shown and the round is reset, which
    		// clears isRated for the next draw.
    		mHandlerPause.postDelayed(new Runnable() {
    			public void run() {
		            stopSound(2);
    				showDialog(ID_SCREENDIALOG);
    				playSound(3);
			        reset();

    			}
    		}, 3000);
		}
    }

    /**
     * Returns every flag and image to the start of a round and sets the hand target back to 0.
     */
    private void reset(){
		isReaded1 = false;
		isReaded2 = false;
		isReading1 = false;
		isReading2 = false;
		isRated = false;
		imageViewReader1.setImageResource(R.drawable.taparea_empty);
		imageViewReader2.setImageResource(R.drawable.taparea_empty);
		thermometer.setHandTarget(0);
		imageViewTaskManager1.setImageResource(R.drawable.ready1);
		imageViewTaskManager2.setImageResource(R.drawable.ready2);
		imageViewFinger1.setVisibility(View.VISIBLE);
		imageViewFinger2.setVisibility(View.VISIBLE);
    }
	
	   private Handler handler1 = new Handler(); 
	private Runnable runnable1 = new Runnable(){
		public void run() {
			isReaded1 = true;
			imageViewTaskManager1.setImageResource(R.drawable.taskmanager1);
			imageViewFinger1.setVisibility(View.INVISIBLE);
			vibratorEngine.cancel();
			stopSound(1);
	    }
	};

	   private Handler handler2 = new Handler(); 
	private Runnable runnable2 = new Runnable(){
		public void run() {
			isReaded2 = true;
			imageViewTaskManager2.setImageResource(R.drawable.taskmanager2);
			imageViewFinger2.setVisibility(View.INVISIBLE);
			vibratorEngine.cancel();
			stopSound(1);
	    }
	};

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending result runnable so it cannot show the dialog or reset after the activity
		// is gone, then frees the SoundPool.
		mHandlerPause.removeCallbacksAndMessages(null);
		mSoundPool.release();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// Runs before each showing, so the views cached by onCreateDialog receive this round's
		// rate.
		switch(id){
	    case ID_SCREENDIALOG:
	    	// Picks one of nine images in bands of 15 below 90; for example, a rate of 47 falls in
	    	// 45..59 and shows couple5, while 90 or more shows couple8.
	    	if (rand < -15)
				dialogImage.setImageResource(R.drawable.couple0);
	    	else if (rand < 0)
				dialogImage.setImageResource(R.drawable.couple1);
			else if (rand < 15)
				dialogImage.setImageResource(R.drawable.couple2);
			else if (rand < 30)
				dialogImage.setImageResource(R.drawable.couple3);
			else if (rand < 45)
				dialogImage.setImageResource(R.drawable.couple4);
			else if (rand < 60)
				dialogImage.setImageResource(R.drawable.couple5);
			else if (rand < 75)
				dialogImage.setImageResource(R.drawable.couple6);
			else if (rand < 90)
				dialogImage.setImageResource(R.drawable.couple7);
			else if (rand >= 90)
				dialogImage.setImageResource(R.drawable.couple8);


	        textOut.setText( "LOVE RATE: " + rand + "%");


	        Button  btnScreenDialog_OK = 
	                (Button)screenDialog.findViewById(R.id.okdialogbutton);

	        
	        
	        // The rate button appears only when a network is present and the rate is a multiple of
	        // 10: 50 gives RATE and 47 gives CLOSE. The listener is set each time because the same
	        // dialog object is reused.
	        if (isInternetOn() && rand % 10 == 0){
				btnScreenDialog_OK.setText("RATE *****");
				btnScreenDialog_OK.setOnClickListener(btnScreenDialog_OKOnClickListenerRate);
			}
			else{
				btnScreenDialog_OK.setText("CLOSE");
				btnScreenDialog_OK.setOnClickListener(btnScreenDialog_OKOnClickListener);
			}

	        break;
	    }
	}
	
	protected Dialog onCreateDialog(int id) {
       // Called once per id by the managed-dialog mechanism, caching textOut and dialogImage for
       // onPrepareDialog; an unknown id returns null.
       screenDialog = null;
     switch(id){
	case ID_SCREENDIALOG:
		screenDialog = new Dialog(this);
		screenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		screenDialog.setContentView(R.layout.layout_dialog);
		textOut = (TextView)screenDialog.findViewById(R.id.textout);
		dialogImage = (ImageView)screenDialog.findViewById(R.id.image);
		// Scales from a 320x360 base by the integer factors from onCreate, which are at least 1.
		dialogImage.getLayoutParams().width = 320*factorW;
		dialogImage.getLayoutParams().height = 360*factorH;
		// Text size scales with factorW only, so at factor 1 it is 36.
		textOut.setTextSize(36*factorW);
		break;
	}
	return screenDialog;
	}

    private View.OnClickListener btnScreenDialog_OKOnClickListener =
            new View.OnClickListener(){

        public void onClick(View v) {
          screenDialog.dismiss();
        }
     };

     private View.OnClickListener btnScreenDialog_OKOnClickListenerRate =
             new View.OnClickListener(){

         public void onClick(View v) {
  			 Intent intent = new Intent(Intent.ACTION_VIEW);
   			 // Opens the app's store page through the market URI scheme, and the dialog stays
   			 // open.
   			 intent.setData(Uri.parse("market://details?id=com.beldabex.lovemeter"));
   			 startActivity(intent);
         }
      };


	public void initSounds(Context theContext) {
		 mContext = theContext;
		 // The pool allows at most one stream, on the music stream type.
		 mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		 mSoundPoolMap = new HashMap();
		 mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	   
	public void addSound(int index,int SoundID) {
		// playSound looks up the ID stored here by index, so each index must be added before it is
		// played.
		mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
	}
	   
	public void playSound(int index){
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Scales the current music volume to 0..1, used for both channels; for example, 7 of 15
		// gives about 0.47.
		streamVolume =streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		
		// Only the most recent stream ID is kept in lastStreamId, which stopSound uses.
		lastStreamId = mSoundPool.play((Integer)mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}
	   
	public void stopSound(int index){
		// The stream that stops is the one in lastStreamId, the most recent play; earlier stream
		// IDs are not tracked per index.
		mSoundPool.stop(index);
		mSoundPool.stop(lastStreamId);
	}
	   
	public void playLoopedSound(int index) {
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Loop value -1 repeats the sound until it is stopped, and its stream ID replaces
			// lastStreamId.
			lastStreamId = mSoundPool.play((Integer) mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}

	/**
	 * Any state other than DISCONNECTED counts as on, so a wifi network that is still CONNECTING
	 * makes this return true.
	 */
	public final boolean isInternetOn() {
		    
		    ConnectivityManager connec = 
		                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    // The result is true if either network is present and not DISCONNECTED.
		    NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		   
		    // devices without a given network type report no info for it
		    if ( (mobileInfo == null ||
		      mobileInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED) &&
		      (wifiInfo == null ||
		      wifiInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED)  ) {
		        
		    	return false;

		    }
		 
	      return true;
	  }
	
}
