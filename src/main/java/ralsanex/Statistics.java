package ralsanex;

/**
 * Accumulates values and gives their count, sum, mean, variance and range;
 * normalization maps the range [minimum, maximum] onto [0, 1].
 */
public final class Statistics {
	
	private int count;
	
	private double sum;
	
	private double sumOfSquares;
	
	private double minimum;
	
	private double maximum;
	
	public Statistics() {
		this.reset();
	}
	
	public final void addValue(final double value) {
		++this.count;
		this.sum += value;
		this.sumOfSquares += value * value;
		this.minimum = Math.min(this.minimum, value);
		this.maximum = Math.max(this.maximum, value);
	}
	
	public final void reset() {
		this.count = 0;
		this.sum = 0.0;
		this.sumOfSquares = 0.0;
		this.minimum = Double.POSITIVE_INFINITY;
		this.maximum = Double.NEGATIVE_INFINITY;
	}
	
	public final int getCount() {
		return this.count;
	}
	
	public final double getSum() {
		return this.sum;
	}
	
	public final double getSumOfSquares() {
		return this.sumOfSquares;
	}
	
	public final double getMean() {
		return this.sum / this.count;
	}
	
	public final double getMinimum() {
		return this.minimum;
	}
	
	public final double getMaximum() {
		return this.maximum;
	}
	
	/**
	 * @return <code>maximum - minimum</code>
	 */
	public final double getAmplitude() {
		return this.maximum - this.minimum;
	}
	
	/**
	 * @return The population variance: the mean of the squares less the square of the mean
	 */
	public final double getVariance() {
		final double mean = this.getMean();
		
		return this.sumOfSquares / this.count - mean * mean;
	}
	
	/**
	 * @return <code>(value - minimum) / amplitude</code>
	 */
	public final double getNormalizedValue(final double value) {
		return (value - this.minimum) / this.getAmplitude();
	}
	
	/**
	 * @return <code>minimum + normalizedValue * amplitude</code>, the inverse of {@link #getNormalizedValue(double)}
	 */
	public final double getDenormalizedValue(final double normalizedValue) {
		return this.minimum + normalizedValue * this.getAmplitude();
	}
	
}
