package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {
	private static final Random sRandom = new Random();

	/** A random int from 0 to n-1. */
	public static int getIntRandomZeroTo(int n) {
		// n must be positive; nextInt throws IllegalArgumentException for zero or less.
		return sRandom.nextInt(n);
	}
}
