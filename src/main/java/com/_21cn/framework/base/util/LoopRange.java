/*
 * Plain holder of one chunk passed from loopGetRange to loopDoRange.
 */
package com._21cn.framework.base.util;

/**
 * 循环的一段：从start(含)到end(不含)
 */
public class LoopRange {
	public int start;
	public int end;
}
