/*
 * Plays a bundled video full screen in landscape on a white background, then closes itself. The
 * prepared listener starts playback. Completion or a playback error cancels the fail timer and
 * finishes the activity, and the timer finishes it anyway after 15 seconds. onDestroy cancels the
 * timer so the task does not fire after the activity is gone.
 */
package com.telnero.DashCommand;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DashCommandVideo extends AppCompatActivity
{
    private Timer FailTimer;
    private VideoView VideoPlayerView;

    private MediaPlayer.OnPreparedListener VideoPrepared = new MediaPlayer.OnPreparedListener() 
    {
        @Override
        public void onPrepared  (android.media.MediaPlayer mp) 
        {
            mp.start();
        }
    };
    
    private MediaPlayer.OnCompletionListener VideoFinished = new MediaPlayer.OnCompletionListener() 
    {
        @Override
        public void onCompletion(android.media.MediaPlayer mp) 
        {
            FailTimer.cancel();
            finish();
        }    
    };
    
    private MediaPlayer.OnErrorListener VideoError = new MediaPlayer.OnErrorListener() 
    {	
        @Override
		public boolean onError(MediaPlayer player, int errorType, int errorParam) 
        {    
	    	FailTimer.cancel();
	        finish();
	        // Returning true marks the error as handled, so the completion listener is not also
	        // called.
	        return true;
		}
    };
    
    // Closes the activity if the video hasn't finished in time
    private TimerTask TimerFinish = new TimerTask()
    {
		@Override
		public void run() 
		{
		 	// Runs on the Timer's own thread, not the UI thread.
		 	DashCommandVideo.this.finish();
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(this);

        // Must come before setContentView, which is called further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        
        VideoPlayerView = new VideoView(this);
        VideoPlayerView.setOnPreparedListener(VideoPrepared);
        VideoPlayerView.setOnCompletionListener(VideoFinished);
        VideoPlayerView.setOnErrorListener(VideoError);

    	int resourceId = 0;
        
	    try {
	        String packageName = getResources().getResourceName(resourceId).replace( ':', '/' );
	        String path = "android.resource://" + packageName;
	        VideoPlayerView.setVideoPath(path);
	    } catch (Resources.NotFoundException e) {
	        // No video is bundled under this id: the screen closes as when playback fails.
	        finish();
	    }

        mainLayout.addView(VideoPlayerView);
        
        setContentView(mainLayout);
        
        FailTimer = new Timer();
        // The delay is in milliseconds, so a video longer than 15 seconds is cut off.
        FailTimer.schedule(TimerFinish, 15000);

	}

    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onDestroy()
    {
    	FailTimer.cancel();
    	super.onDestroy();
    }
}
