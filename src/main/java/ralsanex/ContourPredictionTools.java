/*
 * Predicts where each tracked cell will be in the next frame and stores the results in each cell's
 * data map under "predictedLocation", "predictedContour" and "predictedForceField". One path,
 * predictCellCenterLocations, copies and inflates each contour, builds a displacement field inside
 * it, then twice nudges contours away from neighbors and along the motion background before
 * reducing each contour to its center. The other path, predictCellCenterLocations2, starts from
 * centroids, pushes overlapping discs apart in four passes, then rescales the predicted rows to
 * the next frame's vertical spread; it also records a cavity direction and, when a mask path is
 * stored, a border distance map. Chamfer distance transforms fill a grid from its zero-valued
 * cells outward in increasing distance order. Helpers render distance grids as gray images and
 * interpolate piecewise-linear curves.
 */
package ralsanex;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.tools.IllegalInstantiationException;
import net.sourceforge.aprog.tools.Tools;

public final class ContourPredictionTools {

    /**
     * Queue entry for distanceTransform3: a pixel position plus the tentative distance it had when
     * queued, so the same pixel may be queued again at a lower distance as a separate entry.
     */
    static final class Pixel implements Comparable<Pixel> {

        private final int y;

        private final int x;

        private final double distance;

        public Pixel(final int y, final int x, final double distance) {
            this.y = y;
            this.x = x;
            this.distance = distance;
        }

        public final int getY() {
            return this.y;
        }

        public final int getX() {
            return this.x;
        }

        public final double getDistance() {
            return this.distance;
        }

        @Override
        public final int compareTo(final Pixel that) {
            // Ordering by distance first makes TreeSet.pollFirst return the nearest pending pixel;
            // row and column break ties so entries at equal distance but different positions stay
            // distinct, and only an exact triple repeat is merged.
            int result = Double.compare(this.getDistance(), that.getDistance());

            if (result == 0) {
                result = this.getY() - that.getY();
            }

            if (result == 0) {
                result = this.getX() - that.getX();
            }

            return result;
        }

    }

    /**
     * Holds only static members; the constructor throws so no instance can exist.
     */
    private ContourPredictionTools() {
        throw new IllegalInstantiationException();
    }

    /**
     * Curve returned by RalsaNexTools.extractCurveFromSVGPath from a point list and three numeric
     * arguments; its rows have the double[] shape that interpolate and interpolateInverse take.
     */
    public static final double[][] AREA_MODEL = RalsaNexTools.extractCurveFromSVGPath(
            "97.435897,694.51282" +
            " 32.051283,-105.1282" +
            " 50,-65.38462" +
            " 60.25641,-30.76923" +
            " 30.76923,-32.05128" +
            " 98.71795,-62.82052" +
            " 169.23077,-48.71794" +
            " 334.61538,-43.58975" +
            " 62.82052,-61.53846" +
            " 166.66666,-78.20513",
            220, 1200, 5000);

    /**
     * @param motionBackground
     * <br>Must not be null
     * @return
     * <br>Not null
     */
    public static final double[] getCavityDirection(final BufferedImage motionBackground) {
        // Over every pixel with a nonzero RGB value, returns how far the mean position lies from
        // the center of those pixels' bounding box, per axis. Example: foreground columns 0, 1, 2
        // and 9 give mean 3 and box center 4.5, so result[0] is -1.5, meaning the mass leans left.
        final Statistics xs = new Statistics();
        final Statistics ys = new Statistics();
        final double[] result = new double[2];

        for (int y = 0; y < motionBackground.getHeight(); ++y) {
            for (int x = 0; x < motionBackground.getWidth(); ++x) {
                // The 0xFFFFFF mask drops the alpha byte, so only color decides what counts as
                // foreground.
                if (0 != (0xFFFFFF & motionBackground.getRGB(x, y))) {
                    xs.addValue(x);
                    ys.addValue(y);
                }
            }
        }

        result[0] = xs.getMean() - (xs.getMinimum() + xs.getMaximum()) / 2.0;
        result[1] = ys.getMean() - (ys.getMinimum() + ys.getMaximum()) / 2.0;

        return result;
    }

    /**
     * Builds the starting grid for distanceTransform: foreground pixels on the image edge become 0
     * sources, inner foreground becomes +infinity to be filled, and background becomes -infinity,
     * which no relaxation can lower, so distances spread only through foreground. Example: a white
     * 3x3 image gives eight zeros around one +infinity.
     */
    public static final double[][] toProtoDistances(final BufferedImage image) {
        final double[][] result = new double[image.getHeight()][image.getWidth()];

        for (int y = 0; y < image.getHeight(); ++y) {
            final boolean horizontalBorder = y == 0 || y == image.getHeight() - 1;

            for (int x = 0; x < image.getWidth(); ++x) {
                if (0 != (0xFFFFFF & image.getRGB(x, y))) {
                    final boolean border = horizontalBorder || x == 0 || x == image.getWidth() - 1;
                    result[y][x] = border ? 0.0 : Double.POSITIVE_INFINITY;
                } else {
                    result[y][x] = Double.NEGATIVE_INFINITY;
                }
            }
        }

        return result;
    }

    @Deprecated
    public static final double[][] distanceTransform2(final double[][] result, final double[][] distanceMask) {
        final int h = result.length;
        final int w = result[0].length;

        // One pixel in a distance bucket; every Link shares the same levels map, distance grid and
        // link grid, so creating a neighbor passes these three along.
        final class Link {

            private final int y;

            private final int x;

            /**
             * previous and next chain the links that currently hold the same distance; both are
             * null when the link is alone or has been unlinked.
             */
            private Link previous;

            private Link next;

            /**
             * Maps a distance to the first link of its list; other links of that distance are
             * reached only through next.
             */
            private final Map<Double, Link> levels;

            private final double[][] distances;

            /**
             * Grid of links indexed [y][x], filled on demand by getOrCreateLink so each pixel has
             * at most one Link.
             */
            private final Link[][] links;

            public Link(final int y, final int x, final Map<Double, Link> levels, final double[][] distances,
                    final Link[][] links) {
                this.y = y;
                this.x = x;
                this.levels = levels;
                this.distances = distances;
                this.links = links;
            }

            public final double getDistance() {
                return this.distances[this.getY()][this.getX()];
            }

            /**
             * Only lowers the distance: the link leaves its current list, the grid value is
             * overwritten, then it joins the list for the new value. An equal or higher value
             * changes nothing.
             */
            public final Link setDistance(final double distance) {
                if (distance < this.getDistance()) {
                    this.remove();
                    this.distances[this.getY()][this.getX()] = distance;
                    this.addToLevel();
                }

                return this;
            }

            /**
             * Joins the neighbors to each other so the chain skips this link, then clears both
             * pointers so the link can be inserted elsewhere.
             */
            public final void remove() {
                if (this.getPrevious() != null) {
                    this.getPrevious().next = this.getNext();
                }

                if (this.getNext() != null) {
                    this.getNext().previous = this.getPrevious();
                }

                this.previous = null;
                this.next = null;
            }

            /**
             * The first link for a distance becomes the map entry; later ones are spliced right
             * after that first link rather than at the tail.
             */
            public final Link addToLevel() {
                final Double key = this.getDistance();
                final Link level = this.getLevels().get(key);

                if (level == null) {
                    this.getLevels().put(key, this);
                } else {
                    this.insertAfter(level);
                }

                return this;
            }

            /**
             * Splices this link between link and its former successor, updating the successor's
             * back pointer first while it is still reachable.
             */
            public final void insertAfter(final Link link) {
                if (link.getNext() != null) {
                    link.getNext().previous = this;
                }

                this.previous = link;
                this.next = link.getNext();

                link.next = this;
            }

            public final Link getPrevious() {
                return this.previous;
            }

            public final Link getNext() {
                return this.next;
            }

            public final int getY() {
                return this.y;
            }

            public final int getX() {
                return this.x;
            }

            public final Map<Double, Link> getLevels() {
                return this.levels;
            }

            /**
             * Relaxes every in-grid pixel covered by the mask centered here, skipping the center:
             * a neighbor whose stored distance exceeds this distance plus the mask weight is
             * lowered and rebucketed. Returning this lets the main loop chain getNext.
             */
            public final Link updateNeighbors(final double[][] distanceMask) {
                final int maskMiddleRowIndex = distanceMask.length / 2;
                final int maskMiddleColumnIndex = distanceMask[0].length / 2;
                final double currentDistance = this.getDistance();

                for (int i = -maskMiddleRowIndex; i <= maskMiddleRowIndex; ++i) {
                    final int yi = this.getY() + i;

                    if (yi < 0 || distances.length <= yi) {
                        continue;
                    }

                    for (int j = -maskMiddleColumnIndex; j <= maskMiddleColumnIndex; ++j) {
                        final int xi = this.getX() + j;

                        // Offsets past an edge are skipped per axis, so pixels on the border see a
                        // clipped mask.
                        if (xi < 0 || distances[yi].length <= xi || (i == 0 && j == 0)) {
                            continue;
                        }

                        final double d = currentDistance + distanceMask[maskMiddleRowIndex + i][maskMiddleColumnIndex + j];

                        if (d < distances[yi][xi]) {
                            this.getOrCreateLink(yi, xi).setDistance(d);
                        }
                    }
                }

                return this;
            }

            /**
             * Reuses the pixel's existing Link so a pixel is never tracked by two links at once.
             */
            public final Link getOrCreateLink(final int y, final int x) {
                if (this.links[y][x] == null) {
                    this.links[y][x] = new Link(y, x, this.getLevels(), this.distances, this.links);
                }

                return this.links[y][x];
            }

        }

        // Links for non-seed pixels are created only when a neighbor first lowers their distance.
        final Link[][] links = new Link[h][w];
        final SortedMap<Double, Link> levels = new TreeMap<Double, Link>();

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Only exact 0.0 values seed the propagation; every other value is a target or, if
                // smaller than any candidate, stays as it is.
                if (result[y][x] == 0.0) {
                    links[y][x] = new Link(y, x, levels, result, links).addToLevel();
                }
            }
        }

        // Takes the smallest remaining distance, detaches its list from the map, and walks it from
        // the first link, relaxing each link's neighbors before moving on.
        while (!levels.isEmpty()) {
            final Double key = levels.firstKey();

            for (Link link = levels.remove(key); link != null; link = link.updateNeighbors(distanceMask).getNext()) {
                // NOP
            }
        }

        return result;
    }

    @Deprecated
    public static final double[][] distanceTransform3(final double[][] result, final double[][] distanceMask) {
        final TreeSet<Pixel> todo = new TreeSet<Pixel>();
        final int maskMiddleRowIndex = distanceMask.length / 2;
        // Half the middle row's length gives the column radius; an odd-sized mask makes the
        // offsets run symmetrically from -radius to +radius.
        final int maskMiddleColumnIndex = distanceMask[maskMiddleRowIndex].length / 2;

        for (int y = 0; y < result.length; ++y) {
            for (int x = 0; x < result[y].length; ++x) {
                // Called for every pixel with distance 0, but updateLevels returns at once unless
                // the pixel's value is exactly 0, so only seeds relax their neighbors.
                updateLevels(result, distanceMask, todo, 0.0, maskMiddleRowIndex, maskMiddleColumnIndex, y, x);
            }
        }

        while (!todo.isEmpty()) {
            // pollFirst yields the smallest queued distance, so each pixel is expanded from its
            // final value before larger distances are handled.
            final Pixel pixel = todo.pollFirst();

            updateLevels(result, distanceMask, todo, pixel.getDistance(), maskMiddleRowIndex, maskMiddleColumnIndex, pixel.getY(), pixel.getX());
        }

        return result;
    }

    /**
     * Relaxes the mask neighborhood of (y, x) at currentDistance and queues every neighbor it
     * lowers.
     */
    private static final void updateLevels(final double[][] result, final double[][] distanceMask, final Set<Pixel> todo,
            final double currentDistance, final int maskMiddleRowIndex, final int maskMiddleColumnIndex, final int y, final int x) {
        // Stale-entry check: if the pixel was lowered after this entry was queued, its stored
        // value no longer equals the queued distance, so the entry is ignored and the later, lower
        // entry does the expansion. The comparison is exact because the same double is both stored
        // and queued.
        if (result[y][x] != currentDistance) {
            return;
        }

        for (int i = -maskMiddleRowIndex; i <= maskMiddleRowIndex; ++i) {
            final int yi = y + i;

            if (yi < 0 || result.length <= yi) {
                continue;
            }

            for (int j = -maskMiddleColumnIndex; j <= maskMiddleColumnIndex; ++j) {
                final int xi = x + j;

                if (xi < 0 || result[yi].length <= xi || (i == 0 && j == 0)) {
                    continue;
                }

                final double d = currentDistance + distanceMask[maskMiddleRowIndex + i][maskMiddleColumnIndex + j];

                // A -infinity pixel can never satisfy this test, and neither can a pixel already
                // at or below d.
                if (d < result[yi][xi]) {
                    result[yi][xi] = d;
                    todo.add(new Pixel(yi, xi, d));
                }
            }
        }
    }

    /**
     * @param result
     * <br>Must not be null
     * <br>All negative values are fixed points
     * @param distanceMask
     * <br>Must not be null
     * @return
     * <br>Filled with chamfer distances from the zero-valued points
     */
    public static final double[][] distanceTransform(final double[][] result, final double[][] distanceMask) {
        // Buckets map each distance to the positions that received it; the TreeMap keeps the
        // buckets in ascending distance order.
        final SortedMap<Double, List<int[]>> levels = new TreeMap<Double, List<int[]>>();
        final int maskMiddleRowIndex = distanceMask.length / 2;
        final int maskMiddleColumnIndex = distanceMask[maskMiddleRowIndex].length / 2;

        for (int y = 0; y < result.length; ++y) {
            for (int x = 0; x < result[y].length; ++x) {
                // The seeding pass relaxes around every pixel whose value is exactly 0.0; the
                // others return immediately.
                updateLevels(result, distanceMask, levels, 0.0, maskMiddleRowIndex, maskMiddleColumnIndex, y, x);
            }
        }

        // Example with the all-ones 3x3 mask on a 5x5 white image: the zero border lowers the
        // inner ring to 1, bucket 1 then lowers the center to 2, and bucket 2 changes nothing,
        // leaving the map empty.
        while (!levels.isEmpty()) {
            final Double d = levels.firstKey();
            // Removing the bucket before iterating means any position that gets this same distance
            // during the loop goes into a new bucket under the same key, not into the list being
            // iterated.
            final List<int[]> level = levels.remove(d);

            for (final int[] yx : level) {
                updateLevels(result, distanceMask, levels, d, maskMiddleRowIndex, maskMiddleColumnIndex, yx[0], yx[1]);
            }
        }

        return result;
    }

    /**
     * Same relaxation as the Set-based overload, but a lowered neighbor is appended to the bucket
     * for its new distance.
     */
    private static final void updateLevels(final double[][] result, final double[][] chamferMask,
            final SortedMap<Double, List<int[]>> levels, final double currentDistance,
            final int maskMiddleRowIndex, final int maskMiddleColumnIndex, final int y, final int x) {
        // A position can sit in several buckets if it was lowered more than once; only the bucket
        // matching its current value expands it.
        if (result[y][x] != currentDistance) {
            return;
        }

        for (int i = -maskMiddleRowIndex; i <= maskMiddleRowIndex; ++i) {
            final int yi = y + i;

            if (yi < 0 || result.length <= yi) {
                continue;
            }

            for (int j = -maskMiddleColumnIndex; j <= maskMiddleColumnIndex; ++j) {
                final int xi = x + j;

                if (xi < 0 || result[yi].length <= xi || (i == 0 && j == 0)) {
                    continue;
                }

                final double d = currentDistance + chamferMask[maskMiddleRowIndex + i][maskMiddleColumnIndex + j];

                // An unreached pixel still holds +infinity, so any finite candidate lowers it on
                // first contact.
                if (d < result[yi][xi]) {
                    result[yi][xi] = d;
                    getOrCreateLevel(levels, d).add(new int[] { yi, xi });
                }
            }
        }
    }

    /**
     * Returns the list stored for distance, first inserting an empty LinkedList when none exists,
     * so callers can append without checking.
     */
    public static final List<int[]> getOrCreateLevel(final Map<Double, List<int[]>> levels, final Double distance) {
        List<int[]> result = levels.get(distance);

        if (result == null) {
            result = new LinkedList<int[]>();
            levels.put(distance, result);
        }

        return result;
    }

    /**
     * Renders a grid as gray levels: finite values are normalized by Statistics gathered over the
     * finite values only, and infinite or NaN cells are never written, so they keep the new
     * image's initial black. Width comes from the first row, so all rows must be as long.
     */
    public static final BufferedImage toImage(final double[][] values) {
        final BufferedImage result = new BufferedImage(values[0].length, values.length, BufferedImage.TYPE_3BYTE_BGR);
        final Statistics statistics = new Statistics();

        // The first pass collects statistics before any pixel is written so every pixel uses the
        // same normalization.
        for (final double[] row : values) {
            for (final double value : row) {
                if (isFinite(value)) {
                    statistics.addValue(value);
                }
            }
        }

        for (int y = 0; y < values.length; ++y) {
            for (int x = 0; x < values[y].length; ++x) {
                final double value = values[y][x];

                if (isFinite(value)) {
                    result.setRGB(x, y, toRGB(statistics.getNormalizedValue(value)));
                }
            }
        }

        return result;
    }

    public static final boolean isFinite(final double value) {
        return !Double.isInfinite(value) && !Double.isNaN(value);
    }

    /**
     * Clamps value to [0, 1], scales it to 0..255 and copies it into the red, green and blue bytes
     * under an opaque alpha byte. Example: 0.5 becomes round(127.5) = 128, giving 0xFF808080. NaN
     * survives clamp and Math.round turns it into 0.
     */
    public static final int toRGB(final double value) {
        final int r = (int) Math.round(clamp(value, 0.0, 1.0) * 255.0);
        return ((((0xFF << 8) | r) << 8) | r) << 8 | r;
    }

    /**
     * Math.max raises the value to minimum first, then Math.min caps it at maximum; example:
     * clamp(1.3, 0.0, 1.0) is 1.0.
     */
    public static final double clamp(final double value, final double minimum, final double maximum) {
        return Math.min(Math.max(minimum, value), maximum);
    }

    /**
     * Opens path via Tools.getResourceAsStream, decodes it with ImageIO and closes the stream
     * through try-with-resources; an IOException is rethrown unchecked. ImageIO.read returns null
     * when no installed reader accepts the data.
     */
    public static final BufferedImage loadImage(final String path) {
        try (final InputStream input = Tools.getResourceAsStream(path)) {
            return ImageIO.read(input);
        } catch (final IOException exception) {
            throw Tools.unchecked(exception);
        }
    }

    /**
     * @param inputFileName
     * <br>Must not be null
     * @return
     * <br>Not null
     */
    public static final double[][] borderGeodesicDistances(final String inputFileName) {
        // Reads the image file, seeds it with toProtoDistances and runs the chamfer transform with
        // unit weights for all eight neighbors, so each foreground value counts the king-style
        // moves through foreground to the nearest foreground pixel on the image edge.
        try {
            return distanceTransform(toProtoDistances(ImageIO.read(new File(inputFileName))),
                    new double[][] {
                { 1.0, 1.0, 1.0 },
                { 1.0, 0.0, 1.0 },
                { 1.0, 1.0, 1.0 },
                    });
        } catch (final IOException exception) {
            throw Tools.unchecked(exception);
        }
    }

    /**
     * Disc-based prediction: seeds each cell's predicted location from its centroid, then, for
     * every frame that has a successor, separates overlapping predicted discs and fits the
     * predicted rows to the successor's vertical spread. Progress is reported per frame index.
     */
    public static final void predictCellCenterLocations2(final Sequence sequence) {
        final long t0 = System.currentTimeMillis();
        final Rectangle motionBounds = RalsaNexTools.getBounds(sequence.getCells());
        // The motion background is the union of all cells' contours inside the bounds of all
        // cells, and it drives the cavity direction.
        final BufferedImage motionBackground = computeMotionBackground(sequence.getCells(), motionBounds);
        final ProgressMonitor progressMonitor =
                new ProgressMonitor(null, Messages.translate("Computing contour prediction"), null, 0, sequence.getFrames().size() - 1);

        sequence.getData().put("cavityDirection", getCavityDirection(motionBackground));

        // The mask-based distance step runs only when the sequence data holds a "maskPath" entry.
        final String maskPath = (String) sequence.getData().get("maskPath");

        if (maskPath != null) {
            double[][] distancesFromBorders = null;
            final BufferedImage mask = loadImage(maskPath);

            for (int i = 0; i < 1; ++i) {
                distancesFromBorders = distanceTransform(toProtoDistances(mask), new double[][] {
                        { 1.0, 1.0, 1.0 },
                        { 1.0, 0.0, 1.0 },
                        { 1.0, 1.0, 1.0 },
                        });
            }

            try {
                // Writes the rendered distances to "geodistances.png" in the working directory; a
                // write failure prints its stack trace and the method carries on.
                ImageIO.write(toImage(distancesFromBorders), "png", new File("geodistances.png"));
            } catch (final IOException exception) {
                exception.printStackTrace();
            }

            sequence.getData().put("distancesFromBorders", distancesFromBorders);
        }

        // getPredictedLocation is called here only for its side effect of storing each cell's
        // centroid as its initial prediction.
        for (final Frame frame : sequence.getFrames()) {
            for (final Cell cell : frame.getCells()) {
                getPredictedLocation(cell);
            }

            // The successor is looked up by position in getFrames(), so frame indices must match
            // list positions.
            final int nextFrameIndex = frame.getIndex() + 1;

            if (nextFrameIndex < sequence.getFrames().size()) {
                final Frame nextFrame = sequence.getFrames().get(nextFrameIndex);
                final double[] dxdy = new double[2];

                // Four relaxation passes; each cell's push is applied at once, so later cells in
                // the same pass already see earlier cells' moved positions.
                for (int k = 0; k < 4; ++k) {
                    for (final Cell cell1 : frame.getCells()) {
                        // Radius of the disc with the cell's area, widened by predictSize;
                        // example: area 100π gives radius 10, widened to 12.
                        final double cell1Radius = predictSize(Math.sqrt(cell1.getArea() / Math.PI));
                        final double[] predictedLocation1 = getPredictedLocation(cell1);
                        Arrays.fill(dxdy, 0.0);

                        for (final Cell cell2 : frame.getCells()) {
                            if (cell1 == cell2) {
                                continue;
                            }

                            final double[] predictedLocation2 = getPredictedLocation(cell2);
                            final double cell2Radius = predictSize(Math.sqrt(cell2.getArea() / Math.PI));
                            final double d0 = cell1Radius + cell2Radius;
                            final double dx = predictedLocation1[0] - predictedLocation2[0];
                            final double dy = predictedLocation1[1] - predictedLocation2[1];
                            final double d = Math.sqrt(RalsaNexTools.square(dx) + RalsaNexTools.square(dy));

                            // Overlapping discs are pushed apart along the line between their
                            // centers by half the overlap. Example: radii 12 and 12 with centers
                            // 20 apart on x give d0 = 24 and a push of (24 - 20) / 2 = 2 in +x for
                            // cell1.
                            if (d < d0) {
                                dxdy[0] += (d0 - d) * dx / d / 2.0;
                                dxdy[1] += (d0 - d) * dy / d / 2.0;
                            }
                        }

                        // predictedLocation1 is the array stored in the cell's data, so adding in
                        // place updates the stored prediction without another put.
                        predictedLocation1[0] += dxdy[0];
                        predictedLocation1[1] += dxdy[1];
                    }
                }

                // Rescale the predicted vertical positions to the vertical extent of the next frame
                {
                    // Current predicted rows are normalized by their own statistics and then
                    // denormalized with the next frame's centroid-row statistics.
                    final Statistics currentYs = new Statistics();
                    final Statistics nextYs = new Statistics();

                    for (final Cell cell1 : frame.getCells()) {
                        currentYs.addValue(getPredictedLocation(cell1)[1]);
                    }

                    for (final Cell cell2 : nextFrame.getCells()) {
                        nextYs.addValue(cell2.getCentroidY());
                    }

                    // With no cells in the next frame there is no target spread, so predictions
                    // are left unchanged.
                    if (0 < nextYs.getCount()) {
                        for (final Cell cell1 : frame.getCells()) {
                            final double[] predictedLocation1 = getPredictedLocation(cell1);
                            predictedLocation1[1] = nextYs.getDenormalizedValue(
                                    currentYs.getNormalizedValue(predictedLocation1[1]));
                        }
                    }
                }
            }

            progressMonitor.setProgress(frame.getIndex());
        }

        Tools.debugPrint("Locations predicted for", sequence.getCells().size(), "cells in", System.currentTimeMillis() - t0, "ms");
    }

    /**
     * Equals size + 2; example: 10 becomes 12. A size of 0 gives 0 times infinity, which is NaN.
     */
    public static final double predictSize(final double size) {
        return size * (1.0 + 2.0 / size);
    }

    /**
     * Returns the stored array itself, creating it from the centroid on first use; callers that
     * edit it edit the cell's prediction.
     */
    public static final double[] getPredictedLocation(final Cell cell) {
        double[] result = (double[]) cell.getData().get("predictedLocation");

        if (result == null) {
            cell.getData().put("predictedLocation", result = new double[] { cell.getCentroidX(), cell.getCentroidY() });
        }

        return result;
    }

    /**
     * @param sequence
     * <br>Must not be null
     */
    public static final void predictCellCenterLocations(final Sequence sequence) {
        // Contour-based prediction: per frame, contours are initialized, moved by two rounds of
        // neighbor collision followed by background collision, then reduced to their centers.
        // Initialization must come first because both collision steps read "predictedContour", and
        // the neighbor step also reads "predictedForceField".
        final long t0 = System.currentTimeMillis();
        final Rectangle motionBounds = RalsaNexTools.getBounds(sequence.getCells());
        final BufferedImage motionBackground = computeMotionBackground(sequence.getCells(), motionBounds);
        final ProgressMonitor progressMonitor =
                new ProgressMonitor(null, Messages.translate("Computing contour prediction"), null, 0, sequence.getFrames().size() - 1);

        // Frames are handled one by one; a cell's contour only interacts with its neighbors and
        // the shared motion background.
        for (final Frame frame : sequence.getFrames()) {
            initializeContourPrediction(frame);

            // Each round pushes contours away from neighbors first, then shifts them along the
            // motion background.
            for (int i = 0; i < 2; ++i) {
                updateContourPrediction(frame);
                updateContourPrediction(frame, motionBounds, motionBackground);
            }

            cleanupContourPrediction(frame);

            progressMonitor.setProgress(frame.getIndex());
        }

        Tools.debugPrint("Locations predicted for", sequence.getCells().size(), "cells in", System.currentTimeMillis() - t0, "ms");
    }

    /**
     * Prepares contour, location and force field for every cell in the frame.
     */
    public static final void initializeContourPrediction(final Frame frame) {
        for (final Cell cell : frame.getCells()) {
            initializeContourPrediction(cell);
        }
    }

    /**
     * Applies neighbor collisions for each cell in the frame's order, so later cells see contours
     * already moved by earlier ones.
     */
    public static final void updateContourPrediction(final Frame frame) {
        for (final Cell cell : frame.getCells()) {
            updateContourPredictionByCollidingWithNeighbors(cell);
        }
    }

    /**
     * Applies the background shifts to each cell of the frame.
     */
    public static final void updateContourPrediction(final Frame frame, final Rectangle motionBounds, final BufferedImage motionBackground) {
        for (final Cell cell : frame.getCells()) {
            updateContourPredictionByCollidingWithBackground(cell, motionBackground, motionBounds);
        }
    }

    /**
     * Turns every cell's moved contour into its final predicted location.
     */
    public static final void cleanupContourPrediction(final Frame frame) {
        for (final Cell cell : frame.getCells()) {
            finalizeContourPrediction(cell);
        }
    }

    /**
     * Replaces "predictedLocation" with a new array holding the moved contour's center and drops
     * the force field, leaving contour and location as the outputs.
     */
    public static final void finalizeContourPrediction(final Cell cell) {
        final Polygon predictedContour = (Polygon) cell.getData().get("predictedContour");

        cell.getData().put("predictedLocation", new double[] {
                RalsaNexTools.getCenterX(predictedContour),
                RalsaNexTools.getCenterY(predictedContour) });

        cell.getData().remove("predictedForceField");
    }

    /**
     * Integer length of the first two elements, truncated; example: (3, 4) gives 5, and (1, 1)
     * gives 1.
     */
    public static final int norm(final int... xy) {
        final int x = xy[0];
        final int y = xy[1];

        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * Up to eight one-pixel steps per axis: contour points landing outside the bounds or on a
     * motion-background pixel with a nonzero low byte count as openings, and all other points as
     * background. Each flag records which side of the contour's center a point lies on.
     */
    public static final void updateContourPredictionByCollidingWithBackground(final Cell cell,
            final BufferedImage motionBackground, final Rectangle motionBounds) {
        final Polygon predictedContour = (Polygon) cell.getData().get("predictedContour");

        // The center is recomputed every step because the contour may have moved during the
        // previous step.
        for (int i = 0; i < 8; ++i) {
            final int x0 = (int) RalsaNexTools.getCenterX(predictedContour);
            final int y0 = (int) RalsaNexTools.getCenterY(predictedContour);
            boolean backgroundLeft = false;
            boolean backgroundRight = false;
            boolean backgroundUp = false;
            boolean backgroundDown = false;
            boolean openingLeft = false;
            boolean openingRight = false;
            boolean openingUp = false;
            boolean openingDown = false;

            for (final int[] xy : RalsaNexTools.contour(predictedContour)) {
                final int x = xy[0] - motionBounds.x;
                final int y = xy[1] - motionBounds.y;

                // Points lying exactly on the center column or row set neither horizontal or
                // vertical flag respectively.
                if (x < 0 || motionBounds.width <= x || y < 0 || motionBounds.height <= y
                        || (0xFF & motionBackground.getRGB(x, y)) != 0) {
                    openingLeft |= xy[0] < x0;
                    openingRight |= x0 < xy[0];
                    openingUp |= xy[1] < y0;
                    openingDown |= y0 < xy[1];
                } else {
                    backgroundLeft |= xy[0] < x0;
                    backgroundRight |= x0 < xy[0];
                    backgroundUp |= xy[1] < y0;
                    backgroundDown |= y0 < xy[1];
                }
            }

            int dx = 0;
            int dy = 0;

            // The contour moves toward the open side only when the opposite side touches
            // background; if both sides qualify, the +1 and -1 cancel.
            if (backgroundLeft && openingRight) {
                ++dx;
            }

            if (backgroundRight && openingLeft) {
                --dx;
            }

            if (backgroundUp && openingDown) {
                ++dy;
            }

            if (backgroundDown && openingUp) {
                --dy;
            }

            if (dx != 0 || dy != 0) {
                for (int j = 0; j < predictedContour.npoints; ++j) {
                    predictedContour.xpoints[j] += dx;
                    predictedContour.ypoints[j] += dy;
                }

                // Polygon caches its bounds, so after editing xpoints and ypoints directly,
                // invalidate makes getBounds and the center helpers see the new coordinates.
                predictedContour.invalidate();
            }
        }
    }

    /**
     * For each neighbor, finds the deepest point where this contour enters the neighbor's force
     * field and where the neighbor's contour enters this cell's field, then translates each
     * contour by half the strongest force acting on it. The fields are indexed [x][y] relative to
     * the contour's bounding box.
     */
    public static final void updateContourPredictionByCollidingWithNeighbors(final Cell cell) {
        final Polygon predictedContour = (Polygon) cell.getData().get("predictedContour");
        final Rectangle predictedBounds = predictedContour.getBounds();
        final int[][][] predictedForceField = (int[][][]) cell.getData().get("predictedForceField");

        for (final Cell neighbor : cell.getNeighbors()) {
            final Polygon neighborPredictedContour = (Polygon) neighbor.getData().get("predictedContour");
            final Rectangle neighborPredictedBounds = neighborPredictedContour.getBounds();
            int[] strongestForceFromNeighbor = null;
            int[] strongestForceFromNeighborApplicationPoint = null;
            int[] strongestForceToNeighbor = null;
            int[] strongestForceToNeighborApplicationPoint = null;

            {
                final int[][][] neighborPredictedForceField = (int[][][]) neighbor.getData().get("predictedForceField");
                // Starting below any norm ensures the first in-range point is taken even when its
                // force is zero; if no point falls inside the field, the force stays null and
                // nothing moves.
                int strongestForceValue = Integer.MIN_VALUE;

                for (final int[] xy : RalsaNexTools.contour(predictedContour)) {
                    final int x = xy[0] - neighborPredictedBounds.x;
                    final int y = xy[1] - neighborPredictedBounds.y;

                    // First index is x and second is y, matching how initializeContourPrediction
                    // sized the field.
                    if (x < 0 || neighborPredictedForceField.length <= x
                            || y < 0 || neighborPredictedForceField[0].length <= y) {
                        continue;
                    }

                    final int[] force = neighborPredictedForceField[x][y];
                    final int forceValue = norm(force);

                    // Strict comparison keeps the first point reached among equal norms.
                    if (strongestForceValue < forceValue) {
                        strongestForceFromNeighbor = force;
                        strongestForceFromNeighborApplicationPoint = xy.clone();
                        strongestForceValue = forceValue;
                    }
                }
            }

            {
                int strongestForceValue = Integer.MIN_VALUE;

                for (final int[] xy : RalsaNexTools.contour(neighborPredictedContour)) {
                    final int x = xy[0] - predictedBounds.x;
                    final int y = xy[1] - predictedBounds.y;

                    if (x < 0 || predictedForceField.length <= x
                            || y < 0 || predictedForceField[0].length <= y) {
                        continue;
                    }

                    final int[] force = predictedForceField[x][y];
                    final int forceValue = norm(force);

                    if (strongestForceValue < forceValue) {
                        strongestForceToNeighbor = force;
                        strongestForceToNeighborApplicationPoint = xy.clone();
                        strongestForceValue = forceValue;
                    }
                }
            }

            // With rotationAngle at 0, c is 1 and s is 0, so the loop below translates the contour
            // by half the force, using integer division that truncates toward zero; example: force
            // (5, -3) moves it by (2, -1).
            if (strongestForceFromNeighbor != null && strongestForceFromNeighborApplicationPoint != null) {
                final double x0 = RalsaNexTools.getCenterX(predictedContour);
                final double y0 = RalsaNexTools.getCenterY(predictedContour);
                final double a0 = Math.atan2(strongestForceFromNeighborApplicationPoint[1] - y0,
                        strongestForceFromNeighborApplicationPoint[0] - x0);
                final double a1 = Math.atan2(strongestForceFromNeighbor[1], strongestForceFromNeighbor[0]);
                final double rotationAngle = 0.0;
                // TODO make rotation work!

                final double c = Math.cos(rotationAngle);
                final double s = Math.sin(rotationAngle);

                for (int i = 0; i < predictedContour.npoints; ++i) {
                    final double x = (predictedContour.xpoints[i] - x0);
                    final double y = (predictedContour.ypoints[i] - y0);

                    // Force vectors point from a pixel toward the field owner's contour, so the
                    // shift moves this contour out of the neighbor's predicted shape.
                    predictedContour.xpoints[i] = (int) (x0 + x * c - y * s + strongestForceFromNeighbor[0] / 2);
                    predictedContour.ypoints[i] = (int) (y0 + x * s + y * c + strongestForceFromNeighbor[1] / 2);
                }

                predictedContour.invalidate();
            }

            if (strongestForceToNeighbor != null && strongestForceToNeighborApplicationPoint != null) {
                final double x0 = RalsaNexTools.getCenterX(neighborPredictedContour);
                final double y0 = RalsaNexTools.getCenterY(neighborPredictedContour);
                final double a0 = Math.atan2(strongestForceToNeighborApplicationPoint[1] - y0,
                        strongestForceToNeighborApplicationPoint[0] - x0);
                final double a1 = Math.atan2(strongestForceToNeighbor[1], strongestForceToNeighbor[0]);
                final double rotationAngle = 0.0;
                // TODO make rotation work!

                final double c = Math.cos(rotationAngle);
                final double s = Math.sin(rotationAngle);

                for (int i = 0; i < neighborPredictedContour.npoints; ++i) {
                    final double x = (neighborPredictedContour.xpoints[i] - x0);
                    final double y = (neighborPredictedContour.ypoints[i] - y0);

                    neighborPredictedContour.xpoints[i] = (int) (x0 + x * c - y * s + strongestForceToNeighbor[0] / 2);
                    neighborPredictedContour.ypoints[i] = (int) (y0 + x * s + y * c + strongestForceToNeighbor[1] / 2);
                }

                neighborPredictedContour.invalidate();
            }
        }
    }

    /**
     * Copies the contour arrays so the original contour is never altered, takes the copy's center
     * as the initial predicted location, and scales the copy about that center so its area
     * approaches predictArea. It then stores a field where each pixel on a ray from center to
     * contour holds the vector to that contour point.
     */
    public static final void initializeContourPrediction(final Cell cell) {
        final Polygon predictedCoutour = new Polygon(
                cell.getContour().xpoints.clone(), cell.getContour().ypoints.clone(), cell.getContour().npoints);
        final double[] predictedLocation = new double[] {
                RalsaNexTools.getCenterX(predictedCoutour),
                RalsaNexTools.getCenterY(predictedCoutour) };

        cell.getData().put("predictedLocation", predictedLocation);

        {
            final double area = RalsaNexTools.getArea(cell.getContour());
            final double predictedArea = predictArea(cell);
            // Area grows with the square of linear size, hence the square root; example: area 400
            // and predicted 600 give a scale of sqrt(1.5), about 1.22.
            final double scale = Math.sqrt(predictedArea / area);

            // Coordinates are truncated to int after scaling, so the new area only approximates
            // the target.
            for (int i = 0; i < predictedCoutour.npoints; ++i) {
                predictedCoutour.xpoints[i] = (int) (predictedLocation[0] + scale * (predictedCoutour.xpoints[i] - predictedLocation[0]));
                predictedCoutour.ypoints[i] = (int) (predictedLocation[1] + scale * (predictedCoutour.ypoints[i] - predictedLocation[1]));
            }
        }

        cell.getData().put("predictedContour", predictedCoutour);

        {
            // Field coordinates are relative to the scaled contour's bounds, and x0, y0 is the
            // center in those coordinates.
            final Rectangle predictedBounds = predictedCoutour.getBounds();
            final int x0 = (int) predictedLocation[0] - predictedBounds.x;
            final int y0 = (int) predictedLocation[1] - predictedBounds.y;
            // Polygon bounds span max minus min, so covering both extreme coordinates needs width
            // + 1 and height + 1 entries; pixels on no ray keep the zero vector.
            final int[][][] predictedForceField = new int[predictedBounds.width + 1][predictedBounds.height + 1][2];

            for (final int[] cxcy : RalsaNexTools.contour(predictedCoutour)) {
                final int cx = cxcy[0] - predictedBounds.x;
                final int cy = cxcy[1] - predictedBounds.y;

                // Every pixel on the segment from the center to this contour point stores the
                // offset to that point; where rays overlap, later contour points overwrite earlier
                // ones.
                for (final int[] xy : RalsaNexTools.segment(x0, y0, cx, cy)) {
                    final int x = xy[0];
                    final int y = xy[1];

                    // Example: center at 0, contour point at x = 10; pixel x = 6 stores (4, 0), so
                    // a neighbor point there is pushed 4 pixels toward this contour.
                    predictedForceField[x][y][0] = cx - x;
                    predictedForceField[x][y][1] = cy - y;
                }
            }

            cell.getData().put("predictedForceField", predictedForceField);
        }
    }

    /**
     * Equals area + 200; example: 400 becomes 600. An area of 0 gives NaN.
     */
    public static final double predictArea(final Cell cell) {
        final double area = RalsaNexTools.getArea(cell.getContour());

        return area * (1.0 + 200.0 / area);
    }

    /**
     * Finds the abscissa where the model curve reaches the cell's area, advances it by 1 and reads
     * the curve there.
     */
    public static final double predictAreaUsingArea(final Cell cell, final double[]... model) {
        return interpolate(1.0 + interpolateInverse(RalsaNexTools.getArea(cell, 0), model), model);
    }

    /**
     * Reads the model curve at the cell's age as given by RalsaNexTools.getAge.
     */
    public static final double predictAreaUsingAge(final Cell cell, final double[]... model) {
        return interpolate(RalsaNexTools.getAge(cell), model);
    }

    /**
     * One-bit image covering bounds in which every given contour is filled, giving the union of
     * all cell outlines; unfilled pixels keep the image's initial zero.
     */
    public static final BufferedImage computeMotionBackground(final List<Cell> cells, final Rectangle bounds) {
        final BufferedImage result = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_BINARY);
        final Graphics2D graphics = result.createGraphics();

        // Shifting by minus the bounds origin lets contours in absolute coordinates be drawn
        // straight into the bounds-relative image.
        graphics.translate(-bounds.x, -bounds.y);

        for (final Cell cell : cells) {
            graphics.fillPolygon(cell.getContour());
        }

        return result;
    }

    /**
     * Piecewise-linear lookup over points with ascending x, starting from an implied (0, 0).
     * Example with (10, 100) and (20, 300): x = 5 gives 50, x = 15 gives 200, and x = 25 is past
     * the end and gives 300.
     */
    public static final double interpolate(final double x, final double[]... curve) {
        double previousX = 0.0;
        double previousY = 0.0;

        for (final double[] xy : curve) {
            if (x <= xy[0]) {
                // Reached at the first point whose x is at least the query; linear interpolation
                // between it and the previous point.
                return previousY + (x - previousX) * (xy[1] - previousY) / (xy[0] - previousX);
            }

            previousX = xy[0];
            previousY = xy[1];
        }

        // Past the last point the curve stays flat at its last y.
        return previousY;
    }

    /**
     * Mirror of interpolate on y, so the points must have ascending y. Example with (10, 100) and
     * (20, 300): y = 200 gives 15, and y = 400 gives the last x, 20.
     */
    public static final double interpolateInverse(final double y, final double[]... curve) {
        double previousX = 0.0;
        double previousY = 0.0;

        for (final double[] xy : curve) {
            if (y <= xy[1]) {
                return previousX + (y - previousY) * (xy[0] - previousX) / (xy[1] - previousY);
            }

            previousX = xy[0];
            previousY = xy[1];
        }

        return previousX;
    }

    /**
     * Packs two coordinates into a new two-element array, in the x-then-y order the other helpers
     * use.
     */
    public static final double[] xy(final double x, final double y) {
        return new double[] { x, y };
    }

}
