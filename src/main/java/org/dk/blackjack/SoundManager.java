/*
 * Keeps one shared SoundPool and a map from the game's own sound numbers to pool sample ids, all
 * in static fields. init must come first to create the pool and fetch the audio service.
 * loadSounds then registers every sample under its number, the play methods look a number up and
 * start it, and release frees the pool. getInstance only hands out an otherwise empty singleton,
 * and all the work happens through the static methods.
 */
package org.dk.blackjack;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundManager {
    public static AudioManager audioManager;
    private static SoundPool soundPool;
    /**
     * Raw map from a game sound number to the sample id that SoundPool.load returned;
     * playSoundPanned casts each lookup back to int.
     */
    private static HashMap soundIds;
    private static Context context;
    private static SoundManager instance;

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    public static void playSound(final int soundId) {
        playSoundPanned(soundId, 0, 1.0f, 1.0f);
    }

    public static void playSoundVolume(final int soundId, final float volume) {
        playSoundPanned(soundId, 0, volume, 1.0f);
    }

    // The second argument is ignored; sounds are never looped.
    public static void playSoundPanned(int soundId, int reserved, float volume, float rate) {
        try {
            // Plays at the same volume on both channels, with priority 1 and no loop. An unknown
            // number makes the map return null and the unboxing throw, and a call before init or
            // after release finds no pool. In all these cases the exception is caught and nothing
            // plays.
            soundPool.play((int) soundIds.get(soundId), volume, volume, 1, 0,
                    rate);
        } catch (Exception e) {

        }
    }

    public static void init(Context c) {
        context = c;
        // At most four sounds play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap();
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public static void loadSounds() {
        // Fixed numbers run from 1 to 25, plus 27 and 29. 26 and 28 have no sample, so playing
        // them does nothing.
        soundIds.put(1, soundPool.load(context,
                R.raw.sbnewmod, 1));
        soundIds.put(2, soundPool.load(context,
                R.raw.hammer, 1));
        soundIds.put(3, soundPool.load(context,
                R.raw.tada, 1));
        soundIds.put(4, soundPool.load(context,
                R.raw.waterdrop, 1));
        soundIds.put(5, soundPool.load(context,
                R.raw.select, 1));
        soundIds.put(6, soundPool.load(context,
                R.raw.card, 1));
        soundIds.put(7, soundPool.load(context,
                R.raw.shuffle, 1));
        soundIds.put(8, soundPool.load(context,
                R.raw.token2, 1));
        soundIds.put(9, soundPool.load(context,
                R.raw.carddeal, 1));
        soundIds.put(10, soundPool.load(context,
                R.raw.blackjack, 1));
        soundIds.put(11, soundPool.load(context,
                R.raw.welcome, 1));
        soundIds.put(12, soundPool.load(context,
                R.raw.error, 1));
        soundIds.put(13,
                soundPool.load(context, R.raw.bust, 1));
        soundIds.put(14, soundPool.load(context,
                R.raw.surrender, 1));
        soundIds.put(15,
                soundPool.load(context, R.raw.split, 1));
        soundIds.put(16, soundPool.load(context,
                R.raw.doubledown, 1));
        soundIds.put(17, soundPool.load(context,
                R.raw.tripleseven, 1));
        soundIds.put(18, soundPool.load(context,
                R.raw.charlie, 1));
        soundIds.put(19, soundPool.load(context,
                R.raw.clickerx, 1));
        soundIds.put(20, soundPool.load(context,
                R.raw.dealerbj, 1));
        soundIds.put(21, soundPool.load(context,
                R.raw.ach, 1));
        soundIds.put(22, soundPool.load(context,
                R.raw.highscore, 1));
        soundIds.put(23,
                soundPool.load(context, R.raw.menu, 1));

        soundIds.put(24,
                soundPool.load(context, R.raw.applause, 1));
        soundIds.put(25,
                soundPool.load(context, R.raw.eyes, 1));
        soundIds.put(27,
                soundPool.load(context, R.raw.table, 1));
        soundIds.put(29, soundPool.load(context,
                R.raw.bustit, 1));

        /* Load numbered sounds */
        String sound_number = "";
        int sound_number_id = 0;
        // Resources s2 to s21 are looked up by name and stored under 100 to 119, so i=0 loads s2
        // as number 100.
        for (int i = 0; i < 20; i++) {
            sound_number = "s" + String.valueOf(i + 2);
            sound_number_id = context.getResources().getIdentifier(
                    sound_number, "raw", "org.dk.ubj");
            soundIds.put(i + 100,
                    soundPool.load(context, sound_number_id, 1));
        }

        // Resources ss2 to ss10 go under 202 to 210, so each number is 200 plus the resource
        // suffix.
        for (int i = 2; i < 11; i++) {
            sound_number = "ss" + String.valueOf(i);
            sound_number_id = context.getResources().getIdentifier(
                    sound_number, "raw", "org.dk.ubj");
            soundIds.put(i + 200,
                    soundPool.load(context, sound_number_id, 1));
        }
    }

    public static void release() {
        // Any failure, such as a pool that was never created, stops the sequence at that step and
        // is ignored, leaving the later fields as they were.
        try {
            soundPool.release();
            soundPool = null;
            soundIds.clear();
            audioManager.unloadSoundEffects();
            instance = null;
        } catch (Exception e) {
        }
    }
}
