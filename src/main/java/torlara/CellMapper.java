/*
 * Links each cell of a frame to at most one cell of the next frame, and scores the result against
 * a reference linking. Abstract.evaluate walks the frames in order. For each frame, it maps every
 * cell that passes the filter to null, lets the subclass fill in successors, and copies the result
 * into one accumulated mapping. Greedy picks the cheapest unused pairs under a cost ceiling, with
 * costs built from the centroid and area cell properties. Its task stores the mapping in the
 * sequence data and the mapper in the context, then fires the timestamp.
 */
package torlara;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.Variable;
import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.RalsaNexTools;

/**
 * Cell tracking algorithm.
 */
public interface CellMapper extends Algorithm {

    /**
     * Setter for cell filter.
     */
    public void setCellFilter(CellFilter cellFilter);

    /**
     * Setter for reference mapping.
     */
    public void setReferenceMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> referenceMapping);

    /**
     * Setter for current sequence.
     */
    public void setSequence(Sequence sequence);

    /**
     * Accessor to cost of given cell association.
     */
    public double getAssocitationCost(Sequence.Frame.Cell cell1, Sequence.Frame.Cell cell2);

    /**
     * Computes mappings for given frame cell by cell.
     */
    public Map<Sequence.Frame.Cell, Sequence.Frame.Cell> updateFrameMapping(Sequence.Frame frame, Map<Sequence.Frame.Cell, Sequence.Frame.Cell> frameMapping);

    /**
     * Updates mappings cell by cell.
     */
    public Map<Sequence.Frame.Cell, Sequence.Frame.Cell> updateMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping);

    public static final class Debugger extends JPanel {

        private final Context context;
        private final JTable table;

        public static final class Task implements ContextServer.Task<String> {

            private static final long serialVersionUID = -7447152897767395205L;

            @Override
            public final String execute(final Context context) {
                try {
                    // invokeAndWait builds and shows the window on the Swing event thread and
                    // blocks until that is done. Any failure is printed and reported as "KO".
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public final void run() {
                            final JFrame debuggerFrame = new JFrame("Mapper debugger");

                            debuggerFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                            debuggerFrame.add(new Debugger(context), BorderLayout.CENTER);
                            SwingTools.packAndCenter(debuggerFrame).setVisible(true);
                        }
                    });

                    return "OK";
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return "KO";
                }
            }

            public static final void main(String[] arguments) {
                Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
            }
        }

        public Debugger(final Context context) {
            super(new BorderLayout());

            this.context = context;
            this.table = new JTable();

            ImageViewer imageViewer = (ImageViewer) context.get("imageViewer");

            add(SwingTools.scrollable(this.table), BorderLayout.CENTER);

            // When no frame index is set yet, it starts from the image viewer's current index. In
            // that case the context must hold an "imageViewer".
            if (context.get("frameIndex") == null) {
                context.set("frameIndex", imageViewer.getImageIndex());
            }

            final Variable<Integer> frameIndexVariable = context.getVariable("frameIndex");

            frameIndexVariable.addListener(new Variable.Listener<Integer>() {

                @Override
                public final void valueChanged(Variable.ValueChangedEvent<Integer, ?> event) {
                    // Once the panel's window has been disposed, the next change removes this
                    // listener; until then, each change prints its event.
                    if (!Debugger.this.isDisplayable()) {
                        frameIndexVariable.removeListener(this);
                    } else {
                        final CellMapper mapper = (CellMapper) context.get("mapper");
                        final Sequence sequence = (Sequence) context.get("sequence");

                        Tools.debugPrint(event);
                    }
                }
            });
        }
    }

    /**
     * Greedy cell tracking algorithm.
     */
    public static final class Greedy extends Abstract {

        /**
         * A candidate link from a cell of the current frame to a cell of the next frame, together
         * with its cost.
         */
        private static final class Association implements Comparable<Association> {

            private final Sequence.Frame.Cell cell1, cell2;
            private final double cost;

            Association(Sequence.Frame.Cell cell1, Sequence.Frame.Cell cell2, double cost) {
                this.cell1 = cell1;
                this.cell2 = cell2;
                this.cost = cost;
            }

            public final Sequence.Frame.Cell getCell1() {
                return this.cell1;
            }

            public final Sequence.Frame.Cell getCell2() {
                return this.cell2;
            }

            public final double getCost() {
                return this.cost;
            }

            /**
             * Orders by cost, then by the first cell's index in its frame, then by the second
             * cell's index, so pairs with equal costs still sort in a fixed order.
             */
            @Override
            public final int compareTo(Association that) {
                int result = Double.compare(this.cost, that.cost);

                if (result == 0) {
                    result = this.cell1.getIndexInFrame() - that.cell1.getIndexInFrame();
                }

                if (result == 0) {
                    result = this.cell2.getIndexInFrame() - that.cell2.getIndexInFrame();
                }

                return result;
            }
        }

        public static final class Task implements ContextServer.Task<String> {

            private static final long serialVersionUID = -8165754210021996968L;

            @Override
            public final String execute(Context context) {
                // The sequence must already carry the "centroid" and "area" properties, because
                // getAssocitationCost reads them.
                final Sequence sequence = (Sequence) context.get("sequence");
                final CellMapper mapper = new Greedy();

                mapper.setSequence(sequence);
                // Fills the mapper's internal mapping. With no reference mapping set, the returned
                // score is always 0.
                mapper.evaluate();

                // Copies the result into a fresh map stored under "mapping", where
                // CellLabeler.updateSmartIds reads it.
                sequence.getData().put("mapping", mapper.updateMapping(new LinkedHashMap<Sequence.Frame.Cell, Sequence.Frame.Cell>()));
                RalsaNexTools.set(context, CellMapper.class, "mapper", mapper);

                // Firing the timestamp makes listeners, such as the labeler, recompute using the
                // new mapping.
                context.set("sequence.timestamp", System.currentTimeMillis());

                return "OK";
            }

            public static final void main(String[] arguments) {
                Tools.debugPrint(ContextServer.execute("localhost", 2338, Task.class));
            }
        }

        @Override
        protected final void updateFrameMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> frameMapping) {
            // The frame is taken from the first key, so an empty map, where no cell passed the
            // filter, leaves nothing to do.
            if (frameMapping.isEmpty()) {
                return;
            }

            final Sequence.Frame frame = frameMapping.keySet().iterator().next().getFrame();
            final Sequence sequence = frame.getSequence();
            final int nextFrameIndex = frame.getIndexInSequence() + 1;

            // In the last frame there is no next frame, so every cell keeps null as its successor.
            if (nextFrameIndex >= sequence.getFrameCount()) {
                return;
            } else {
                // Every filtered cell is paired with every cell of the next frame; the next frame
                // is not filtered. The n × n size is only a capacity hint.
                final List<Association> associations = new ArrayList<Association>(frameMapping.size() * frameMapping.size());
                final Sequence.Frame nextFrame = sequence.getFrame(nextFrameIndex);
                // Flags indexed by each cell's index in its frame record which cells are already
                // linked, so no cell is used twice on either side.
                final boolean[] cells1 = new boolean[frame.getCellCount()];
                final boolean[] cells2 = new boolean[nextFrame.getCellCount()];

                for (Sequence.Frame.Cell cell1 : frameMapping.keySet()) {
                    for (Sequence.Frame.Cell cell2 : nextFrame.getCells()) {
                        associations.add(new Association(cell1, cell2, getAssocitationCost(cell1, cell2)));
                    }
                }

                Collections.sort(associations);

                // With the default bounds of 0 to infinity and a normalized value of 1, the
                // ceiling is 0 + 1 × infinity = infinity, so every pair qualifies. A normalized
                // value of 0 gives 0 × infinity = NaN, and since cost <= NaN is false, no pair is
                // accepted.
                final double maximumAssociationCost = getParameters().get("maximumAssociationCost").getDenormalizedValue();

                // Walking the pairs cheapest first gives each cell its cheapest free partner.
                // Example: with costs A1-B1 1.0, A2-B1 1.5, A1-B2 2.0 and A2-B2 3.0, A1-B1 is
                // accepted, A2-B1 and A1-B2 are skipped because B1 and A1 are taken, and then
                // A2-B2 is accepted.
                for (Association association : associations) {
                    final int cell1Index = association.getCell1().getIndexInFrame(),
                            cell2Index = association.getCell2().getIndexInFrame();

                    if ((association.getCost() <= maximumAssociationCost)
                            && !cells1[cell1Index] && !cells2[cell2Index]) {
                        cells1[cell1Index] = true;
                        cells2[cell2Index] = true;
                        frameMapping.put(association.getCell1(), association.getCell2());
                    }
                }
            }
        }
    }

    /**
     * Basic implementation for cell trackers.
     */
    public static abstract class Abstract extends Algorithm.Abstract implements CellMapper {

        private CellFilter cellFilter;
        private Map<Sequence.Frame.Cell, Sequence.Frame.Cell> referenceMapping;
        /**
         * Must be set before evaluate runs, since evaluate reads its frames.
         */
        private Sequence sequence;
        /**
         * Accumulated links of every frame from the last evaluate run. Cells without a successor
         * map to null.
         */
        private final Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping = new LinkedHashMap<Sequence.Frame.Cell, Sequence.Frame.Cell>();

        protected Abstract() {
            // Every mapper gets a "maximumAssociationCost" parameter ranging from 0 to infinity,
            // set by default to its maximum.
            this.getParameters().put("maximumAssociationCost", new Parameter.DefaultImplementation().setBounds(0, Double.POSITIVE_INFINITY).setNormalizedValue(1));
        }

        @Override
        public final double evaluate() {
            final long t0 = System.currentTimeMillis();
            // Progress runs from frame index 0 to the last frame index.
            final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Mapping", null, 0, this.sequence.getFrameCount() - 1);
            int totalErrorCount = 0;
            // One frame map is reused for every frame. putAll copies its entries out, so clearing
            // it for the next frame leaves the accumulated mapping intact.
            final Map<Sequence.Frame.Cell, Sequence.Frame.Cell> frameMapping = new LinkedHashMap<Sequence.Frame.Cell, Sequence.Frame.Cell>();

            this.mapping.clear();

            for (Sequence.Frame frame : this.sequence.getFrames()) {
                frameMapping.clear();
                this.mapping.putAll(updateFrameMapping(frame, frameMapping));

                if (this.referenceMapping != null) {
                    int errorCountInFrame = 0;

                    for (Map.Entry<Sequence.Frame.Cell, Sequence.Frame.Cell> association : frameMapping.entrySet()) {
                        // Successors are compared by identity with the reference. A cell left at
                        // null counts as an error unless the reference also gives it no successor.
                        if (this.referenceMapping.get(association.getKey()) != association.getValue()) {
                            ++errorCountInFrame;
                        }
                    }

                    totalErrorCount += errorCountInFrame;
                }

                progressMonitor.setProgress(frame.getIndexInSequence());
            }

            Tools.debugPrint("Mapping done in", System.currentTimeMillis() - t0, "ms");

            // The score is the number of mismatched links, or 0 when there is no reference, so
            // lower is better.
            return totalErrorCount;
        }

        @Override
        public final Map<Sequence.Frame.Cell, Sequence.Frame.Cell> updateFrameMapping(Sequence.Frame frame, Map<Sequence.Frame.Cell, Sequence.Frame.Cell> frameMapping) {
            // A null filter accepts every cell. Cells that the filter rejects are absent from the
            // result, rather than mapped to null.
            for (Sequence.Frame.Cell cell1 : frame.getCells()) {
                if ((this.cellFilter == null) || this.cellFilter.accept(cell1)) {
                    frameMapping.put(cell1, null);
                }
            }

            updateFrameMapping(frameMapping);

            return frameMapping;
        }

        @Override
        public final void setCellFilter(CellFilter cellFilter) {
            this.cellFilter = cellFilter;
        }

        @Override
        public final void setReferenceMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> referenceMapping) {
            this.referenceMapping = referenceMapping;
        }

        @Override
        public final void setSequence(Sequence sequence) {
            this.sequence = sequence;
        }

        @Override
        public final Map<Sequence.Frame.Cell, Sequence.Frame.Cell> updateMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> mapping) {
            // Adds the last evaluate run's links to the caller's map, overwriting entries for the
            // same cells, and returns that map.
            mapping.putAll(this.mapping);

            return mapping;
        }

        @Override
        public final double getAssocitationCost(Sequence.Frame.Cell cell1, Sequence.Frame.Cell cell2) {
            // The cost is the squared centroid distance divided by the first cell's area, so the
            // same displacement costs less for a larger cell. Both properties must be registered
            // on the sequence.
            final Sequence.Frame.Cell.Property<double[]> centroid = cell1.getFrame().getSequence().getCellProperty("centroid"),
                    area = cell1.getFrame().getSequence().getCellProperty("area");
            final double[] centroid1 = centroid.getObject(cell1), centroid2 = centroid.getObject(cell2);

            return RalsaNexTools.squaredDistance(centroid1[0], centroid1[1], centroid2[0], centroid2[1]) / area.getValue(cell1);
        }

        /**
         * Subclasses set the next-frame successor for keys of the given map, which are the
         * filtered cells of one frame, or leave the value null.
         */
        protected abstract void updateFrameMapping(Map<Sequence.Frame.Cell, Sequence.Frame.Cell> frameMapping);
    }

    public static interface CellFilter {

        /**
         * Returns whether the cell is included as a source of links.
         */
        public boolean accept(Sequence.Frame.Cell cell);
    }
}
