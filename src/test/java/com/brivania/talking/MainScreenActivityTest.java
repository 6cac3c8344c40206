/*
 * Exercises the main screen with the quiet mic from QuietAppTest: frame loading, how
 * AnimationPlayer steps frames per state, the action buttons and their 300 ms sounds, button press
 * images, and how lifecycle calls start and stop the mic and animation threads. Real sleeps let
 * background threads run, while idle and idleFor advance the main looper's clock for posted work.
 * Mic.reads, bumped once per 100 ms mic read, shows whether the recording thread is reading.
 */
package com.brivania.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import com.ralvitix.altafhussain.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest extends QuietAppTest {
    @Test
    public void startLoadsTheFramesShowsTheCharacterAndListens() throws Exception {
        // Frame count per animation state, indexed by state; state 0 loads none here.
        int[] frames = {0, 3, 4, 3, 8, 10, 6, 8};
        for (int i = 0; i < frames.length; i++)
            for (int j = 0; j < frames[i]; j++)
                assertNotNull("state " + i + " frame " + j, activity.player.drAnim[i][j]);

        // Lets the animation thread tick, then runs the frame it posted; the canvas shows talk
        // frame 2.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView canvas = activity.findViewById(R.id.canvas);
        assertSame(activity.player.drAnim[AnimationPlayer.ANIM_STATE_TALK][2], canvas.getDrawable());

        // A failed engine start would show a toast.
        assertNull("no engine failed to start", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.bEngineInitialized);
        int before = Mic.reads;
        // About three reads fit in 300 ms.
        Thread.sleep(300);
        assertTrue("the recording thread reads the mic", Mic.reads > before);
    }

    @Test
    public void animationLoopsTalkStepsBackCakeAndHoldsOtherStates() {
        AnimationPlayer player = new AnimationPlayer(activity);
        ImageView canvas = activity.findViewById(R.id.canvas);
        player.updateImage();
        assertSame(player.drAnim[AnimationPlayer.ANIM_STATE_TALK][2], canvas.getDrawable());

        // talk loops, cake steps back two frames three times, milk (as every other state) holds
        int[][] shown = {
                {AnimationPlayer.ANIM_STATE_TALK, 0, 1, 2, 0, 1, 2, 0},
                {AnimationPlayer.ANIM_STATE_CAKE, 0, 1, 2, 3, 4, 5, 6, 7, 5, 6, 7, 5, 6, 7, 5, 6, 7, 7, 7},
                {AnimationPlayer.ANIM_STATE_MILK, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9}};
        // The first entry is the state, each later entry the frame expected after one more
        // updateImage: cake plays 0..7, returns to 5 three times, then holds 7; milk plays 0..9
        // and holds 9.
        for (int[] run : shown) {
            player.setAnimState(run[0]);
            for (int k = 1; k < run.length; k++) {
                player.updateImage();
                assertSame("state " + run[0], player.drAnim[run[0]][run[k]], canvas.getDrawable());
            }
        }
    }

    @Test
    public void actionButtonsPlayTheirAnimationAndSoundUntilTheSoundEnds() {
        int[] buttons = {R.id.btn_milk, R.id.btn_cake, R.id.btn_gas, R.id.stomach};
        // Animation state each button sets, in the same order as buttons and sounds.
        int[] states = {5, 4, 6, 7};
        MediaPlayer[] sounds = {activity.mediaMilk, activity.mediaCake, activity.mediaGas, activity.mediaLaugh};
        for (int k = 0; k < buttons.length; k++) {
            activity.findViewById(buttons[k]).performClick();
            assertEquals(states[k], activity.player.getAnimState());
            assertTrue(sounds[k].isPlaying());

            // A press while an action runs is ignored.
            int other = (k + 1) % buttons.length;
            activity.findViewById(buttons[other]).performClick();
            assertEquals(states[k], activity.player.getAnimState());
            assertFalse(sounds[other].isPlaying());

            // 400 ms outlasts the 300 ms sound, whose completion returns the character to state 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertFalse(sounds[k].isPlaying());
            assertEquals(0, activity.player.getAnimState());
        }
    }

    @Test
    public void pressingAButtonSwapsItsImageUntilRelease() {
        int[][] buttons = {
                {R.id.btn_milk, R.drawable.milk, R.drawable.milk_over},
                {R.id.btn_cake, R.drawable.cake, R.drawable.cake_over},
                {R.id.btn_gas, R.drawable.gasmask, R.drawable.gasmask_over},
                {R.id.btn_facebook, R.drawable.facebook, R.drawable.facebook_over},
                {R.id.btn_capture, R.drawable.rec, R.drawable.rec_over}};
        for (int[] b : buttons) {
            ImageView view = activity.findViewById(b[0]);
            // Arguments are down time, event time, action, x, y and meta state; a press shows the
            // _over image, a release restores the normal one.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(b[2], shadowOf(view.getDrawable()).getCreatedFromResId());
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertEquals(b[1], shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void stopEndsRecordingAndARunningCaptureAndReturningListensAgain() throws Exception {
        activity.findViewById(R.id.btn_capture).performClick();
        assertTrue(activity.isCapturing());
        controller.pause().stop();
        assertFalse(activity.isCapturing());
        assertFalse(activity.bRecording);
        // Waits out a read already in progress, then the count must not move for 300 ms.
        Thread.sleep(150);
        int after = Mic.reads;
        Thread.sleep(300);
        assertEquals(after, Mic.reads);

        // Returning to the screen restarts the mic reads.
        controller.restart().resume();
        Thread.sleep(300);
        assertTrue(Mic.reads > after);
    }

    @Test
    public void destroyEndsTheAnimationTick() throws Exception {
        controller.pause().stop().destroy();
        // Waits at most a second for the tick thread to end.
        activity.player.thRefresh.join(1000);
        assertFalse(activity.player.thRefresh.isAlive());
    }
}
