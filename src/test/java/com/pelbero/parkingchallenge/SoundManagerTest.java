/*
 * Drives the SoundManager that the activity hands the page as audioController, and checks its
 * three switches by inspecting the MediaPlayers it made. A create listener records every player in
 * creation order, so tests pick music, crash and success by index. Each test launches with a
 * chosen prepare delay and flips switches, then reads playing state and volume, idling the main
 * looper where preparation is still pending.
 */
package com.pelbero.parkingchallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    /** The players in the order SoundManager makes them: music, crash, success. */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MediaPlayer music;
    private SoundManager sound;

    @Before
    public void recordPlayers() {
        // Registered before each launch, because the players are made while the activity starts;
        // without it players.get(0) would fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void start(int preparationDelay) {
        sound = (SoundManager) MainActivityTest.page(MainActivityTest.start(preparationDelay))
                .getJavascriptInterface("audioController");
        music = players.get(0);
    }

    @Test
    public void musicStartsOncePreparedAndSwitchedOnAndPausesWhenOff() {
        start(100);

        sound.setMusicOn(true);
        assertTrue(sound.isMusicOn());
        assertFalse(music.isPlaying());
        // Music switched on before its 100 ms preparation ends does not play yet; playback begins
        // once the looper passes that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());

        sound.setMusicOn(false);
        assertFalse(music.isPlaying());
        // Asking for music while the switch is off leaves it paused; the next switch-on starts the
        // prepared player at once, with no idling.
        sound.startBackgroundMusic();
        assertFalse(music.isPlaying());
        sound.setMusicOn(true);
        assertTrue(music.isPlaying());
    }

    @Test
    public void engineTurnsTheMusicDownWhileItRunsOnlyWhenItsSoundIsOn() {
        start(0);
        sound.setMusicOn(true);
        sound.startEngine();
        sound.stopEngine();
        // Still 0, the shadow's reading while no volume has been set, so the engine left the music
        // alone with its sound off.
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0f);

        sound.setEngineSoundOn(true);
        assertTrue(sound.isEngineSoundOn());
        sound.stopEngine();
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0f);
        sound.startEngine();
        sound.updateEngine(-4);
        // A running engine ducks the music to exactly 0.2 on both channels; the check is exact, so
        // a different level fails here.
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 0f);
        assertEquals(0.2f, shadowOf(music).getRightVolume(), 0f);
        sound.stopEngine();
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0f);
        assertTrue(music.isPlaying());

        sound.startEngine();
        sound.setEngineSoundOn(false);
        sound.stopEngine();
        // Turning the engine sound off mid-run must still leave the music at full volume once the
        // engine stops.
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0f);
    }

    @Test
    public void crashAndSuccessPlayOnlyWhileOtherSoundsAreOn() {
        start(0);
        sound.crash();
        sound.success();
        assertFalse(players.get(1).isPlaying());
        assertFalse(players.get(2).isPlaying());

        sound.setOtherSoundsOn(true);
        assertTrue(sound.areOtherSoundsOn());
        sound.crash();
        assertTrue(players.get(1).isPlaying());
        assertFalse(players.get(2).isPlaying());
        sound.success();
        assertTrue(players.get(2).isPlaying());
    }

    @Test
    public void suspendPausesAndResumeRestartsOnlyTheGroupsThatAreOn() {
        start(0);
        sound.setMusicOn(true);
        sound.setEngineSoundOn(true);
        sound.startEngine();
        sound.suspendAll();
        assertFalse(music.isPlaying());
        sound.resumeAll();
        assertTrue(music.isPlaying());

        sound.suspendAll();
        sound.setMusicOn(false);
        // Resume reads the switches as they stand at that moment, not as they stood at suspend.
        sound.resumeAll();
        assertFalse(music.isPlaying());
    }
}
