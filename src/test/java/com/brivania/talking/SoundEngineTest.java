package com.brivania.talking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speech detection and output buffering that the talk-back job rests on. */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
    /**
     * 100 ms of samples, one mic read: 4410 at 44100 Hz.
     */
    private static final int N = MainScreenActivity.SAMPLE_RATE / 10;

    private SoundEngine engine;

    @Before
    public void createEngine() {
        // The engine's SoundTouch calls need this native library loaded first, as
        // MainScreenActivity does.
        System.loadLibrary("soundtouch");
        engine = new SoundEngine(661500, MainScreenActivity.SAMPLE_RATE * 5, MainScreenActivity.SAMPLE_RATE);
    }

    /** A 100 ms buffer of the given level, with loud samples of the given value at its start. */
    private static short[] buffer(int level, int loudCount, int loud) {
        short[] b = new short[N];
        Arrays.fill(b, (short) level);
        // The loud samples take the first loudCount places.
        Arrays.fill(b, 0, loudCount, (short) loud);
        return b;
    }

    private static short[] tone(int part) {
        short[] b = new short[N];
        for (int i = 0; i < N; i++)
            b[i] = (short) (10000 * Math.sin(2 * Math.PI * 300 * (part * N + i) / MainScreenActivity.SAMPLE_RATE));
        return b;
    }

    @Test
    public void isSpeechDataStartsAboveThresholdWithEnoughMeanLevel() {
        // The level is the 5-read average of peaks, this one included: 5000 / 5 = 1000, so the
        // threshold is max(1300, 3000) = 3000.
        assertFalse(engine.isSpeechData(buffer(100, 20, 5000), N));
        // A fresh engine, so the first call's peak doesn't enter this call's average.
        createEngine();
        assertTrue(engine.isSpeechData(buffer(100, 21, 5000), N));
        // 30 loud samples in silence pass the threshold but leave the mean under 50.
        createEngine();
        assertFalse(engine.isSpeechData(buffer(0, 30, 5000), N));
    }

    @Test
    public void isSpeechDataEndsAfterThreeQuietBuffers() {
        assertTrue(engine.isSpeechData(tone(0), N));
        assertTrue(engine.isSpeechData(buffer(100, 0, 0), N));
        assertTrue(engine.isSpeechData(buffer(100, 0, 0), N));
        assertTrue(engine.isSpeechData(tone(1), N)); // speech again: the quiet count restarts
        assertTrue(engine.isSpeechData(buffer(100, 0, 0), N));
        assertTrue(engine.isSpeechData(buffer(100, 0, 0), N));
        assertFalse(engine.isDone());
        // The third quiet buffer in a row still counts as speech but marks the utterance done.
        assertTrue(engine.isSpeechData(buffer(100, 0, 0), N));
        assertTrue(engine.isDone());
    }

    @Test
    public void processInputFindsSpeechAndBuffersTheProcessedOutput() {
        engine.processInput(tone(0), N); // the first call only measures the level
        assertFalse(engine.hasSpeech());
        engine.processInput(buffer(100, 0, 0), N);
        assertFalse(engine.hasSpeech());
        for (int i = 1; i <= 10; i++)
            engine.processInput(tone(i), N);
        assertTrue(engine.hasSpeech());
        engine.processInput(buffer(100, 0, 0), N);
        assertFalse(engine.isDone());
        // The second quiet buffer after the tone ends the utterance here.
        engine.processInput(buffer(100, 0, 0), N);
        assertTrue(engine.isDone());

        // The last 20% of the two quiet buffers is left out, and the peak is scaled to 25000.
        short[] out = new short[MainScreenActivity.SAMPLE_RATE * 5];
        int len = engine.readSamples(out, 0, out.length);
        // 2 * N / 5 is 20% of two quiet buffers: with N = 4410, 1764 samples.
        assertEquals(engine.getBufferedLength() - 2 * N / 5, len);
        assertTrue(len > N * 5);
        // Read again from sample N on, it gives the rest of the same samples.
        short[] rest = new short[out.length];
        assertEquals(len - N, engine.readSamples(rest, N, out.length));
        assertArrayEquals(Arrays.copyOfRange(out, N, len), Arrays.copyOf(rest, len - N));
        short max = 0;
        for (int i = 0; i < len; i++)
            max = (short) Math.max(max, out[i]);
        assertEquals(25000, max);

        // The next call starts over.
        engine.processInput(buffer(100, 0, 0), N);
        assertFalse(engine.hasSpeech());
        assertEquals(0, engine.getBufferedLength());
    }

    @Test
    public void processInputScalesByTheLargestMagnitudeAndMeasuresEachWindowByItself() {
        engine.processInput(buffer(100, 0, 0), N);
        engine.processInput(buffer(100, 0, 0), N);
        for (int i = 0; i < 10; i++)
            engine.processInput(buffer(-10000, 0, 0), N); // a loud utterance below zero
        engine.processInput(buffer(100, 0, 0), N);
        engine.processInput(buffer(100, 0, 0), N);
        assertTrue(engine.isDone());

        short[] out = new short[MainScreenActivity.SAMPLE_RATE * 5];
        int len = engine.readSamples(out, 0, out.length);
        short min = 0;
        for (int i = 0; i < len; i++)
            min = (short) Math.min(min, out[i]);
        assertEquals(-25000, min);

        // Each 100 ms window of output is measured by itself: the quiet start falls in the first
        // histogram bin, the loud middle (10000 scaled by 1 - 100 * 0.00035) in bin 9.
        assertEquals(0, engine.getWindowValue(0));
        // 10000 * 0.965 = 9650, and 9650 / 1024 = 9.4, which falls in bin 9, reported by its low
        // edge 9 * 1024 = 9216.
        assertEquals(9 * 1024, engine.getWindowValue(5));
    }
}
