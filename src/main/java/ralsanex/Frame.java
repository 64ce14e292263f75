/*
 * Holds a sequence frame's cells and keeps per-frame cell indexes and a running cell id offset
 * consistent as cells are added or removed. A frame's offset is the total cell count of all
 * earlier frames, recomputed from the frame just before this one to the end of the sequence after
 * each change. Each change also marks the sequence's feature manager as not up to date and then
 * fires a CellAddedEvent or CellRemovedEvent to listeners through the AbstractObservable base.
 */
package ralsanex;

import java.awt.Polygon;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.aprog.events.AbstractObservable;

/**
 * <span class="en">Frame.</span>
 * <span class="fr">Trame.</span>
 *
 * @see Sequence
 * @see Cell
 */
public final class Frame extends AbstractObservable<Frame.Listener> {

  private final Sequence sequence;
  String imageId;
  /**
   * <span class="en">Cells.</span>
   * <span class="fr">Cellules.</span>
   */
  private final List<Cell> cells;
  private final List<Cell> cellsView;
  private final int index;
  private int cellIdOffset;
  private final Map<Object, Object> data;

  public Frame(final Sequence sequence, final List<Cell> cells, final String imageId) {
    this.sequence = sequence;
    this.imageId = imageId;
    this.cells = cells;
    // Callers get only this read-only view, so changes go through addCell and removeCell, which
    // keep offsets and events in step.
    this.cellsView = Collections.unmodifiableList(this.cells);
    // Equals the number of frames already in the sequence at construction, so it matches the
    // frame's position only when the frame is appended next.
    this.index = sequence.getFrames().size();
    this.data = new LinkedHashMap<>();
  }

  public final Map<Object, Object> getData() {
    return this.data;
  }

  public final int getCellIdOffset() {
    return this.cellIdOffset;
  }

  public final int getIndex() {
    return this.index;
  }

  public final Sequence getSequence() {
    return this.sequence;
  }

  public final String getImageId() {
    return this.imageId;
  }

  /**
   * @return an unmodifiable view of the cells
   */
  public final List<Cell> getCells() {
    return this.cellsView;
  }

  public final Cell addCell(final Polygon contour) {
    final Cell result = new Cell(this, contour);
    this.cells.add(result);
    updateCellIdOffset();
    getSequence().getFeatureManager().setUpToDate(false);
    new CellAddedEvent(result).fire();
    return result;
  }

  public final void removeCell(final Cell cell) {
    if (this.cells.remove(cell)) {
      // Unlinks in both directions: the removed cell's own forward link and its predecessor's
      // link.
      cell.setNext(null);
      if (cell.getPrevious() != null) {
        cell.getPrevious().setNext(null);
      }
      // Reindex the cells that followed the removed one
      for (int i = cell.getIndexInFrame(); i < getCells().size(); ++i) {
        getCells().get(i).setIndexInFrame(i);
      }
      updateCellIdOffset();
      getSequence().getFeatureManager().setUpToDate(false);
      new CellRemovedEvent(cell).fire();
    }
  }

  /**
   * Recomputes the cell id offsets of this frame and of all following frames.
   */
  final void updateCellIdOffset() {
    final List<Frame> frames = getSequence().getFrames();
    Frame previousFrame = null;
    // Starting one frame back supplies the base offset; frame 0 is never written and stays 0. Cell
    // counts 3, 2, 4 give offsets 0, 3, 5.
    for (int i = Math.max(0, getIndex() - 1); i < frames.size(); ++i) {
      final Frame frame = frames.get(i);
      if (previousFrame != null) {
        // Writes the field of other frames directly.
        frame.cellIdOffset = previousFrame.getCellIdOffset() + previousFrame.getCells().size();
      }
      previousFrame = frame;
    }
  }

  public abstract class CellEvent extends AbstractObservable<Listener>.AbstractEvent<Frame, Listener> {

    private final Cell cell;

    protected CellEvent(final Cell cell) {
      this.cell = cell;
    }

    public final Cell getCell() {
      return this.cell;
    }

  }

  public final class CellAddedEvent extends CellEvent {

    public CellAddedEvent(final Cell cell) {
      super(cell);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void notifyListener(final Listener listener) {
      listener.cellAdded(this);
    }

  }

  public final class CellRemovedEvent extends CellEvent {

    public CellRemovedEvent(final Cell cell) {
      super(cell);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void notifyListener(final Listener listener) {
      listener.cellRemoved(this);
    }

  }

  public static interface Listener {

    void cellAdded(CellAddedEvent event);

    void cellRemoved(CellRemovedEvent event);

  }

}
