/*
 * Keeps text labels on the cells of the shared sequence and rebuilds them whenever the
 * "sequence.timestamp" context variable changes. The task installs a fresh labeler in the
 * "cellLabeler" context variable and copies over the previous labeler's key choices. It then moves
 * the timestamp listener from the old labeler to the new one and fires the timestamp so labels are
 * built at once. On each change, the labeler first derives track ids from the sequence's "mapping"
 * data, then writes "label" and "subLabel" strings into each cell's data.
 */
package torlara;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.events.Variable;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.RalsaNexTools;

/**
 * Sequence event listener maintaining labels for cell properties.
 */
public interface CellLabeler {

    /**
     * Property keys for first label printed on each cell.
     */
    public String[] getLabelKeys();

    /**
     * Setter for property keys for first label printed on each cell.
     */
    public void setLabelKeys(String... labelKeys);

    /**
     * Property keys for second label printed on each cell.
     */
    public String[] getSubLabelKeys();

    /**
     * Setter for property keys for second label printed on each cell.
     */
    public void setSubLabelKeys(String... subLabelKeys);

    /**
     * Updates all cell labels according to current label keys.
     */
    public void relabelAllCells();

    /**
     * Context task for cell labeler.
     */
    public static final class Task implements ContextServer.Task<String> {

        private static final long serialVersionUID = -8847541842203315415L;

        @Override
        public final String execute(Context context) {
            final Variable<CellLabeler> cellLabelerVariable = context.getVariable("cellLabeler");
            final DefaultImplementation cellLabeler = new DefaultImplementation(context);
            final CellLabeler oldCellLabeler;

            // On the first run the variable is created. Later runs replace its value, so code that
            // reads "cellLabeler" afterwards gets the new instance.
            if (cellLabelerVariable == null) {
                context.putVariable(new AtomicVariable<CellLabeler>(CellLabeler.class, "cellLabeler", cellLabeler));
                oldCellLabeler = null;
            } else {
                oldCellLabeler = cellLabelerVariable.getValue();
                cellLabelerVariable.setValue(cellLabeler);
            }

            // This variable is dereferenced below, so a timestamp must already have been set in
            // the context before this task runs.
            final Variable<Long> timestampVariable = context.getVariable("sequence.timestamp");

            if (oldCellLabeler != null) {
                // Detaches the old labeler so that it stops relabeling on timestamp changes. The
                // cast relies on the stored labeler also being a listener, as
                // DefaultImplementation is.
                timestampVariable.removeListener((Variable.Listener<Long>) oldCellLabeler);

                // The key arrays are shared by reference, so the label choices survive a
                // reinstall.
                cellLabeler.setLabelKeys(oldCellLabeler.getLabelKeys());
                cellLabeler.setSubLabelKeys(oldCellLabeler.getSubLabelKeys());
            }

            prependListener(timestampVariable, cellLabeler);

            // Firing the timestamp makes the new labeler build every label right away.
            context.set("sequence.timestamp", System.currentTimeMillis());

            return "Ok";
        }

        /**
         * Moves the listener ahead of all current listeners. The current listeners are first
         * copied into a list, so the variable's own collection is not modified while it is being
         * iterated. All of them are then removed, the new listener is added, and the others are
         * re-added in their previous order.
         */
        public static final <T> void prependListener(Variable<T> variable, Variable.Listener<T> listener) {
            final List<Variable.Listener<T>> listeners = new ArrayList<Variable.Listener<T>>();

            for (Variable.Listener<T> l : variable.getListeners()) {
                listeners.add(l);
            }

            for (Variable.Listener<T> l : listeners) {
                variable.removeListener(l);
            }

            variable.addListener(listener);

            for (Variable.Listener<T> l : listeners) {
                variable.addListener(l);
            }
        }

        public static final void main(String[] arguments) {
            Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
        }
    }

    /**
     * Basic implementation for sequence keeping labels for cell properties.
     */
    public static final class DefaultImplementation implements CellLabeler, Variable.Listener<Long> {

        private final Context context;

        private String[] labelKeys, subLabelKeys;

        public DefaultImplementation(Context context) {
            this.context = context;
            // By default, the first label shows each cell's index in the sequence and the second
            // label is empty.
            this.labelKeys = new String[] { "id" };
            this.subLabelKeys = new String[0];
        }

        @Override
        public final String[] getLabelKeys() {
            return this.labelKeys;
        }

        @Override
        public final void setLabelKeys(String... labelKeys) {
            this.labelKeys = labelKeys;
        }

        @Override
        public final String[] getSubLabelKeys() {
            return this.subLabelKeys;
        }

        @Override
        public final void setSubLabelKeys(String... subLabelKeys) {
            this.subLabelKeys = subLabelKeys;
        }

        @Override
        public final void valueChanged(Variable.ValueChangedEvent<Long, ?> event) {
            // The event's value is ignored; any timestamp change rebuilds every label.
            relabelAllCells();
        }

        @Override
        public final void relabelAllCells() {
            final Sequence sequence = (Sequence) this.context.get("sequence");

            // Smart ids are refreshed before the labels are built, because the "smartId" and
            // "nextId" keys read them from cell data.
            updateSmartIds(sequence);

            for (Sequence.Frame.Cell cell : sequence.getCells()) {
                updateCellLabel(cell, "label", getLabelKeys());
                updateCellLabel(cell, "subLabel", getSubLabelKeys());
            }
        }

        public static final void updateSmartIds(Sequence sequence) {
            // When the sequence data has no "mapping" entry, nothing is written here, and those
            // two keys then render as "null".
            final Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping = (Map<Sequence.Frame.Cell, Sequence.Frame.Cell>) RalsaNexTools.get("mapping", sequence.getData());

            if (mapping != null) {
                // Each cell first gets its own sequence index as smartId. Its nextId is the index
                // of its mapped successor, or 0 when the mapping gives it none.
                for (Sequence.Frame.Cell cell : sequence.getCells()) {
                    cell.getData().put("smartId", cell.getIndexInSequence());
                    final Sequence.Frame.Cell next = mapping.get(cell);
                    cell.getData().put("nextId", next != null ? next.getIndexInSequence() : 0);
                }

                // Each mapped successor inherits its predecessor's smartId. When entries are
                // ordered frame by frame, as the mapper builds them, one id passes down a whole
                // track: if cell 5 maps to 12 and 12 maps to 20, then 5→12 sets 12 to 5, and 12→20
                // then sets 20 to 5.
                for (Map.Entry<Sequence.Frame.Cell, Sequence.Frame.Cell> association : mapping.entrySet()) {
                    if (association.getValue() != null) {
                        association.getValue().getData().put("smartId", association.getKey().getData().get("smartId"));
                    }
                }
            }
        }

        public static final void updateCellLabel(Sequence.Frame.Cell cell, String labelType, String[] labelKeys) {
            final StringBuilder labelBuilder = new StringBuilder();

            // Every part is followed by a space, so the label ends with a trailing space. An empty
            // key array yields an empty string.
            for (String labelKey : labelKeys) {
                labelBuilder.append(getLabel(cell, labelKey)).append(' ');
            }

            cell.getData().put(labelType, labelBuilder.toString());
        }

        public static final String getLabel(Sequence.Frame.Cell cell, String key) {
            if ("id".equals(key)) {
                // "id" is computed directly. The two track keys are read from cell data written by
                // updateSmartIds. Any other key is looked up as a registered property of the
                // cell's sequence.
                return "" + cell.getIndexInSequence();
            } else if ("smartId".equals(key) || "nextId".equals(key)) {
                return "" + cell.getData().get(key);
            } else {
                return "" + cell.getFrame().getSequence().getCellProperty(key).getValue(cell);
            }
        }
    }
}
