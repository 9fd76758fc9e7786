/*
 * Tests AudioEngine's background music, played through MediaPlayer, and its effects, played
 * through SoundPool, using Robolectric shadows. RecordingSoundPool replaces the SoundPool shadow
 * and appends each stop, pause, resume, autoPause, autoResume and unload call to a static list.
 * setUpMedia clears that list, registers two 60-second songs as known media, and collects every
 * MediaPlayer created in players so the tests can reach the player AudioEngine made. Both tests
 * start the game first, and the effects test reaches the engine's SoundPool by reflection.
 */
package com.minelor.spartanwar.utils.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@Config(shadows = AudioTest.RecordingSoundPool.class)
public class AudioTest extends GameTestBase {
	/**
	 * Only SONG and SONG2 are registered as media; the FX paths go to SoundPool only.
	 */
	private static final String SONG = "/sdcard/a.ogg", SONG2 = "/sdcard/b.ogg", FX = "/sdcard/c.ogg", FX2 = "/sdcard/d.ogg", FX3 = "/sdcard/e.ogg";

	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static because each SoundPool gets its own shadow instance; cleared before every test.
		 */
		static final List<String> ops = new ArrayList<>();
		@Implementation protected void stop(int id) { ops.add("stop " + id); }
		@Implementation protected void pause(int id) { ops.add("pause " + id); }
		@Implementation protected void resume(int id) { ops.add("resume " + id); }
		@Implementation protected void autoPause() { ops.add("autoPause"); }
		@Implementation protected void autoResume() { ops.add("autoResume"); }
		@Implementation protected boolean unload(int id) { ops.add("unload " + id); return true; }
	}

	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUpMedia() {
		RecordingSoundPool.ops.clear();
		for (String song : new String[] {SONG, SONG2})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void musicPlaysPausesWithTheGameStopsRewindsAndSwitches() {
		startGame();
		// An unknown path makes a player but leaves music not playing, even after a rewind.
		AudioEngine.playBackgroundMusic("/sdcard/none.ogg", true);
		AudioEngine.rewindBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.setBackgroundMusicVolume(1.5f);
		AudioEngine.preloadBackgroundMusic(SONG);
		AudioEngine.playBackgroundMusic(SONG, true);
		// Two players: one for the unknown path, and one that preload and play share for SONG.
		assertEquals(2, players.size());
		MediaPlayer song = players.get(1);
		assertTrue(AudioEngine.isBackgroundMusicPlaying() && song.isLooping());
		// The volume of 1.5 set earlier is clamped to 1.
		assertEquals(1f, shadowOf(song).getLeftVolume(), 0);

		controller.pause();
		// Pausing the activity pauses the song, and resuming it restarts playback.
		assertEquals(State.PAUSED, shadowOf(song).getState());
		controller.resume();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		shadowOf(song).setCurrentPosition(5000);
		AudioEngine.rewindBackgroundMusic();
		// Idling lets the seek to 0 complete before the position is read.
		idle();
		assertEquals(0, song.getCurrentPosition());
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		AudioEngine.stopBackgroundMusic();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		// After an explicit stop, an activity pause and resume doesn't restart music, but a rewind
		// does.
		controller.pause().resume();
		assertFalse(AudioEngine.isBackgroundMusicPlaying());
		AudioEngine.rewindBackgroundMusic();
		assertTrue(AudioEngine.isBackgroundMusicPlaying());

		AudioEngine.setBackgroundMusicVolume(-2f);
		// -2 is clamped to 0, and the new player in the next step keeps that volume.
		assertEquals(0f, shadowOf(song).getLeftVolume(), 0);
		AudioEngine.playBackgroundMusic(SONG2, false);
		assertEquals(3, players.size());
		MediaPlayer song2 = players.get(2);
		// Switching songs releases the old player (END) and creates a third one.
		assertEquals(State.END, shadowOf(song).getState());
		assertEquals(Arrays.asList(true, false, 0f),
				Arrays.asList(song2.isPlaying(), song2.isLooping(), shadowOf(song2).getRightVolume()));
	}

	@Test
	public void effectsPlayStopPauseResumeUnloadAndAreRefusedInBackground() {
		startGame();
		// The effect player and its pool are private, so they are reached by reflection.
		Object player = ReflectionHelpers.getStaticField(AudioEngine.class, "soundEffectPlayer");
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(player, "mSoundPool"));
		AudioEngine.preloadEffect(FX);
		int stream = AudioEngine.playEffect(FX, true);
		assertNotEquals(-1, stream);
		// Looping maps to SoundPool's loop value -1, which repeats forever.
		assertEquals(-1, pool.getPathPlaybacks(FX).get(0).loop);
		AudioEngine.pauseEffect(stream);
		AudioEngine.resumeEffect(stream);
		AudioEngine.stopEffect(stream);
		AudioEngine.pauseAllEffects();
		AudioEngine.resumeAllEffects();
		assertEquals(Arrays.asList("pause " + stream, "resume " + stream, "stop " + stream, "autoPause", "autoResume"),
				RecordingSoundPool.ops);

		// Effects not yet loaded return -1. Each one is played once when its load completes.
		assertEquals(-1, AudioEngine.playEffect(FX2, false));
		assertEquals(-1, AudioEngine.playEffect(FX3, false));
		assertFalse(pool.wasPathPlayed(FX2));
		pool.notifyPathLoaded(FX2, true);
		pool.notifyPathLoaded(FX3, true);
		assertEquals(Arrays.asList(1, 1), Arrays.asList(pool.getPathPlaybacks(FX2).size(), pool.getPathPlaybacks(FX3).size()));

		AudioEngine.setEffectsVolume(3f);
		// 3 is clamped to 1, and later plays use that volume.
		assertEquals(1f, AudioEngine.getEffectsVolume(), 0);
		AudioEngine.playEffect(FX, false);
		assertEquals(1f, pool.getPathPlaybacks(FX).get(1).leftVolume, 0);
		RecordingSoundPool.ops.clear();
		AudioEngine.stopAllEffects();
		// Expects three stops carrying the same id as the first stream, one per effect played.
		assertEquals(Collections.nCopies(3, "stop " + stream), RecordingSoundPool.ops); // FX, FX2, FX3

		controller.pause().stop();
		// Once the activity is stopped, plays are refused and no playback is added (still 2).
		assertEquals(-1, AudioEngine.playEffect(FX, false));
		assertEquals(2, pool.getPathPlaybacks(FX).size());

		AudioEngine.unloadEffect(FX);
		// Unloading uses FX's sound id. An unknown path must not throw.
		assertTrue(RecordingSoundPool.ops.contains("unload " + pool.getPathPlaybacks(FX).get(0).soundId));
		AudioEngine.unloadEffect("/sdcard/never.ogg");
	}
}
