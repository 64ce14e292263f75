/*
 * Static helpers for permutations of char and int arrays; most work in place and return the same
 * array. Permutations are ranked and unranked through factorial-base digits, or stepped in
 * lexicographic order by finding a pivot, reversing the suffix and swapping, which uses the
 * upper-bound searches below. Two iterables walk every ordering of one array: one by undoing and
 * redoing swaps, one lexicographically.
 */
package ralsanex;

import static java.lang.Math.max;
import static net.sourceforge.aprog.tools.MathTools.factorial;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.sourceforge.aprog.tools.IllegalInstantiationException;

public final class PermutationTools {
	
	private PermutationTools() {
		throw new IllegalInstantiationException();
	}
	
	/**
	 * Converting a special list of numbers (permutation) into an integer in a mixed base.
	 */
	public static final int getPermutationIndex(final char[] data) {
		final char[] sortedData = data.clone();
		Arrays.sort(sortedData);
		
		int result = 0;
		
		for (int i = 0; i < data.length; ++i) {
			// j counts the unused characters smaller than data[i]. For "bca" the ranks are 1, 1
			// and 0, giving 1·2! + 1·1! = 3, the place of "bca" among the orderings of abc.
			final int j = Arrays.binarySearch(sortedData, data[i]);
			result += j * factorial(data.length - 1 - i);
			// Setting the used character to MAX_VALUE and resorting moves it past all unused ones,
			// so later ranks stay correct.
			sortedData[j] = Character.MAX_VALUE;
			Arrays.sort(sortedData);
		}
		
		return result;
	}
	
	public static final char[] permute(final char[] data, final int permutationIndex) {
		// Expects data sorted ascending and inverts getPermutationIndex. The index is wrapped into
		// [0, n!), so -1 selects the last ordering.
		int remainingSubPermutationIndex = permutationIndex % (int) factorial(data.length);
		
		if (remainingSubPermutationIndex < 0) {
			remainingSubPermutationIndex += factorial(data.length);
		}
		
		for (int currentIndex = 0; currentIndex < data.length; ++currentIndex) {
			final int remainingSubPermutationsCount = (int) factorial(data.length - 1 - currentIndex);
			// Each factorial-base digit picks which remaining element moves forward: "abc" with
			// index 3 moves b, then c, giving "bca".
			move(data, currentIndex + remainingSubPermutationIndex / remainingSubPermutationsCount, currentIndex);
			remainingSubPermutationIndex %= remainingSubPermutationsCount;
		}
		
		return data;
	}
	
	public static final char[] nextPermutation(final char[] data) {
		final int permutationIndex = getPermutationIndex(data);
		
		Arrays.sort(data);
		
		// Ranking, sorting and unranking rank + 1 wraps around: "cba" is followed by "abc".
		return permute(data, permutationIndex + 1);
	}
	
	/**
	 * Shifts the elements in between by one to close the gap: [a, b, c, d] with index 3 and
	 * newIndex 1 becomes [a, d, b, c].
	 */
	public static final char[] move(final char[] data, final int index, final int newIndex) {
		final char element = data[index];
		
		if (index < newIndex) {
			System.arraycopy(data, index + 1, data, index, newIndex - index);
		} else {
			System.arraycopy(data, newIndex, data, newIndex + 1, index - newIndex);
		}
		
		data[newIndex] = element;
		
		return data;
	}
	
	/**
	 * The suffix after the rightmost rise is non-increasing, so reversing makes it ascending, and
	 * the upper bound finds the smallest larger element to swap in: [1, 3, 2] becomes [2, 1, 3].
	 * With no rise the array is untouched and null is returned.
	 */
	public static final int[] nextLexicalPermutation(final int[] data) {
		final int i = data.length - 1;
		
		for (int ii = i - 1, iii = i; 0 <= ii; --ii, --iii) {
			if (data[ii] < data[iii]) {
				return swap(data, ii, binarySearch(reverse(data, iii, i), data[ii], iii, i));
			}
		}
		
		return null;
	}
	
	public static final char[] nextLexicalPermutation(final char[] data) {
		final int i = data.length - 1;
		
		for (int ii = i - 1, iii = i; 0 <= ii; --ii, --iii) {
			if (data[ii] < data[iii]) {
				return swap(data, ii, binarySearch(reverse(data, iii, i), data[ii], iii, i));
			}
		}
		
		return null;
	}
	
	public static final char[] reverse(final char[] data, int i, int j) {
		for (; i < j; ++i, --j) {
			swap(data, i, j);
		}
		
		return data;
	}
	
	public static final int[] reverse(final int[] data, int i, int j) {
		for (; i < j; ++i, --j) {
			swap(data, i, j);
		}
		
		return data;
	}
	
	public static final char[] swap(final char[] data, final int i, final int j) {
		char tmp = data[i];
		
		data[i] = data[j];
		data[j] = tmp;
		
		return data;
	}
	
	public static final int[] swap(final int[] data, final int i, final int j) {
		int tmp = data[i];
		
		data[i] = data[j];
		data[j] = tmp;
		
		return data;
	}
	
	/**
	 * Builds an arithmetic run up to last inclusive with step second - first: range(0, 1, 3) gives
	 * [0, 1, 2, 3], and range(0, 1, -1) is empty.
	 */
	public static final int[] range(final int first, final int second, final int last) {
		final int step = second - first;
		final int[] result = new int[max(0, 1 + (last - first) / step)];
		int value = first;
		
		for (int i = 0; i < result.length; ++i, value += step) {
			result[i] = value;
		}
		
		return result;
	}
	
	/**
	 * Requires data[leftMost..rightMost] to be ascending. Returns the first index there whose
	 * value exceeds key, or rightMost + 1.
	 */
	public static final int binarySearch(final int[] data, final int key, final int leftMost, final int rightMost) {
		int l = leftMost;
		int r = rightMost;
		
		while (l <= r) {
			final int m = (l + r) >> 1;
			final int mv = data[m];
			
			if (key < mv) {
				r = m - 1;
			} else {
				l = m + 1;
			}
		}
		
		return l;
	}
	
	/**
	 * @return the previous permutation or null if the specified one was the first one
	 */
	public static final char[] previousLexicalPermutation(final char[] data) {
		final int i = data.length - 1;
		
		for (int ii = i - 1, iii = i; 0 <= ii; --ii, --iii) {
			if (data[ii] > data[iii]) {
				return swap(data, ii, reverseBinarySearch(reverse(data, iii, i), data[ii], iii, i));
			}
		}
		
		return null;
	}
	
	/**
	 * @return the previous permutation or null if it was the first one
	 */
	public static final char[] previousLexicalPermutationSEPA(final char[] data) {
		int k = data.length - 1;
		
		for (;;) {
			if (--k < 0) {
				return null;
			}
			final char key = data[k];
			if (key > data[k + 1]) {
				final int keyIndex = k;
				int i = keyIndex + 1;
				for (int j = data.length; i < --j; ++i) {
					final char tmp = data[i];
					data[i] = data[j];
					data[j] = tmp;
				}
				// The scan always stops, since the old data[keyIndex + 1] was smaller than key.
				for (i = keyIndex + 1; key <= data[i]; ++i) {
					// NOP
				}
				data[keyIndex] = data[i];
				data[i] = key;
				return data;
			}
		}
	}
	
	/**
	 * @return the new permutation or null if the specified one was the last one
	 */
	public static final char[] nextLexicalPermutationSEPA(final char[] data) {
		int k = data.length - 1;
		
		for (;;) {
			if (--k < 0) {
				return null;
			}
			final char key = data[k];
			if (key < data[k + 1]) {
				final int keyIndex = k;
				int i = keyIndex + 1;
				for (int j = data.length; i < --j; ++i) {
					final char tmp = data[i];
					data[i] = data[j];
					data[j] = tmp;
				}
				// The scan always stops because the old data[k + 1] exceeds key. For "acb" the
				// reversal gives "abc", then a swaps with b, giving "bac".
				for (i = keyIndex + 1; key >= data[i]; ++i) {
					// NOP
				}
				data[keyIndex] = data[i];
				data[i] = key;
				return data;
			}
		}
	}
	
	private static final int binarySearch(final char[] data, final char key, final int leftMost, final int rightMost) {
		int l = leftMost;
		int r = rightMost;
		
		while (l <= r) {
			final int m = (l + r) >> 1;
			final char mv = data[m];
			
			if (key < mv) {
				r = m - 1;
			} else {
				l = m + 1;
			}
		}
		
		return l;
	}
	
	/**
	 * Counterpart of binarySearch for a descending range: returns the first index whose value is
	 * below key.
	 */
	private static final int reverseBinarySearch(final char[] data, final char key, final int leftMost, final int rightMost) {
		int l = leftMost;
		int r = rightMost;
		
		while (l <= r) {
			final int m = (l + r) >> 1;
			final char mv = data[m];
			
			if (key > mv) {
				r = m - 1;
			} else {
				l = m + 1;
			}
		}
		
		return l;
	}
	
	/**
	 * Permutes the caller's own array in place, and each next returns that same array. Calling
	 * hasNext already rearranges it, so copy each ordering to keep it.
	 */
	public static final class CharArrayPermutations implements Iterable<char[]> {
		
		private final char[] data;
		
		public CharArrayPermutations(final char... data) {
			this.data = data;
		}
		
		@Override
		public final Iterator<char[]> iterator() {
			final char[] data = this.data;
			
			return new Iterator<char[]>() {
				
				private final char[] permutation = data;
				
				private final int lastIndex = this.permutation.length - 1;
				
				// chosenIndices[k] is the index swapped into position k, and it starts as the
				// identity. For "abc" the orders are abc, acb, bac, bca, cba, cab.
				private final int[] chosenIndices = range(0, 1, this.permutation.length - 2);
				
				private int chosenCount = this.chosenIndices.length;
				
				// true lets the first next return the input unchanged; null means the following
				// ordering is not yet made.
				private Boolean hasNext = true;
				
				@Override
				public final boolean hasNext() {
					if (this.hasNext != null) {
						return this.hasNext;
					}
					
					if (0 < this.chosenCount) {
						int chosenIndex;
						
						// Undoes the latest swaps, popping each position whose choice already
						// reached the last index.
						do {
							chosenIndex = this.chosenIndices[--this.chosenCount];
							swap(this.permutation, this.chosenCount, chosenIndex);
						} while (chosenIndex == this.lastIndex && 0 < this.chosenCount);
						
						// Advances that choice and resets deeper positions to the identity. When
						// nothing is left to advance, every swap has been undone, so the array is
						// back in its original order.
						if (chosenIndex < this.lastIndex) {
							swap(this.permutation, this.chosenCount, ++chosenIndex);
							this.chosenIndices[this.chosenCount++] = chosenIndex;
							
							while (this.chosenCount < this.permutation.length - 1) {
								this.chosenIndices[this.chosenCount] = this.chosenCount++;
							}
						}
						
						this.hasNext = 0 < this.chosenCount;
					} else {
						this.hasNext = false;
					}
					
					return this.hasNext;
				}
				
				@Override
				public final char[] next() {
					if (!this.hasNext()) {
						throw new NoSuchElementException();
					}
					
					this.hasNext = null;
					
					return this.permutation;
				}
				
				@Override
				public final void remove() {
					throw new UnsupportedOperationException("Not supported.");
				}
				
			};
		}
		
	}
	
	/**
	 * Yields the given order and then each lexicographically later one, so only ascending input
	 * covers every ordering.
	 */
	public static final class CharArrayLexicalPermutations implements Iterable<char[]> {
		
		private final char[] data;
		
		public CharArrayLexicalPermutations(final char... data) {
			this.data = data;
		}
		
		@Override
		public final Iterator<char[]> iterator() {
			final char[] data = this.data;
			
			return new Iterator<char[]>() {
				
				private final char[] permutation = data;
				
				private Boolean hasNext = true;
				
				@Override
				public final boolean hasNext() {
					if (this.hasNext == null) {
						this.hasNext = nextLexicalPermutation(this.permutation) != null;
					}
					
					return this.hasNext;
				}
				
				@Override
				public final char[] next() {
					if (!this.hasNext()) {
						throw new NoSuchElementException();
					}
					
					this.hasNext = null;
					
					return this.permutation;
				}
				
				@Override
				public final void remove() {
					throw new UnsupportedOperationException("Not supported.");
				}
				
			};
		}
		
	}
	
}
