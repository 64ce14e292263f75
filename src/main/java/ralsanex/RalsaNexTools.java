package ralsanex;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.events.Variable;
import net.sourceforge.aprog.i18n.Messages;
import net.sourceforge.aprog.i18n.Translator;
import net.sourceforge.aprog.tools.IllegalInstantiationException;
import net.sourceforge.aprog.tools.Tools;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * This class regroups various static <i>tool</i> methods for the whole
 * {@link RalsaNex} program.
 * </p>
 *
 *
 * @see Tools
 */
public final class RalsaNexTools
{
	private RalsaNexTools()
	{
		throw new IllegalInstantiationException();
	}

	/**
	 * <p>
	 * Extracts a numeric curve from given SVG path, delimited by specified
	 * bounds.
	 * </p>
	 *
	 * @param svgPath
	 * @param maximumX
	 * @param minimumY
	 * @param maximumY
	 * @return An array containing as many points as items in given
	 * <code>svgPath</code>. Resulting points are arranged between point
	 * <code>(0, minimumY)</code> and <code>(maximumX, maximumY)</code>.
	 */
	public static final double[][] extractCurveFromSVGPath(final String svgPath, final int maximumX, final int minimumY, final int maximumY)
	{
		final String[] translationRepresentations = svgPath.split(" ");
		final double[][] result = new double[translationRepresentations.length][];
		final double[] xy = new double[] { 0, 0 };

		for (int i = 0; i < result.length; ++i)
		{
			final String translationRepresentation = translationRepresentations[i];
			final String[] dxdyRepresentation = translationRepresentation.split(",");
			final double dx = Double.parseDouble(dxdyRepresentation[0]);
			final double dy = -Double.parseDouble(dxdyRepresentation[1]);
			xy[0] += dx;
			xy[1] += i == 0 ? -dy : dy;
			result[i] = xy.clone();
		}

		final double xScale = maximumX / result[result.length - 1][0];
		final double yOffset = minimumY;
		final double yScale = (maximumY - minimumY) / (result[result.length - 1][1] - result[0][1]);
		final double y0 = result[0][1];

		for (final double[] xy1 : result)
		{
			xy1[0] *= xScale;
			xy1[1] = yOffset + (xy1[1] - y0) * yScale;
		}

		return result;
	}

	/**
	 * <p>
	 * Generic map value getter, <i>get</i> method style.
	 * </p>
	 *
	 * @param key
	 * @param map
	 * @return The result of the call <code>map.get(key)</code>, casted to
	 *         generic return type <code>T</code>.
	 * @see Map#get(Object)
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T get(final Object key, final Map<?, ?> map)
	{
		return (T) map.get(key);
	}

	/**
	 * <p>
	 * Rounds given value to specified number of digits after the comma.
	 * </p>
	 *
	 * @param value
	 * @param digitCount
	 * @return The closest {@link Double} value to <code>value</code>, having
	 *         digits count as specified by <code>digitCount</code>. If
	 *         <code>value</code> is equal to {@link Double#NaN}
	 *         or one of the {@link Double#POSITIVE_INFINITY} or
	 *         {@link Double#NEGATIVE_INFINITY}, the resulting value is equal to
	 *         given <code>value</code>.
	 */
	public static final double round(final double value, final double digitCount)
	{
		if (Double.isInfinite(value) || Double.isNaN(value)) { return value; }

		final double scale = Math.pow(10.0, digitCount);

		return Math.round(value * scale) / scale;
	}

	/**
	 * <p>
	 * Returns the pixels of a straight line segment defined by given endpoints.
	 * </p>
	 *
	 * @param xi
	 * @param yi
	 * @param xj
	 * @param yj
	 * @return An {@link Iterable} instance over the pixels <code>(x,y)</code>
	 *         belonging to the straight line linking points <code>(xi,yi)</code>
	 *         and <code>(xj,yj)</code>, including extremities.
	 */
	public static final Iterable<int[]> segment(final int xi, final int yi, final int xj, final int yj)
	{
		return new Iterable<int[]>() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see Iterable#iterator()
			 */
			@Override
			public final Iterator<int[]> iterator()
			{
				return new Iterator<int[]>() {
					private final int xixj = xj - xi, yiyj = yj - yi;
					private final int pixelCount = 1 + Math.max(Math.abs(this.xixj), Math.abs(this.yiyj));
					private int k;
					private final int[] xy = new int[2];

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#remove()
					 */
					@Override
					public final void remove()
					{
						throw new UnsupportedOperationException();
					}

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#next()
					 */
					@Override
					public final int[] next()
					{
						this.xy[0] = xi + this.k * this.xixj / this.pixelCount;
						this.xy[1] = yi + this.k * this.yiyj / this.pixelCount;
						this.k++;

						return this.xy;
					}

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#hasNext()
					 */
					@Override
					public final boolean hasNext()
					{
						return this.k <= this.pixelCount;
					}
				};
			}
		};
	}

	/**
	 * <p>
	 * Returns the pixels of a polygon contour border.
	 * </p>
	 *
	 * @param polygon
	 * @return An {@link Iterable} instance over the pixels <code>(x,y)</code>
	 *         belonging to the border of given {@link Polygon}.
	 * @see #segment(int, int, int, int)
	 */
	public static final Iterable<int[]> contour(final Polygon polygon)
	{
		return new Iterable<int[]>() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see Iterable#iterator()
			 */
			@Override
			public final Iterator<int[]> iterator()
			{
				return new Iterator<int[]>() {
					private int i, k;
					private int xi, yi;
					private int xixj, yiyj;
					private int pixelCount;
					private final int[] xy = new int[2];

					{
						initializeSegment();
					}

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#remove()
					 */
					@Override
					public final void remove()
					{
						throw new UnsupportedOperationException();
					}

					/**
					 * Prepares next segment to analyze.
					 */
					private final void initializeSegment()
					{
						this.xi = polygon.xpoints[this.i];
						this.yi = polygon.ypoints[this.i];
						final int j = (this.i + 1) % polygon.npoints;
						this.xixj = polygon.xpoints[j] - this.xi;
						this.yiyj = polygon.ypoints[j] - this.yi;
						this.pixelCount = 1 + Math.max(Math.abs(this.xixj), Math.abs(this.yiyj));
						this.k = 0;	
					}

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#next()
					 */
					@Override
					public final int[] next()
					{
						if (this.k < this.pixelCount)
						{
							this.xy[0] = this.xi + this.k * this.xixj / this.pixelCount;
							this.xy[1] = this.yi + this.k * this.yiyj / this.pixelCount;
							this.k++;
						}

						if (this.pixelCount <= this.k)
						{
							this.i++;

							if (hasNext())
							{
								initializeSegment();
							}
						}

						return this.xy;
					}

					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#hasNext()
					 */
					@Override
					public final boolean hasNext()
					{
						return this.i < polygon.npoints;
					}
				};
			}
		};
	}

	/**
	 * @param cells
	 */
	public static final void clearMapping(final List<Cell> cells)
	{
		for (final Cell cell : cells)
		{
			cell.setNext(null);
		}
	}

	/**
	 * <p>
	 * Returns the length of a vector product between two input vectors in
	 * two-dimensional space.
	 * </p>
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return <code>x1 * y2 - x2 * y1</code>
	 */
	public static final double crossProduct(final double x1, final double y1, final double x2, final double y2)
	{
		return x1 * y2 - x2 * y1;
	}

	/**
	 * <p>
	 * Returns the dot product between two input two-dimensional vectors.
	 * </p>
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return <code>x1 * x2 + y1 * y2</code>
	 */
	public static final double dotProduct(final double x1, final double y1, final double x2, final double y2)
	{
		return x1 * x2 + y1 * y2;
	}

	/**
	 * <p>
	 * Returns the squared distance between two input two-dimensional points.
	 * </p>
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return <code>(x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)</code>
	 */
	public static final double squaredDistance(final double x1, final double y1, final double x2, final double y2)
	{
		return square(x2 - x1) + square(y2 - y1);
	}

	/**
	 * <p>
	 * Compute collinearities between all vectors between cells centers in
	 * successive frames.
	 * </p>
	 *
	 * @param frames
	 * @return A list, for each frame, of the computations results returned by
	 *         {@link #computeMappingCollinearity(Frame)}.
	 */
	public static final double[] computeCollinearities(final List<Frame> frames)
	{
		final double[] result = new double[frames.size()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = computeMappingCollinearity(frames.get(i));
		}

		return result;
	}

	/**
	 * <p>
	 * Compute angular collinearities between all vectors between successive
	 * frames.
	 * </p>
	 *
	 * @param frames
	 * @return A list, for each frame, of the computations results returned by
	 *         {@link #computeMappingAngleCollinearity(Frame)}.
	 */
	public static final double[] computeAngleCollinearities(final List<Frame> frames)
	{
		final double[] result = new double[frames.size()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = computeMappingAngleCollinearity(frames.get(i));
		}

		return result;
	}

	/**
	 * <p>
	 * Collinearity criterion: the sum of dot products between all vectors
	 * between successive frames.
	 * </p>
	 *
	 * @param frame
	 * @return The desired sum.
	 */
	public static final double computeMappingCollinearity(final Frame frame)
	{
		double result = 0.0;

		for (final Cell cell1 : frame.getCells())
		{
			final Cell nextCell1 = cell1.getNext();

			if (nextCell1 != null)
			{
				for (final Cell cell2 : frame.getCells())
				{
					final Cell nextCell2 = cell2.getNext();

					if (nextCell2 != null)
					{
						final double dx = cell2.getCentroidX() - cell1.getCentroidX();
						final double dy = cell2.getCentroidY() - cell1.getCentroidY();
						final double nextDx = nextCell2.getCentroidX() - nextCell1.getCentroidX();
						final double nextDy = nextCell2.getCentroidY() - nextCell1.getCentroidY();
						result += dotProduct(dx, dy, nextDx, nextDy);
					}
				}
			}
		}

		return result;
	}

	/**
	 * <p>
	 * Collinearity criterion: the sum of dot products between all normalized
	 * vectors between successive frames.
	 * </p>
	 *
	 * @param frame
	 * @return The desired sum.
	 */
	public static final double computeMappingAngleCollinearity(final Frame frame)
	{
		double result = 0.0;

		for (final Cell cell1 : frame.getCells())
		{
			final Cell nextCell1 = cell1.getNext();

			if (nextCell1 != null)
			{
				for (final Cell cell2 : frame.getCells())
				{
					final Cell nextCell2 = cell2.getNext();

					if (nextCell2 != null)
					{
						final double dx = cell2.getCentroidX() - cell1.getCentroidX();
						final double dy = cell2.getCentroidY() - cell1.getCentroidY();
						final double nextDx = nextCell2.getCentroidX() - nextCell1.getCentroidX();
						final double nextDy = nextCell2.getCentroidY() - nextCell1.getCentroidY();
						final double norm = norm(dx, dy);
						final double nextNorm = norm(nextDx, nextDy);

						if (0.0 < norm && 0.0 < nextNorm)
						{
							result += dotProduct(dx, dy, nextDx, nextDy) / norm / nextNorm;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * @param dx
	 * @param dy
	 * @return <code>{@link Math#sqrt(double)}(dx * dx + dy * dy)</code>.
	 */
	public static final double norm(final double dx, final double dy)
	{
		return Math.sqrt(square(dx) + square(dy));
	}

	/**
	 * <p>
	 * Initializes features values for the specified sequence.
	 * </p>
	 *
	 * @param sequence
	 */
	public static final void initializeFeatures(final Sequence sequence)
	{
		final Feature.Manager<Cell> featureManager = sequence.getFeatureManager();

		if (!featureManager.isUpToDate())
		{
			ContourPredictionTools.predictCellCenterLocations2(sequence);

			if (featureManager.getFeatures().isEmpty())
			{
				new Feature.DefaultImplementation<Cell>(featureManager, "x", Cell.FeatureExtractor.X);
				new Feature.DefaultImplementation<Cell>(featureManager, "y", Cell.FeatureExtractor.Y);
				new Feature.DefaultImplementation<Cell>(featureManager, "area", Cell.FeatureExtractor.AREA);
				new Feature.DefaultImplementation<Cell>(featureManager, "xRank", Cell.FeatureExtractor.X_RANK);
				new Feature.DefaultImplementation<Cell>(featureManager, "yRank", Cell.FeatureExtractor.Y_RANK);
				new Feature.DefaultImplementation<Cell>(featureManager, "xProportion", Cell.FeatureExtractor.X_PROPORTION);
				new Feature.DefaultImplementation<Cell>(featureManager, "yProportion", Cell.FeatureExtractor.Y_PROPORTION);
				new Feature.DefaultImplementation<Cell>(featureManager, "x.prediction", Cell.FeatureExtractor.PREDICTED_X);
				new Feature.DefaultImplementation<Cell>(featureManager, "y.prediction", Cell.FeatureExtractor.PREDICTED_Y);
				new Feature.DefaultImplementation<Cell>(featureManager, "length", Cell.FeatureExtractor.LENGTH);
				new Feature.DefaultImplementation<Cell>(featureManager, "width", Cell.FeatureExtractor.WIDTH);
				new Feature.DefaultImplementation<Cell>(featureManager, "shapeContext", Cell.FeatureExtractor.SHAPE_CONTEXT);
				new Feature.DefaultImplementation<Cell>(featureManager, "density1", Cell.FeatureExtractor.DENSITY1);
				new Feature.DefaultImplementation<Cell>(featureManager, "density2", Cell.FeatureExtractor.DENSITY2);
				new Feature.DefaultImplementation<Cell>(featureManager, "density3", Cell.FeatureExtractor.DENSITY3);
				new Feature.DefaultImplementation<Cell>(featureManager, "density4", Cell.FeatureExtractor.DENSITY4);
				new Feature.DefaultImplementation<Cell>(featureManager, "density5", Cell.FeatureExtractor.DENSITY5);
			}

			featureManager.updateFeatureValues();
			featureManager.setUpToDate(true);
		}
	}

	/**
	 * <p>
	 * Computes mapping between successive frames using given
	 * <code>mapper</code>.
	 * </p>
	 *
	 * @param frames
	 * @param mapper
	 */
	public static final void trackCells(final List<Frame> frames, final Mapper mapper)
	{
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, Messages.translate("Tracking"), null, 0, frames.size() - 2);

		for (int i = 0; i < frames.size() - 1; ++i)
		{
			mapper.computeMapping(frames.get(i).getCells(), frames.get(i + 1).getCells());
			progressMonitor.setProgress(i);
		}

		progressMonitor.close();
	}

	/**
	 * <p>
	 * Returns all cell contour extrema coordinates.
	 * </p>
	 *
	 * @param project
	 * @return The smallest {@link Rectangle} containing all contours of all
	 *         cells in all frames of all sequences of the specified project.
	 */
	public static final Rectangle getCellsBounds(final Project project)
	{
		final Rectangle result = new Rectangle(-1, -1);

		for (final Sequence sequence : project.getSequences().values())
		{
			result.add(getBounds(sequence.getCells()));
		}

		return result;
	}

	/**
	 * <p>
	 * Initializes neighbor relations for all frames in the specified sequence.
	 * </p>
	 *
	 * @param sequence
	 */
	public static final void initializeNeighbors(final Sequence sequence)
	{
		final long t0 = System.currentTimeMillis();
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, Messages.translate("Initializing neighbors"), null, 0, sequence.getFrames().size() - 1);

		for (final Frame frame : sequence.getFrames())
		{
			initializeNeighbors(frame.getCells(), 8);
			progressMonitor.setProgress(frame.getIndex());
		}

		Tools.debugPrint("Neighbors initialized for", sequence.getFrames().size(), "frames in", System.currentTimeMillis() - t0, "ms");
	}

	/**
	 * <p>
	 * Initializes neighbor relations for given cells.
	 * </p>
	 *
	 * @param cells {@link Cell}s belonging to the same {@link Frame}.
	 * @param d1Radius
	 */
	public static final void initializeNeighbors(final List<Cell> cells, final int d1Radius)
	{
		clearNeighborsInFrame(cells);
		final Rectangle bounds = getBounds(cells);
		final Cell[][] neighborMap = new Cell[bounds.width + 1][bounds.height + 1];

		for (final Cell cell1 : cells)
		{
			final Polygon contour = cell1.getContour();
			final int n = contour.npoints;

			for (int i = 0; i < n; ++i)
			{
				final int j = (i + 1) % n;
				final double xi = contour.xpoints[i];
				final double yi = contour.ypoints[i];
				final double xj = contour.xpoints[j];
				final double yj = contour.ypoints[j];
				double dx = xj - xi;
				double dy = yj - yi;

				final double pixelCount = 1.0 + Math.max(Math.abs(dx), Math.abs(dy));
				dx /= pixelCount;
				dy /= pixelCount;

				for (int k = 0; k <= pixelCount; ++k)
				{
					final int x = (int) (xi + k * dx) - bounds.x;
					final int y = (int) (yi + k * dy) - bounds.y;

					for (int xx = Math.max(0, x - d1Radius); xx <= Math.min(bounds.width - 1, x + d1Radius); ++xx)
						for (int yy = Math.max(0, y - d1Radius); yy <= Math.min(bounds.height - 1, y + d1Radius); ++yy)
						{
							final Cell cell2 = neighborMap[xx][yy];

							if (cell2 != null && cell2 != cell1)
							{
								cell1.getNeighbors().add(cell2);
								cell2.getNeighbors().add(cell1);
							}
						}

					neighborMap[x][y] = cell1;
				}
			}
		}
	}

	/**
	 * <p>
	 * Returns all cell centers extrema coordinates.
	 * </p>
	 *
	 * @param cells {@link Cell}s belonging to the same {@link Frame}.
	 * @return The smallest {@link Rectangle} containing all centers of the
	 *         contours of the specified cells.
	 */
	public static final Rectangle getCenterBounds(final List<Cell> cells)
	{
		final Rectangle result = new Rectangle(-1, -1);

		for (final Cell cell : cells)
		{
			result.add(new Rectangle((int) getCenterX(cell.getContour()), (int) getCenterY(cell.getContour()), 1, 1));
		}

		if (result.isEmpty())
		{
			result.setSize(0, 0);
		}

		return result;
	}

	/**
	 * <p>
	 * Returns all cell contours extrema coordinates.
	 * </p>
	 *
	 * @param cells {@link Cell}s belonging to the same {@link Frame}.
	 * @return The smallest {@link Rectangle} containing all the contours of
	 *         the specified cells.
	 */
	public static final Rectangle getBounds(final List<Cell> cells)
	{
		final Rectangle result = new Rectangle(-1, -1);

		for (final Cell cell : cells)
		{
			result.add(cell.getContour().getBounds());
		}

		if (result.isEmpty())
		{
			result.setSize(0, 0);
		}

		return result;
	}

	/**
	 * @param cells
	 */
	public static void clearNeighborsInFrame(final List<Cell> cells)
	{
		Frame frame = null;

		for (final Cell cell : cells)
		{
			if (frame == null)
			{
				frame = cell.getFrame();
			}
			else if (frame != cell.getFrame())
			{
				throw new IllegalArgumentException("All cells must be in the same frame");
			}

			cell.getNeighbors().clear();
		}
	}

	/**
	 * <p>
	 * Auxiliary function using SAX format to learn the total number of frames
	 * defined in given XML file.
	 * </p>
	 *
	 * @param xmlFile
	 * @return The total number of occurrences of the tag <code>frame</code> in
	 *         <code>xmlFile</code>.
	 */
	public static final int getTotalFrameCount(final File xmlFile)
	{
		try
		{
			final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			final class FrameCounter extends DefaultHandler
			{
				private int totalFrameCount;

				/**
				 * {@inheritDoc}
				 * 
				 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
				 *      java.lang.String, java.lang.String)
				 */
				@Override
				public final void endElement(final String uri, final String localName, final String qName) throws SAXException
				{
					if ("frame".equals(qName))
					{
						this.totalFrameCount++;
					}
				}

				/**
				 * @return The final frame count.
				 */
				public final int getFrameCount()
				{
					return this.totalFrameCount;
				}
			}

			final FrameCounter frameCounter = new FrameCounter();
			parser.parse(xmlFile, frameCounter);

			return frameCounter.getFrameCount();
		}
		catch (final Exception exception)
		{
			throw Tools.unchecked(exception);
		}
	}

	/**
	 * <p>
	 * Static method that fills given <code>project</code> with the data in given
	 * XML file.
	 * </p>
	 *
	 * @param project
	 * @param xmlFile
	 * @return The given <code>project</code>.
	 */
	public static Project importSequences(final Project project, final File xmlFile)
	{
		try
		{
			final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(xmlFile, new XMLLoader(project, getTotalFrameCount(xmlFile)));
			findImages(project, xmlFile.getParentFile());

			return project;
		}
		catch (final Exception exception)
		{
			throw Tools.unchecked(exception);
		}
	}

	/**
	 * <p>
	 * Auxiliary method that associates all frames in all sequences in given
	 * <code>project</code> with their images stored in <code>root</code>, if any.
	 * </p>
	 *
	 * @param project
	 * @param root
	 */
	public static final void findImages(final Project project, final File root)
	{
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, Messages.translate("Retrieving images"), null, 0, getMainElementCount(project));
		int progress = 0;

		for (final Sequence sequence : project.getSequences().values())
		{
			for (final Frame frame : sequence.getFrames())
			{
				final File imageFile = getImageFile(frame.getImageId(), root);

				if (imageFile != null)
				{
					frame.imageId = imageFile.getAbsolutePath();
				}

				progressMonitor.setProgress(++progress);
			}

			progressMonitor.setProgress(++progress);
		}
	}

	/**
	 * @param id
	 * @param root
	 * @return The image file that this identifier points to, if any. Returns
	 *         <code>null</code> if the file could not be found.
	 */
	public static final File getImageFile(final String id, final File root)
	{
		final File file = new File(id);

		if (isImage(file))
		{
			return file;
		}
		else
		{
			File parent = root;

			while (parent != null)
			{
				final File[] files = parent.listFiles();
				parent = null;

				for (final File file1 : files)
				{
					if (file1.isDirectory() && id.startsWith(file1.getName()))
					{
						parent = file1;
						break;
					}
					else if (file1.getName().startsWith(id) && isImage(file1))
					{
						return file1;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Reads images found in given file list and adds them to <code>sequence</code>.
	 * 
	 * @param sequence
	 * @param imageFiles {@link List} of image files to add as frames in given
	 *            <code>sequence</code>.
	 */
	public static final void addFrames(final Sequence sequence, final List<File> imageFiles)
	{
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Adding frames", "Loading images", 0, imageFiles.size());
		int progress = 0;

		for (final File imageFile : imageFiles)
		{
			sequence.addFrame(imageFile.getAbsolutePath());
			progressMonitor.setProgress(++progress);
		}
	}

	/**
	 * @param objectOrClass
	 * @param methodName
	 * @param arguments
	 */
	public static final void onLocaleChange(final Object objectOrClass, final String methodName, final Object... arguments)
	{
		Translator.getDefaultTranslator().addListener(new Translator.Listener() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see net.sourceforge.aprog.i18n.Translator.Listener#localeChanged(net.sourceforge.aprog.i18n.Translator.LocaleChangedEvent)
			 */
			@Override
			public final void localeChanged(final Translator.LocaleChangedEvent event)
			{
				Tools.invoke(objectOrClass, methodName, arguments);
			}
		});
	}

	/**
	 * @param context
	 * @param variableName
	 * @param objectOrClass
	 * @param methodName
	 * @param arguments
	 */
	public static final void onChange(final Context context, final String variableName, final Object objectOrClass, final String methodName, final Object... arguments)
	{
		final Variable<Object> variable = context.getVariable(variableName);

		variable.addListener(new Variable.Listener<Object>() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see net.sourceforge.aprog.events.Variable.Listener#valueChanged(net.sourceforge.aprog.events.Variable.ValueChangedEvent)
			 */
			@Override
			public final void valueChanged(final Variable.ValueChangedEvent<Object, ?> event)
			{
				Tools.invoke(objectOrClass, methodName, arguments);
			}
		});
	}

	/**
	 * @param files
	 * @param imageFiles
	 * @return The given <code>imageFiles</code> parameter.
	 */
	public static List<File> collectImageFiles(final List<File> files, final List<File> imageFiles)
	{
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, Messages.translate("Adding channel"), Messages.translate("Looking for images"), 0, files.size());
		int progress = 0;

		for (final Iterator<File> i = files.iterator(); i.hasNext();)
		{
			final File file = i.next();

			if (isImage(file))
			{
				imageFiles.add(file);
			}

			progressMonitor.setProgress(++progress);
		}

		return imageFiles;
	}

	/**
	 * <p>
	 * Indicates whether specified file is an image or not.
	 * </p>
	 *
	 * @param file
	 * @return <code>true</code> if and only if <code>file</code> refers to an
	 *         image.
	 */
	public static final boolean isImage(final File file)
	{
		try
		{
			// Any readable file gives a stream: an image is one that a reader accepts.
			final Object input = ImageIO.createImageInputStream(file);

			return input != null && ImageIO.getImageReaders(input).hasNext();
		}
		catch (final IOException exception)
		{
			Tools.ignore(exception);

			return false;
		}
	}

	/**
	 * <p>
	 * Starts specified <code>methodName</code> implemented by specified
	 * <code>objectOrClass</code>, with specified <code>arguments</code>, in a new
	 * thread.
	 * </p>
	 *
	 * @param objectOrClass
	 * @param methodName
	 * @param arguments
	 * @return The new thread that was created and started.
	 */
	public static final Thread startInNewThread(final Object objectOrClass, final String methodName, final Object... arguments)
	{
		final Thread result = new Thread() {
			/**
			 * {@inheritDoc}
			 * 
			 * @see java.lang.Thread#run()
			 */
			@Override
			public final void run()
			{
				Tools.invoke(objectOrClass, methodName, arguments);
			}
		};

		result.start();

		return result;
	}

	/**
	 * <p>
	 * Starts {@link #startInNewThread(Object, String, Object...)} only if current
	 * thread is the {@link SwingUtilities#isEventDispatchThread() Event Dispatch
	 * Thread}.
	 * </p>
	 *
	 * @param objectOrClass
	 * @param methodName
	 * @param arguments
	 * @return The new thread created, or <code>null</code>.
	 */
	public static final Thread startInNewThreadIfEDT(final Object objectOrClass, final String methodName, final Object... arguments)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			return startInNewThread(objectOrClass, methodName, arguments);
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return The {@link Class} implementing the method that is immediately
	 *         calling this one.
	 */
	public static final Class<?> getCurrentClass()
	{
		return Tools.getCallerClass();
	}

	/**
	 * @return The name of the method implemented in {@link #getCurrentClass()}
	 *         which is immediately calling this <code>getCurrentMethodName</code>.
	 */
	public static final String getCurrentMethodName()
	{
		return Tools.getCallerMethodName();
	}

	/**
	 * <p>
	 * Returns the list of all files selected by given <code>fileChooser</code>.
	 * </p>
	 * <p>
	 * Selected directories are replaced by the files they directly contain.
	 * </p>
	 *
	 * @param fileChooser
	 * @return A list of selected files and of the content of selected directories.
	 */
	public static final List<File> collectFiles(final JFileChooser fileChooser)
	{
		final List<File> result = new LinkedList<>();

		for (final File selectedFile : fileChooser.getSelectedFiles())
		{
			if (selectedFile.isDirectory())
			{
				result.addAll(Arrays.asList(selectedFile.listFiles()));
			}
			else
			{
				result.add(selectedFile);
			}
		}

		return result;
	}

	/**
	 * @param cell
	 * @return The root of <code>cell</code> lineage.
	 */
	public static final Cell getRoot(final Cell cell)
	{
		Cell result = cell;

		while (result.getPrevious() != null)
		{
			result = result.getPrevious();
		}
		
		return result;
	}

	/**
	 * @param trackable
	 * @return An {@link Iterable} object over given <code>trackable</code> and its descendants.
	 */
	public static final <T extends Trackable<T>> Iterable<T> iterable(final T trackable)
	{
		return new Iterable<T>()
		{
			@Override
			public final Iterator<T> iterator()
			{
				return new Iterator<T>()
				{
					private T current = trackable;
	
					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#hasNext()
					 */
					@Override
					public final boolean hasNext()
					{
						return this.current != null;
					}
	
					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#next()
					 */
					@Override
					public final T next()
					{
						final T result = this.current;
						this.current = this.current.getNext();
	
						return result;
					}
	
					/**
					 * {@inheritDoc}
					 * 
					 * @see java.util.Iterator#remove()
					 */
					@Override
					public final void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * @param trackable
	 * @return The age of given trackable, which is 0 if and only if
	 *         <code>trackable</code> has no ancestor, 1 if and only if it has
	 *         exactly one ancestor with no ancestor, and so on.
	 */
	public static final int getAge(final Trackable<?> trackable)
	{
		return trackable.getPrevious() == null ? 0 : 1 + getAge(trackable.getPrevious());
	}

	/**
	 * @param cell
	 * @return The number of cells in the chain starting with given <code>cell</code>
	 *         and following the successive next cells.
	 */
	public static final int getLifespan(final Cell cell)
	{
		return cell.getNext() == null ? 1 : 1 + getLifespan(cell.getNext());
	}

	/**
	 * @param contour
	 * @return The centroid abscissa of <code>contour</code>.
	 */
	public static final double getCenterX(final Polygon contour)
	{
		double result = 0;

		for (final int x : contour.xpoints)
		{
			result += x;
		}

		if (contour.npoints > 0)
		{
			result /= contour.npoints;
		}

		return result;
	}

	/**
	 * @param contour
	 * @return The centroid ordinate of <code>contour</code>.
	 */
	public static final double getCenterY(final Polygon contour)
	{
		double result = 0;

		for (final int y : contour.ypoints)
		{
			result += y;
		}

		if (contour.npoints > 0)
		{
			result /= contour.npoints;
		}

		return result;
	}

	/**
	 * @param polygon
	 * @return The maximum Euclidian distance between two points of given polygon.
	 */
	public static final double getLength(final Polygon polygon)
	{
		double result = 0;

		for (int i = 0; i < polygon.npoints; ++i)
		{
			for (int j = i + 1; j < polygon.npoints; ++j)
			{
				result = Math.max(result, Math.sqrt(square(polygon.xpoints[i] - polygon.xpoints[j]) + square(polygon.ypoints[i] - polygon.ypoints[j])));
			}
		}

		return result;
	}

	/**
	 * <p>
	 * Width estimated from the area and the length of given polygon.
	 * </p>
	 *
	 * @param polygon
	 * @return <code>2 * {@link #getArea(Polygon)} / {@link Math#PI} / {@link #getLength(Polygon)}</code>.
	 */
	public static final double getWidth(final Polygon polygon)
	{
		return 2 * getArea(polygon) / Math.PI / getLength(polygon);
	}

	/**
	 * @param cell
	 * @param smooth
	 * @return The arithmetic mean of the {@link #getArea(Polygon) geometric areas} of the
	 *         contours of at most <code>smooth + 1</code> successive cells, starting
	 *         at most <code>smooth / 2</code> ancestors before <code>cell</code>.
	 */
	public static final double getArea(final Cell cell, final int smooth)
	{
		double result = 0;
		Cell c = cell;
		int i = 0;

		for (; i < smooth / 2 && c.getPrevious() != null; c = c.getPrevious(), ++i)
		{
			// Nothing to do.
		}

		i = 0;

		for (; i <= smooth && c != null; c = c.getNext(), ++i)
		{
			result += getArea(c.getContour());
		}

		return result / i;
	}

	/**
	 * @param contour
	 * @return Shoelace area of given <code>contour</code>, using algorithm found
	 *         <a href= "http://en.wikipedia.org/wiki/Shoelace_formula#Shoelace_formula">
	 *         here</a>.
	 */
	public static final double getArea(final Polygon contour)
	{
		double doubleResult = 0.0;

		for (int n = contour.npoints, i = 0; i < n; ++i)
		{
			final int j = (i + 1) % n;
			final double xi = contour.xpoints[i];
			final double yi = contour.ypoints[i];
			final double xj = contour.xpoints[j];
			final double yj = contour.ypoints[j];

			doubleResult += xi * yj - yi * xj;
		}

		doubleResult /= 2;

		return doubleResult;
	}

	/**
	 * @param sequence
	 * @return A {@link Map} from cells to cells, representing manual mapping.
	 */
	public static final Map<Cell, Cell> extractMapping(final Sequence sequence)
	{
		final Map<Cell, Cell> result = new LinkedHashMap<>();

		for (final Cell cell : sequence.getCells())
		{
			result.put(cell, cell.getNext());
		}

		return result;
	}

	/**
	 * @param mapping1
	 * @param mapping2
	 * @return <code>Set</code> of cells in <code>mapping1.keySet()</code> whose
	 *         mapping differs on {@link #equals(Object)} basis from
	 *         <code>mapping2</code>, whose {@link Map#keySet() key set} must be
	 *         equal to that of given <code>mapping1</code>.
	 */
	public static final Set<Cell> collectMisMappedCells(final Map<Cell, Cell> mapping1, final Map<Cell, Cell> mapping2)
	{
		final Set<Cell> result = new LinkedHashSet<>();

		if (mapping1.keySet().equals(mapping2.keySet()))
		{
			for (final Map.Entry<Cell, Cell> entry : mapping1.entrySet())
			{
				if (!Tools.equals(entry.getValue(), mapping2.get(entry.getKey())))
				{
					result.add(entry.getKey());
				}
			}
		}
		else
		{
			throw new IllegalArgumentException("Incompatible mappings (key sets must be equal)");
		}

		return result;
	}

	/**
	 * @param fileName
	 * @return The given <code>fileName</code> with everything after the last dot
	 *         removed. If no dot is found, then <code>fileName</code> is returned.
	 */
	public static final String removeExtension(final String fileName)
	{
		final int lastIndexOfDot = fileName.lastIndexOf(".");

		return lastIndexOfDot < 0 ? fileName : fileName.substring(0, lastIndexOfDot);
	}

	/**
	 * <p>
	 * Saves given <code>project</code> in given <code>output</code> stream, using
	 * default XML format syntax.
	 * </p>
	 * <p>
	 * <i>Warning:</i> the <code>output</code> stream is closed by this method.
	 * </p>
	 *
	 * @param project
	 * @param output
	 */
	public static void save(final Project project, final PrintStream output)
	{
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, Messages.translate("Saving project"), null, 0, getMainElementCount(project));
		int progress = 0;
		XMLWriter xml = null;

		try
		{
			final long t0 = System.currentTimeMillis();
			xml = new XMLWriter(output);

			xml.begin("project");

			for (final Sequence sequence : project.getSequences().values())
			{
				xml.begin("sequence");
				xml.begin("id").text(sequence.getId()).end();
				xml.begin("width").text(sequence.getWidth()).end();
				xml.begin("height").text(sequence.getHeight()).end();

				for (final Frame frame : sequence.getFrames())
				{
					xml.begin("frame");
					xml.begin("id").text(removeExtension(new File(frame.getImageId()).getName())).end();

					for (final Cell cell : frame.getCells())
					{
						final Polygon contour = cell.getContour();
						final Cell next = cell.getNext();

						xml.begin("cell")
								.begin("id").text(cell.getId() + 1).end()
								.begin("x").text(" ", contour.xpoints, 0, contour.npoints).end()
								.begin("y").text(" ", contour.ypoints, 0, contour.npoints).end()
								.begin("next").text(next != null ? "" + (next.getId() + 1) : "0").end()
								.end();
					}

					xml.end();
					progressMonitor.setProgress(++progress);
				}

				xml.end();
				progressMonitor.setProgress(++progress);
			}

			xml.end();
			output.close();

			Tools.debugPrint("Project", project.getId(), "saved in", System.currentTimeMillis() - t0, "ms");
		}
		finally
		{
			if (xml != null)
			{
				xml.endAll();
			}
		}
	}

	/**
	 * Auxiliary method for estimating process progress during file input-output,
	 * using the project structure.
	 * 
	 * @param project
	 * @return The total number of {@link Sequence}s and {@link Frame}s in given
	 *         <code>project</code>.
	 */
	private static final int getMainElementCount(final Project project)
	{
		int result = project.getSequences().size();

		for (final Sequence sequence : project.getSequences().values())
		{
			result += sequence.getFrames().size();
		}

		return result;
	}

	/**
	 * <p>
	 * This enumeration lists the {@link Statistics} getter methods that can be
	 * generically referenced in {@link StatisticExtractor} objects.
	 * </p>
	 *
	 * @see Statistics
	 */
	public static enum StatisticExtractor
	{
		/** The {@link Statistics#getMean() mean} value extractor. */
		MEAN
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getMean();
			}
		},
		/** The {@link Statistics#getCount() count} value extractor. */
		COUNT
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getCount();
			}
		},
		/** The {@link Statistics#getSum() sum} value extractor. */
		SUM
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getSum();
			}
		},
		/** The {@link Statistics#getSumOfSquares() sum of squares} value extractor. */
		SUM_OF_SQUARES
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getSumOfSquares();
			}
		},
		/** The {@link Statistics#getVariance() variance} value extractor. */
		VARIANCE
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getVariance();
			}
		},
		/** The {@link Statistics#getMinimum() minimum} value extractor. */
		MINIMUM
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getMinimum();
			}
		},
		/** The {@link Statistics#getMaximum() maximum} value extractor. */
		MAXIMUM
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getMaximum();
			}
		},
		/** The {@link Statistics#getAmplitude() amplitude} value extractor. */
		AMPLITUDE
		{
			@Override
			public final double extractValue(final Statistics statistics)
			{
				return statistics.getAmplitude();
			}
		};

		/**
		 * @param statistics
		 * @return A specific value, possibly linked to given <code>statistics</code>.
		 */
		public abstract double extractValue(final Statistics statistics);

		/**
		 * @param statistics
		 * @param extractors An array of {@link StatisticExtractor}s.
		 * @return A {@link String} representation of given <code>extractors</code>
		 *         values for given <code>statistics</code>.
		 */
		public static final String toString(final Statistics statistics, final StatisticExtractor... extractors)
		{
			final String separator = " ";
			final StringBuilder resultBuilder = new StringBuilder();

			for (int i = 0; i < extractors.length; ++i)
			{
				if (i > 0)
				{
					resultBuilder.append(separator);
				}

				resultBuilder.append(extractors[i].extractValue(statistics));
			}

			return resultBuilder.toString();
		}
	}

	/**
	 * The relative SVG definition of a mean area curve, associated with the
	 * parameters <code>MEAN_AREA_SVG_PATH_***</code> below.
	 */
	public static final String MEAN_AREA_SVG_PATH = "97.435897,694.51282 32.051283,-105.1282 50,-65.38462 60.25641,-30.76923 30.76923,-32.05128 98.71795,-62.82052 169.23077,-48.71794 334.61538,-43.58975 62.82052,-61.53846 166.66666,-78.20513";
	/**
	 * The minimum cell contour area associated with {@link #MEAN_AREA_SVG_PATH}.
	 */
	public static final int MEAN_AREA_SVG_PATH_MINIMUM_AREA = 1200;
	/**
	 * The maximum cell contour area associated with {@link #MEAN_AREA_SVG_PATH}.
	 */
	public static final int MEAN_AREA_SVG_PATH_MAXIMUM_AREA = 5000;
	/**
	 * The maximum frame index associated with {@link #MEAN_AREA_SVG_PATH}.
	 */
	public static final int MEAN_AREA_SVG_PATH_MAXIMUM_FRAME = 220;

	/**
	 * <p>
	 * Sets the value of the variable associated with <code>key</code> in
	 * <code>context</code> to specified <code>value</code>; if there is no such
	 * variable, a new {@link AtomicVariable} is created with that value.
	 * </p>
	 *
	 * @param context
	 * @param type
	 * @param key
	 * @param value
	 * @return The previous value of the variable, or <code>null</code> if there
	 *         was no variable.
	 */
	public static final <T> T set(final Context context, final Class<T> type, final String key, final T value)
	{
		Variable<T> variable = context.getVariable(key);
		final T result;

		if (variable == null)
		{
			result = null;
			context.putVariable(new AtomicVariable<T>(type, key, value));
		}
		else
		{
			result = variable.getValue();
			variable.setValue(value);
		}

		return result;
	}

	/**
	 * @param value
	 * @return <code>value * value</code>.
	 */
	public static final int square(final int value)
	{
		return value * value;
	}

	/**
	 * @param value
	 * @return <code>value * value</code>.
	 */
	public static final double square(final double value)
	{
		return value * value;
	}
}
