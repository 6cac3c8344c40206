package com.brivania.talking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvitix.altafhussain.R;
import com.ixtenix.ffmpeg.JFFMPEGJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The activity is its own click, touch and completion listener, so one handler each serves every
 * button and all four action sound players.
 */
public class MainScreenActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener {
    /**************************************Define const variables.***********************************/
    public static final int SAMPLE_RATE = 44100;

    /**
     * Counted in recording chunks, so 20 chunks of 100 ms means about 2 s without speech.
     */
    private static final int IDLE_COUNT = 20;  // idle 20 times or more, set idle action.
    private static final int BYTES_PER_SAMPLE = 2; // 2 bytes in 16bit format.
    private static final int CAPTURE_INTERVAL = 100; // ms.
    private static final int MAX_TIME = 5; // sec.
    /**
     * 44100 × 5 = 220500 samples, the most speech one pass can collect; VOICE_MAX_LEN is the same
     * amount in bytes, 441000, because nDataSize counts bytes.
     */
    private static final int VOICE_MAX_LEN_S = (SAMPLE_RATE * MAX_TIME); // 5seconds
    private static final int VOICE_MAX_LEN = VOICE_MAX_LEN_S * BYTES_PER_SAMPLE; // 5seconds

    /***************************************Variable for project******************************************/
    private AudioRecord record;

    /**
     * Minimum playback buffer in bytes; a collected utterance is played only when its byte count
     * is larger than this.
     */
    private int nTrackMinBufSize;

    boolean bRecording;

    /**
     * Samples per read, set in openRecord to 4410 (100 ms at 44100 Hz); the silence written to a
     * capture is also rounded to this unit.
     */
    int nBufSize;

    private Thread recThread;

    /**
     * buf holds the latest chunk read; arrayBuf collects speech up to 5 s; resultArrayBuf receives
     * the engine output and has the same size.
     */
    short[] buf = null;
    short[] arrayBuf = null;                              //for sound data
    short[] resultArrayBuf = null;                        //for processed data

    SoundEngine soundEngine;

    private ImageView btnMilk;
    private ImageView btnCake;
    private ImageView btnGas;
    private ImageView btnFacebook;
    public ImageView btnCapture;
    private View viewStomach;

    /**
     * nAnimPrevState keeps the last state passed through setAnimState, so repeated listen requests
     * can be dropped there.
     */
    int nAnimPrevState = -1, nAnimCurState = 0;
    boolean bEngineInitialized = false, bRecordInitialized = false;

    //Sound files to play for actions
    MediaPlayer mediaCake;
    MediaPlayer mediaLaugh;
    MediaPlayer mediaGas;
    MediaPlayer mediaMilk;

    //animation player
    AnimationPlayer player = null;

    /**
     * Written by the recording thread: set to 0 on speech, raised by one for each silent chunk,
     * and set to 0 again once the idle animation is requested.
     */
    int nIdleCount = 0; //for detecting idle status.
    boolean bProcessingSample = false;
    boolean bAnimPauseFlag = false;
    /**
     * Chunks to skip speech detection after action type 2 ends; 5 × 100 ms gives the 500 ms.
     */
    int nAnimPauseCount = 5; //500ms
    File captureFile;
    File tmpFolder;
    File soundFile;

    // ui and capturing
    ReentrantLock lockCapture;
    ReentrantLock lockCaptureSoundBuf;
    ReentrantLock lockCaptureFrameBuf;
    FileOutputStream outSoundStream;
    Thread captureThread;
    private boolean bCapturing = false;

    private InterstitialAd interstitial;

    /**
     * Shows the interstitial only once it reports loaded; the listener below calls this from
     * onAdLoaded, so the ad appears as soon as loading finishes.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exp);


        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ENTER_YOUR_ID");


        // Create ad request.
        AdRequest adRequesti = new AdRequest.Builder().build();


        // Begin loading your interstitial.
        interstitial.loadAd(adRequesti);

        // Set the AdListener.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });

        // The banner request is built with a test device added, separately from the interstitial
        // request.
        AdView adView1 = (AdView) findViewById(R.id.adView1);
        AdRequest adRequest1 = new AdRequest.Builder()
                .addTestDevice("ENTER YOUR TEST DEVICE").build();
        adView1.loadAd(adRequest1);

        btnMilk = (ImageView) findViewById(R.id.btn_milk);
        btnMilk.setOnClickListener(this);
        btnMilk.setOnTouchListener(this);
        btnMilk.setSoundEffectsEnabled(false);
        btnCake = (ImageView) findViewById(R.id.btn_cake);
        btnCake.setOnClickListener(this);
        btnCake.setOnTouchListener(this);
        btnCake.setSoundEffectsEnabled(false);
        btnGas = (ImageView) findViewById(R.id.btn_gas);
        btnGas.setOnClickListener(this);
        btnGas.setOnTouchListener(this);
        btnGas.setSoundEffectsEnabled(false);
        btnFacebook = (ImageView) findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(this);
        btnFacebook.setOnTouchListener(this);
        btnFacebook.setSoundEffectsEnabled(false);
        btnCapture = (ImageView) findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(this);
        btnCapture.setOnTouchListener(this);
        btnCapture.setSoundEffectsEnabled(false);

        // Each action sound has its own player, created once here and restarted from the beginning
        // on every tap; all four report their end to onCompletion.
        mediaCake = MediaPlayer.create(this, R.raw.cake);
        mediaCake.setOnCompletionListener(this);

        mediaMilk = MediaPlayer.create(this, R.raw.milk);
        mediaMilk.setOnCompletionListener(this);

        mediaGas = MediaPlayer.create(this, R.raw.gas);
        mediaGas.setOnCompletionListener(this);

        mediaLaugh = MediaPlayer.create(this, R.raw.laugh);
        mediaLaugh.setOnCompletionListener(this);

        viewStomach = findViewById(R.id.stomach);
        viewStomach.setOnClickListener(this);

        lockCapture = new ReentrantLock();
        lockCaptureSoundBuf = new ReentrantLock();
        lockCaptureFrameBuf = new ReentrantLock();

        // The animation player is created before recording starts because the recording loop asks
        // it for the action type on every chunk.
        player = new AnimationPlayer(this);
        File sdCard = Environment.getExternalStorageDirectory();
        // The output path on external storage carries the current milliseconds in its name, so
        // each activity instance writes its own video file; the folder is created only when an
        // encode is confirmed.
        captureFile = new File(sdCard, String.format("/Taking Altaf Husain/Talking_%d.mp4", System.currentTimeMillis()));

        try {
            // The encoder's native library is loaded once here; if it can't be linked, a toast is
            // shown and the rest of the screen still runs.
            System.loadLibrary("ffmpeg001");
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(this, "Failed to initialize captureEngine", Toast.LENGTH_SHORT).show();
        }

        //initializing a sound sampling recorder
        openRecord();

        //if record is not properly initialized
        if (!bRecordInitialized) {
            Toast.makeText(this, "Record Engine was not initialized properly", Toast.LENGTH_SHORT).show();
        }
        else {
            if (!bEngineInitialized)
                Toast.makeText(this, "SoundTouch Engine was not initialized properly", Toast.LENGTH_SHORT).show();
            else {
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // The lock exists only when both engines are ready, as they are whenever
                // startRecording is reached.
                lock = new ReentrantLock();
                startRecording();
            }
        }
    }

    /**
     * Sizes the buffers and creates the recorder, then loads the sound library and builds the
     * engine. bRecordInitialized is set only when the platform reports a positive minimum size,
     * and bEngineInitialized is set only if the library loads. Both onCreate and onRestart call
     * this, so the buffers, the recorder and the engine are created anew each time.
     */
    void openRecord() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        nTrackMinBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // A minimum of zero or below means the platform gave no usable size for this format, so
        // nothing is allocated and no recorder is created.
        if (minSize > 0) {
            bRecordInitialized = true;
            // read buffer of 100ms
            nBufSize = SAMPLE_RATE / 10;
            buf = new short[nBufSize];
            arrayBuf = new short[VOICE_MAX_LEN_S];
            resultArrayBuf = new short[VOICE_MAX_LEN_S];

            // The recorder buffer is at least one 100 ms read (4410 × 2 = 8820 bytes), raised to
            // the platform minimum when that is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(nBufSize * BYTES_PER_SAMPLE, minSize));
            bEngineInitialized = initSoundEngine();
            // Without the engine nothing records, so the recorder is released at once.
            if (!bEngineInitialized)
                record.release();
        }
    }

    /**
     * Loads the soundtouch native library and builds the engine from it; returns false, after a
     * toast, when the library can't be linked.
     */
    private boolean initSoundEngine() {
        boolean bRet = false;
        try {
            System.loadLibrary("soundtouch");
        } catch (UnsatisfiedLinkError e) {
            Toast.makeText(this, "Failed to load the library.", Toast.LENGTH_SHORT).show();

            return bRet;
        }

        soundEngine = new SoundEngine(661500, VOICE_MAX_LEN_S, SAMPLE_RATE);

        return true;
    }

    /**
     * Guards the recorder between the recording thread and stopRecording: reads, stops and
     * restarts happen under it, and bRecording is checked under it, so the recorder is never
     * released in the middle of a read.
     */
    ReentrantLock lock;

    /**
     * The recording loop that runs on recThread; its local pointer and byte count describe how
     * much of arrayBuf holds the utterance being collected.
     */
    private Runnable recProc = new Runnable() {
        // Frees the samples the engine holds and resets it, so the next utterance is processed
        // from an empty state.
        private void initSoundEngineData() {
            soundEngine.release();
            soundEngine.reset();
        }

        public void run() {
            // Background priority keeps this busy loop from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            int nPointer = 0; // pointer for arrayBuf
            // DATA SIZE for real arrayBuf
            int nDataSize = 0;

            // Each pass handles one 100 ms chunk: read it, write the capture's share of it, then
            // decide between collecting speech, processing and playing an utterance, or keeping
            // the chunk as lead-in.
            while (true) {
                // After 20 chunks without speech, idle is requested once and the count starts
                // over, so idle is sent again about every 2 s of silence.
                if (nIdleCount == IDLE_COUNT) {
                    setAnimState(AnimationPlayer.ANIM_STATE_IDLE);
                    nIdleCount = 0;

                }

                // On a stop request the loop leaves with the lock still held; the unlock after the
                // loop releases it.
                lock.lock();
                // check whether stop is requested.
                if (!bRecording)
                    break;
                int nItemsRead = record.read(buf, 0, nBufSize) ;
                lock.unlock();

                try {
                    // error check.
                    if (nItemsRead <= 0) {
                        // A failed or empty read still writes 100 ms of silence, so the sound
                        // track of a capture keeps pace with its frames.
                        short[] tmpBuf = new short[nBufSize];
                        Arrays.fill(tmpBuf, (short) 0);

                        addToSoundBuf(tmpBuf, nBufSize, 0);
                        continue;
                    }

                    // -32768 is the only 16-bit sample with no positive counterpart of the same
                    // size; each one is set to 0.
                    for (int i = 0; i < nItemsRead; i++) {
                        if (buf[i] == Short.MIN_VALUE)
                            buf[i] = 0;
                    }
                    // Silence of the chunk's length is written to the capture when no action of
                    // type 2 runs, so the captured track holds the played voice rather than the
                    // raw mic.
                    short[] tmpBuf = new short[nBufSize];
                    Arrays.fill(tmpBuf, (short) 0);

                    // During action type 2 the mic sound itself is written to the capture, and the
                    // 500 ms pause is armed again on every chunk, so detection resumes only 5
                    // chunks after that action ends.
                    if (player.getActionType() == 2) {
                        addToSoundBuf(buf, nItemsRead, 1);
                        bAnimPauseFlag = true;
                        nAnimPauseCount = 5;
                        continue;//we only add the sound for post processing without processing it
                    }
                    else
                        addToSoundBuf(tmpBuf, nItemsRead, 0);

                    //pause detection because we recieve sound from output also.
                    if (bAnimPauseFlag) {
                        if (nAnimPauseCount > 0) {
                            nAnimPauseCount--;
                            continue;
                        }
                        bAnimPauseFlag = false;
                    }

                    // speech detection
                    boolean bRes = soundEngine.isSpeechData(buf, nItemsRead);
                    // A speech chunk clears the idle count and is appended while it fits;
                    // collection goes on until the engine reports it is done or the 5 s limit is
                    // reached.
                    if (bRes && player.getActionType() != 2) {
                        // speech data detected.
                        nIdleCount = 0;

                        // With 4410-sample reads nDataSize grows by 8820 bytes per chunk, so 50
                        // chunks (441000 bytes, 5 s) fit and the 51st fails the check and goes
                        // straight to processing.
                        int nNewLen = nDataSize + nItemsRead * BYTES_PER_SAMPLE;
                        if (nNewLen <= VOICE_MAX_LEN) {
                            System.arraycopy(buf, 0, arrayBuf, nPointer, nItemsRead);

                            nPointer += nItemsRead;
                            nDataSize = nNewLen;

                            setAnimState(AnimationPlayer.ANIM_STATE_LISTEN);

                            // keep collecting until the engine reports enough data
                            if (!soundEngine.isDone())
                                continue;
                        }

                        if (player.getActionType() == 2) {
                            nDataSize = 0;
                            nPointer = 0;

                            continue; //just ignore the computation of sound data.
                        }

                        // 이 부분에서 녹음된 소리들에 대해 음성변조프로그램실행
                        long st = Calendar.getInstance().getTimeInMillis();

                        //sound engine for change.
                        // write add samples for temp buffer.
                        soundEngine.putSamples(arrayBuf, nPointer);

                        // getSamples fills resultArrayBuf, with nPointer as its limit; the nOutLen
                        // it returns bounds the scaling, playback and capture writes below.
                        int nOutLen = soundEngine.getSamples(resultArrayBuf, nPointer);
                        float fTmpScale = 0;

                        long et = Calendar.getInstance().getTimeInMillis();
                        long len = et - st;
                        // add 0-frame to the temp buf.
                        int nFramePerInterval = (int) (len * SAMPLE_RATE / 1000);
                        if ((nFramePerInterval % nBufSize) != 0)
                            nFramePerInterval += (nBufSize - (nFramePerInterval % nBufSize));
                        tmpBuf = new short[nFramePerInterval];
                        Arrays.fill(tmpBuf, (short) 0);

                        addToSoundBuf(tmpBuf, nFramePerInterval, 0);
                        // The engine is emptied right after its output is taken, so leftover
                        // samples don't mix into the next utterance.
                        initSoundEngineData();
                        // initialize the data
                        if (player.getActionType() == 2) {
                            nDataSize = 0;
                            nPointer = 0;

                            continue; //just ignore the computation of sound data.
                        }
                        //max magnitude
                        int max = 0;
                        // Finds the peak absolute value, then scales every output sample so that
                        // peak becomes 25000; e.g. a peak of 12500 gives a factor of 2.0.
                        for (int i = 0; i < nOutLen; i++) {
                            if (Math.abs(resultArrayBuf[i]) > max)
                                max = Math.abs(resultArrayBuf[i]);
                        }

                        fTmpScale = (float) 25000 / max;
                        for (int i = 0; i < nOutLen; i++) {
                            resultArrayBuf[i] = (short) (resultArrayBuf[i] * fTmpScale);
                        }

                        // Only an utterance longer in bytes than the playback minimum is played;
                        // otherwise nDataSize and nPointer are kept, and later speech is appended
                        // after it.
                        if (nTrackMinBufSize < nDataSize) {
                            // A static track sized exactly to the output holds the whole utterance
                            // from a single write before play starts.
                            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, nOutLen * BYTES_PER_SAMPLE,
                                    AudioTrack.MODE_STATIC);
                            track.write(resultArrayBuf, 0, nOutLen);

                            // Playback time in ms; e.g. 88200 output samples give 2000 ms of
                            // sleep.
                            long nSleepTime = nOutLen * 1000 / SAMPLE_RATE;

                            // The mic is stopped while the character speaks, so its own voice
                            // isn't taken as speech; bRecording is checked under the lock first
                            // because stopRecording may already have released the recorder.
                            lock.lock();
                            if (!bRecording) {
                                lock.unlock();
                                return;
                            }

                            record.stop();
                            lock.unlock();

                            // The processed voice goes to the capture with a nonzero flag, so its
                            // real samples are written.
                            addToSoundBuf(resultArrayBuf, nOutLen, 2);

                            track.play();
                            setAnimState(AnimationPlayer.ANIM_STATE_TALK);

                            // If stopRecording interrupts this sleep, the exception goes to the
                            // catch below, which does not restart the mic because bRecording is
                            // false, and the next pass leaves the loop.
                            Thread.sleep(nSleepTime);
                            setAnimState(AnimationPlayer.ANIM_STATE_STAND);

                            track.pause();
                            track.flush();
                            track.release();

                            // initialize the data
                            nDataSize = 0;
                            nPointer = 0;

                            // The same check is repeated before the restart, since recording may
                            // have been stopped during playback.
                            lock.lock();
                            if (!bRecording) {
                                lock.unlock();
                                return;
                            }

                            record.startRecording();
                            lock.unlock();
                        }
                    }
                    else {
                        if (player.getActionType() != 2) {
                            // Without speech the newest chunk is copied to the start of arrayBuf
                            // and the pointer set after it, so when speech begins, the chunk just
                            // before it stays at the front of the utterance.
                            System.arraycopy(buf, 0, arrayBuf, 0, nItemsRead);
                            nIdleCount++;
                        }
                        else
                            Arrays.fill(buf, 0, nItemsRead, (short) 0);
                        // nPointer and the byte count are set to the length of that kept chunk.
                        nPointer = nItemsRead;
                        nDataSize = nItemsRead * BYTES_PER_SAMPLE;
                    }
                } catch (Exception e) {
                    // A failure after the mic was stopped for playback starts it again.
                    lock.lock();
                    if (bRecording && record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
                        record.startRecording();
                    lock.unlock();
                }

            }
            lock.unlock();
        }
    };

    /**
     * Starts the recorder and a new loop thread only when not already recording and a recorder
     * exists; stopRecording sets record to null, so a restart needs openRecord first.
     */
    void startRecording() {
        if (nBufSize >= 0) {
            if (!bRecording && record != null) {
                record.startRecording();
                bRecording = true;

                recThread = new Thread(recProc);
                recThread.start();
            }
        }
    }

    void stopRecording() {
        setAnimState(AnimationPlayer.ANIM_STATE_STAND); // stop the animation
        if (record != null) {
            if (bRecording) {
                // Taken so the loop is not inside a read while the recorder is stopped and
                // released; the loop sees bRecording false on its next pass.
                lock.lock();

                bRecording = false;

                int state = record.getRecordingState();
                if (state == AudioRecord.RECORDSTATE_RECORDING)
                    record.stop();

                record.release();
                record = null;

                lock.unlock();

                // The thread is woken from a playback sleep and waited for, so the engine is not
                // destroyed while the loop still uses it.
                recThread.interrupt();
                try {
                    recThread.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Forwards a state to the animation player after dropping a missing player and out-of-range
     * states; it is called from the recording thread as well as from stopRecording and
     * onCompletion.
     */
    void setAnimState(int state) {
        if (player == null)
            return;

        if (state < 0 || state >= AnimationPlayer.ANIM_COUNT)
            return;

        // Repeated listen requests arrive every 100 ms and are ignored, so the listen animation
        // is not restarted each time.
        if (nAnimPrevState == AnimationPlayer.ANIM_STATE_LISTEN && state == AnimationPlayer.ANIM_STATE_LISTEN)
            return;

        // Only states that pass the filters are remembered, so the listen check compares against
        // the last state actually sent.
        nAnimPrevState = state;

        player.setAnimState(state);
    }

    @Override
    public void onStop() {
        super.onStop();

        stopRecording();

        // The sound engine is destroyed after recording stops, so the loop no longer uses it.
        // Without the sound library there is none.
        if (soundEngine != null)
            soundEngine.destroy();

        // A capture still running when the screen stops is closed here, which also raises the save
        // dialog.
        if (bCapturing == true)
            stopCapture();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // What onStop released is opened again, so the character listens once more.
        openRecord();
        if (bEngineInitialized)
            startRecording();
    }

    /**
     * Interrupts the animation player's refresh thread and frees the four action sound players
     * created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.thRefresh.interrupt();
        mediaCake.release();
        mediaLaugh.release();
        mediaGas.release();
        mediaMilk.release();
    }

    @Override
    public void onClick(View v) {
        // The local player is the sound to start; this.player is the animation player, whose
        // action type gates the action buttons.
        MediaPlayer player = null;
        int nActionType = this.player.getActionType();

        switch (v.getId()) {
            case R.id.btn_capture:
                if (bCapturing) {
                    stopCapture();
                } else {
                    startCapture();
                }
                break;

            case R.id.btn_milk:
                // An action starts only when the action type is 0; otherwise the tap is ignored
                // and no sound plays.
                if (nActionType == 0) {
                    this.player.setAnimState(AnimationPlayer.ANIM_STATE_MILK);
                    player = mediaMilk;
                }
                break;

            case R.id.btn_facebook:
                // A running capture is only stopped: its video can be shared once it is saved.
                if (bCapturing) {
                    stopCapture();
                    break;
                }
                // A video still being encoded is waited for.
                lockCaptureFrameBuf.lock();
                shareVideo(captureFile.getAbsolutePath());
                lockCaptureFrameBuf.unlock();
                break;

            case R.id.btn_cake:
                if (nActionType == 0) {
                    this.player.setAnimState(AnimationPlayer.ANIM_STATE_CAKE);
                    player = mediaCake;
                }
                break;

            case R.id.btn_gas:
                if (nActionType == 0) {
                    this.player.setAnimState(AnimationPlayer.ANIM_STATE_GAS);
                    player = mediaGas;
                }
                break;

            case R.id.stomach:
                if (nActionType == 0) {
                    this.player.setAnimState(AnimationPlayer.ANIM_STATE_LAUGH);
                    player = mediaLaugh;
                }
                break;

            // Views not listed return here, before the sound step.
            default:
                return;
        }

        // Seeking to 0 first restarts a sound that has played before instead of continuing where
        // it ended.
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }

    /**
     * Takes the frame lock first, waiting for any running encode, then the capture lock, so no
     * chunk is written while the stream is replaced. Every file in the private AR folder is
     * deleted and frame numbering starts over at 0000.jpg.
     */
    void startCapture() {
        lockCaptureFrameBuf.lock();
        lockCapture.lock();

        tmpFolder = getApplication().getDir("AR", MODE_PRIVATE);

        if (tmpFolder.exists() && tmpFolder.isDirectory()) {
            for (File child : tmpFolder.listFiles())
                child.delete();
        }

        soundFile = new File(tmpFolder, "AR.raw");

        if (soundFile.exists())
            soundFile.delete();

        nCount = 0;
        // If the stream can't be opened, the flag is cleared before the locks are released, so
        // addToSoundBuf and setFrameBuf never see a capture without a stream.
        bCapturing = true;

        try {
            outSoundStream = new FileOutputStream(soundFile);
        } catch (FileNotFoundException e) {
            bCapturing = false;
        }
        lockCapture.unlock();
        lockCaptureFrameBuf.unlock();

        if (!bCapturing)
            Toast.makeText(this, "Failed to initialize Capture Engine", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the flag and closes the stream under the capture lock, so addToSoundBuf cannot write
     * after the close, then asks whether to save. Only Yes encodes; No leaves the frames and sound
     * in the folder until the next capture deletes them.
     */
    void stopCapture() {
        lockCapture.lock();
        bCapturing = false;
        try {
            outSoundStream.close();

            final AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenActivity.this);

            builder.setMessage("Do you want to save your captured file?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The raw file is read as little-endian 16-bit mono at 44100 Hz, as
                            // addToSoundBuf writes it, and the frames as a JPEG sequence at 10 per
                            // second; the output is MPEG-4 video with AAC sound at 16000 Hz and
                            // 200k, and -y overwrites an existing file.
                            final String[] argv = {
                                    "ffmpeg", "-f", "s16le", "-ar", "44100", "-ac", "1", "-i", soundFile.getAbsolutePath(),
                                    "-f", "image2", "-r", "10", "-i", tmpFolder.getAbsolutePath() + "/%04d.jpg", "-vcodec", "mpeg4", "-acodec",
                                    "aac", "-b", "200k", "-r", "10", "-ar", "16000", "-strict", "experimental", "-y",
                                    captureFile.getAbsolutePath()
                            };

                            if (captureFile.exists())
                                captureFile.delete();

                            // The output folder on external storage is created here, just before
                            // the first write into it.
                            File parentFile = captureFile.getParentFile();
                            parentFile.mkdirs();

                            // The encoder runs on its own thread, so the screen goes on; it holds the
                            // frame lock, so a new capture doesn't empty the folder it reads.
                            new Thread(new Runnable() {
                                public void run() {
                                    lockCaptureFrameBuf.lock();
                                    JFFMPEGJNI.main_ffmpeg(argv.length, argv);
                                    lockCaptureFrameBuf.unlock();
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alert = builder.create();

            alert.show();
        } catch (IOException e) {
            e.printStackTrace();
        }

        lockCapture.unlock();
    }

    boolean isCapturing() {
        return bCapturing;
    }

    /**
     * Number of the next frame file; startCapture sets it to 0.
     */
    int nCount = 0;
    /**
     * While capturing, writes the given bytes to the next numbered file, e.g. the 13th call writes
     * 0012.jpg; the number advances even when the file already exists or the write fails, so the
     * sequence can have gaps.
     */
    public void setFrameBuf(byte[] data) {
        if (bCapturing) {
            File file = new File(tmpFolder, String.format("%04d.jpg", nCount));

            nCount++;

            if (!file.exists()) {
                try {
                    file.createNewFile();

                    FileOutputStream fout = new FileOutputStream(file);
                    fout.write(data);
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    boolean bSoundWriteStarted = false;
    int nIndex_ = 0; //index for buf that data will be added.
    /**
     * 4410 samples, 100 ms, the unit every write to the sound file is padded to.
     */
    int nProcessLen = SAMPLE_RATE / 10;
    /**
     * Writes to the capture sound file only while capturing. A nonzero nAddData writes the given
     * samples; zero writes silence of the same padded length.
     */
    protected void addToSoundBuf(short[] buf, int len, int nAddData) {
        lockCapture.lock();
        if (bCapturing) {
            // pad the length up to a multiple of nProcessLen
            int nPadLen = len % nProcessLen;
            if (nPadLen != 0)
                nPadLen = nProcessLen - nPadLen;
            byte bbuf[] = new byte[(len + nPadLen) * BYTES_PER_SAMPLE];
            Arrays.fill(bbuf, (byte) 0);

            // little-endian 16-bit samples; zero flag writes silence
            if (nAddData != 0)
                for (int i = 0; i < len; i++) {
                    // The low byte goes first: -2 (0xFFFE) is written as 0xFE then 0xFF.
                    short d = buf[i];

                    bbuf[2*i + 1] = (byte) ((d&0xFF00) >> 8);
                    bbuf[2*i] = (byte) (d&0x00FF);
                }

            // A failed write is ignored, and the same chunk is not tried again.
            try {
                outSoundStream.write(bbuf);
            } catch (IOException e) {

            }
        }
        lockCapture.unlock();
    }

    /**
     * Shows the pressed image on touch down and the normal image on touch up; any other action
     * leaves the image as it is.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int nAction = event.getAction();

        switch (v.getId()) {
            case R.id.btn_milk:
                if (nAction == MotionEvent.ACTION_DOWN) {
                    btnMilk.setImageResource(R.drawable.milk_over);
                }
                else {
                    if (nAction == MotionEvent.ACTION_UP)
                        btnMilk.setImageResource(R.drawable.milk);
                }
                break;
            case R.id.btn_cake:
                if (nAction == MotionEvent.ACTION_DOWN) {
                    btnCake.setImageResource(R.drawable.cake_over);
                }
                else {
                    if (nAction == MotionEvent.ACTION_UP)
                        btnCake.setImageResource(R.drawable.cake);
                }
                break;
            case R.id.btn_gas:
                if (nAction == MotionEvent.ACTION_DOWN) {
                    btnGas.setImageResource(R.drawable.gasmask_over);
                }
                else {
                    if (nAction == MotionEvent.ACTION_UP)
                        btnGas.setImageResource(R.drawable.gasmask);
                }
                break;
            case R.id.btn_facebook:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnFacebook.setImageResource(R.drawable.facebook_over);
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        btnFacebook.setImageResource(R.drawable.facebook);
                }
                break;
            case R.id.btn_capture:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnCapture.setImageResource(R.drawable.rec_over);
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        btnCapture.setImageResource(R.drawable.rec);
                }
                break;
        }


        // Returning false leaves the event unconsumed, so onClick still runs for the same tap.
        return false;
    }


    /**
     * Builds one send intent with the video attached for each app that accepts video, then shows a
     * chooser over them; when no app accepts video, nothing is shown.
     */
    public void shareVideo(String strVideoName) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);

            share.setType("video/*");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("video/*"); // put here your mime type
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "My Video");
                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strVideoName)));
                    targetedShare.putExtra(Intent.EXTRA_TEXT, "From my Talking Video");
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }

                // The first targeted intent becomes the chooser's base and the rest are added as
                // initial intents, so each app appears once with the file attached.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);

            }
        }
        catch (Exception e) {
            Log.v("VM","Exception while sending video onfacebook " + e.getMessage());
        }
    }

    /**
     * Works like shareVideo but keeps only apps whose package or activity name contains the
     * lowercase text checked; if none match, remove(0) throws on the empty list and the catch only
     * logs it.
     */
    public void shareVideoOnFacebook(String strVideoName) {
        try
        {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);

            share.setType("video/*");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("video/*"); // put here your mime type
                    if (info.activityInfo.packageName.toLowerCase().contains("facebook") ||
                            info.activityInfo.name.toLowerCase().contains("facebook")) {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "My Video");
                        targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strVideoName)));
                        targetedShare.putExtra(Intent.EXTRA_TEXT, "From my Talking Video");
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }

                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }

        }
        catch (Exception e) {
            Log.v("VM","Exception while sending video onfacebook " + e.getMessage());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When an action sound ends, the animation returns to stand.
        setAnimState(AnimationPlayer.ANIM_STATE_STAND);
    }
}
