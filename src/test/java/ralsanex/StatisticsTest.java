/*
 * Checks Statistics on small hand-picked samples: count, mean, range and normalization; sums,
 * extremes and population variance; reset; and an infinite value. Each test builds its accumulator
 * with newStatistics, which passes the values to addValue in the given order.
 */
package ralsanex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public final class StatisticsTest {
	
	@Test
	public final void testMinMaxNormalization() {
		final Statistics statistics = newStatistics(0.0, 1.0, 2.0, 9.0);
		
		assertEquals(4, statistics.getCount());
		// The values sum to 12, so the mean is 12 / 4 = 3; the amplitude is 9 - 0 = 9.
		assertEquals(3.0, statistics.getMean(), 0.0);
		assertEquals(9.0, statistics.getAmplitude(), 0.0);
		// The mean and the range midpoint differ, as the comments of the callers say
		assertEquals(1.0 / 3.0, statistics.getNormalizedValue(statistics.getMean()), 1E-12);
		// The midpoint of [0, 9] maps to exactly one half.
		assertEquals(0.5, statistics.getNormalizedValue(4.5), 0.0);
		assertEquals(0.0, statistics.getNormalizedValue(0.0), 0.0);
		assertEquals(1.0, statistics.getNormalizedValue(9.0), 0.0);
		assertEquals(7.0, statistics.getDenormalizedValue(statistics.getNormalizedValue(7.0)), 1E-12);
	}
	
	@Test
	public final void testVarianceAndSums() {
		final Statistics statistics = newStatistics(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0);
		
		assertEquals(40.0, statistics.getSum(), 0.0);
		assertEquals(232.0, statistics.getSumOfSquares(), 0.0);
		// The mean is 40 / 8 = 5 and the mean of the squares is 232 / 8 = 29, so the variance is
		// 29 - 25 = 4.
		assertEquals(4.0, statistics.getVariance(), 1E-12);
		assertEquals(2.0, statistics.getMinimum(), 0.0);
		assertEquals(9.0, statistics.getMaximum(), 0.0);
	}
	
	@Test
	public final void testReset() {
		final Statistics statistics = newStatistics(-5.0, 100.0);
		
		// reset sets the extremes back to the infinities, so -5 and 100 no longer bound the range;
		// 3 and 4 alone give an amplitude of 1.
		statistics.reset();
		statistics.addValue(3.0);
		statistics.addValue(4.0);
		
		assertEquals(2, statistics.getCount());
		assertEquals(7.0, statistics.getSum(), 0.0);
		assertEquals(3.0, statistics.getMinimum(), 0.0);
		assertEquals(1.0, statistics.getAmplitude(), 0.0);
	}
	
	@Test
	public final void testInfinitePenaltyDominatesTheSum() {
		final Statistics statistics = newStatistics(1.0, Double.POSITIVE_INFINITY);
		
		assertEquals(Double.POSITIVE_INFINITY, statistics.getSum(), 0.0);
		assertEquals(Double.POSITIVE_INFINITY, statistics.getMaximum(), 0.0);
	}
	
	private static final Statistics newStatistics(final double... values) {
		final Statistics result = new Statistics();
		
		for (final double value : values) {
			result.addValue(value);
		}
		
		return result;
	}
	
}
