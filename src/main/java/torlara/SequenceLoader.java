/*
 * Runs as a ContextServer task that builds a Sequence from the segmentation results already stored
 * in the shared Context. It reads per-frame contour lists and the image size, creates one frame
 * per list and one cell per contour, and shows progress in a Swing monitor. It then publishes the
 * result as the "sequence" variable.
 */
package torlara;

import java.util.List;

import javax.swing.ProgressMonitor;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.events.AtomicVariable;
import net.sourceforge.aprog.tools.Tools;

public final class SequenceLoader //
		implements ContextServer.Task<String> {

	private static final long serialVersionUID = 2113344699905580319L;

	@Override
	public final String execute(Context context) {
		List<List<int[]>> segmentationContours = (List<List<int[]>>) context.get("segmentation.contours");

		int segmentationWidth = (Integer) context.get("segmentation.width");
		int segmentationHeight = (Integer) context.get("segmentation.height");

		Sequence sequence = new Sequence.DefaultImplementation(segmentationWidth, segmentationHeight);

		ProgressMonitor progressMonitor = new ProgressMonitor(null, "Loading sequence", null, 0, segmentationContours
				.size());

		long t = System.currentTimeMillis();

		for (List<int[]> contours : segmentationContours) {
			Sequence.Frame frame = sequence.newFrame();

			for (int[] contour : contours)
				frame.newCell(contour);

			// Progress is reported as the index of the frame just filled.
			progressMonitor.setProgress(frame.getIndexInSequence());
		}

		Tools.debugPrint("Sequence loaded for", sequence.getFrameCount(), "frames and", sequence.getCellCount(), "cells in",
				(System.currentTimeMillis() - t), "ms");

		// Creates the variable on first load. Later loads replace its value through set.
		if (context.getVariable("sequence") == null)
			context.putVariable(new AtomicVariable<Sequence>(Sequence.class, "sequence", sequence));
		else
			context.set("sequence", sequence);

		return "OK";
	}

	public static final void main(String[] arguments) {
		// Sends this task to a ContextServer and prints the returned result.
		Tools.debugPrint(ContextServer.execute("localhost", 2338, SequenceLoader.class));
	}

}
