/*
 * Reads precomputed cell segmentation contours from a serialized file and publishes them in the
 * shared context with a fixed segmentation size. The contours are a list per frame of int arrays.
 */
package torlara;

import java.util.List;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

/**
 * A {@link ContextServer.Task} that loads cell segmentation contours.
 * 
 */
public final class SegmentationLoader implements ContextServer.Task<String>
{
	/**
	 * @see torlara.ContextServer.Task#execute(net.sourceforge.aprog.context.Context)
	 */
	@Override
	public final String execute(Context context)
	{
		final String base = "/Users/user/Desktop/data/stage_201205221537/Stress_and_cell_cycle" +
			"-pos31/Stress_and_cell_cycle-pos31-ch1--/Stress_and_cell_cycle-pos31-ch1---";
		final long t = System.currentTimeMillis();
		// The cast is unchecked; a file holding another type only fails later, where the elements
		// are used.
		@SuppressWarnings("unchecked")
		final List<List<int[]>> segmentationContours =
			(List<List<int[]>>)RalsaNexIO.readObject(base + "segmentation2.jo");
		// Width and height are fixed at 1000 rather than read from the file.
		final int segmentationWidth = 1000;
		final int segmentationHeight = 1000;
		Tools.debugPrint("Segmentation loaded for", segmentationContours.size(), "frames in", System.currentTimeMillis() -
			t, "ms");
		// Other tasks read the contours under "segmentation.contours".
		context.set("segmentation.contours", segmentationContours);
		context.set("segmentation.width", segmentationWidth);
		context.set("segmentation.height", segmentationHeight);
		return "OK";
	}
	
	public final static void main(String[] arguments)
	{
		Tools.debugPrint(ContextServer.execute("localhost", 2338, SegmentationLoader.class));
	}
	
	private static final long serialVersionUID = 2113344699905580319L;
	
}
