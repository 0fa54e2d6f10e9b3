package com.pelbero.parkingchallenge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * Links page script to game audio. One SoundPool holds the looping engine sound, and three
 * MediaPlayers hold music, crash and success. Every sound group starts switched off until script
 * turns it on.
 */
public class SoundManager {
    private final MainActivity activity;
    // variables for engine sound
    private SoundPool soundPool;
    /**
     * These are boxed so null can mean not loaded or never played. stopEngine and updateEngine
     * skip stream calls while engineStreamId is null.
     */
    private Integer engineSoundId = null, engineStreamId = null;

    // flag to know if music is already prepared
    boolean musicPrepared = false,
    // flags for the enabled sound groups
    engineSoundOn = false, musicOn = false, otherSoundsOn = false;

    private MediaPlayer musicPlayer, crashPlayer, successPlayer;

    // constructor with param for accessing resources
    public SoundManager(MainActivity activity) {
        this.activity = activity;
        // An IOException from any asset ends setup at that point, and players not yet assigned
        // stay null.
        try {
            // initializing SoundPool
            initSoundPool();

            // loading audio files and preparing the MediaPlayers
            musicPlayer = createPlayer("audio/jlbrock44_-_Blue_Like_Venus.ogg",  true, true);
            crashPlayer = createPlayer("audio/crash.ogg", false, false);
            successPlayer = createPlayer("audio/success.ogg", false, false);

        } catch (IOException err) {
            Log.getStackTraceString(err);
        }
    }

    // preparing and configuring a MediaPlayer instance
    private MediaPlayer createPlayer(String filePath, boolean looping, boolean startOnPrepare) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        // configuring audio attributes for media playback
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        AssetFileDescriptor afd = activity.getAssets().openFd(filePath);
        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Preparation finishes in the background. Music can start only after onMusicPrepared sets
        // musicPrepared.
        mp.prepareAsync();
        mp.setLooping(looping);
        if(startOnPrepare) {
            mp.setOnPreparedListener(player -> onMusicPrepared(player));
        }
        return mp;
    }

    // initializing SoundPool with default settings
    private void initSoundPool() throws IOException {
        // configuring SoundPool settings
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .build();
        // loading sound file into SoundPool
        loadEngineSound("audio/engine-free-0.wav");
    }

    // marking the music as prepared and starting it if enabled
    private void onMusicPrepared(MediaPlayer player) {
        // This is set before the call so the guard in startBackgroundMusic passes. Playback still
        // also needs musicOn.
        musicPrepared = true;
        startBackgroundMusic();
    }

    // loading engine sound file into SoundPool
    private void loadEngineSound(String filePath) throws IOException {
        AssetFileDescriptor afd = activity.getAssets().openFd(filePath);
        engineSoundId = soundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
        afd.close();
    }

    // method to pause audio playback
    private void pauseMusic() {
        // pause() is called only while playing, so repeated calls do nothing.
        if(musicPlayer.isPlaying())
            musicPlayer.pause();
    }

    @JavascriptInterface
    public boolean areOtherSoundsOn() {
        return otherSoundsOn;
    }

    @JavascriptInterface
    public void crash() {
        if(otherSoundsOn) {
            crashPlayer.start();
        }
    }

    @JavascriptInterface
    public boolean isEngineSoundOn() {
        return engineSoundOn;
    }

    // method to check if music is enabled
    @JavascriptInterface
    public boolean isMusicOn() {
        return musicOn;
    }

    // method to resume audio playback
    @JavascriptInterface
    public void resumeAll() {
        // Flags are read at resume time, so a group switched off while suspended stays silent.
        if(musicOn)
        startBackgroundMusic();
        if(engineSoundOn)
        soundPool.autoResume();
    }

    @JavascriptInterface
    public void setEngineSoundOn(boolean on) {
        if(!on) stopEngine();
        engineSoundOn = on;
    }

    // method to set background music on or off
    @JavascriptInterface
    public void setMusicOn(boolean on) {
        musicOn = on;
        if(on) {
            // Switching on before preparation finishes only records the flag, and onMusicPrepared
            // starts playback later.
            startBackgroundMusic();
        } else {
            pauseMusic();
        }
    }

    @JavascriptInterface
    public void setOtherSoundsOn(boolean on) {
        otherSoundsOn = on;
    }

    // method to start preloaded background audio playback
    @JavascriptInterface
    public void startBackgroundMusic() {
        if(musicPrepared && musicOn) {
            if (!musicPlayer.isPlaying())
                musicPlayer.start();
        }
    }

    // method to start engine sound
    @JavascriptInterface
    public void startEngine() {
        if(engineSoundOn) {
            // Music drops to 20% volume while the engine runs, and stopEngine restores full
            // volume.
            musicPlayer.setVolume(0.2f, 0.2f);
            // Loop -1 repeats until stopped. Rate 0.9 matches what updateEngine gives at speed 0.
            engineStreamId = soundPool.play(engineSoundId, 1f, 1f, 10, -1, 0.9f);
        }
    }

    // method to stop engine sound
    @JavascriptInterface
    public void stopEngine() {
        if(engineSoundOn) {
            // Without a played stream there is nothing to stop, and music volume stays untouched.
            if (engineStreamId != null) {
                soundPool.stop(engineStreamId);
                musicPlayer.setVolume(1f, 1f);
            }
        }
    }

    @JavascriptInterface
    public void success() {
        if(otherSoundsOn) {
            successPlayer.start();
        }
    }

    // method to pause audio playback
    @JavascriptInterface
    public void suspendAll() {
        if(musicOn)
            musicPlayer.pause();
        if(engineSoundOn)
            soundPool.autoPause();
    }

    @JavascriptInterface
    public void updateEngine(int speed) {
        if(engineSoundOn) {
            // Each call starts its own thread for the rate change.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(engineStreamId != null)
                        soundPool.setRate(engineStreamId, (0.9f + 0.025f * Math.abs(speed)));
                }
            }).start();
        }
    }
}
