/*
 * Drives capture through the activity's own buttons and save dialog, then checks the resulting MP4
 * with the host's ffprobe, and also checks how shared video is offered to other apps. Each test
 * gets the activity that QuietAppTest launches with a quiet mic. captureASecond starts and stops a
 * capture, answer presses a button of the save prompt, and awaitVideo waits for the encoder's
 * thread. The sharing tests register fake video apps and read back the chooser intent the activity
 * starts.
 */
package com.brivania.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ralvitix.altafhussain.R;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Capturing a video of the character, saving it as MP4 and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends QuietAppTest {
    /**
     * Captures about a second, as the animation ticks and the mic is read, then stops it with the
     * given button, which asks to save.
     */
    private void captureASecond(int stopButton) throws InterruptedException {
        activity.findViewById(R.id.btn_capture).performClick();
        assertTrue(activity.isCapturing());
        // Each round sleeps for real so the mic thread, whose reads take 100 ms each, produces
        // sound, then advances the main looper 100 ms so animation ticks run; ten rounds give
        // about a second of both.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        activity.findViewById(stopButton).performClick();
        assertFalse(activity.isCapturing());
    }

    private void answer(int button) {
        // The message is checked so that a different dialog fails here rather than having the
        // wrong button pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save your captured file?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns ffprobe's trimmed stdout for one entry of the chosen stream ("v" or "a"); the result
     * is empty while the file has no such stream yet, which awaitVideo relies on.
     */
    private static String probe(File file, String stream, String entry) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream,
                "-show_entries", "stream=" + entry, "-of", "csv=p=0", file.getPath()).start();
        // stdout is read to its end before waitFor so a full pipe cannot block the process.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Waits for the encoder, which runs on a thread of its own, to finish the video. */
    private void awaitVideo() throws Exception {
        // Polls for at most 10 s; on timeout the loop just ends and the caller's asserts fail.
        long end = System.currentTimeMillis() + 10000;
        while (probe(activity.captureFile, "v", "nb_frames").isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        activity.lockCaptureFrameBuf.lock(); // the encoder holds it until it returns
        activity.lockCaptureFrameBuf.unlock();
    }

    @Test
    public void yesSavesAnMp4OfTheCapturedFramesAndSound() throws Exception {
        captureASecond(R.id.btn_capture);
        // The answer returns while the encoder still waits: the screen doesn't wait for it.
        activity.lockCaptureFrameBuf.lock();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The file is still absent because the held lock stops the encoder from finishing.
        assertFalse(activity.captureFile.exists());
        activity.lockCaptureFrameBuf.unlock();
        awaitVideo();

        String[] frames = activity.tmpFolder.list((dir, name) -> name.endsWith(".jpg"));
        // The JPEG count in tmpFolder must match both the MP4's frame count and JFFMPEG's own
        // count.
        assertTrue(frames.length >= 10);
        assertEquals(frames.length, Integer.parseInt(probe(activity.captureFile, "v", "nb_frames")));
        assertEquals(frames.length, JFFMPEG.getFrameNumber());
        // Two bytes per sample: for example 88200 bytes at 44100 Hz give 1.0 s.
        double seconds = activity.soundFile.length() / 2.0 / MainScreenActivity.SAMPLE_RATE;
        assertTrue(seconds >= 0.9);
        assertEquals(seconds, Double.parseDouble(probe(activity.captureFile, "a", "duration")), 0.1);
    }

    @Test
    public void noSavesNothing() throws Exception {
        captureASecond(R.id.btn_capture);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.captureFile.exists());
    }

    @Test
    public void jffmpegMakesHardAndSymbolicLinks() throws Exception {
        File source = new File(activity.getFilesDir(), "source");
        assertTrue(source.createNewFile());
        File hard = new File(activity.getFilesDir(), "hard"), symbolic = new File(activity.getFilesDir(), "symbolic");
        // JFFMPEG's link calls return 0 on success.
        assertEquals(0, JFFMPEG.createLink(source.getPath(), hard.getPath()));
        assertEquals(0, JFFMPEG.createSymbolicLink(source.getPath(), symbolic.getPath()));
        assertTrue(hard.exists());
        assertTrue(Files.isSymbolicLink(symbolic.toPath()));
        assertEquals(-1, JFFMPEG.createLink(source.getPath(), hard.getPath())); // it exists already
    }

    private void installVideoApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/*"), info);
    }

    private Intent[] offered() {
        // The chooser holds the first target in EXTRA_INTENT and the rest in
        // EXTRA_INITIAL_INTENTS; they are joined with the first at index 0.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Object[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent[] all = new Intent[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    @Test
    public void shareStopsTheCaptureAndOffersTheSavedVideoToEveryVideoApp() throws Exception {
        installVideoApp("com.example.player");
        installVideoApp("com.facebook.katana");
        captureASecond(R.id.btn_facebook);
        // The share button only stops the capture; nothing is started until the video is saved.
        assertNull("nothing is offered before the video is saved", shadowOf(activity).getNextStartedActivity());
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitVideo();
        activity.findViewById(R.id.btn_facebook).performClick();

        Intent[] offered = offered();
        // One share intent per installed app, each carrying the saved file as EXTRA_STREAM.
        assertEquals(2, offered.length);
        for (Intent share : offered)
            assertEquals(Uri.fromFile(activity.captureFile), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookSharingOffersFacebookAppsOnly() {
        installVideoApp("com.example.player");
        installVideoApp("com.facebook.katana");
        // Called directly with a path, so no capture is needed and the file need not exist.
        activity.shareVideoOnFacebook(activity.captureFile.getAbsolutePath());

        Intent[] offered = offered();
        assertEquals(1, offered.length);
        // Only the second installed package is offered, tied to it by its package.
        assertEquals("com.facebook.katana", offered[0].getPackage());
        assertEquals(Uri.fromFile(activity.captureFile), offered[0].getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
