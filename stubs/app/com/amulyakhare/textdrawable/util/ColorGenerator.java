// Replacement for the letter-avatar library's colour generator, which no registry serves: a random
// colour from a fixed palette.
package com.amulyakhare.textdrawable.util;

import java.util.Random;

public class ColorGenerator {
	public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
			0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
			0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE});

	private final int[] mColors;
	private final Random mRandom = new Random();

	private ColorGenerator(int[] colors) {
		mColors = colors;
	}

	public int getRandomColor() {
		return mColors[mRandom.nextInt(mColors.length)];
	}
}
