/*
 * Holds one sequence's frames and the cells of all its frames, stored per frame but exposed as one
 * flat read-only list. It also keeps a size, a feature manager over the cells and a data map. Its
 * id is also the key in its project's sequence map, and setId keeps the two in step.
 */
package ralsanex;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.events.AbstractObservable;

public final class Sequence extends AbstractObservable<Sequence.Listener> {
	
	private final Project project;
	
	private String id;
	
	private final List<Frame> frames;

	private final List<Frame> framesView;

	private final MultiList<Cell> cells;

	private final List<Cell> cellsView;
	
	private final Feature.Manager<Cell> featureManager;

	private int width;
	
	private int height;

	private final Map<Object, Object> data;
	
	public Sequence(final Project project) {
		this.project = project;
		this.frames = new ArrayList<Frame>();
		this.framesView = Collections.unmodifiableList(this.frames);
		this.cells = new MultiList<Cell>();
		this.cellsView = Collections.unmodifiableList(this.cells);
		// The manager gets the live read-only view, so it sees cells added later through the
		// frames' sub-lists.
		this.featureManager = new Feature.Manager<Cell>(this.getCells());
		this.data = new LinkedHashMap<Object, Object>();
	}

	public final Map<Object, Object> getData() {
		return this.data;
	}

	public final Feature.Manager<Cell> getFeatureManager() {
		return featureManager;
	}

	public final int getWidth() {
		return width;
	}

	public final void setWidthAndHeight(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public final int getHeight() {
		return height;
	}

	public final Project getProject() {
		return this.project;
	}
	
	public final String getId() {
		return this.id;
	}

	public final List<Frame> getFrames() {
		return this.framesView;
	}
	
	public final List<Cell> getCells() {
		return this.cellsView;
	}
	
	public final void setId(final String id) {
		// Rejects an id used by another sequence of the project. The project map is re-keyed
		// before listeners are told.
		if (!id.equals(this.getId())) {
			if (this.getProject().getSequences().get(id) != null) {
				throw new InvalidSequenceIdException();
			}
			
			final IdChangedEvent event = new IdChangedEvent(this.getId());
			
			this.id = id;
			
			this.getProject().renameSequence(event.getOldId(), this.getId());
			
			event.fire();
		}
	}

	public final Frame addFrame(final String imageId) {
		// The cell sub-list at index frames.size() is created here, so frames and sub-lists share
		// indices. The frame is already in the list when updateCellIdOffset runs.
		final Frame result = new Frame(this, this.addFrameCells(this.frames.size()), imageId);
		
		this.frames.add(result);
		
		result.updateCellIdOffset();
		
		return result;
	}
	
	final List<Cell> addFrameCells(final int frameIndex) {
		return this.cells.addSubList(frameIndex);
	}
	
	public static final class InvalidSequenceIdException extends RuntimeException {
		
		private static final long serialVersionUID = 3422060516784590613L;
		
	}
	
	public static interface Listener {
		
		public void idChanged(IdChangedEvent event);
		
	}
	
	public final class IdChangedEvent extends AbstractObservable<Listener>.AbstractEvent<Sequence, Listener> {
		
		private final String oldId;
		
		public IdChangedEvent(final String oldId) {
			this.oldId = oldId;
		}
		
		@Override
		protected final void notifyListener(final Listener listener) {
			listener.idChanged(this);
		}
		
		public final String getOldId() {
			return this.oldId;
		}
		
	}
	
	/**
	 * Presents sub-lists concatenated as one list. size and get walk the sub-lists, so their cost
	 * grows with the number of frames.
	 */
	public static final class MultiList<E> extends AbstractList<E> {
		
		private final List<List<E>> subLists = new LinkedList<List<E>>();
		
		public final List<E> addSubList(final int index) {
			// Appends only when index equals the count; a smaller index returns the existing
			// sub-list.
			if (index == this.subLists.size()) {
				this.subLists.add(new ArrayList<E>());
			}
			
			return this.subLists.get(index);
		}
		
		@Override
		public final E get(final int index) {
			int i = index;
			
			for (final List<E> subList : this.subLists) {
				// With sub-lists of sizes 3 and 2, index 4 skips the first, leaving 1, and returns
				// element 1 of the second. A negative index matches nothing and ends at the throw.
				if (0 <= i && i < subList.size()) {
					return subList.get(i);
				}
				
				i -= subList.size();
			}
			
			throw new IndexOutOfBoundsException("" + index);
		}
		
		@Override
		public final int size() {
			int result = 0;
			
			for (final List<E> subList : this.subLists) {
				result += subList.size();
			}
			
			return result;
		}
		
	}
	
}
