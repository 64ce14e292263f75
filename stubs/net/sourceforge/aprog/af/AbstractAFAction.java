/*
 * Stand-in for net.sourceforge.aprog.af.AbstractAFAction, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.af;

import net.sourceforge.aprog.context.Context;

/**
 * An application action, registered in its context under its key (replacing any action already there).
 */
public abstract class AbstractAFAction {

    protected AbstractAFAction(final Context context, final String key) {
        context.set(key, this);
    }

    public abstract void perform();

}
