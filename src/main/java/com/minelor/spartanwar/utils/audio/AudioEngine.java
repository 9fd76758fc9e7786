/*
 * Exposes the game's audio as static calls, splitting them between one background-music player and
 * one sound-effect player, both built in init from the running GameActivity. Every method except
 * init dereferences these fields directly, so init must come first, and nothing may be called
 * after purge sets them to null. The native side is set up in init through initJNI and released in
 * purge through releaseJNI.
 */
package com.minelor.spartanwar.utils.audio;

import com.minelor.spartanwar.GameActivity;

public class AudioEngine {
    private static final boolean DEBUG = false;

    private static final String TAG = "AudioEngine";
    private static MusicPlayer backgroundMusicPlayer = null;
    private static SoundPlayer soundEffectPlayer = null;

    public static void init() {
        // Both players take the activity as their Context.
        backgroundMusicPlayer = new MusicPlayer(GameActivity.gameActivity);
        soundEffectPlayer = new SoundPlayer(GameActivity.gameActivity);
        initJNI();
    }

    public static void preloadBackgroundMusic(String path) {
        backgroundMusicPlayer.preloadBackgroundMusic(path);
    }

    public static void playBackgroundMusic(String path, boolean loop) {
        backgroundMusicPlayer.playBackgroundMusic(path, loop);
    }

    public static void stopBackgroundMusic() {
        backgroundMusicPlayer.stopBackgroundMusic();
    }

    public static void pauseBackgroundMusic() {
        backgroundMusicPlayer.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic() {
        backgroundMusicPlayer.resumeBackgroundMusic();
    }

    public static void rewindBackgroundMusic() {
        backgroundMusicPlayer.rewindBackgroundMusic();
    }

    public static boolean isBackgroundMusicPlaying() {
        return backgroundMusicPlayer.isBackgroundMusicPlaying();
    }

    public static float getBackgroundMusicVolume() {
        return backgroundMusicPlayer.getBackgroundVolume();
    }

    public static void setBackgroundMusicVolume(float volume) {
        backgroundMusicPlayer.setBackgroundVolume(volume);
    }

    /**
     * While the activity is in the background no effect starts and -1 is returned, the same value
     * SoundPlayer uses when no stream was started.
     */
    public static int playEffect(String path, boolean loop) {
        if (GameActivity.gameActivity.isEnterBackground) {
            return -1;
        } else {
            return soundEffectPlayer.playEffect(path, loop);
        }
    }

    public static void stopEffect(int streamID) {
        soundEffectPlayer.stopEffect(streamID);
    }

    public static void pauseEffect(int streamID) {
        soundEffectPlayer.pauseEffect(streamID);
    }

    public static void resumeEffect(int streamID) {
        soundEffectPlayer.resumeEffect(streamID);
    }

    public static float getEffectsVolume() {
        return soundEffectPlayer.getEffectsVolume();
    }

    public static void setEffectsVolume(float volume) {
        soundEffectPlayer.setEffectsVolume(volume);
    }

    public static void preloadEffect(String path) {
        soundEffectPlayer.preloadEffect(path);
    }

    public static void unloadEffect(String path) {
        soundEffectPlayer.unloadEffect(path);
    }

    public static void stopAllEffects() {
        soundEffectPlayer.stopAllEffects();
    }

    public static void pauseAllEffects() {
        soundEffectPlayer.pauseAllEffects();
    }

    public static void resumeAllEffects() {
        soundEffectPlayer.resumeAllEffects();
    }

    /**
     * Music is paused and can be resumed, but effects are stopped and their streams forgotten, so
     * resume brings back only the music.
     */
    public static void pause() {
        backgroundMusicPlayer.pauseBackgroundMusic();
        soundEffectPlayer.stopAllEffects();
    }

    public static void resume() {
        backgroundMusicPlayer.resumeBackgroundMusic();
    }

    public static void purge(){
        // releaseJNI is queued onto the GL view and runs later on that view's thread, while the
        // Java players below are released at once.
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
        backgroundMusicPlayer.purge();
        soundEffectPlayer.purge();
        // Clearing the references means init has to be called again before any other method.
        backgroundMusicPlayer = null;
        soundEffectPlayer = null;
    }

    private static native void initJNI();

    private static native void releaseJNI();
}
