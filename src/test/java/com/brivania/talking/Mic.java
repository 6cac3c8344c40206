package com.brivania.talking;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntPredicate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's mic for the tests: each read takes 100 ms, as a real mic's does, and gives the
 * samples that a script says for that read.
 */
final class Mic {
    interface Script {
        short sample(int read, int index);
    }

    /**
     * Noise within ±100, low enough to count as quiet.
     */
    static final Script QUIET = (read, i) -> (short) ThreadLocalRandom.current().nextInt(-100, 101);

    /** The number of reads so far, over every mic. */
    static volatile int reads;

    /**
     * Quiet noise, with a 300 Hz tone for the reads that are loud; its negative half (10000) is
     * twice as loud as its positive half.
     */
    static Script tone(IntPredicate loud) {
        return (read, i) -> {
            if (!loud.test(read))
                return QUIET.sample(read, i);
            // A read is 4410 samples, i.e. 100 ms at 44100 Hz. The phase therefore runs on across
            // reads, and the tone is continuous.
            double s = Math.sin(2 * Math.PI * 300 * (read * 4410 + i) / 44100.0);
            return (short) (s > 0 ? 5000 * s : 10000 * s);
        };
    }

    /** Starts the app as a user does, with this mic and action sounds 300 ms long. */
    static ActivityController<MainScreenActivity> launch(Script script) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        int[] read = {0}; // Robolectric asks the provider for a source at every read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces the recording thread like a real mic. An interrupt gives 0 samples
                    // read.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = script.sample(read[0], i);
                read[0]++;
                reads++;
                return size;
            }
        });
        // setup() creates, starts and resumes the activity, so it is listening on return.
        return Robolectric.buildActivity(MainScreenActivity.class).setup();
    }
}
