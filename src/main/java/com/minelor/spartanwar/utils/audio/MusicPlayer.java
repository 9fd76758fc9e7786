package com.minelor.spartanwar.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Wraps one MediaPlayer for the background music. mCurrentPath is the loaded track, and one volume
 * is kept for every track loaded later.
 */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    private MediaPlayer mBackgroundMediaPlayer;
    private String mCurrentPath;
    private boolean mIsPaused;

    private Context mContext;
    private float mLeftVolume;
    private float mRightVolume;

    public MusicPlayer(Context context) {
        mContext = context;
        initData();
    }

    public void preloadBackgroundMusic(final String path) {
        // A track already loaded is kept; another one replaces it.
        if (mCurrentPath == null || !mCurrentPath.equals(path)) {
            if (mBackgroundMediaPlayer != null) {
                mBackgroundMediaPlayer.release();
            }
            mBackgroundMediaPlayer = createMediaPlayer(path);
            mCurrentPath = path;
            mIsPaused = false;
        }
    }

    public void playBackgroundMusic(final String path, final boolean isLoop) {
        preloadBackgroundMusic(path);
        if (mBackgroundMediaPlayer == null) {
            DebugUtil.LogErr(TAG, "playBackgroundMusic: cannot play " + path);
            return;
        }
        try {
            // Stopped, prepared again and started from the beginning, whatever its state was.
            mBackgroundMediaPlayer.stop();
            mBackgroundMediaPlayer.setLooping(isLoop);
            mBackgroundMediaPlayer.prepare();
            mBackgroundMediaPlayer.seekTo(0);
            mBackgroundMediaPlayer.start();
            mIsPaused = false;
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    public void stopBackgroundMusic() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.stop();
            mIsPaused = false;
        }
    }

    public void pauseBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mIsPaused = true;
        }
    }

    public void resumeBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mIsPaused) {
            mBackgroundMediaPlayer.start();
            mIsPaused = false;
        }
    }

    public void rewindBackgroundMusic() {
        if (mBackgroundMediaPlayer != null) {
            playBackgroundMusic(mCurrentPath, mBackgroundMediaPlayer.isLooping());
        }
    }

    public boolean isBackgroundMusicPlaying() {
        return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
    }

    public float getBackgroundVolume() {
        return (mLeftVolume + mRightVolume) / 2.0F;
    }

    public void setBackgroundVolume(float volume) {
        if (volume < 0.0F) {
            volume = 0.0F;
        }
        if (volume > 1.0F) {
            volume = 1.0F;
        }
        mLeftVolume = volume;
        mRightVolume = volume;
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    public void purge() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
        }
        initData();
        mContext = null;
    }

    /**
     * An absolute path is opened from the file system, any other path as an asset name. Returns
     * null if the track cannot be loaded.
     */
    private MediaPlayer createMediaPlayer(final String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (path.startsWith("/")) { // sd card
                mediaPlayer.setDataSource(path);
            } else { // assets
                AssetFileDescriptor fileDescriptor = mContext.getAssets().openFd(path);
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            }
            mediaPlayer.prepare();
            mediaPlayer.setVolume(mLeftVolume, mRightVolume);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    private void initData() {
        mBackgroundMediaPlayer = null;
        mCurrentPath = null;
        mIsPaused = false;
        mLeftVolume = 0.5F;
        mRightVolume = 0.5F;
    }
}
