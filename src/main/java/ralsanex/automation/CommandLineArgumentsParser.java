/*
 * Turns command-line arguments given as key-value pairs into a map kept in argument order, and
 * reads values back either as strings or as integer ranges, with a default when a key is absent.
 */
package ralsanex.automation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CommandLineArgumentsParser {

    private final Map<String, String> map;

    public CommandLineArgumentsParser(final String... arguments) {
        this.map = toMap(arguments);
    }

    public final String get(final String key, final String defaultValue) {
        final String valueRepresentation = this.map.get(key);

        return valueRepresentation != null ? valueRepresentation : defaultValue;
    }

    /**
     * A value is read as first, first:last or first:step:last; e.g. "5" gives [5], "3:1" gives [3,
     * 2, 1] since the step becomes -1 when last is below first, and "0:2:6" gives [0, 2, 4, 6].
     * Any other count of parts keeps only the first number, and a missing key returns the default
     * array as given.
     */
    public final int[] get(final String key, final int... defaultValue) {
        final String valueRepresentation = this.map.get(key);

        if (valueRepresentation == null) {
            return defaultValue;
        }

        final String[] rangeParameters = valueRepresentation.split(":");
        final int first = Integer.parseInt(rangeParameters[0]);
        final int step;
        final int last;

        if (rangeParameters.length == 2) {
            last = Integer.parseInt(rangeParameters[1]);
            step = first <= last ? 1 : -1;
        } else if (rangeParameters.length == 3) {
            step = Integer.parseInt(rangeParameters[1]);
            last = Integer.parseInt(rangeParameters[2]);
        } else {
            step = 1;
            last = first;
        }

        return toIntArray(newRange(first, step, last));
    }

    /**
     * @param commandLineArguments E.g. {@code [-a, a, -b, b]}
     * @return E.g. {@code {-a=a, -b=b}}
     */
    public static final Map<String, String> toMap(final String[] commandLineArguments) {
        final Map<String, String> result = new LinkedHashMap<String, String>();

        // Elements at even positions are keys and the ones after them their values, so the
        // arguments must come in pairs; a repeated key keeps its last value.
        for (int i = 0; i < commandLineArguments.length; i += 2) {
            result.put(commandLineArguments[i], commandLineArguments[i + 1]);
        }

        return result;
    }

    /**
     * @param first
     * @param step
     * @param last E.g. {@code (-1, 1, 1)}
     * @return E.g. {@code [-1, 0, 1]}
     */
    public static final List<Integer> newRange(final int first, final int step, final int last) {
        final List<Integer> resultBuilder = new ArrayList<Integer>();

        // The direction of the bound check comes from comparing first and last, not from the sign
        // of step, and last is included only when the steps land on it; e.g. (0, 2, 5) gives [0,
        // 2, 4].
        for (int i = first; first <= last ? i <= last : last <= i; i += step) {
            resultBuilder.add(i);
        }

        return resultBuilder;
    }

    /**
     * @param resultBuilder
     * @return E.g. {@code [1, 2]}
     */
    public static final int[] toIntArray(final List<Integer> resultBuilder) {
        final int[] result = new int[resultBuilder.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = resultBuilder.get(i);
        }

        return result;
    }

    /**
     * @param arguments
     * @param index
     * @param defaultValue
     * @return
     * <ul>
     * <li>{@code defaultValue} if {@code index >= arguments.length}</li>
     * <li>{@code Integer.parseInt(arguments[index])} otherwise if {@code index < arguments.length}</li></ul>
     */
    public static final int parseIfAvailable(final String[] arguments,
            final int index, final int defaultValue) {
        if (index < arguments.length) {
            return Integer.parseInt(arguments[index]);
        }

        return defaultValue;
    }

}
