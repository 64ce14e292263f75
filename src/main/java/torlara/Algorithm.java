package torlara;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracking process.
 */
public interface Algorithm {

    /**
     * Accessor for parameters.
     */
    public abstract Map<String, Parameter> getParameters();

    /**
     * Runs the tracking process to update the tracker result.
     * @return An evaluation score with no particular scale nor direction.
     */
    public abstract double evaluate();

    /**
     * Parameter for tracking process.
     */
    public static interface Parameter {

        /**
         * Sets the minimum and maximum denormalized value.
         */
        public Parameter setBounds(double minimum, double maximum);

        /**
         * Sets the normalized value from 0 to 1.
         */
        public Parameter setNormalizedValue(double normalizedValue);

        /**
         * Accessor for current value, computed as :
         * <pre>
         * minimum + normalizedValue * (maximum - minimum)
         * </pre>
         */
        public double getDenormalizedValue();

        /**
         * Basic implementation for parameters.
         */
        public static final class DefaultImplementation implements Parameter {

            /**
             * The upper bound is kept only as amplitude = maximum - minimum; an infinite maximum
             * gives an infinite amplitude.
             */
            private double minimum, amplitude, denormalizedValue;

            @Override
            public final DefaultImplementation setBounds(double minimum, double maximum) {
                this.minimum = minimum;
                // setBounds does not recompute the current value, so bounds must be set before the
                // normalized value. For example, bounds 2..10 with normalized 0.25 give 2 + 0.25 *
                // 8 = 4.
                this.amplitude = maximum - minimum;

                return this;
            }

            @Override
            public final DefaultImplementation setNormalizedValue(double normalizedValue) {
                // The normalized value is not clamped. With an infinite amplitude, any positive
                // input gives infinity, and 0 gives NaN because 0 * infinity is NaN.
                this.denormalizedValue = this.minimum + normalizedValue * this.amplitude;

                return this;
            }

            @Override
            public final double getDenormalizedValue() {
                return this.denormalizedValue;
            }
        }
    }

    /**
     * Basic implementation for tracking process.
     */
    public static abstract class Abstract implements Algorithm {

        /**
         * Insertion order is kept. The live map is returned, and subclasses add their parameters
         * to it.
         */
        private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

        protected Abstract() {
        }

        @Override
        public final Map<String, Parameter> getParameters() {
            return this.parameters;
        }
    }
}
