/*
 * Stand-in for net.sourceforge.aprog.context.Context, written from this project's calls.
 */
package net.sourceforge.aprog.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.events.Variable;

/**
 * A thread-safe set of named variables shared by the parts of an application.
 */
public final class Context {

    private final Map<String, Variable<?>> variables = new ConcurrentHashMap<String, Variable<?>>();

    /**
     * @return The value of the variable <code>name</code>, or <code>null</code> if there is none
     */
    public final Object get(final String name) {
        final Variable<?> variable = this.variables.get(name);
        return variable == null ? null : variable.getValue();
    }

    /**
     * Sets the value of the variable <code>name</code>, creating the variable when it is missing.
     */
    @SuppressWarnings("unchecked")
    public final void set(final String name, final Object value) {
        ((Variable<Object>) this.variables.computeIfAbsent(name,
                key -> new AtomicVariable<Object>(Object.class, key, null))).setValue(value);
    }

    /**
     * @return The variable <code>name</code>, or <code>null</code> if there is none
     */
    @SuppressWarnings("unchecked")
    public final <T> Variable<T> getVariable(final String name) {
        return (Variable<T>) this.variables.get(name);
    }

    /**
     * Puts <code>variable</code> under its name, replacing any variable of that name.
     */
    public final void putVariable(final Variable<?> variable) {
        this.variables.put(variable.getName(), variable);
    }

}
