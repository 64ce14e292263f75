/*
 * Stand-in for net.sourceforge.aprog.tools.IllegalInstantiationException, written from this project's calls.
 */
package net.sourceforge.aprog.tools;

/**
 * Thrown by the private constructors of classes that must not be instantiated.
 */
@SuppressWarnings("serial")
public final class IllegalInstantiationException extends RuntimeException {
    // Deliberately left empty
}
