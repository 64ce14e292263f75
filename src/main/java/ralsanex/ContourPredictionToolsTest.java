/*
 * Loads sequence 1 of a test project once, then checks that successor and predecessor links follow
 * cell ids, that the area model passes through its own points, and how far area predictions by age
 * and by area miss the next cell's measured area. Other tests run contour prediction on one frame
 * and show the motion background and predicted contours in Swing dialogs for visual inspection.
 * showPredictedContours draws actual contours, predicted contours and force fields into one image
 * and passes it to show, which opens a dialog that reports the pixel under the mouse.
 */
package ralsanex;

import static java.lang.Math.abs;
import static ralsanex.ContourPredictionTools.AREA_MODEL;
import static ralsanex.ContourPredictionTools.cleanupContourPrediction;
import static ralsanex.ContourPredictionTools.computeMotionBackground;
import static ralsanex.ContourPredictionTools.initializeContourPrediction;
import static ralsanex.ContourPredictionTools.interpolate;
import static ralsanex.ContourPredictionTools.norm;
import static ralsanex.ContourPredictionTools.predictAreaUsingAge;
import static ralsanex.ContourPredictionTools.predictAreaUsingArea;
import static ralsanex.ContourPredictionTools.predictCellCenterLocations;
import static ralsanex.ContourPredictionTools.updateContourPrediction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.sourceforge.aprog.swing.SwingTools;
import net.sourceforge.aprog.tools.Tools;

import org.junit.Assert;
import org.junit.Test;

import ralsanex.RalsaNexTools.StatisticExtractor;
import ralsanex.ui.RalsaNexMain;

/**
 * This class contains unit tests for the {@link ContourPredictionTools} class.
 *
 */
public final class ContourPredictionToolsTest {

	/**
	 * The test project.
	 */
	private static final Project project;

	/**
	 * The time-lapse sequence under test.
	 */
	private static final Sequence sequence;

	static {
		// The i18n setup runs before the project is built and the file imported; every test shares
		// the resulting project and sequence instead of rebuilding them.
		RalsaNexMain.setupI18N();
		project = new Project();
		RalsaNexTools.importSequences(project, new File("test/ralsanex/Stress_and_cell_cycle-pos31.xml"));
		sequence = project.getSequences().get("1");
	}

	/**
	 * Ids must strictly increase along each successor link and strictly decrease along each
	 * predecessor link; a cell with no successor or predecessor passes, and a failure message
	 * names both cells.
	 */
	@Test
	public final void testMappingConsistency() {
		for (final Cell cell: sequence.getCells()) {
			Assert.assertTrue(cell.toString()+">="+cell.getNext(),cell.getNext()==null || cell.getId()<cell.getNext().getId());
			Assert.assertTrue(cell.toString()+"<="+cell.getPrevious(),cell.getPrevious()==null || cell.getId()>cell.getPrevious().getId());
		}
	}

	@Test
	public final void testAreaModel() {
		Tools.debugPrint(Arrays.deepToString(AREA_MODEL));
		// The model must map 0 to 0 and reproduce each of its own sample points within 0.0001, so
		// interpolation is checked only at its nodes.
		Assert.assertEquals(0,interpolate(0,AREA_MODEL),0.0001);
		for (final double[] xy: AREA_MODEL) Assert.assertEquals(xy[1],interpolate(xy[0],AREA_MODEL),0.0001);
		// The residual statistics are only printed; their mean and sum of squares are never
		// asserted, so this part cannot fail on model quality.
		final Statistics statisticsAge = measureModelQualityUsingAge(sequence.getCells(),AREA_MODEL);
		Tools.debugPrint(StatisticExtractor.toString(statisticsAge,StatisticExtractor.MEAN,StatisticExtractor.SUM_OF_SQUARES));
		final Statistics statisticsArea = measureModelQualityUsingArea(sequence.getCells(),AREA_MODEL);
		Tools.debugPrint(StatisticExtractor.toString(statisticsArea,StatisticExtractor.MEAN,StatisticExtractor.SUM_OF_SQUARES));
	}

	@Test
	public final void testMotionModel() {
		RalsaNexTools.initializeNeighbors(sequence);
		final Rectangle motionBounds = RalsaNexTools.getBounds(sequence.getCells());
		final BufferedImage motionBackground = computeMotionBackground(sequence.getCells(),motionBounds);
		// Frame 426 is taken by list position, so a sequence with fewer frames makes the test fail
		// with an index error.
		final Frame frame = sequence.getFrames().get(426);
		initializeContourPrediction(frame);
		showPredictedContours(motionBackground,frame,"Frame "+frame.getIndex()+" initialized",false);
		// Each round calls the one-argument update and then the one taking motion bounds and
		// background, and the image is shown after each round; non-modal display lets the test
		// continue while dialogs are queued.
		updateContourPrediction(frame);
		updateContourPrediction(frame,motionBounds,motionBackground);
		showPredictedContours(motionBackground,frame,"Frame "+frame.getIndex()+" updated 1",false);
		updateContourPrediction(frame);
		updateContourPrediction(frame,motionBounds,motionBackground);
		showPredictedContours(motionBackground,frame,"Frame "+frame.getIndex()+" updated 2",false);
		// Cleanup is safe for the queued dialogs because their images were already composed on
		// this thread before show returned.
		cleanupContourPrediction(frame);
		predictCellCenterLocations(sequence);
		// This blocking message keeps the test from ending while the queued dialogs are on screen.
		JOptionPane.showMessageDialog(null,"Done");
	}

	public static final void showPredictedContours(final BufferedImage motionBackground, final Frame frame, final String title, final boolean modal) {
		// Size comes from the bounds of every cell in the sequence, not just this frame, so all
		// frames share one coordinate space.
		final Rectangle bounds = RalsaNexTools.getBounds(frame.getSequence().getCells());
		final BufferedImage contours = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = contours.createGraphics();
		// The background is drawn at the image origin before the translation, so it has to cover
		// these same bounds to line up with the contours.
		if (motionBackground!=null) g.drawImage(motionBackground,0,0,null);
		// After this, a point at (bounds.x, bounds.y) in sequence coordinates lands on pixel (0,
		// 0).
		g.translate(-bounds.x,-bounds.y);
		for (final Cell cell: frame.getCells()) {
			// Force field first, then the black actual contour, then the red predicted one, so
			// contours paint over field pixels and red wins where the two coincide.
			drawPredictedForceField(g,cell);
			g.setColor(Color.BLACK);
			g.drawPolygon(cell.getContour());
			g.setColor(Color.RED);
			// Reads the polygon stored under predictedContour, so the frame must carry prediction
			// data; testMotionModel calls this between initialization and cleanup.
			g.drawPolygon((Polygon)cell.getData().get("predictedContour"));
		}
		show(contours,title,modal);
	}

	/**
	 * The field is indexed [x][y], each entry a (dx, dy) pair, and entry (x, y) is plotted at
	 * offset (x, y) from the top-left corner of the predicted contour's bounding box.
	 */
	public static final void drawPredictedForceField(final Graphics2D g, final Cell cell) {
		final int[][][] predictedForceField = (int[][][])cell.getData().get("predictedForceField");
		final Rectangle predictedBounds = ((Polygon)cell.getData().get("predictedContour")).getBounds();
		// Starting at 1 keeps the divisors below nonzero when all components are 0.
		int maximumDx = 1, maximumDy = 1, maximumD = 1;
		for (final int[][] columns: predictedForceField) for (final int[] dxdy: columns) {
			maximumDx = Math.max(maximumDx,abs(dxdy[0]));
			maximumDy = Math.max(maximumDy,abs(dxdy[1]));
			maximumD = Math.max(maximumD,norm(dxdy));
		}
		for (int x=0; x<predictedForceField.length; ++x) for (int y=0; y<predictedForceField[x].length; ++y) {
			final int[] dxdy = predictedForceField[x][y];
			// dx and dy map to red and green around 127 and the norm to blue; with maximumDx 4, dx
			// -4 gives red 0, dx 0 gives 127 and dx 4 gives 254, with integer division truncating.
			final int red = 127+dxdy[0]*127/maximumDx;
			final int green = 127+dxdy[1]*127/maximumDy;
			final int blue = norm(dxdy)*255/maximumD;
			// Blue is 0 when the norm is below maximumD/255, for instance norm 1 with maximumD 300
			// gives 255/300 = 0, so zero or very small vectors leave the pixel untouched.
			if (blue>0) {
				g.setColor(new Color(red,green,blue));
				// A line with equal endpoints draws one pixel.
				g.drawLine(predictedBounds.x+x,predictedBounds.y+y,predictedBounds.x+x,predictedBounds.y+y);
			}
		}
	}

	@Test
	public final void testComputeMotionBackground() {
		final List<Cell> cells = sequence.getCells();
		show(computeMotionBackground(cells,RalsaNexTools.getBounds(cells)),"Motion background",true);
	}

	/**
	 * The dialog is always created modal; modal only selects invokeAndWait, which blocks the
	 * caller until the dialog closes because setVisible blocks inside run, or invokeLater, which
	 * returns at once.
	 */
	public static final void show(final BufferedImage image, final String title, final boolean modal) {
		final Runnable runnable = new Runnable() {

			@Override
			public final void run() {
				final JDialog frame = new JDialog((java.awt.Frame)null,title,true);
				final JLabel imageLabel = new JLabel(new ImageIcon(image));
				imageLabel.addMouseMotionListener(new MouseAdapter() {

					@Override
					public final void mouseMoved(final MouseEvent event) {
						final int x = event.getX();
						final int y = event.getY();
						// getRGB throws for coordinates outside the image, so moves beyond it
						// leave the title unchanged.
						if (x>=0 && x<image.getWidth() && y>=0 && y<image.getHeight()) {
							// The Color(int) constructor ignores the alpha byte, so the reported
							// alpha is always 255.
							final Color color = new Color(image.getRGB(x,y));
							frame.setTitle(title+" (x: "+x+") (y: "+y+") (r: "+color.getRed()+") (g: "+color.getGreen()+") (b: "+color.getBlue()+") (a: "+color.getAlpha()+")");
						}
					}
				});
				frame.add(SwingTools.scrollable(imageLabel));
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				SwingTools.packAndCenter(frame).setVisible(true);
			}

		};
		if (modal) try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (final Exception exception) {
			// invokeAndWait's checked InterruptedException and InvocationTargetException are
			// rethrown unchecked.
			throw Tools.unchecked(exception);
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Each residual is the successor's area from getArea(next, 0) minus the area predicted from
	 * the cell by age; cells without a successor add nothing, so an empty list gives empty
	 * statistics, and a positive mean means predictions fall short on average.
	 */
	public static final Statistics measureModelQualityUsingAge(final List<Cell> cells, final double[]... model) {
		final Statistics result = new Statistics();
		for (final Cell cell: cells) {
			if (cell.getNext()!=null) {
				result.addValue(RalsaNexTools.getArea(cell.getNext(),0)-predictAreaUsingAge(cell,model));
			}
		}
		return result;
	}

	/**
	 * Same residuals but predicted by predictAreaUsingArea, so both statistics cover exactly the
	 * same cells and compare directly.
	 */
	public static final Statistics measureModelQualityUsingArea(final List<Cell> cells, final double[]... model) {
		final Statistics result = new Statistics();
		for (final Cell cell: cells) {
			if (cell.getNext()!=null) {
				result.addValue(RalsaNexTools.getArea(cell.getNext(),0)-predictAreaUsingArea(cell,model));
			}
		}
		return result;
	}

}
