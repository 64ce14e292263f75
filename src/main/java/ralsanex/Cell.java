package ralsanex;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.aprog.tools.Tools;

/**
 *  Cell class definition.
 */
@SuppressWarnings("boxing")
public final class Cell extends Trackable<Cell> {

    // FIELDS

    /**
     *  The frame containing this cell.
     */
    private final Frame             frame;

    /**
     *  The index of this cell in {@link #frame}.
     *
     *  @invariant >= 0
     */
    private int                     indexInFrame;

    /**
     *  The contour of this cell.
     *
     *  @invariant contour != null
     */
    private final Polygon           contour;

    /**
     *  The neighbors of this cell.
     *
     *  @invariant neighbors != null
     */
    private final Set<Cell>         neighbors;

    /**
     *  The mapping reliability of this cell.
     */
    private double                  mappingReliability;

    /**
     *  The data associated to this cell.
     *
     *  @invariant data != null
     */
    private final Map<Object, Object> data;

    /**
     *  The centroid X-coordinate.
     */
    private final double            centroidX;

    /**
     *  The centroid Y-coordinate.
     */
    private final double            centroidY;

    /**
     *  The area.
     */
    private final double            area;

    // METHODS

    /**
     *  Gets the centroid X-coordinate of this cell.
     *
     *  @return see above
     */
    public final double getCentroidX() {
        return this.centroidX;
    }

    /**
     *  Gets the centroid Y-coordinate of this cell.
     *
     *  @return see above
     */
    public final double getCentroidY() {
        return this.centroidY;
    }

    /**
     *  Gets the area of this cell.
     *
     *  @return the area
     */
    public final double getArea() {
        return this.area;
    }

    /**
     *  Gets the data associated to this cell.
     *
     *  @return the data map
     *
     *  @ensures result != null
     */
    public final Map<Object, Object> getData() {
        return this.data;
    }

    /**
     *  Gets the frame containing this cell.
     *
     *  @return the frame
     *
     *  @ensures result != null
     */
    public final Frame getFrame() {
        return this.frame;
    }

    /**
     *  Gets the mapping reliability of this cell.
     *  This value will be NaN if it has not been set yet.
     *
     *  @return the mapping reliability
     */
    public final double getMappingReliability() {
        return this.mappingReliability;
    }

    /**
     *  Sets the new mapping reliability for this cell.
     *
     *  @param mappingReliability the new mapping reliability
     *
     *  @see #getMappingReliability()
     */
    public final void setMappingReliability(final double mappingReliability) {
        this.mappingReliability = mappingReliability;
    }

    /**
     *  Gets the ID for this cell: the cell ID offset of its frame
     *  plus {@link #indexInFrame}.
     *
     *  @return the ID
     */
    public final int getId() {
        return getFrame().getCellIdOffset() + getIndexInFrame();
    }

    /**
     *  Gets the actual contour of this cell.
     *
     *  @return the contour
     */
    public final Polygon getContour() {
        return this.contour;
    }

    /**
     *  Gets a mutable set containing the neighbors of this cell.
     *
     *  @return the set of neighbors of this cell
     *
     *  @ensures result != null
     */
    public final Set<Cell> getNeighbors() {
        // This is the live set, so changes made by callers affect this cell directly.
        return this.neighbors;
    }

    /**
     *  Creates a new cell with given contour, that will belong to given frame.
     *
     *  @param frame the frame containing this cell
     *  @param contour the cell contour
     *
     *  @ensures this.getIndexInFrame() == frame.getCells().size()
     *  @ensures this.getFrame() == frame
     *  @ensures this.getContour() == contour
     *  @ensures Double.isNaN(this.getMappingReliability())
     */
    public Cell(final Frame frame, final Polygon contour) {
        super(frame.getSequence().getFeatureManager());

        this.frame = frame;
        // This is the index the cell will have if it is appended next. getId depends on it.
        this.indexInFrame = frame.getCells().size();
        this.contour = contour;
        this.neighbors = new HashSet<>();
        // NaN marks the reliability as not yet set.
        this.mappingReliability = Double.NaN;
        this.data = new LinkedHashMap<>();
        // Centroid and area are computed once from the contour. getContour returns the same
        // mutable Polygon, so later edits to it are not reflected here, while the X and Y
        // extractors recompute from the contour.
        this.centroidX = RalsaNexTools.getCenterX(contour);
        this.centroidY = RalsaNexTools.getCenterY(contour);
        this.area = RalsaNexTools.getArea(contour);
    }

    /* (non-Javadoc)
     *  @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // 0 stands for "no next cell" in the text form root/id:next.
        final int nextId = getNext() == null ? 0 : getNext().getId();

        return RalsaNexTools.getRoot(this).getId() + "/" + this.getId() + ":" + nextId;
    }

    /**
     *  Gets the index of this cell in it's frame.
     *
     *  @return the index
     *
     *  @ensures $result >= 0
     */
    public final int getIndexInFrame() {
        return this.indexInFrame;
    }

    /**
     *  Sets this cell's index in frame.
     *
     *  @param indexInFrame see {@link #getIndexInFrame()}
     *
     *  @requires indexInFrame >= 0
     *  @ensures getIndexInFrame() == indexInFrame
     *
     *  For internal use only.
     */
    @SuppressWarnings("javadoc")
    final void setIndexInFrame(final int indexInFrame) {
        this.indexInFrame = indexInFrame;
    }

    // COMPARTMENT CLASSES

    /**
     *  Minimalistic implementation of {@link Feature.Generator} for cells.
     */
    public static enum FeatureExtractor implements Feature.Generator<Cell> {

        X {

            @Override
            public final double generateValue(final Cell cell) {
                return RalsaNexTools.getCenterX(cell.getContour());
            }
        },

        Y {

            @Override
            public final double generateValue(final Cell cell) {
                return RalsaNexTools.getCenterY(cell.getContour());
            }
        },

        PREDICTED_X {

            @Override
            public final double generateValue(final Cell cell) {
                // The cell data must hold a double[] under "predictedLocation" with x at index 0
                // and y at index 1.
                return ((double[])cell.getData().get("predictedLocation"))[0];
            }
        },

        PREDICTED_Y {

            @Override
            public final double generateValue(final Cell cell) {
                return ((double[])cell.getData().get("predictedLocation"))[1];
            }
        },

        AREA {

            @Override
            public final double generateValue(final Cell cell) {
                return RalsaNexTools.getArea(cell, 0);
            }
        },

        LENGTH {

            @Override
            public final double generateValue(final Cell cell) {
                return RalsaNexTools.getLength(cell.getContour());
            }
        },

        WIDTH {

            @Override
            public final double generateValue(final Cell cell) {
                return RalsaNexTools.getWidth(cell.getContour());
            }
        },

        /**
         *  Stores a log-polar histogram of the other cells' positions in the cell data; the value itself is always 0.
         */
        SHAPE_CONTEXT {

            @Override
            public final double generateValue(final Cell cell) {
                final double cellX = RalsaNexTools.getCenterX(cell.getContour());
                final double cellY = RalsaNexTools.getCenterY(cell.getContour());
                final List<Cell> cells = cell.getFrame().getCells();

                // Only other cells closer than 400 units are counted. The four radial bins are
                // equal steps in log distance, so each bin spans a factor of about 4.47 in
                // distance. For example, a distance of 10 gives r = 2.30 and radial bin (int)(2.30
                // / 5.99 * 4) = 1.
                final double maximumR = Math.log(400.0);
                final double rStep = maximumR / 4.0;
                final double angleStep = Math.PI / 2.0;

                // Both counts come out as 4, so the histogram has 16 entries laid out as angleBin
                // * rBinCount + rBin.
                final int angleBinCount = (int)Math.ceil(2.0 * Math.PI / angleStep);
                final int rBinCount = (int)Math.ceil(maximumR / rStep);
                final double[] shapeContext = new double[angleBinCount * rBinCount];

                for (final Cell other : cells) {
                    if (other != cell) {
                        final double x = RalsaNexTools.getCenterX(other.getContour()) - cellX;
                        final double y = RalsaNexTools.getCenterY(other.getContour()) - cellY;
                        // atan2 returns values in [-pi, pi]; shifting by 3pi/4 gives [-pi/4,
                        // 7pi/4]. Java's % keeps the sign of the dividend, so the slice just below
                        // zero stays negative and is truncated into angle bin 0. For example, a
                        // cell directly to the right gives 3pi/4, which is angle bin 1.
                        final double angle = (Math.atan2(y, x) + Math.PI - Math.PI / 4.0) % (2.0 * Math.PI);
                        final double r = Math.log(Math.sqrt(RalsaNexTools.square(x) + RalsaNexTools.square(y)));

                        if (r < maximumR) {
                            final int angleBinIndex = (int)(angle / (2.0 * Math.PI) * angleBinCount);
                            final int rBinIndex = (int)(r / maximumR * rBinCount);

                            ++ shapeContext[angleBinIndex * rBinCount + rBinIndex];
                        }
                    }
                }

                // The histogram is stored under this enum constant as the key; the feature value
                // returned is always 0.
                cell.getData().put(this, shapeContext);

                return 0.0;
            }
        },

        X_PROPORTION {

            @Override
            public final double generateValue(final Cell cell) {
                final Statistics statistics = new Statistics();
                double cellX = 0.0;

                for (final Cell c : cell.getFrame().getCells()) {
                    final double x = RalsaNexTools.getCenterX(c.getContour());

                    statistics.addValue(x);

                    if (c == cell) {
                        cellX = x;
                    }
                }

                final double m = statistics.getNormalizedValue(statistics.getMean());
                // alpha is chosen so that m^alpha = 0.5. A cell at the mean therefore maps to 0.5.
                // For example, m = 0.25 gives alpha = 0.5, and 0.25^0.5 = 0.5. This requires m > 0
                // and m != 1.
                final double alpha = Math.log(0.5) / Math.log(m);

                return Math.pow(statistics.getNormalizedValue(cellX), alpha);
            }
        },

        Y_PROPORTION {

            @Override
            public final double generateValue(final Cell cell) {
                final Statistics statistics = new Statistics();
                double cellY = 0.0;

                for (final Cell c : cell.getFrame().getCells()) {
                    final double y = RalsaNexTools.getCenterY(c.getContour());

                    statistics.addValue(y);

                    if (c == cell) {
                        cellY = y;
                    }
                }

                final double m = statistics.getNormalizedValue(statistics.getMean());
                final double alpha = Math.log(0.5) / Math.log(m);

                return Math.pow(statistics.getNormalizedValue(cellY), alpha);
            }
        },

        X_RANK {

            @Override
            public final double generateValue(final Cell cell) {
                return FeatureExtractor.generateRankValue(cell, "x", this);
            }
        },

        Y_RANK {

            @Override
            public final double generateValue(final Cell cell) {
                return FeatureExtractor.generateRankValue(cell, "y", this);
            }
        },

        DENSITY1 {

            @Override
            public final double generateValue(final Cell cell) {
                double result = 0.0;
                final double radiusLimit = 100.0;

                for (final Cell other : cell.getFrame().getCells()) {
                    final double d = FeatureExtractor.distance(cell, other);
                    final double otherArea = other.getArea();
                    // This is the radius of a disk with the same area as the other cell.
                    final double radius = Math.sqrt(otherArea / Math.PI);
                    // The weight is 1 when d <= 100 - radius and 0 when d - radius >= 100. For
                    // example, radius 10 and d = 105 give 5 / 2 / 10 = 0.25. The cell itself is
                    // included at d = 0.
                    final double factor = Math.min(Math.max(0.0, radiusLimit - (d - radius)) / 2.0 / radius, 1.0);

                    result += factor * otherArea;
                }

                return result;
            }
        },

        DENSITY2 {

            @Override
            public final double generateValue(final Cell cell) {
                double result = 0.0;

                for (final Cell other : cell.getFrame().getCells()) {
                    // Clamping the squared distance to at least 1 makes the cell itself contribute
                    // exactly 1 instead of dividing by zero. Any other cell within 1 unit also
                    // contributes 1.
                    result += 1.0 / Math.max(1.0, RalsaNexTools.square(FeatureExtractor.distance(cell, other)));
                }

                return result;
            }
        },

        DENSITY3 {

            @Override
            public final double generateValue(final Cell cell) {
                double peakDensity = Double.NEGATIVE_INFINITY;
                Cell peakCell = null;

                // lookup cell with highest XY density
                for (final Cell c : cell.getFrame().getCells()) {
                    // DENSITY1 is O(n) per cell, so this loop is O(n^2) per call. The strict
                    // comparison keeps the first cell on ties.
                    final double density = DENSITY1.generateValue(c);

                    if (peakDensity < density) {
                        peakDensity = density;
                        peakCell = c;
                    }
                }

                double largestDistanceFromPeak = Double.NEGATIVE_INFINITY;
                Cell farthestCellFromPeak = null;

                // lookup cell with highest distance from cell with highest XY density
                for (final Cell c : cell.getFrame().getCells()) {
                    final double distance = FeatureExtractor.distance(c, peakCell);

                    if (largestDistanceFromPeak < distance) {
                        largestDistanceFromPeak = distance;
                        farthestCellFromPeak = c;
                    }
                }

                // compute direction of "full density" (ie. normal of "microcavity")
                final double cavityDirectionX = peakCell.getCentroidX() - farthestCellFromPeak.getCentroidX();
                final double cavityDirectionY = peakCell.getCentroidY() - farthestCellFromPeak.getCentroidY();

                // compute direction from farthest cell to this cell
                final double cellDirectionX = cell.getCentroidX() - farthestCellFromPeak.getCentroidX();
                final double cellDirectionY = cell.getCentroidY() - farthestCellFromPeak.getCentroidY();

                // The projection is not normalized, so its scale grows with the peak-to-farthest
                // distance. Cells lying toward the peak get larger values.
                return RalsaNexTools.dotProduct(cellDirectionX, cellDirectionY, cavityDirectionX, cavityDirectionY);
            }
        },

        DENSITY4 {

            @Override
            public final double generateValue(final Cell cell) {
                // The sequence data must hold a double[] under "cavityDirection"; this projects
                // the absolute centroid, not an offset.
                final double[] cavityDirection = (double[])cell.getFrame().getSequence().getData().get("cavityDirection");

                return RalsaNexTools.dotProduct(cell.getCentroidX(), cell.getCentroidY(), cavityDirection[0], cavityDirection[1]);
            }
        },

        DENSITY5 {

            @Override
            public final double generateValue(final Cell cell) {
                final double[][] distancesFromBorders = (double[][])cell.getFrame().getSequence().getData().get("distancesFromBorders");

                if (distancesFromBorders == null) {
                    // Without a distance map, this falls back to the cavity-direction projection.
                    return DENSITY4.generateValue(cell);
                }

                // The map is indexed [row][column], i.e. [y][x], with the centroid truncated. The
                // value is negated so that cells farther from a border score lower.
                return -distancesFromBorders[(int)cell.getCentroidY()][(int)cell.getCentroidX()];
            }
        }

        ;

        /* (non-Javadoc)
         *  @see ralsanex.Feature.Generator#setOutdated(boolean)
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public final void setOutdated(final boolean outdated) {
            // The extractors hold no state, so there is nothing to mark outdated.
            Tools.ignore(outdated);
        }

        /* (non-Javadoc)
         *  @see ralsanex.Feature.Generator#isOutdated()
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public final boolean isOutdated() {
            // These values are computed on demand, so they are never reported as outdated.
            return false;
        }

        /**
         *  Computes the distance between two cells.
         *
         *  @param cell1 the first cell
         *  @param cell2 the second cell
         *
         *  @return the euclidean distance between the centroids of two cells
         *
         *  @requires cell1 != null
         *  @requires cell2 != null
         *  @ensures $result >= 0.0
         */
        public static final double distance(final Cell cell1, final Cell cell2) {
            return Math.sqrt(RalsaNexTools.square(cell2.getCentroidX() - cell1.getCentroidX())
                    + RalsaNexTools.square(cell2.getCentroidY() - cell1.getCentroidY()));
        }

        /**
         *  Generates a rank value for given cell.
         *
         *  @param cell cell to process
         *  @param featureId the id of the feature used as ranking reference
         *  @param key a key object, identifying rank feature
         *
         *  @return the rank value
         *
         *  @requires cell != null
         *  @requires featureId != null
         *  @requires key != null
         */
        static final double generateRankValue(final Cell cell, final String featureId, final Object key) {
            final Feature.Manager<Cell> featureManager = cell.getFrame().getSequence().getFeatureManager();
            final Feature<Cell> feature = featureManager.getFeature(featureId);
            final Comparator<Cell> comparator = new Comparator<Cell>() {

                    /* (non-Javadoc)
                     *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                     */
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final int compare(final Cell cell1, final Cell cell2) {
                        // The feature value is fetched again on every comparison, so sorting costs
                        // O(n log n) feature lookups.
                        return Double.compare(feature.getValue(cell1), feature.getValue(cell2));
                    }
                };
            final Frame frame = cell.getFrame();

            if (frame.getData().get(key) == null) {
                final List<Cell> tmp = new ArrayList<>(frame.getCells());

                Collections.sort(tmp, comparator);

                for (int i = 0; i < tmp.size(); ++ i) {
                    // Ranks run from 1/n to 1, e.g. 4 cells give 0.25, 0.5, 0.75 and 1.0.
                    // Collections.sort is stable, so cells with equal feature values keep their
                    // frame order and still get distinct ranks.
                    tmp.get(i).getData().put(key, (i + 1.0) / tmp.size());
                }
            }

            // The cast unboxes the removed value, so this cell must still hold an entry under key
            // at this point. Removing it means each cell's rank is handed out once and the next
            // call on that cell ranks the frame again.
            final double result = (Double)cell.getData().remove(key);

            // Only the last-ranked cell gets exactly 1.0, since the final rank is n / n; reading
            // it clears the frame-level entry under key.
            if (result == 1.0) {
                frame.getData().remove(key);
            }

            return result;
        }
    }
}
