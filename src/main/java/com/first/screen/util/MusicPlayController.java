/*
 * Plays music files listed in MediaStore. The cursor's row is the current song, and mState tracks
 * stopped, playing or paused. init queries the rows and swapCursor installs them. The play, pause,
 * stop, next and previous requests move the cursor and drive the MediaPlayer. getPlayingSongInfo
 * reads title and artist from that same row.
 */
package com.first.screen.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

public class MusicPlayController {
	private static final String TAG = MusicPlayController.class.getSimpleName();

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;

	private Context mContext = null;
	private Cursor mCursor = null;
	private MediaPlayer mPlayer = new MediaPlayer();
	private int mState = STATE_STOPPED;

	public MusicPlayController(Context context) {
		mContext = context;
		// A player error resets it and marks it stopped, so the next play request loads the song
		// again instead of resuming.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtil.d(TAG, "MediaPlayer error " + what);
				mPlayer.reset();
				mState = STATE_STOPPED;
				return true;
			}
		});
		init();
	}

	public void init() {
		swapCursor(mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null));
	}

	public void swapCursor(Cursor cursor) {
		// The old cursor is closed unless the same one comes back. With a null cursor there are no
		// songs, so play, next and previous do nothing and song info is empty.
		if (mCursor != null && mCursor != cursor) {
			mCursor.close();
		}
		mCursor = cursor;
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
	}

	public void processPlayRequest() {
		if (mState == STATE_PAUSED) {
			mPlayer.start();
			mState = STATE_PLAYING;
		} else if (mCursor != null && mCursor.getCount() > 0) {
			// Reached when stopped or playing, so the song restarts from the beginning; if the
			// file can't be loaded the state stays stopped.
			mPlayer.reset();
			mState = STATE_STOPPED;
			try {
				mPlayer.setDataSource(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
				mPlayer.prepare();
				mPlayer.start();
				mState = STATE_PLAYING;
			} catch (IOException e) {
				LogUtil.d(TAG, "can't play: " + e);
			}
		}
	}

	public void processPauseRequest() {
		if (mState == STATE_PLAYING) {
			mPlayer.pause();
			mState = STATE_PAUSED;
		}
	}

	public void processStopRequest() {
		if (mState != STATE_STOPPED) {
			mPlayer.stop();
			mState = STATE_STOPPED;
		}
	}

	public void processNextRequest() {
		move(1);
	}

	public void processPreviousRequest() {
		move(-1);
	}

	private void move(int step) {
		if (mCursor != null && mCursor.getCount() > 0) {
			// Adding the count keeps the index non-negative before wrapping: with three rows at
			// position 0, a step of -1 gives (0 - 1 + 3) % 3 = 2.
			mCursor.moveToPosition((mCursor.getPosition() + step + mCursor.getCount()) % mCursor.getCount());
			// Marking stopped makes the play request load the new row rather than resume a paused
			// song.
			mState = STATE_STOPPED;
			processPlayRequest();
		}
	}

	public int getPlaybackState() {
		return mState;
	}

	public Bundle getPlayingSongInfo() {
		Bundle info = new Bundle();
		if (mCursor != null && mCursor.getCount() > 0) {
			info.putString(MediaStore.Audio.Media.TITLE,
					mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			info.putString(MediaStore.Audio.Media.ARTIST,
					mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		}
		return info;
	}

	public void release() {
		mPlayer.release();
		swapCursor(null);
	}
}
