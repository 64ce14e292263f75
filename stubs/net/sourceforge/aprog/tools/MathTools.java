/*
 * Stand-in for net.sourceforge.aprog.tools.MathTools, written from this project's calls.
 */
package net.sourceforge.aprog.tools;

/**
 * Mathematical helpers.
 */
public final class MathTools {

    private MathTools() {
        throw new IllegalInstantiationException();
    }

    /**
     * @return <code>n!</code>
     */
    public static long factorial(final int n) {
        long result = 1L;
        for (int i = 2; i <= n; ++i) {
            result *= i;
        }
        return result;
    }

}
