/*
 * Plays short sound effects through one SoundPool, caching a sample id per file path and recording
 * every stream started from each path. The first playEffect on an unloaded path starts a load and
 * returns -1, then plays the sound from the load listener once loading succeeds. stopAllEffects,
 * setEffectsVolume and unloadEffect walk the recorded stream lists. Both channels share one
 * volume, starting at 0.5. end rebuilds the pool for reuse, while purge leaves the instance
 * unusable.
 */
package com.minelor.spartanwar.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoundPlayer {
    private static final int INVALID_SOUND_ID = -1;
    private static final int INVALID_STREAM_ID = -1;
    private static final String TAG = "SoundPlayer";
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
    private static final int  SOUND_QUALITY = 5;
    private static final int SOUND_PRIORITY = 1;
    private static final float SOUND_RATE = 1.0f;

    /**
     * Maps a path to every stream id returned by play for it; entries leave only through
     * stopEffect, stopAllEffects and unloadEffect, not when a non-looping sound finishes.
     */
    private HashMap<String, ArrayList<Integer>> mPathStreamIDsMap;
    private HashMap<String, Integer> mPathSoundIdMap;
    private SoundPool mSoundPool;
    /**
     * The listener currently set on the pool; each pending load wraps the previous one, forming a
     * chain.
     */
    private SoundPool.OnLoadCompleteListener mLoadListener;

    private Context mContext;
    private float mLeftVolume;
    private float mRightVolume;


    public SoundPlayer(Context context) {
        mContext = context;
        initData();
    }

    /**
     * Returns the cached id when the path was seen before; otherwise loads it and caches whatever
     * comes back, including INVALID_SOUND_ID if the load threw.
     */
    public int preloadEffect(final String path) {
        Integer soundId = mPathSoundIdMap.get(path);
        if (soundId == null) {
            soundId = createSoundIdFromAsset(path);
            mPathSoundIdMap.put(path, soundId);
        }
        return soundId;
    }

    public void unloadEffect(final String path) {
        // Stops any streams still recorded for the path before the sample is released from the
        // pool.
        ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(path);
        if (null != streamIDs) {
            for (int streamID: streamIDs) {
                mSoundPool.stop(streamID);
            }
        }

        mPathStreamIDsMap.remove(path);
        Integer soundId = mPathSoundIdMap.get(path);
        if (soundId != null) {
            mSoundPool.unload(soundId);
        }
        mPathSoundIdMap.remove(path);
    }

    public int playEffect(final String path, final boolean isLoop) {
        int streamID = INVALID_STREAM_ID;
        Integer soundId = mPathSoundIdMap.get(path);
        if (soundId != null) {
            // SoundPool treats a loop count of -1 as repeat until stopped and 0 as play once.
            streamID = mSoundPool.play(soundId,mLeftVolume,mRightVolume,SOUND_PRIORITY,  isLoop ? -1 : 0, SOUND_RATE);
            ArrayList<Integer> streamIDs = mPathStreamIDsMap.get(path);
            if (streamIDs == null) {
                streamIDs = new ArrayList<Integer>();
                mPathStreamIDsMap.put(path, streamIDs);
            }
            streamIDs.add(streamID);
        } else {
            soundId = preloadEffect(path);
            if (soundId == INVALID_SOUND_ID) {
                return streamID;
            }
            // Play the sound once it has finished loading; other samples go on to the effects
            // that were already waiting, since the pool keeps only one listener.
            final int loadingId = soundId;
            final SoundPool.OnLoadCompleteListener waiting = mLoadListener;
            mLoadListener = new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (sampleId != loadingId) {
                        if (waiting != null) {
                            waiting.onLoadComplete(soundPool, sampleId, status);
                        }
                    } else if (status == 0) {
                        playEffect(path, isLoop);
                    }
                }
            };
            mSoundPool.setOnLoadCompleteListener(mLoadListener);
        }
        return streamID;
    }

    public void stopEffect(int streamID) {
        mSoundPool.stop(streamID);
        // Only the first list holding the id is changed, then the search ends.
        for (String path : mPathStreamIDsMap.keySet()) {
            if (mPathStreamIDsMap.get(path).contains(streamID)) {
                // indexOf is used because remove(int) with the stream id would treat it as a
                // position, not a value.
                mPathStreamIDsMap.get(path).remove(mPathStreamIDsMap.get(path).indexOf(streamID));
                break;
            }
        }
    }

    public void pauseEffect(int streamID) {
        mSoundPool.pause(streamID);
    }

    public void resumeEffect(int streamID) {
        mSoundPool.resume(streamID);
    }

    public void pauseAllEffects() {
        // autoPause and autoResume act on the pool's streams as a whole and leave the recorded
        // stream lists unchanged.
        mSoundPool.autoPause();
    }

    public void resumeAllEffects() {
        mSoundPool.autoResume();
    }

    public void stopAllEffects() {
        // A failure while stopping is logged and the lists are still cleared, so tracking is reset
        // either way; loaded samples stay cached.
        try {
            if (!mPathStreamIDsMap.isEmpty()) {
                Iterator<Map.Entry<String, ArrayList<Integer>>> iter = mPathStreamIDsMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ArrayList<Integer>> entry = iter.next();
                    Iterator<Integer> streamIter = entry.getValue().iterator();
                    while (streamIter.hasNext()) {
                        int streamID = streamIter.next();
                        mSoundPool.stop(streamID);
                    }
                }
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        mPathStreamIDsMap.clear();
    }

    public float getEffectsVolume() {
        // Both channels hold the same value, so the average equals it, e.g. 0.5 and 0.5 give 0.5.
        return (this.mLeftVolume + this.mRightVolume) / 2.0F;
    }

    public void setEffectsVolume(float volume) {
        // Values are clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0, then applied to
        // every recorded stream and to later plays.
        if (volume < 0.0F) {
            volume = 0.0F;
        }

        if (volume > 1.0F) {
            volume = 1.0F;
        }
        this.mRightVolume = volume;
        this.mLeftVolume = volume;
        if (!this.mPathStreamIDsMap.isEmpty()) {
            Iterator<Map.Entry<String, ArrayList<Integer>>> iter = this.mPathStreamIDsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ArrayList<Integer>> entry = iter.next();
                Iterator<Integer> streamIter = entry.getValue().iterator();
                while (streamIter.hasNext()) {
                    int streamID = streamIter.next();
                    this.mSoundPool.setVolume(streamID, this.mLeftVolume, this.mRightVolume);
                }
            }
        }
    }

    /**
     * Releases the pool and builds a fresh one through initData, which also resets the volume to
     * 0.5 and drops the load listener chain.
     */
    public void end() {
        this.mSoundPool.release();
        this.mPathStreamIDsMap.clear();
        this.mPathSoundIdMap.clear();
        this.initData();
    }

    /**
     * Unlike end, nothing is rebuilt: the pool and maps become null, so methods that use them can
     * no longer be called.
     */
    public void purge() {
        this.mSoundPool.release();
        this.mPathStreamIDsMap.clear();
        this.mPathSoundIdMap.clear();
        this.mSoundPool = null;
        this.mPathStreamIDsMap = null;
        this.mPathSoundIdMap = null;
        this.mContext = null;
    }

    public int createSoundIdFromAsset(final String path) {
        int soundId = INVALID_SOUND_ID;
        try {
            // A leading slash marks an absolute file path loaded directly; anything else is opened
            // from the app's assets, e.g. "sfx/hit.ogg".
            if (path.startsWith("/")) { // sd card
                soundId = mSoundPool.load(path, SOUND_PRIORITY);
            } else { //assets
                AssetFileDescriptor fileDescriptor = mContext.getAssets().openFd(path);
                soundId = mSoundPool.load(fileDescriptor, SOUND_PRIORITY);
                fileDescriptor.close();
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return soundId;

    }

    private void initData() {
        this.mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
        this.mPathSoundIdMap = new HashMap<String, Integer>();

        // At most 5 streams play at once.
        this.mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        this.mLoadListener = null;
        this.mLeftVolume = 0.5F;
        this.mRightVolume = 0.5F;
    }
}
