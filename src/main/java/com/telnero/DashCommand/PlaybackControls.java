package com.telnero.DashCommand;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The data-log playback bar: Play/Pause, Stop and a seek bar. Logging state 3 is playing and 4 is
 * paused; any other state ends playback and hides the bar. The engine calls the public methods
 * from its own threads, so each one posts to the handler, which runs on the UI thread that built
 * the bar.
 */
public class PlaybackControls extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;

	private Button m_playPauseButton = null;
	private Button m_stopButton = null;
	private SeekBar m_seekBar = null;
	private boolean m_isPlaying = false;
	private PlaybackHandler m_handler = null;

	private class PlaybackHandler extends Handler
	{
		public static final int ACTION_SHOW = 1;
		public static final int ACTION_HIDE = 2;
		public static final int ACTION_TOGGLE_SHOW = 3;
		public static final int ACTION_PROGRESS = 4;
		public static final int ACTION_LOGGING_STATE = 5;

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ACTION_SHOW:
				setVisibility(View.VISIBLE);
				readPlaybackState();
				break;
			case ACTION_HIDE:
				setVisibility(View.GONE);
				break;
			case ACTION_TOGGLE_SHOW:
				if (getVisibility() == View.VISIBLE)
				{
					setVisibility(View.GONE);
				}
				else
				{
					setVisibility(View.VISIBLE);
					readPlaybackState();
				}
				break;
			case ACTION_PROGRESS:
				setProgress(msg.arg1, msg.arg2);
				break;
			case ACTION_LOGGING_STATE:
				if (msg.arg1 == STATE_PLAYING || msg.arg1 == STATE_PAUSED)
					setPlaying(msg.arg1 == STATE_PLAYING);
				else
					setVisibility(View.GONE);
				break;
			}
		}
	}

	public PlaybackControls(Context context)
	{
		super(context);
		m_handler = new PlaybackHandler();

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Dark backing keeps the bar readable over the gauges.
		setBackgroundColor(0xCC222222);
		// Hidden until playback; the activities show it when the logging state is 3 or 4.
		setVisibility(View.GONE);

		m_playPauseButton = new Button(context);
		m_playPauseButton.setText("Play");
		m_playPauseButton.setOnClickListener(this);
		addView(m_playPauseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		m_stopButton = new Button(context);
		m_stopButton.setText("Stop");
		m_stopButton.setOnClickListener(this);
		addView(m_stopButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		m_seekBar = new SeekBar(context);
		m_seekBar.setOnSeekBarChangeListener(this);
		addView(m_seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void show()
	{
		m_handler.sendEmptyMessage(PlaybackHandler.ACTION_SHOW);
	}

	public void hide()
	{
		m_handler.sendEmptyMessage(PlaybackHandler.ACTION_HIDE);
	}

	public void toggleShow()
	{
		m_handler.sendEmptyMessage(PlaybackHandler.ACTION_TOGGLE_SHOW);
	}

	/**
	 * current and total are frames (gauge pages) or file offset and length (data grid); the bar
	 * only shows their ratio.
	 */
	public void showPlaybackProgress(int current, int total)
	{
		m_handler.sendMessage(m_handler.obtainMessage(PlaybackHandler.ACTION_PROGRESS, current, total));
	}

	public void loggingStateChanged(int state)
	{
		m_handler.sendMessage(m_handler.obtainMessage(PlaybackHandler.ACTION_LOGGING_STATE, state, 0));
	}

	private void setPlaying(boolean isPlaying)
	{
		m_isPlaying = isPlaying;
		m_playPauseButton.setText(isPlaying ? "Pause" : "Play");
	}

	private void setProgress(int current, int total)
	{
		if (total <= 0)
			return;
		m_seekBar.setMax(total);
		m_seekBar.setProgress(current);
	}

	/**
	 * Brings the bar up to date when it appears, before the engine's next progress report.
	 */
	private void readPlaybackState()
	{
		Integer state = (Integer)MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_LOGGING_STATE, null);
		setPlaying(state == STATE_PLAYING);

		Object frameCount = MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_FRAME_COUNT, null);
		Object currentFrame = MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_CURRENT_FRAME, null);
		if (frameCount instanceof Integer && currentFrame instanceof Integer)
			setProgress((Integer)currentFrame, (Integer)frameCount);
	}

	@Override
	public void onClick(View v)
	{
		if (v == m_playPauseButton)
		{
			if (m_isPlaying)
				MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_PAUSE_PLAYBACK, null); // pause playback
			else
				MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_START_PLAYBACK, null); // start playback
			setPlaying((Integer)MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_LOGGING_STATE, null) == STATE_PLAYING);
		}
		else if (v == m_stopButton)
		{
			MainActivity.Logging_SetLoggingState(1);
			((PPE_Activity)getContext()).hidePlaybackControls();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Seeks once the user lets go, as a percentage of the log, whatever units the progress uses.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getMax() <= 0)
			return;
		int percent = (int)((long)seekBar.getProgress() * 100 / seekBar.getMax());
		MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_SEEK_PERCENT, new Object[] {Integer.valueOf(percent)});
	}
}
