/*
 * Hands out loop chunks that shrink as work runs out. Each chunk is the remaining count divided by
 * the thread count, but never smaller than minChunkSize.
 */
package com._21cn.framework.base.util;

public abstract class SmartChunkLoopHandler extends LoopHandler {

	protected int minChunkSize;

	public SmartChunkLoopHandler(int loopStart, int loopEnd, int threadCount) {
		this(loopStart, loopEnd, threadCount, false);
	}

	public SmartChunkLoopHandler(int loopStart, int loopEnd, int threadCount,
			boolean daemon) {
		super(loopStart, loopEnd, threadCount, daemon);
		minChunkSize = 1;
	}

	public SmartChunkLoopHandler(int loopStart, int loopEnd, int threadCount,
			boolean daemon, int minChunk) {
		super(loopStart, loopEnd, threadCount, daemon);
		minChunkSize = minChunk;
	}

	@Override
	protected synchronized LoopRange loopGetRange() {

		if (curLoop >= endLoop)
			return null;

		LoopRange ret = new LoopRange();

		ret.start = curLoop;
		int sizeLoop = (endLoop - curLoop) / numThreads;
		// For example, 0..100 with 4 threads gives [0,25) first, since 100/4 = 25. The next chunk
		// is [25,43), since 75/4 = 18. Near the end, 3 remaining / 4 threads = 0, so the minimum
		// of 1 applies and the loop still advances.
		curLoop += sizeLoop > minChunkSize ? sizeLoop : minChunkSize;
		// The end is exclusive and capped at endLoop, so a minimum chunk larger than the rest only
		// reaches the end.
		ret.end = curLoop < endLoop ? curLoop : endLoop;

		return ret;
	}

}
