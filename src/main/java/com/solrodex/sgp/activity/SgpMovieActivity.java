/*
 * Plays the raw-resource movie named by the OPENING_MOVIE string full screen and keeps the screen
 * on while visible. Completion, or the first touch, stops playback and posts FinishHandler one
 * second later. FinishHandler either returns REQUEST_CODE_TOP as the result code, when the FORTOP
 * extra was true, or starts SgpTopActivity with a cleared stack. It then finishes. With no movie
 * configured, onCreate takes the same exit path at once.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.common.SgpResource;

import app.device.ViewCleaner;
import debuglog.Logger;

public class SgpMovieActivity extends Activity{
    static final String TAG = "SgpMovieActivity";
    public static final String INTENT_KEY_PLAY_FILE = "play_file";
    public static final String INTENT_KEY_REQUEST_CODE = "request_code";
    public static final int REQUEST_CODE_VALUE_CALL_MENU_LIST = 1;
    /**
     * Read from the FORTOP extra in onCreate; false when the intent or the extra is absent.
     */
    private boolean forTop = false;
    /**
     * Set by completion or the first touch; once it is true, later touches do nothing.
     */
    private boolean isEventStarted = false;
	private VideoView mVideoView = null;
	
    private class FinishHandler implements Runnable {
    	@Override
	    public void run() {
    		// This result code reaches a caller only if this screen was started for a result;
    		// otherwise the activity simply finishes.
    		if (forTop){
    			setResult(SgpTopActivity.REQUEST_CODE_TOP);
    			Logger.debug(TAG, "setResult(SgpTopActivity.REQUEST_CODE)");
    		}else{
    			Intent intent = new Intent(SgpMovieActivity.this, SgpTopActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    		}
    		ViewCleaner.clean(findViewById(ResourceIdsMain.movieRootLayout));
    		finish();
    		return;
    	}
    }

    /**
     * Playback stops immediately, but the exit waits 1000 ms on a Handler bound to the calling
     * thread's looper.
     */
    private void callBackActivity(){
        stopMovie();
        final Handler handler = new Handler();
        handler.postDelayed(new FinishHandler(), 1000);
    }
    
    // 「暗転」状態にさせない
    private void lockWake(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // 「暗転」状態にさせない。終了
    private void releaseWake(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
        
    private void stopMovie()
    {
        releaseWake();

        if (mVideoView != null) {
            try {
            	if (mVideoView.isPlaying()) {
            		mVideoView.stopPlayback();
				}
            } catch (Exception e) {
                // nop
            }
            // Nulling the field makes later stopMovie, onPause and onResume calls skip the view.
            // It also stops onPrepared from starting playback.
            mVideoView = null;
	    }
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
        	forTop = intent.getBooleanExtra("FORTOP", false);
        }

        // Window flags and requestWindowFeature must come before setContentView;
        // requestWindowFeature throws once content has been set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
    	setContentView(ResourceIdsLayout.movieLayout);
        
		final RelativeLayout rootLayout = (RelativeLayout) findViewById(ResourceIdsMain.movieRootLayout);

        mVideoView = (VideoView) findViewById(ResourceIdsMain.movieVideoView);
        mVideoView.setPadding(0, 0, 0, 0);
        mVideoView.invalidate();

        // リスナーセット
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != null && mVideoView != null){
					try{
						mp.start();
					}catch (Exception e) {
					}
				}
			}
        });
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.debug(TAG, "onCompletion");
				isEventStarted = true;
		    	callBackActivity();
			}
        });
        mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.debug(TAG, "onError");
				// Returning false reports the error as not handled by this listener.
				return false;
			}
        });
        rootLayout.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.debug(TAG, "onTouch isEventStarted = " + isEventStarted);
				if (isEventStarted) { 
                    return false;
                }
                isEventStarted = true;
            	callBackActivity();
				// Returning false leaves the touch unconsumed, even when it triggers the exit.
				return false;
			}
        });

		SgpResource res = new SgpResource(this);
		String movieName = res.getResourceString("OPENING_MOVIE");

		if(!TextUtils.isEmpty(movieName)){
			// アニメーションオープニング
			String movie = "android.resource://" + getPackageName() + "/" + res.getResourceId(movieName, "raw");
			mVideoView.setVideoPath(movie);

			Logger.debug(TAG, "setVideoPath movie = " + movie);
		}else{
			// With no movie name, no video path is set and the exit is scheduled directly.
			callBackActivity();
		}
	}
	
    @Override
    public void onDestroy() {
        stopMovie();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // スリープ解除
    	releaseWake();
    	
    	if (mVideoView != null) {
    		try{
	    		mVideoView.pause();
	    		// Rewinding to 0 means the movie plays again from the beginning when the activity
	    		// resumes.
	    		mVideoView.seekTo(0);
    		}catch (Exception e) {
			}
        }
    	
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

    	lockWake();
    	
    	if (mVideoView != null) {
    		try{
	    		// After onPause has paused and rewound the video, isPlaying is false, so the start
	    		// branch plays it from the beginning.
	    		if (mVideoView.isPlaying()) {
	    			mVideoView.resume();
				}else{
					mVideoView.start();
				}
    		}catch (Exception e) {
			}
	    }
    }
}
