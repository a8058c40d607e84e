/*
 * Plays at most one BGM track and one sound effect at a time, each in its own MediaPlayer, found
 * as a raw resource by name. The on/off flag lives in SharedPreferences and defaults to on.
 * playBgm and playSe check it before starting, and setSoundEnabled pauses or resumes the BGM to
 * match. mBgmPaused records a pause so that resumeBgm restarts only a track that pause stopped,
 * never one that was stopped and released.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import com.solrodex.sgp.activity.SgpBaseActivity;

import debuglog.Logger;

/**
 * Plays the page's BGM and sound effects from raw resources found by name. The on/off choice is
 * kept on the device, and nothing plays while it is off.
 */
public class SoundManager {

	static final String TAG = "SoundManager";
	private static final String PREFS_NAME = "sgp_sound";
	private static final String KEY_SOUND_ON = "sound_on";

	private final Context mContext;
	private MediaPlayer mBgm = null;
	private MediaPlayer mSe = null;
	private boolean mBgmPaused = false;

	public SoundManager(SgpBaseActivity activity) {
		mContext = activity.getApplicationContext();
	}

	public boolean isSoundOn(Context context) {
		return prefs(context).getBoolean(KEY_SOUND_ON, true);
	}

	/**
	 * @param save keep the choice on the device
	 * @return the new state
	 */
	public boolean setSoundEnabled(Context context, boolean on, boolean save) {
		if (save) {
			prefs(context).edit().putBoolean(KEY_SOUND_ON, on).apply();
		}
		if (on) {
			resumeBgm();
		} else {
			// Turning sound off pauses the BGM rather than releasing it, so turning sound back on
			// resumes the same track where it stopped.
			onActivityPaused();
			stopSe();
		}
		return on;
	}

	public synchronized void playBgm(String name, boolean loop) {
		// The old BGM is released even while sound is off, so a new page never keeps the previous
		// track.
		stopBgm();
		if (!isSoundOn(mContext)) {
			return;
		}
		mBgm = start(name, loop);
	}

	public synchronized void playSe(String name) {
		if (!isSoundOn(mContext)) {
			return;
		}
		stopSe();
		mSe = start(name, false);
	}

	public synchronized void stopBgm() {
		mBgm = release(mBgm);
		mBgmPaused = false;
	}

	public synchronized void stopSe() {
		mSe = release(mSe);
	}

	public synchronized void stopAll() {
		stopBgm();
		stopSe();
	}

	public synchronized void onActivityPaused() {
		if (mBgm != null && mBgm.isPlaying()) {
			mBgm.pause();
			mBgmPaused = true;
		}
	}

	public synchronized void resumeBgm() {
		if (mBgm != null && mBgmPaused && isSoundOn(mContext)) {
			mBgm.start();
			mBgmPaused = false;
		}
	}

	/**
	 * Returns null when the name has no raw resource or the player fails to prepare or start; a
	 * failed player is released before returning.
	 */
	private MediaPlayer start(String name, boolean loop) {
		int id = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
		if (id == 0) {
			Logger.warning(TAG, "no sound named " + name);
			return null;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + id));
			player.setLooping(loop);
			player.prepare();
			player.start();
			return player;
		} catch (Exception e) {
			Logger.error(TAG, "play " + name + " " + e.getMessage());
			player.release();
			return null;
		}
	}

	private static MediaPlayer release(MediaPlayer player) {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
		return null;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
