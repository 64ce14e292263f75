/*
 * Models a segmented image sequence as frames, each holding cells described by integer contours.
 * Cells are numbered both within their frame and across the whole sequence. Per-cell properties
 * cache computed values in lists indexed by that sequence-wide number. DefaultImplementation keeps
 * that numbering consistent as frames and cells are appended. Inserting a cell into an earlier
 * frame shifts the start index of every later frame and tells each registered property, so
 * property caches stay aligned.
 */
package torlara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.tools.Tools;

public interface Sequence
{

	public int getWidth();

	public int getHeight();

	/**
	 * The cell methods here walk frames in order, so sequence cell index n is the n-th cell
	 * counted from the first frame on.
	 */
	public Iterable<? extends Sequence.Frame> getFrames();

	public int getFrameCount();

	public Sequence.Frame getFrame(int index);

	public Sequence.Frame newFrame();

	public Iterable<? extends Sequence.Frame.Cell> getCells();

	public int getCellCount();

	public Sequence.Frame.Cell getCell(int index);

	public Iterable<? extends Sequence.Frame.Cell.Property<?>> getCellProperties();

	public <T> Sequence.Frame.Cell.Property<T> getCellProperty(String key);

	public void addCellProperty(Sequence.Frame.Cell.Property<?> cellProperty);

	public Map<Object, Object> getData();

	public static interface Frame
	{

		public Sequence getSequence();

		public int getIndexInSequence();

		public Iterable<? extends Sequence.Frame.Cell> getCells();

		public int getCellCount();

		public Sequence.Frame.Cell getCell(int index);

		public Sequence.Frame.Cell newCell(int[] contour);

		public Map<Object, Object> getData();

		public static interface Cell
		{

			public int[] getContour();

			public Sequence.Frame getFrame();

			public int getIndexInFrame();

			public int getIndexInSequence();

			public Map<Object, Object> getData();

			public static interface Property<T>
			{

				public String getKey();

				/**
				 * Abstract computes this lazily per cell and caches it. SubProperty delegates to
				 * another property.
				 */
				public T getObject(Sequence.Frame.Cell cell);

				public double getValue(Sequence.Frame.Cell cell);

				/**
				 * Called by Frame.newCell after the cell is numbered, so getIndexInSequence is
				 * already final when this runs.
				 */
				public void cellAdded(Sequence.Frame.Cell cell);

				/**
				 * Exposes one element of a double[] held by another property, found by key on the
				 * cell's sequence. For example, SubProperty("p", "x", 0) has key "p.x" and value
				 * p[0]. The parent property must be registered under propertyKey, or getObject
				 * fails.
				 */
				public static final class SubProperty //
						implements Sequence.Frame.Cell.Property<double[]>
				{

					private final String propertyKey;

					private final String key;

					private final int index;

					public SubProperty(String propertyKey, String subPropertyKey, int index)
					{
						this.propertyKey = propertyKey;
						this.key = this.propertyKey + "." + subPropertyKey;
						this.index = index;
					}

					@Override
					public final String getKey()
					{
						return this.key;
					}

					@Override
					public final double[] getObject(Sequence.Frame.Cell cell)
					{
						return (double[]) cell.getFrame().getSequence().getCellProperty(this.propertyKey).getObject(cell);
					}

					@Override
					public final double getValue(Sequence.Frame.Cell cell)
					{
						return this.getObject(cell)[this.index];
					}

					@Override
					public final void cellAdded(Sequence.Frame.Cell cell)
					{
						Tools.ignore(cell);
					}

				}

				public static abstract class Abstract<T> //
						implements Sequence.Frame.Cell.Property<T>
				{

					private final String key;

					/**
					 * Cache slot i holds the object for the cell whose sequence index is i. A null
					 * slot means not yet computed.
					 */
					private final List<T> objects;

					protected Abstract(String key)
					{
						this.key = key;
						this.objects = new ArrayList<T>();
					}

					@Override
					public final String getKey()
					{
						return this.key;
					}

					@Override
					public final T getObject(Sequence.Frame.Cell cell)
					{
						int cellIndexInSequence = cell.getIndexInSequence();

						// Pads with nulls so the slot exists. With 2 cached entries and cell index
						// 4, three nulls are added.
						while (this.objects.size() <= cellIndexInSequence)
							this.objects.add(null);

						T result = this.objects.get(cellIndexInSequence);

						// A computeObject result of null is not cached as a value, so it is
						// recomputed on every later call.
						if (result == null)
						{
							result = this.computeObject(cell);
							this.objects.set(cellIndexInSequence, result);
						}

						return result;
					}

					@Override
					public final double getValue(Sequence.Frame.Cell cell)
					{
						T object = this.getObject(cell);

						// Number objects are converted directly. Anything else falls back to the
						// overridable two-argument getValue.
						Number number = Tools.cast(Number.class, object);

						if (number != null)
							return number.doubleValue();

						return this.getValue(cell, object);
					}

					@Override
					public final void cellAdded(Sequence.Frame.Cell cell)
					{
						int cellIndexInSequence = cell.getIndexInSequence();

						// Keep cached objects aligned with the cells that follow the new one
						if (cellIndexInSequence < this.objects.size())
							this.objects.add(cellIndexInSequence, null);
					}

					protected double getValue(Sequence.Frame.Cell cell, T object)
					{
						Tools.ignore(cell);

						// By default a double[] yields its first element, and any other object
						// yields NaN.
						double[] array = Tools.cast(double[].class, object);

						if (array != null)
							return array[0];

						return Double.NaN;
					}

					protected abstract T computeObject(Sequence.Frame.Cell cell);

				}

			}

		}

	}

	public static final class DefaultImplementation //
			implements Sequence
	{

		private final int width, height;

		private final List<Sequence.DefaultImplementation.Frame> frames;

		/**
		 * Insertion-ordered, so getCellProperties iterates in registration order. Adding a second
		 * property with the same key replaces the first.
		 */
		private final Map<String, Sequence.Frame.Cell.Property<?>> cellProperties;

		private final Map<Object, Object> data;

		private final Iterable<? extends Sequence.Frame.Cell> cells;

		public DefaultImplementation(int width, int height)
		{
			this.width = width;
			this.height = height;
			this.frames = new ArrayList<Sequence.DefaultImplementation.Frame>();
			this.cellProperties = new LinkedHashMap<String, Sequence.Frame.Cell.Property<?>>();
			this.data = new HashMap<Object, Object>();
			// Iterates over the cells of all frames in order
			this.cells = new Iterable<Sequence.Frame.Cell>() {

				@Override
				public final Iterator<Sequence.Frame.Cell> iterator()
				{
					return new Iterator<Sequence.Frame.Cell>() {

						private int frameIndex;

						private Iterator<? extends Sequence.Frame.Cell> frameCellIterator;

						@Override
						public final boolean hasNext()
						{
							Sequence sequence = DefaultImplementation.this;

							if (sequence.getFrameCount() == 0)
								return false;

							if (this.frameCellIterator == null)
							{
								this.frameIndex = 0;
								this.frameCellIterator = sequence.getFrame(this.frameIndex).getCells().iterator();
							}

							// Skips over frames with no cells. It stops at the last frame, whose
							// iterator then decides the answer.
							while (!this.frameCellIterator.hasNext() && this.frameIndex < sequence.getFrameCount() - 1)
								this.frameCellIterator = sequence.getFrame(++this.frameIndex).getCells().iterator();

							return this.frameCellIterator.hasNext();
						}

						@Override
						public final Sequence.Frame.Cell next()
						{
							return this.frameCellIterator.next();
						}

						@Override
						public final void remove()
						{
							throw new UnsupportedOperationException("TODO");
						}

					};
				}

			};
		}

		@Override
		public final int getWidth()
		{
			return this.width;
		}

		@Override
		public final int getHeight()
		{
			return this.height;
		}

		@Override
		public final Iterable<Sequence.DefaultImplementation.Frame> getFrames()
		{
			return this.frames;
		}

		@Override
		public final int getFrameCount()
		{
			return this.frames.size();
		}

		@Override
		public final Sequence.DefaultImplementation.Frame getFrame(int index)
		{
			return this.frames.get(index);
		}

		@Override
		public final Sequence.DefaultImplementation.Frame newFrame()
		{
			// The index is set before the frame is added. This lets setIndexInSequence look up the
			// previous frame at index - 1 and derive this frame's first cell index.
			Sequence.DefaultImplementation.Frame result = this.new Frame();

			result.setIndexInSequence(this.getFrameCount());
			this.frames.add(result);

			return result;
		}

		@Override
		public final Iterable<? extends Sequence.Frame.Cell> getCells()
		{
			return this.cells;
		}

		@Override
		public final int getCellCount()
		{
			// Sums the cell counts of all frames on each call.
			int result = 0;

			for (Sequence.DefaultImplementation.Frame frame : this.getFrames())
				result += frame.getCellCount();

			return result;
		}

		@Override
		public final Sequence.Frame.Cell getCell(int index)
		{
			// Walks the frames, subtracting each frame's count. With frames of 2 and 3 cells,
			// index 3 becomes 1 after frame 0 and returns cell 1 of frame 1. When nothing matches,
			// index - indexInFrame equals the total cell count shown in the message.
			int indexInFrame = index;

			for (Sequence.DefaultImplementation.Frame frame : this.getFrames())
			{
				if (indexInFrame < frame.getCellCount())
					return frame.getCell(indexInFrame);

				indexInFrame -= frame.getCellCount();
			}

			throw new IndexOutOfBoundsException(index + " >= " + (index - indexInFrame));
		}

		@Override
		public final Iterable<Sequence.Frame.Cell.Property<?>> getCellProperties()
		{
			return this.cellProperties.values();
		}

		@Override
		public final <T> Sequence.Frame.Cell.Property<T> getCellProperty(String key)
		{
			return (Sequence.Frame.Cell.Property<T>) this.cellProperties.get(key);
		}

		@Override
		public final void addCellProperty(Sequence.Frame.Cell.Property<?> cellProperty)
		{
			this.cellProperties.put(cellProperty.getKey(), cellProperty);
		}

		@Override
		public final Map<Object, Object> getData()
		{
			return this.data;
		}

		public final class Frame //
				implements Sequence.Frame
		{

			private int indexInSequence;

			/**
			 * Sequence index of this frame's first cell. It stays 0 for frame 0 and is raised by
			 * newCell in earlier frames.
			 */
			private int firstCellIndexInSequence;

			public final class Cell //
					implements Sequence.Frame.Cell
			{

				private final int[] contour;

				private final Map<Object, Object> data;

				private int indexInFrame;

				Cell(int[] contour)
				{
					this.contour = contour;
					this.data = new HashMap<Object, Object>();
				}

				@Override
				public final int[] getContour()
				{
					return contour;
				}

				@Override
				public final Sequence.DefaultImplementation.Frame getFrame()
				{
					return Frame.this;
				}

				@Override
				public final int getIndexInFrame()
				{
					return indexInFrame;
				}

				@Override
				public final int getIndexInSequence()
				{
					// Example: a frame starting at 5 with the cell at position 2 gives 7.
					return this.getFrame().getFirstCellIndexInSequence() + this.getIndexInFrame();
				}

				@Override
				public final Map<Object, Object> getData()
				{
					return this.data;
				}

				final void setIndexInFrame(int indexInFrame)
				{
					this.indexInFrame = indexInFrame;
				}

			}

			private final List<Sequence.DefaultImplementation.Frame.Cell> cells;

			private final Map<Object, Object> data;

			Frame()
			{
				this.cells = new ArrayList<Sequence.DefaultImplementation.Frame.Cell>();
				this.data = new HashMap<Object, Object>();
			}

			@Override
			public final Sequence.DefaultImplementation getSequence()
			{
				return DefaultImplementation.this;
			}

			@Override
			public int getIndexInSequence()
			{
				return this.indexInSequence;
			}

			@Override
			public final Iterable<Sequence.DefaultImplementation.Frame.Cell> getCells()
			{
				return this.cells;
			}

			@Override
			public final int getCellCount()
			{
				return this.cells.size();
			}

			@Override
			public final Sequence.DefaultImplementation.Frame.Cell getCell(int index)
			{
				return this.cells.get(index);
			}

			@Override
			public final Sequence.DefaultImplementation.Frame.Cell newCell(int[] contour)
			{
				Sequence.DefaultImplementation.Frame.Cell result = this.new Cell(contour);

				// The new cell always goes at the end of this frame.
				result.setIndexInFrame(this.getCellCount());
				this.cells.add(result);

				// Following frames now start one cell later in the sequence
				for (int i = this.getIndexInSequence() + 1; i < this.getSequence().getFrameCount(); ++i)
					this.getSequence().getFrame(i).firstCellIndexInSequence++;

				// Runs after the shift, so properties see the new cell's index while the later
				// cells already carry their shifted indices.
				for (Sequence.Frame.Cell.Property<?> property : this.getSequence().getCellProperties())
					property.cellAdded(result);

				return result;
			}

			@Override
			public final Map<Object, Object> getData()
			{
				return this.data;
			}

			public final int getFirstCellIndexInSequence()
			{
				return firstCellIndexInSequence;
			}

			final void setIndexInSequence(int indexInSequence)
			{
				this.indexInSequence = indexInSequence;

				if (indexInSequence > 0)
				{
					Sequence.DefaultImplementation.Frame previousFrame = this.getSequence()
							.getFrame(indexInSequence - 1);
					// Example: previous frame starting at 3 with 4 cells gives 7.
					this.firstCellIndexInSequence = previousFrame.getFirstCellIndexInSequence()
							+ previousFrame.getCellCount();
				}
			}

		}

	}

}
