/*
 * Splits a loop range into fixed-size chunks that callers take one at a time. By default the chunk
 * size is the range divided by the thread count, plus one.
 */
package com._21cn.framework.base.util;

public abstract class ChunkLoopHandler extends LoopHandler {

	protected int chunkSize;

	public ChunkLoopHandler(int loopStart, int loopEnd, int threadCount) {
		this(loopStart, loopEnd, threadCount, false);
	}

	public ChunkLoopHandler(int loopStart, int loopEnd, int threadCount,
			boolean daemon) {
		super(loopStart, loopEnd, threadCount, daemon);
		// For example, start 0, end 10 and 3 threads give 10/3+1 = 4, so the chunks are [0,4),
		// [4,8) and [8,10). The +1 keeps the chunk at least one even when there are more threads
		// than iterations.
		chunkSize = (endLoop - startLoop) / numThreads + 1;
	}

	public ChunkLoopHandler(int loopStart, int loopEnd, int threadCount,
			boolean daemon, int chunk) {
		super(loopStart, loopEnd, threadCount, daemon);
		chunkSize = chunk;
	}

	@Override
	protected synchronized LoopRange loopGetRange() {

		// Once the chunks are used up, every later call returns null. Because the method is
		// synchronized, two callers never get overlapping ranges.
		if (curLoop >= endLoop)
			return null;

		LoopRange ret = new LoopRange();

		ret.start = curLoop;
		curLoop += chunkSize;
		// The end is exclusive and is capped at endLoop, so only the last chunk can be shorter
		// than chunkSize.
		ret.end = curLoop < endLoop ? curLoop : endLoop;

		return ret;
	}

}
