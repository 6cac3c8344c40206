/*
 * Detects where speech starts and ends in a stream of sample chunks, and collects what the
 * SoundTouch object returns for that speech. processInput takes one chunk per call. Before speech
 * begins, quiet chunks update an average-level estimate, and the last one is held as pre-roll.
 * After enough quiet chunks, done is set and later calls fill buffer from soundTouch.b while
 * tracking the peak. When nothing comes back or buffer is nearly full, a per-100 ms histogram
 * value fills windowTable. The next call then resets the state. readSamples returns buffer scaled
 * to the peak. isSpeechData is a separate detector that uses the same level and thresholds.
 */
package com.brivania.talking;

import com.ixtenix.soundtouch.SoundTouch;

public class SoundEngine {

	// heuristic threshold scaling parameters:
	private double startRatio = 1.3,	// starting threshold level is set to startRatio * average signal level
		   endRatio = 1.2;	// ending threshold level is set to endRatio * average signal level

	private int 
		// start and end threshold minimum values
		startMargin = 2000,	// starting threshold can't be lower than startMargin
		endMargin = 1000,	// ending threshold can't be lower than endMargin

		// how many signal values are used to compute the average signal level
		historySize = 5,

		// number of consecutive quiet buffers after which the speech is considered finished
		minQuietFrames = 2,

		// how many windows of 100ms are in a second
		frameDivisor = 10,

		// how many intervals is the histogram
		histogramBins = 32,

		// width of each interval
		binWidth = 32768 / histogramBins,

		// history buffer
		energyHistory[] = new int[historySize],	// signal level history
		// write position in the sample buffer
		writePosition = 0,

		bufferSize,			// processing buffer size in samples
		chunkSize,			// chunk size in samples
		frameSize;			// window size in samples

	private short[] buffer, outChunk;

	private SoundTouch soundTouch;

	private int windowIndex, windowCount, windowTable[];

	private boolean needsReset, done, speechStarted;

	private int pendingLength, trimSamples, callCount, quietSamples;

	public int quietFrames;

	private short peakValue, averageLevel;

	public SoundEngine(int bufSize, int chunkSize, int smpRate)
	{
		bufferSize = bufSize;
		this.chunkSize = chunkSize;
		this.buffer = new short[bufferSize];
		this.outChunk = new short[this.chunkSize];

		frameSize = smpRate / frameDivisor;
		soundTouch = new SoundTouch();
		soundTouch.a();
		soundTouch.c();
		soundTouch.a(smpRate);
		soundTouch.b();
		soundTouch.a(2, 0);
		soundTouch.a(0, 0);
		soundTouch.a(3, 40);

		soundTouch.a(4, 15);
		soundTouch.a(5, 8);


		// Number of whole 100 ms windows that fit in the buffer, e.g. 44100 samples at 44100 Hz
		// gives 10.
		windowCount = bufSize * frameDivisor / smpRate;
		windowTable = new int[windowCount];

		// Sets every windowTable slot to -1, which marks a window as not yet computed.
		reset();

		for(int i = 0; i < historySize; i++)
			energyHistory[i] = 0;


	}

	public final void destroy() {
		soundTouch.d();
	}

	public void putSamples(short[] smp, int cnt) {
		soundTouch.a(smp, cnt);
	}

	public int getSamples(short[] smp, int cnt) {
		return soundTouch.b(smp, cnt);
	}

	private static int maxAmplitude(short[] buffer, int cnt) {
		int m = 0;
		int val;

		for(int i = 0; i < cnt; i++) {
			// Math.abs on a short gives an int, so -32768 yields 32768 without overflow.
			val = Math.abs(buffer[i]);
			if(val > m)
				m = val;
		}
		return m;
	}

	private void addEnergy(int energy) {
		for(int i = 1; i < historySize; i++)
			energyHistory[i - 1] = energyHistory[i];

		energyHistory[historySize - 1] = energy;
	}

	/**
	 * Pushes this chunk's peak into the 5-slot history and averages the slots, e.g. [0,0,0,0,5000]
	 * gives 1000.
	 */
	private void updateLevel(short[] smp, int cnt) {
		int sum = 0;
		addEnergy(maxAmplitude(smp, cnt));

		for(int i = 0; i < historySize; i++)
			sum += energyHistory[i];

		averageLevel = (short) (sum / historySize);
	}

	/**
	 * A value of -1 means the window has not been filled yet.
	 */
	public final int getWindowValue(int index) {
		return windowTable[index];
	}

	public final void processInput(short[] smp, int cnt) {
		int dummy, count, slot;
		long thresh;
		boolean flag;

		// The reset flagged by the previous call runs here, so results stay readable until the
		// next chunk arrives.
		if(needsReset)
			reset();

		callCount++;
		if(speechStarted) {
			if(!done) {
				// End threshold is max(level*1.2, level+1000): for a level of 1000, that is
				// max(1200, 2000) = 2000.
				thresh = (short) (averageLevel * endRatio);
				dummy = averageLevel + endMargin;

				//简单的把最小阈值当做语音识别的阈值
				if(thresh < dummy)
					thresh = dummy;

				count = 0;
				for(int i = 0; i < cnt; i++) {
					dummy = Math.abs(smp[i]);
					if(dummy > thresh)
						count++;
				}

				// A chunk with fewer than 20 samples over the threshold counts as quiet.
				flag = count < 20;
				if(flag) {
					quietFrames++;
					quietSamples += cnt;
					if(quietFrames >= minQuietFrames) {
						done = true;
						// Two quiet chunks of 1024 samples give quietSamples 2048, so 409 samples
						// are cut from the end by readSamples.
						trimSamples = (int) (quietSamples * 0.2);
					}
					if(quietFrames > 1)
						addEnergy(maxAmplitude(smp, cnt));
				} else {
					quietFrames = 0;
					quietSamples = 0;
				}
			}
		} else if(callCount > 1) {	
			flag = true;
			// Start threshold is max(level*1.3, level+2000): for a level of 1000, that is 3000.
			thresh = (short) (averageLevel * startRatio);
			dummy = averageLevel + startMargin;

			//简单的把最小阈值当做语音识别的阈值
			if(thresh < dummy)
				thresh = dummy;

			count = 0;
			int sum = 0;
			for(int i = 0; i < cnt; i++) {
				dummy = Math.abs(smp[i]);
				sum += dummy;
				if(dummy > thresh)
					count++;
			}

			// Speech starts only if the mean absolute value is at least 50 and more than 20
			// samples pass the threshold.
			if(sum < (50 * cnt) || (count <= 20))
				flag = false;

			if(!flag) {
				// Only the latest quiet chunk is kept, so at most one chunk of pre-roll is passed
				// on when speech starts.
				System.arraycopy(smp, 0, buffer, 0, cnt);
				pendingLength = cnt;

				updateLevel(smp, cnt);
			} else {
				speechStarted = true;
				if(pendingLength != 0)
					soundTouch.a(buffer, pendingLength);
			}
		} else {
			// The first call after a reset only seeds the level, so the start test runs from the
			// second chunk on.
			updateLevel(smp, cnt);
		}

		dummy = 0;
		if(done) {
			// While speech goes on, input is fed; once it is done, the processed output is drained
			// into the buffer for readSamples.
			dummy = soundTouch.b(outChunk, chunkSize);
			// The peak is the largest magnitude, held within short range.
			for(int ix = 0; ix < dummy; ix++) {
				if(Math.abs(outChunk[ix]) > peakValue)
					peakValue = (short) Math.min(Math.abs(outChunk[ix]), Short.MAX_VALUE);
			}
			System.arraycopy(outChunk, 0, buffer, writePosition, dummy);
			writePosition += dummy;
		} else {
			if(cnt != 0)
				soundTouch.a(smp, cnt);
		}

		// Windows are computed once output arrives, or once another chunk would not fit. An empty
		// drain ends the utterance.
		if((dummy != 0) || ((writePosition + chunkSize) > bufferSize)) {
			if(dummy == 0)
				done = true;

			if(windowIndex < windowCount) {	
				// Number of whole windows written so far, e.g. 9000 samples with a window of 4410
				// gives 2.
				count = writePosition / frameSize;

				for(slot = windowIndex; slot < count; slot++) {
					int base = slot * frameSize;
					if(windowTable[slot] == -1) {					
						int histogram[] = new int[histogramBins];

						for(dummy = 0; dummy < histogramBins; dummy++)
							histogram[dummy] = 0;

						for(dummy = 0; dummy < frameSize; dummy++) {
							int x = Math.abs(buffer[base + dummy]);

							// Louder background shrinks samples before binning: a level of 1000
							// gives 0.65, so 5000 maps to bin 3. The factor never drops below 0.3.
							float con = 1.0F - averageLevel * 0.00035F;
							if(con < 0.3F)
								con = 0.3F;
							x = (int) (x * con / binWidth);
							if(x >= histogramBins)
								x = histogramBins - 1;
							histogram[x]++;
						}

						// A bin counts once more than 2% of the window's samples fall in it.
						int limit = frameSize / 50;

						for(dummy = 0; dummy < histogramBins; dummy++) {
							if(histogram[dummy] > limit)
								break;
						}

						// Records the lower edge of the first such bin. If no bin qualifies, the
						// index is 32, giving 32768.
						windowTable[slot] = dummy * binWidth;
						windowIndex = slot + 1;
					}
				}
			}

			if(done)
				needsReset = true;
		}
	}

	public final int readSamples(short[] output, int offset, int readSize) {
		// Reads from offset but writes from output[0]. The trimmed tail is never returned.
		int available = writePosition - offset;
		if(trimSamples > 0)
			available -= trimSamples;
		if(available <= 0)
			return 0;
		if(available > readSize)
			available = readSize;
		int src = offset;
		for(int i = 0; i < available; i++) {
			output[i] = buffer[src];
			if(peakValue != 0)
				output[i] = (short) (25000.0F * ((float) buffer[src] / peakValue));
			src++;
		}
		return available;
	}

	/**
	 * energyHistory is left as is, so the next utterance's level builds on the earlier chunks.
	 */
	public final void reset() {
		peakValue = 0;

		quietSamples = 0;
		trimSamples = 0;

		writePosition = 0;
		speechStarted = done = false;
		quietFrames = pendingLength = 0;

		for(int i = 0; i < windowCount; i++) {
			windowTable[i] = -1;
		}

		windowIndex = callCount = 0;
		averageLevel = 0;
		needsReset = false;
	}

	public final void release() {
		soundTouch.d();
	}

	public final boolean isDone() {
		return done;
	}

	public final boolean hasSpeech() {
		return speechStarted;
	}

	public final int getBufferedLength() {
		return writePosition;
	}
	
	/**
	 * Returns false only for quiet chunks before speech starts. Once speech has started it always
	 * returns true and sets done after three quiet chunks in a row. Unlike processInput, it
	 * updates the level with the chunk being tested.
	 */
	public boolean isSpeechData(short[] shortArray, int nLen) {

		int nThreshold, nMinThreshold, i, nCount = 0;
		long lSum = 0;
		int nAbsVal;

		if (!speechStarted) {
			//该函数不能在外部调用
			updateLevel(shortArray, nLen);

			nThreshold = (short) (averageLevel * startRatio);
			nMinThreshold = averageLevel + startMargin;

			// 简单的把最小阈值当做语音识别的阈值
			if (nThreshold < nMinThreshold)
				nThreshold = nMinThreshold;
			nCount = 0;
			lSum = 0;

			for (i = 0; i < nLen; i++) {
				nAbsVal = Math.abs(shortArray[i]);
				lSum += nAbsVal;
				if (nAbsVal > nThreshold) {
					nCount++;
				}
			}
			if (lSum < (50 * nLen) || (nCount <= 20)) {
				// no sound
				return false;
			} else {
				// sound detected 
				speechStarted = true;
			}
		} else {
			nThreshold = (short) (averageLevel * endRatio);
			nMinThreshold = averageLevel + endMargin;
			if (nThreshold < nMinThreshold) {
				nThreshold = nMinThreshold;
			}
			
			nCount = 0;
			for (i = 0; i < nLen; i++) {
				nAbsVal = Math.abs(shortArray[i]);
				if (nAbsVal > nThreshold) {
					nCount++;
				}
			}
			if (nCount < 20) {
				//加了一些静音处理
				quietFrames++;
				//背景音
				if(quietFrames >= 3) {
					done = true;
				}
			} else {
				quietFrames = 0;
			}
		}
		return true;
	}
}
