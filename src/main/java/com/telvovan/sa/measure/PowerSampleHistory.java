package com.telvovan.sa.measure;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of a certain number of PowerSample objects. As new samples are
 * added they are placed into a queue. Once the queue is full, the older
 * samples get rotated out.
 */
public class PowerSampleHistory {

	/** Number of samples currently stored, up to maxSize samples */
	protected int size = 0;

	/** Holds the samples */
	protected PowerSample[] samples = null;
	/**
	 * Index where the next sample goes. The newest sample is at current - 1, wrapping to the end
	 * of the array.
	 */
	protected int current = 0;

	/** Used to lock access to the 'current' field */
	protected ReentrantLock currentLock = new ReentrantLock();

	/** The maximum number of samples to keep in memory */
	protected int maxSize;

	/**
	 * A cached copy of all the samples in order. This changes without notice,
	 * DO NOT MODIFY.
	 */
	PowerSample[] sharedAll = new PowerSample[0];

	/**
	 * Like sharedAll, this array is reused and overwritten by each call while size is unchanged.
	 */
	private float[] allSharedPowers = new float[0];

	/**
	 * @param maxSize
	 *            : the maximum amount of samples to store before overwriting
	 *            old samples
	 */
	public PowerSampleHistory(int maxSize) {
		this.maxSize = maxSize;
		// Ring buffer. Slots stay null until written.
		samples = new PowerSample[maxSize];
	}

	public PowerSampleHistory() {
		this(60);
	}

	public void clear() {
		currentLock.lock();

		try {
			samples = new PowerSample[maxSize];
			current = 0;
			size = 0;
		} finally {
			currentLock.unlock();
		}
	}

	public int getSize() {
		return size;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void resize(int newSize) {
		currentLock.lock();

		try {
			if (newSize == samples.length) {
				return;
			}

			PowerSample[] temp = new PowerSample[newSize];
			// Only the newest min(size, newSize) samples survive.
			PowerSample[] inOrder = new PowerSample[Math.min(size, newSize)];
			{
				int offset = 0;
				for (int i = 0; i < inOrder.length; i++) {
					// Filled from the end backwards, so inOrder runs from oldest to newest.
					inOrder[inOrder.length - i - 1] = samples[offsetToIndex(offset)];
					offset--;
				}

				System.arraycopy(inOrder, 0, temp, 0, Math.min(temp.length, inOrder.length));
			}

			samples = temp;
			this.maxSize = newSize;
			// the most recent sample now sits at inOrder.length - 1
			current = inOrder.length;
			// A full buffer wraps so the next write replaces the oldest sample.
			if (current >= samples.length) {
				current = 0;
			}

			if (size > samples.length) {
				size = samples.length;
			}
		} finally {
			currentLock.unlock();
		}
	}

	public PowerSample[] getAllSamples() {
		currentLock.lock();

		try {
			// Newest first.
			PowerSample[] temp = new PowerSample[size];
			int offset = 0;
			for (int i = 0; i < temp.length; i++) {
				temp[i] = samples[offsetToIndex(offset)];
				offset--;
			}

			return temp;
		} finally {
			currentLock.unlock();
		}
	}

	/**
	 * Returns the same array on each call while size is unchanged, so callers see its contents
	 * overwritten by the next call.
	 */
	public PowerSample[] getAllSamplesShared() {
		currentLock.lock();

		try {
			if (sharedAll == null || sharedAll.length != size) {
				sharedAll = new PowerSample[size];
			}

			int offset = 0;
			for (int i = 0; i < sharedAll.length; i++) {
				sharedAll[i] = (samples[offsetToIndex(offset)]);
				offset--;
			}

			return sharedAll;
		} finally {
			currentLock.unlock();
		}
	}

	public float[] getAllPowers() {
		currentLock.lock();

		try {
			float[] temp = new float[size];
			int offset = 0;
			for (int i = 0; i < temp.length; i++) {
				temp[i] = samples[offsetToIndex(offset)].getPower();
				offset--;
			}

			return temp;
		} finally {
			currentLock.unlock();
		}
	}

	public float[] getAllPowersShared() {
		currentLock.lock();

		try {
			if (allSharedPowers == null || allSharedPowers.length != size) {
				allSharedPowers = new float[size];
			}

			int offset = 0;
			for (int i = 0; i < allSharedPowers.length; i++) {

				if (samples[offsetToIndex(offset)] != null) {
					allSharedPowers[i] = (samples[offsetToIndex(offset)].getPower());
				} else {
					// An unwritten slot becomes negative infinity, which the history renderer
					// clamps to its minimum.
					allSharedPowers[i] = Float.NEGATIVE_INFINITY;

					System.out.println("samples[offset=" + offset + "] is null (index=" + offsetToIndex(offset) + ") size: " + size);
				}

				offset--;
			}

			return allSharedPowers;
		} finally {
			currentLock.unlock();
		}
	}

	public TimestampedPowerBlock getSharedBlock() {
		currentLock.lock();
		try {
			// The lock is reentrant, so the nested calls can take it again. The powers and
			// timestamp come from the same state.
			PowerSample recent = getMostRecent();
			float[] p = getAllPowersShared();
			
			// An empty history falls back to the current time.
			long timestamp = SystemClock.elapsedRealtime();
			if (recent != null) {
				timestamp = recent.getTimestamp();
			}
			
			// p is the shared array, so this block's powers change on the next call.
			return new TimestampedPowerBlock(timestamp, p);
		} finally {
			currentLock.unlock();
		}
	}

	public PowerSample getMostRecent() {
		currentLock.lock();

		try {
			return samples[offsetToIndex(0)];
		} finally {
			currentLock.unlock();
		}
	}

	/**
	 * Given an offset (0 is the most recent sample, -1 the one before it,
	 * etc) compute the actual index to 'samples'.
	 */
	protected int offsetToIndex(int offset) {
		currentLock.lock();

		try {
			// Offset 0 maps to current - 1. One wrap by the array length covers offsets down to
			// -length. For example, length 60, current 0, offset 0 gives 59.
			int actualIndex = (current + offset) - 1;

			if (actualIndex < 0) {
				actualIndex = actualIndex + samples.length;
			} else if (actualIndex >= samples.length) {
				actualIndex = actualIndex - samples.length;
			}

			return actualIndex;
		} finally {
			currentLock.unlock();
		}
	}

	/**
	 * Computes the actual index to 'samples' for the given offset, then
	 * advances 'current' and grows the size up to maxSize.
	 */
	protected int offsetToIndexAndIncrement(int offset) {
		currentLock.lock();

		try {
			int actualIndex = (current + offset) - 1;

			if (actualIndex < 0) {
				actualIndex = actualIndex + samples.length;
			} else if (actualIndex >= samples.length) {
				actualIndex = samples.length - actualIndex;
			}

			current++;
			if (current >= samples.length) {
				current = 0;
			}

			// size stops growing at maxSize; after that, writes replace the oldest samples.
			if (size < maxSize) {
				size++;
			}

			return actualIndex;
		} finally {
			currentLock.unlock();
		}
	}

	public PowerSample get(int i) {
		return samples[offsetToIndex(i)];
	}

	public void addSample(float power) {
		long time = SystemClock.elapsedRealtime();

		currentLock.lock();

		try {
			samples[offsetToIndexAndIncrement(1)] = new PowerSample(power, time);
		} finally {
			currentLock.unlock();
		}
	}

	/**
	 * Adds a sample to the current block if that block is younger than timeWindow
	 * milliseconds. if it's too old, then it adds a new block with 'power'.
	 */
	public void addSampleInWindow(float power, long timeWindow) {
		long time = SystemClock.elapsedRealtime();

		currentLock.lock();

		try {
			// A new block starts when the history is empty or the newest block is older than
			// timeWindow. Otherwise the newest block keeps its first timestamp, so the window does
			// not slide forward with each merge.
			if (size == 0 || (time - samples[offsetToIndex(0)].getTimestamp()) > timeWindow) {
				samples[offsetToIndexAndIncrement(1)] = new PowerSample(power, time);
			}
			else {
				samples[offsetToIndex(0)] = new PowerSample(
						Math.max(samples[offsetToIndex(0)].getPower(), power),
						samples[offsetToIndex(0)].getTimestamp());
			}

		} finally {
			currentLock.unlock();
		}
	}

	/**
	 * Contains a power value and the timestamp of the data (in milliseconds).
	 */
	static public class PowerSample {
		protected long timestamp;
		protected float power;

		public PowerSample(float power) {
			this.power = power;
			this.timestamp = SystemClock.elapsedRealtime();
		}

		public PowerSample(float power, long timestamp) {
			this.power = power;
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public float getPower() {
			return power;
		}

		public long getTime() {
			// Converts an elapsedRealtime timestamp to wall-clock milliseconds.
			return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - timestamp);
		}
	};

	/**
	 * Powers are ordered newest first. The start time is the elapsedRealtime timestamp of the
	 * newest sample.
	 */
	static public class TimestampedPowerBlock {
		protected long blockStartTime;
		protected float[] powers;

		public TimestampedPowerBlock(long startTime, float[] powers) {
			this.blockStartTime = startTime;
			this.powers = powers;
		}

		public long getStartTime() {
			return blockStartTime;
		}

		public float[] getPowers() {
			return powers;
		}
	};
};
