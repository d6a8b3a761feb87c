/*
 * Signal helpers for 2D float data and 1D profiles: row and column sums, band sums, wavelet
 * filtering through diff, diffAlongHorLine and lump, box smoothing, and local maxima and minima
 * search. They also include IntList set operations and a mean image color. getMaxesFromSmooth,
 * getMaxesFromDiff and getMinsFromDiff filter a profile, search the padded result for extrema,
 * then shift the indices back by the offset the filter left in a static field. The static fields
 * diffWavelet, lumpWavelet and smoothInd hold only the most recent call's offset, so each must be
 * read right after its filter call and before any other call. IndexedFloat ordering is also global
 * static state, shared by every sort and equality check.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.corebounce.collections.IntList;

@SuppressWarnings("nls")
public class Utils {
	private static final boolean DBG = false;

	/**
	 * Half-open range [iStart, iStart + width) with public mutable fields, which adjustInterval
	 * changes in place.
	 */
	public static class Interval {
		public int iStart;
		public int width;

		public Interval(final int iStart, final int width) {
			this.iStart = iStart;
			this.width = width;
		}
	}

	/**
	 * A float value paired with its array position. compareTo, equals and hashCode follow the
	 * static sortOrder, unless tmpSortOrder is non-negative. Under the value orders, two entries
	 * with equal values but different indices are therefore equal.
	 */
	public static class IndexedFloat implements Comparable<IndexedFloat> {

		public static final int SO_LARGEST_VALUE_FIRST = 0;
		public static final int SO_SMALLEST_VALUE_FIRST = 1;
		public static final int SO_LARGEST_INDEX_FIRST = 2;
		public static final int SO_SMALLEST_INDEX_FIRST = 3;

		/**
		 * Shared by every instance, so changing it reorders every later sort and changes equals
		 * everywhere. The default, largest value first, is the order getLocalMaxesValueSorted
		 * relies on.
		 */
		public static int sortOrder = SO_LARGEST_VALUE_FIRST;
		/**
		 * -1 means no temporary override is active.
		 */
		private static int tmpSortOrder = -1;

		public float value;
		public int index;

		public IndexedFloat(final float val, final int i) {
			this.value = val;
			this.index = i;
		}

		@Override
		public int compareTo(final IndexedFloat f) {
			// An order outside the four constants matches no case and makes all entries compare as
			// 0.
			final int sortOrder1 = tmpSortOrder >= 0 ? tmpSortOrder : sortOrder;
			switch (sortOrder1) {
			case SO_LARGEST_VALUE_FIRST:
				if (this.value > f.value) {
					return -1;
				} else if (this.value < f.value) {
					return 1;
				}
				break;
			case SO_SMALLEST_VALUE_FIRST:
				if (this.value < f.value) {
					return -1;
				} else if (this.value > f.value) {
					return 1;
				}
				break;
			case SO_LARGEST_INDEX_FIRST:
				if (this.index > f.index) {
					return -1;
				} else if (this.index < f.index) {
					return 1;
				}
				break;
			case SO_SMALLEST_INDEX_FIRST:
				if (this.index < f.index) {
					return -1;
				} else if (this.index > f.index) {
					return 1;
				}
				break;
			}
			return 0;
		}

		/**
		 * Overrides sortOrder without touching it. Until removeTempSortOrder runs, every
		 * comparison uses this order, and passing a negative value acts like removal.
		 */
		public static void setTempSortOrder(final int sortOrder) {
			tmpSortOrder = sortOrder;
		}

		public static void removeTempSortOrder() {
			tmpSortOrder = -1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof IndexedFloat)) {
				return false;
			}
			if (compareTo((IndexedFloat) obj) == 0) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int sortOrder1 = tmpSortOrder >= 0 ? tmpSortOrder : sortOrder;
			if (sortOrder1 == SO_LARGEST_INDEX_FIRST || sortOrder1 == SO_SMALLEST_INDEX_FIRST) {
				return this.index;
			}
			// Values that differ by less than 0.001 may share a hash, but equal values always do,
			// so the hash stays consistent with equals.
			return (int) (this.value * 1000);
		}

		@Override
		public String toString() {
			return "@ " + this.index + ": " + this.value;
		}
	}

	/**
	 * Sums each column over all rows, giving one sum per column of row 0; rows must be at least
	 * that long. For {{1,2},{3,4}} the result is {4,6}.
	 */
	public static float[] sumHorizontally(final float[][] data) {
		final int imgWidth = data[0].length;
		final float[] sums = new float[imgWidth];
		for (int iCol = 0; iCol < imgWidth; ++iCol) {
			float sum = 0;
			for (int iLine = 0; iLine < data.length; ++iLine) {
				sum += data[iLine][iCol];
			}
			sums[iCol] = sum;
		}
		return sums;
	}

	/**
	 * Sums each row, giving one sum per row; for {{1,2},{3,4}} the result is {3,7}. Rows may
	 * differ in length here.
	 */
	public static float[] sumVerically(final float[][] data) {
		final int imgHeight = data.length;
		final float[] sums = new float[imgHeight];
		for (int i = 0; i < imgHeight; ++i) {
			final float line[] = data[i];
			float sum = 0;
			for (int j = 0; j < line.length; ++j) {
				sum += line[j];
			}
			sums[i] = sum;
		}
		return sums;
	}

	/**
	 * The last wavelet built by diff or diffAlongHorLine; getDiffDelay returns -1 until one
	 * exists.
	 */
	private static Wavelet diffWavelet = null;

	public static int getDiffDelay() {
		return diffWavelet != null ? diffWavelet.getDelay() : -1;
	}

	/**
	 * Pads src with delay copies of its first and last value, where delay is twice the wavelet's
	 * getDelay(). It streams the padded samples through exec and returns arrLen + delay outputs.
	 * For example, getDelay 4 with 100 samples gives a 116-long padded array and 108 outputs. An
	 * empty src fails on src[0].
	 */
	public static float[] diff(final float[] src, final double cutOffFreq) {
		final int arrLen = src.length;

		// TODO 2BRM: tune
		final double cutoffFreq = cutOffFreq;
		final int order = 3;

		// wavelet kind 0: differentiating
		final Wavelet wavelet = new Wavelet(0, order, cutoffFreq);
		diffWavelet = wavelet;
		final int delay = 2 * wavelet.getDelay();
		// TODO 2BRM: consider possible the src size < 2*delay
		final float[] s1 = new float[arrLen + 2 * delay];

		final float left = src[0];
		for (int i = 0; i < delay; ++i) {
			s1[i] = left;
		}
		for (int i = 0; i < arrLen; ++i) {
			s1[delay + i] = src[i];
		}
		final float right = src[arrLen - 1];
		for (int i = 0; i < delay; ++i) {
			s1[delay + arrLen + i] = right;
		}

		final float s2arr[] = new float[arrLen + delay];

		// Feeds the left padding first and drops those outputs, so output k is the value returned
		// after feeding s1[delay + k].
		for (int i = 0; i < delay; ++i) {
			wavelet.exec(s1[i]);
		}
		for (int i = 0; i < arrLen + delay; ++i) {
			s2arr[i] = (float) wavelet.exec(s1[delay + i]);
		}

		return s2arr;
	}

	/**
	 * Returns one value per row rather than filtering a stream. Each row is correlated with the
	 * wavelet's recorded impulse response over a window of columns centred on yLine, which is used
	 * here as a column index.
	 */
	public static float[] diffAlongHorLine(final float[][] data, final int yLine, final double cutOffFreq) {
		final int pixelsHeight = data.length, pixelsWidth = data[0].length;

		// TODO 2BRM: tune
		final double cutoffFreq = cutOffFreq;
		final int order = 3;

		// wavelet kind 0: differentiating
		final Wavelet wavelet = new Wavelet(0, order, cutoffFreq);
		diffWavelet = wavelet;
		final int halfWin = wavelet.getDelay();
		final int win = 2 * halfWin;
		// TODO 2BRM: consider possible the src size < 2*delay
		final double[] s_imp = new double[win];

		// impulse response of the wavelet
		s_imp[0] = wavelet.exec(1.0);
		for (int i = 1; i < win; ++i) {
			s_imp[i] = wavelet.exec(0.0);
		}

		// Clips the window to the row. With halfWin 3 and yLine 1, startIndex -2 becomes 0 and
		// impStart 2, so taps 2..5 meet columns 0..3. With yLine 9 and width 10, stopIndex drops
		// to 4, so taps 0..3 meet columns 6..9.
		final int rawStopIndex = yLine + halfWin;
		int stopIndex = win;
		int startIndex = yLine - halfWin;
		int impStart = 0;
		if (startIndex < 0) {
			impStart = -startIndex;
			startIndex = 0;
		}
		if (rawStopIndex > pixelsWidth) {
			stopIndex = win - (rawStopIndex - pixelsWidth);
			final int unused = pixelsWidth;
		}
		final int horWidth = stopIndex - impStart;

		final float[] diffLine = new float[pixelsHeight];

		for (int i = 0; i < pixelsHeight; ++i) {
			final float[] hLine = data[i];
			double sum = 0;
			for (int j = 0; j < horWidth; ++j) {
				sum += s_imp[j + impStart] * hLine[j + startIndex];
			}
			diffLine[i] = (float) sum;
		}

		return diffLine;
	}

	/**
	 * The last wavelet built by lump; getLumpDelay returns -1 until one exists.
	 */
	private static Wavelet lumpWavelet = null;

	public static int getLumpDelay() {
		return lumpWavelet != null ? lumpWavelet.getDelay() : -1;
	}

	/**
	 * Uses the same padding, priming and output length as diff, but with wavelet kind 1. Its
	 * offset is read through getLumpDelay.
	 */
	public static float[] lump(final float[] src, final double cutOffFreq) {
		final int arrLen = src.length;

		// TODO 2BRM: tune
		final double cutoffFreq = cutOffFreq;
		final int order = 3;

		// wavelet kind 1: low pass
		final Wavelet wavelet = new Wavelet(1, order, cutoffFreq);
		lumpWavelet = wavelet;
		final int delay = 2 * wavelet.getDelay();
		// TODO 2BRM: consider possible the src size < 2*delay or even src
		// length < cutoff frequency
		final float[] s1 = new float[arrLen + 2 * delay];

		final float left = src[0];
		for (int i = 0; i < delay; ++i) {
			s1[i] = left;
		}
		for (int i = 0; i < arrLen; ++i) {
			s1[delay + i] = src[i];
		}
		final float right = src[arrLen - 1];
		for (int i = 0; i < delay; ++i) {
			s1[delay + arrLen + i] = right;
		}

		final float s2arr[] = new float[arrLen + delay];

		for (int i = 0; i < delay; ++i) {
			wavelet.exec(s1[i]);
		}
		for (int i = 0; i < arrLen + delay; ++i) {
			s2arr[i] = (float) wavelet.exec(s1[delay + i]);
		}

		return s2arr;
	}

	/**
	 * Padding on each side from the last smooth call, (passes + 1) * windLen. getMaxesFromSmooth
	 * subtracts it to map indices back to src.
	 */
	private static int smoothInd = 0;

	public static int getSmoothIndent() {
		return smoothInd;
	}

	/**
	 * Zero-pads src by arrIndent on each side, then runs the given number of box-average passes,
	 * each 2 * windLen + 1 wide. The output is arrLen + 2 * arrIndent long, and src[i] lines up
	 * with index i + arrIndent.
	 */
	public static float[] smooth(final float[] src, final int windLen, final int passes) {
		// windLen is used as the half width of the box window
		final int windHalfLen = windLen;
		final int windGrace = 2 * windLen;
		final int arrLen = src.length;

		final int arrIndent = smoothInd = (passes + 1) * windHalfLen;

		float arr2[] = new float[arrLen + 2 * arrIndent];
		for (int i = 0; i < arrLen; ++i) {
			arr2[i + arrIndent] = src[i];
		}

		final float multiplier = 1.0f / (2 * windHalfLen + 1);
		float arr3[];

		for (int j = 0; j < passes; ++j) {
			float sum = 0;
			arr3 = new float[arr2.length];
			// sum never holds the first windGrace entries, so each stored value is the true window
			// sum minus those entries. This is correct only while they are zero, which the growing
			// padding keeps true on every pass. The first and last windHalfLen outputs stay 0. For
			// example, src {3,6} with windLen 1 and one pass: padded [0,0,3,6,0,0] gives
			// [0,3,9,9,6,0], which scales to [0,1,3,3,2,0].
			for (int i = windGrace; i < arr2.length; ++i) {
				sum += arr2[i];
				arr3[i - windHalfLen] = sum;
				sum -= arr2[i - windGrace];
			}
			arr2 = arr3;
			for (int i = 0; i < arr2.length; ++i) {
				arr2[i] *= multiplier;
			}
		}

		return arr2;
	}

	/**
	 * Clips the interval to [0, len) in place and returns the same object. With len 10, (-3, 5)
	 * becomes (0, 2) and (8, 5) becomes (8, 2). An interval lying outside ends with width zero or
	 * below.
	 */
	public static Interval adjustInterval(final int len, final Interval interval) {
		if (interval.iStart < 0) {
			interval.width += interval.iStart;
			interval.iStart = 0;
		}
		final int i = interval.iStart + interval.width - len;
		if (i > 0) {
			interval.width -= i;
		}
		return interval;
	}

	public static Interval adjustInterval(final int len, final int iStart, final int width) {
		return adjustInterval(len, new Utils.Interval(iStart, width));
	}

	/**
	 * Shifts every index in place and returns the same list.
	 */
	public static ArrayList<IndexedFloat> offsetIndices(final ArrayList<IndexedFloat> localMaxes, final int iAdd) {
		for (final IndexedFloat indexed : localMaxes) {
			indexed.index += iAdd;
		}
		return localMaxes;
	}

	/**
	 * Strict > keeps the first of equal maxima. An empty array yields value -Float.MAX_VALUE with
	 * index -1.
	 */
	public static IndexedFloat getMax(final float[] arr) {
		final IndexedFloat max = new IndexedFloat(-Float.MAX_VALUE, -1);
		for (int i = 0; i < arr.length; ++i) {
			if (arr[i] > max.value) {
				max.value = arr[i];
				max.index = i;
			}
		}
		return max;
	}

	/**
	 * Returns null for an empty list or when no value exceeds -Float.MAX_VALUE.
	 */
	public static IndexedFloat getMax(final ArrayList<IndexedFloat> arr) {
		float max = -Float.MAX_VALUE;
		IndexedFloat result = null;
		for (final IndexedFloat f : arr) {
			if (f.value > max) {
				max = f.value;
				result = f;
			}
		}
		return result;
	}

	/**
	 * A peak is the last sample before the first drop. Equal samples keep rising true, so
	 * {1,3,3,2} reports 3 at index 2, and an immediate drop reports index 0. Returns null if the
	 * values never decrease.
	 */
	public static IndexedFloat getFirstLocalMax(final float[] arr) {
		float arg1 = arr[0];
		boolean rising = true;
		for (int i = 1; i < arr.length; ++i) {
			final float arg2 = arr[i];
			if (rising && arg2 < arg1) {
				return new IndexedFloat(arg1, i - 1);
			}
			rising = arg2 >= arg1;
			arg1 = arg2;
		}
		return null;
	}

	/**
	 * Applies the getFirstLocalMax rule across the clipped interval and also reports the final
	 * sample if the values are still rising there. For example, {1,3,2,4} gives 3 at 1 and 4 at 3.
	 */
	public static ArrayList<IndexedFloat> getLocalMaxes(final float[] arr, final int iStart, final int width) {
		final Interval interval = adjustInterval(arr.length, iStart, width);
		final int right = interval.iStart + interval.width;
		final ArrayList<IndexedFloat> result = new ArrayList<IndexedFloat>();
		float arg1 = arr[interval.iStart];
		boolean rising = true;
		for (int i = interval.iStart + 1; i < right; ++i) {
			final float arg2 = arr[i];
			if (rising && arg2 < arg1) {
				result.add(new IndexedFloat(arg1, i - 1));
			}
			rising = arg2 >= arg1;
			arg1 = arg2;
		}
		if (rising) {
			result.add(new IndexedFloat(arg1, right - 1));
		}
		return result;
	}

	/**
	 * Indices are shifted back by smoothInd, which smooth has just set. A peak inside the padding
	 * maps to an index below 0 or at or beyond src.length.
	 */
	public static ArrayList<IndexedFloat> getMaxesFromSmooth(
			final float[] src,
			final int windLen,
			final int passes,
			final float tolerance)
	{
		final float smoothedSrc[] = smooth(src, windLen, passes);
		final ArrayList<IndexedFloat> result = getLocalMaxes(smoothedSrc, 0, smoothedSrc.length, tolerance);
		final int indent = getSmoothIndent();
		for (final IndexedFloat f : result) {
			f.index -= indent;
		}
		return result;
	}

	/**
	 * Indices are shifted back by getDiffDelay, the single wavelet delay, as read just after diff
	 * builds the wavelet.
	 */
	public static ArrayList<IndexedFloat> getMaxesFromDiff(
			final float[] src,
			final int cutOffFreq,
			final float tolerance)
	{
		final float[] diffedSrc = diff(src, cutOffFreq);
		final ArrayList<IndexedFloat> result = getLocalMaxes(diffedSrc, 0, diffedSrc.length, tolerance);
		final int indent = getDiffDelay();
		for (final IndexedFloat f : result) {
			f.index -= indent;
		}
		return result;
	}

	/**
	 * Keeps maxima at or above tolerance times the largest one. For example, 10, 6 and 3 with
	 * tolerance 0.5 give a threshold of 5 and keep 10 and 6. Removal runs backwards so that
	 * ArrayList.remove(int) never shifts entries still to be checked.
	 */
	public static ArrayList<IndexedFloat> getLocalMaxes(
			final float[] arr,
			final int iStart,
			final int width,
			final float tolerance)
	{
		final ArrayList<IndexedFloat> result = getLocalMaxes(arr, iStart, width);
		if (result.size() == 0) {
			return result;
		}
		final float th = getMax(result).value * tolerance;
		for (int i = result.size() - 1; i >= 0; --i) {
			if (result.get(i).value < th) {
				result.remove(i);
			}
		}
		return result;
	}

	/**
	 * Searches the whole array with the same rule; a single-element array yields that element.
	 */
	public static ArrayList<IndexedFloat> getLocalMaxes(final float[] arr) {
		final ArrayList<IndexedFloat> result = new ArrayList<IndexedFloat>();
		float arg1 = arr[0];
		boolean rising = true;
		for (int i = 1; i < arr.length; ++i) {
			final float arg2 = arr[i];
			if (rising && arg2 < arg1) {
				result.add(new IndexedFloat(arg1, i - 1));
			}
			rising = arg2 >= arg1;
			arg1 = arg2;
		}
		if (rising) {
			result.add(new IndexedFloat(arg1, arr.length - 1));
		}
		return result;
	}

	/**
	 * The sort follows the current static order. Under the default, largest value first, the
	 * threshold comes from the largest peak and the loop stops at the first peak below it.
	 */
	public static ArrayList<IndexedFloat> getLocalMaxesValueSorted(final float[] arr, final float tolerance) {
		final ArrayList<IndexedFloat> result = getLocalMaxes(arr);
		if (result.size() == 0) {
			return result;
		}
		Collections.sort(result);
		final float th = result.get(0).value * tolerance;
		final ArrayList<IndexedFloat> cropped = new ArrayList<IndexedFloat>();
		for (final IndexedFloat f : result) {
			if (f.value < th) {
				break;
			}
			cropped.add(f);
		}
		return cropped;
	}

	/**
	 * Mirror of getMax: strict < keeps the first minimum, and an empty array yields
	 * Float.MAX_VALUE with index -1.
	 */
	public static IndexedFloat getMin(final float[] arr) {
		final IndexedFloat min = new IndexedFloat(Float.MAX_VALUE, -1);
		for (int i = 0; i < arr.length; ++i) {
			if (arr[i] < min.value) {
				min.value = arr[i];
				min.index = i;
			}
		}
		return min;
	}

	public static IndexedFloat getMin(final ArrayList<IndexedFloat> arr) {
		float min = Float.MAX_VALUE;
		IndexedFloat result = null;
		for (final IndexedFloat f : arr) {
			if (f.value < min) {
				min = f.value;
				result = f;
			}
		}
		return result;
	}

	/**
	 * A trough is the last sample before the first rise; equal samples keep falling true. Returns
	 * null if the values never increase.
	 */
	public static IndexedFloat getFirstLocalMin(final float[] arr) {
		float arg1 = arr[0];
		boolean falling = true;
		for (int i = 1; i < arr.length; ++i) {
			final float arg2 = arr[i];
			if (falling && arg2 > arg1) {
				return new IndexedFloat(arg1, i - 1);
			}
			falling = arg2 <= arg1;
			arg1 = arg2;
		}
		return null;
	}

	/**
	 * Mirror of the interval getLocalMaxes, and it reports the final sample if the values are
	 * still falling there.
	 */
	public static ArrayList<IndexedFloat> getLocalMins(final float[] arr, final int iStart, final int width) {
		final Interval interval = adjustInterval(arr.length, iStart, width);
		final int right = interval.iStart + interval.width;

		final ArrayList<IndexedFloat> result = new ArrayList<IndexedFloat>();

		float arg1 = arr[interval.iStart];
		boolean falling = true;
		for (int i = interval.iStart + 1; i < right; ++i) {
			final float arg2 = arr[i];
			if (falling && arg2 > arg1) {
				result.add(new IndexedFloat(arg1, i - 1));
			}
			falling = arg2 <= arg1;
			arg1 = arg2;
		}
		if (falling) {
			result.add(new IndexedFloat(arg1, right - 1));
		}
		return result;
	}

	/**
	 * Same index shift as getMaxesFromDiff, applied to minima of the diff output.
	 */
	public static ArrayList<IndexedFloat> getMinsFromDiff(
			final float[] src,
			final int cutOffFreq,
			final float tolerance)
	{
		final float[] diffedSrc = diff(src, cutOffFreq);
		final ArrayList<IndexedFloat> result = getLocalMins(diffedSrc, 0, diffedSrc.length, tolerance);
		final int indent = getDiffDelay();
		for (final IndexedFloat f : result) {
			f.index -= indent;
		}
		return result;
	}

	/**
	 * Keeps minima at or below tolerance times the smallest one. For example, -10, -6 and -3 with
	 * tolerance 0.5 give a threshold of -5 and keep -10 and -6.
	 */
	public static ArrayList<IndexedFloat> getLocalMins(
			final float[] arr,
			final int iStart,
			final int width,
			final float tolerance)
	{
		final ArrayList<IndexedFloat> result = getLocalMins(arr, iStart, width);
		if (result.size() == 0) {
			return result;
		}
		final float th = getMin(result).value * tolerance;
		for (int i = result.size() - 1; i >= 0; --i) {
			if (result.get(i).value > th) {
				result.remove(i);
			}
		}
		return result;
	}

	public static ArrayList<IndexedFloat> getLocalMins(final float[] arr) {
		final ArrayList<IndexedFloat> result = new ArrayList<IndexedFloat>();
		float arg1 = arr[0];
		boolean falling = true;
		for (int i = 1; i < arr.length; ++i) {
			final float arg2 = arr[i];
			if (falling && arg2 > arg1) {
				result.add(new IndexedFloat(arg1, i - 1));
			}
			falling = arg2 <= arg1;
			arg1 = arg2;
		}
		if (falling) {
			result.add(new IndexedFloat(arg1, arr.length - 1));
		}
		return result;
	}

	/**
	 * Switches the global order to smallest-first just for this sort and then restores it. A
	 * temporary order set through setTempSortOrder still takes precedence.
	 */
	public static ArrayList<IndexedFloat> getLocalMinsValueSorted(final float[] arr, final float tolerance) {
		final ArrayList<IndexedFloat> result = getLocalMins(arr);
		if (result.size() == 0) {
			return result;
		}
		final int savedSortOrder = IndexedFloat.sortOrder;
		IndexedFloat.sortOrder = IndexedFloat.SO_SMALLEST_VALUE_FIRST;
		Collections.sort(result);
		IndexedFloat.sortOrder = savedSortOrder;
		final float th = result.get(0).value * tolerance;
		final ArrayList<IndexedFloat> cropped = new ArrayList<IndexedFloat>();
		for (final IndexedFloat f : result) {
			if (f.value > th) {
				break;
			}
			cropped.add(f);
		}
		return cropped;
	}

	/**
	 * Sums each row over columns [iLeft, iLeft + width) clipped to the row width. With width 10,
	 * iLeft -2 and width 5 give columns 0..2. If left is not below right, every sum is 0.
	 */
	public static float[] getHorBandSums(final float[][] data, final int iLeft, final int width) {
		final int imgHeight = data.length;
		final int imgWidth = data[0].length;
		int right = iLeft + width;
		if (right >= imgWidth) {
			right = imgWidth;
		}
		int left = iLeft;
		if (left < 0) {
			left = 0;
		}
		if (left >= imgWidth) {
			left = imgWidth;
		}
		final float[] sums = new float[imgHeight];
		for (int iLine = 0; iLine < imgHeight; ++iLine) {
			float sum = 0;
			final float[] line = data[iLine];
			for (int iCol = left; iCol < right; ++iCol) {
				sum += line[iCol];
			}
			sums[iLine] = sum;
		}
		return sums;
	}

	/**
	 * intersect keeps in arr1 only the items arr2 contains, changing arr1 and returning it.
	 * intersected runs the same step on a new IntList built from arr1.
	 */
	public static IntList intersected(final IntList arr1, final IntList arr2) {
		return intersect(new IntList(arr1), arr2);
	}

	public static IntList intersect(final IntList arr1, final IntList arr2) {
		for (int i = arr1.size() - 1; i >= 0; --i) {
			if (!arr2.contains(arr1.get(i))) {
				arr1.remove(i);
			}
		}
		return arr1;
	}

	/**
	 * unite appends arr2's items that arr1 lacks, in arr2's order, changing and returning arr1.
	 * Because it checks arr1 after each append, a value repeated in arr2 is added once. united
	 * works on a new IntList built from arr1.
	 */
	public static IntList united(final IntList arr1, final IntList arr2) {
		return unite(new IntList(arr1), arr2);
	}

	public static IntList unite(final IntList arr1, final IntList arr2) {
		for (int i = 0; i < arr2.size(); ++i) {
			final int item = arr2.get(i);
			if (!arr1.contains(item)) {
				arr1.add(item);
			}
		}
		return arr1;
	}

	/**
	 * Maps each value to its position in arr, so every value must lie in 0..iMax. Values absent
	 * from arr map to arr.size(), and for repeats the last position wins. For iMax 4 and arr
	 * {3,1}, the result is [2,1,2,0,2].
	 */
	public static int[] backIndices(final int iMax, final IntList arr) {
		final int[] result = new int[iMax + 1];
		Arrays.fill(result, arr.size());
		for (int i = 0; i < arr.size(); ++i) {
			result[arr.get(i)] = i;
		}
		return result;
	}

	/**
	 * Averages the red, green and blue bytes of each pixel's getRGB value, ignoring alpha, with
	 * truncating long division. An image with zero pixels fails on the division by npixels.
	 */
	public static Color getMeanColor(final BufferedImage img) {
		if (img == null) {
			return null;
		}
		long sumR = 0;
		long sumG = 0;
		long sumB = 0;
		for (int i = 0; i < img.getWidth(); ++i) {
			for (int j = 0; j < img.getHeight(); ++j) {
				final int c = img.getRGB(i, j);
				final int r = (c >> 16) & 0xFF;
				final int g = (c >> 8) & 0xFF;
				final int b = c & 0xFF;
				sumR += r;
				sumG += g;
				sumB += b;
			}
		}
		final int npixels = img.getWidth() * img.getHeight();
		final long meanR = sumR / npixels;
		final long meanG = sumG / npixels;
		final long meanB = sumB / npixels;
		final Color meanColor = new Color((int) meanR, (int) meanG, (int) meanB);
		return meanColor;
	}
}
