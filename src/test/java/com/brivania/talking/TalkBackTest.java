package com.brivania.talking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main job: the character listens to speech and answers it in a changed voice. */
@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
    private ActivityController<MainScreenActivity> controller;

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Follows the animation state until `count` answers were played or the time is up. */
    private List<Integer> watch(MainScreenActivity activity, int count, long millis, List<short[]> answers)
            throws InterruptedException {
        List<Integer> states = new ArrayList<>();
        // The starting state is the first entry, so the list records each change from it.
        states.add(activity.player.getAnimState());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && answers.size() < count) {
            int state = activity.player.getAnimState();
            if (state != states.get(states.size() - 1)) {
                states.add(state);
                // A return to state 0 means an answer has just played. Its buffer is cloned before
                // the next answer overwrites it.
                if (state == 0)
                    answers.add(activity.resultArrayBuf.clone());
            }
            // Polls every 5 ms, so a state held for less time can be missed.
            Thread.sleep(5);
        }
        return states;
    }

    /** The frequency of the loud part of a sound, from its zero crossings. */
    private static double frequency(short[] sound) {
        int crossings = 0, first = -1, last = -1, sign = 0;
        for (int i = 0; i < sound.length; i++) {
            // Only samples beyond ±5000 count, so noise and the tone's low edges add no crossings.
            int s = sound[i] > 5000 ? 1 : sound[i] < -5000 ? -1 : 0;
            if (s != 0 && s != sign) {
                if (sign != 0) {
                    crossings++;
                    last = i;
                } else {
                    first = i;
                }
                sign = s;
            }
        }
        // Two sign changes make one period: 100 crossings over 4410 samples at 44100 Hz give 500
        // Hz.
        return crossings / 2.0 / (last - first) * MainScreenActivity.SAMPLE_RATE;
    }

    @Test
    public void speechIsAnsweredInAHigherVoiceWhileTheCharacterTalks() throws Exception {
        // two utterances of a second each, in reads 10-19 and 30-39
        controller = Mic.launch(Mic.tone(read -> read % 20 >= 10 && read < 40));
        List<short[]> answers = new ArrayList<>();
        List<Integer> states = watch(controller.get(), 2, 15000, answers);

        // listen while the tone lasts, talk while the answer plays, then stand
        assertArrayEquals(new Object[] {0, 2, 1, 0, 2, 1, 0}, states.toArray());
        for (short[] answer : answers) {
            short min = 0;
            for (short s : answer)
                min = (short) Math.min(min, s);
            assertEquals(-25000, min); // the peak is on the louder, negative half
            double hz = frequency(answer);
            assertTrue("answer at " + hz + " Hz", hz > 400 && hz < 550); // 8 semitones up: 476 Hz
        }
    }

    /** Waits until the character is in the given animation state, or the time is up. */
    private void await(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && controller.get().player.getAnimState() != state)
            Thread.sleep(20);
        assertEquals(state, controller.get().player.getAnimState());
    }

    @Test
    public void speechThatFillsTheFiveSecondsIsAnswered() throws Exception {
        // Speech from read 10 on never stops, so the answer can only come once the five-second
        // buffer fills. 9 s covers the 1 s start plus 5 s of speech.
        controller = Mic.launch(Mic.tone(read -> read >= 10));
        await(1, 9000);
    }

    @Test
    public void quietInputBringsTheIdleAnimationAndNoAnswer() throws Exception {
        controller = Mic.launch(Mic.QUIET);
        // With only noise, the character turns to state 3, and no answer is ever written: the
        // result buffer stays all zeros.
        await(3, 4000);
        for (short s : controller.get().resultArrayBuf)
            assertEquals(0, s);
    }
}
