/*
 * Adds geometric features to each cell of the shared sequence when run as a context-server task.
 * Both features are computed from a cell's contour pixel indices, with each index split into X =
 * index / width and Y = index % width. execute registers the features along with two
 * sub-properties that expose the centroid's components, then updates "sequence.timestamp" so that
 * listeners on that variable refresh.
 */
package torlara;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

import ralsanex.Statistics;
import ralsanex.RalsaNexTools;

public final class CellFeatureLoader implements ContextServer.Task<String> {

    private static final long serialVersionUID = -4273080519773341271L;

    public static final class AreaFeature extends Sequence.Frame.Cell.Property.Abstract<double[]> {

        public AreaFeature() {
            super("area");
        }

        @Override
        protected final double[] computeObject(Sequence.Frame.Cell cell) {
            final Sequence sequence = cell.getFrame().getSequence();
            final int width = sequence.getWidth();
            double area = 0, Xp = Double.NaN, Yp = Double.NaN;

            // Consecutive contour points are paired. The first point only seeds Xp and Yp, because
            // NaN marks that there is no previous point yet.
            for (int contourPixelIndex : cell.getContour()) {
                // The integer division happens before the result is widened to double, so with
                // width 10, index 23 gives X = 2 and Y = 3.
                final double X = contourPixelIndex / width, Y = contourPixelIndex % width;

                if (!Double.isNaN(Xp)) {
                    area += RalsaNexTools.crossProduct(Xp, Yp, X, Y);
                }

                Xp = X;
                Yp = Y;
            }

            // Closes the polygon with the edge from the last point back to the first. Indexing
            // element 0 requires a non-empty contour.
            final int contourPixelIndex = cell.getContour()[0];
            area += RalsaNexTools.crossProduct(Xp, Yp, contourPixelIndex / width, contourPixelIndex % width);

            return new double[] { area };
        }
    }

    public static final class CentroidFeature extends Sequence.Frame.Cell.Property.Abstract<double[]> {

        public CentroidFeature() {
            super("centroid");
        }

        @Override
        protected final double[] computeObject(Sequence.Frame.Cell cell) {
            final Sequence sequence = cell.getFrame().getSequence();
            final int width = sequence.getWidth();
            final Statistics xStatistics = new Statistics(), yStatistics = new Statistics();

            // The means are taken over contour pixels only, not interior pixels.
            for (int contourPixelIndex : cell.getContour()) {
                xStatistics.addValue(contourPixelIndex / width);
                yStatistics.addValue(contourPixelIndex % width);
            }

            // The full statistics objects are kept in the cell's data under these keys, alongside
            // the returned means.
            cell.getData().put("x.statistics", xStatistics);
            cell.getData().put("y.statistics", yStatistics);

            return new double[] { xStatistics.getMean(), yStatistics.getMean() };
        }
    }

    @Override
    public final String execute(Context context) {
        final Sequence sequence = (Sequence) context.get("sequence");

        sequence.addCellProperty(new CentroidFeature());
        // These sub-properties expose elements 0 and 1 of the centroid array under the names "x"
        // and "y".
        sequence.addCellProperty(new Sequence.Frame.Cell.Property.SubProperty("centroid", "x", 0));
        sequence.addCellProperty(new Sequence.Frame.Cell.Property.SubProperty("centroid", "y", 1));
        sequence.addCellProperty(new AreaFeature());

        // Updating the timestamp notifies its listeners, such as a CellLabeler, which then
        // relabels every cell.
        context.set("sequence.timestamp", System.currentTimeMillis());

        return "Ok";
    }

    public static final void main(String[] arguments) {
        // Sends this task to a context server on local port 2338 and prints the reply.
        Tools.debugPrint(ContextServer.execute("localhost", 2338, CellFeatureLoader.class));
    }
}
