/*
 * Stand-in for net.sourceforge.aprog.tools.Tools, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static helpers used throughout the project.
 */
public final class Tools {

    private Tools() {
        throw new IllegalInstantiationException();
    }

    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * @param depth 0 is the method calling this one
     */
    private static StackWalker.StackFrame getFrame(final int depth) {
        return STACK_WALKER.walk(frames -> frames.skip(depth + 1L).findFirst().orElseThrow());
    }

    /**
     * Prints the caller (class.method(file:line)) and the arguments to standard error.
     */
    public static void debugPrint(final Object... objects) {
        final StackWalker.StackFrame caller = getFrame(1);
        final StringBuilder line = new StringBuilder(caller.getClassName() + "." + caller.getMethodName()
                + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")");
        for (final Object object : objects) {
            line.append(' ').append(object instanceof Object[] ? Arrays.deepToString((Object[]) object) : object);
        }
        System.err.println(line);
    }

    /**
     * Does nothing with its arguments: marks them as deliberately unused.
     */
    public static void ignore(final Object... objects) {
        // Deliberately left empty
    }

    /**
     * @return <code>cause</code> itself if it is a runtime exception, else a runtime exception wrapping it
     */
    public static RuntimeException unchecked(final Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }

    /**
     * @return A class-path resource, else the file of that path, else <code>null</code>
     */
    public static InputStream getResourceAsStream(final String resourcePath) {
        final InputStream result = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
        if (result != null) {
            return result;
        }
        try {
            return new FileInputStream(new File(resourcePath));
        } catch (final FileNotFoundException exception) {
            return null;
        }
    }

    /**
     * @return <code>object</code> as a <code>cls</code>, or <code>null</code> if it is not an instance of it
     */
    public static <T> T cast(final Class<T> cls, final Object object) {
        return cls.isInstance(object) ? cls.cast(object) : null;
    }

    /**
     * @return The package path of the class calling this method, ending with '/'
     */
    public static String getThisPackagePath() {
        return getPackagePath(getFrame(1).getDeclaringClass());
    }

    /**
     * @return The package path of <code>cls</code>, ending with '/' (for instance "ralsanex/ui/")
     */
    public static String getPackagePath(final Class<?> cls) {
        return cls.getPackage().getName().replace('.', '/') + '/';
    }

    @SafeVarargs
    public static <T> T[] array(final T... array) {
        return array;
    }

    /**
     * @return A new array holding the elements of <code>array1</code> followed by those of <code>array2</code>
     */
    @SafeVarargs
    public static <T> T[] append(final T[] array1, final T... array2) {
        final T[] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * Null-safe equality.
     */
    public static boolean equals(final Object object1, final Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * @return The logger named after the calling method
     */
    public static Logger getLoggerForThisMethod() {
        final StackWalker.StackFrame caller = getFrame(1);
        return Logger.getLogger(caller.getClassName() + "." + caller.getMethodName());
    }

    /**
     * @return The class of the method calling the method that calls this one
     */
    public static Class<?> getCallerClass() {
        return getFrame(2).getDeclaringClass();
    }

    /**
     * @return The name of the method calling the method that calls this one
     */
    public static String getCallerMethodName() {
        return getFrame(2).getMethodName();
    }

    @SafeVarargs
    public static <T> Set<T> set(final T... elements) {
        return new LinkedHashSet<T>(Arrays.asList(elements));
    }

    /**
     * Invokes the public method <code>methodName</code> of <code>objectOrClass</code> (a static one when it is a
     * {@link Class}) that accepts <code>arguments</code>; boxed arguments match primitive parameters.
     *
     * @return The method's result
     */
    public static Object invoke(final Object objectOrClass, final String methodName, final Object... arguments) {
        final boolean isStatic = objectOrClass instanceof Class<?>;
        final Class<?> cls = isStatic ? (Class<?>) objectOrClass : objectOrClass.getClass();
        for (final Method method : cls.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) == isStatic
                    && accepts(method, arguments)) {
                try {
                    return method.invoke(isStatic ? null : objectOrClass, arguments);
                } catch (final InvocationTargetException exception) {
                    throw unchecked(exception.getCause());
                } catch (final IllegalAccessException exception) {
                    throw unchecked(exception);
                }
            }
        }
        throw new IllegalArgumentException("No method " + cls.getName() + "." + methodName + Arrays.toString(arguments));
    }

    private static boolean accepts(final Method method, final Object[] arguments) {
        final Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; ++i) {
            final Class<?> type = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            if (arguments[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(arguments[i])) {
                return false;
            }
        }
        return true;
    }

}
