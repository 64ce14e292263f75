/*
 * Links each cell of one frame to at most one cell of the next by taking candidate pairs from
 * cheapest to most expensive. Every pair built from a filter-accepted first cell is queued, then
 * pairs are polled in cost order and accepted when neither cell is already taken. The loop stops
 * at the cost threshold or after min(n, m) acceptances, and each accepted pair sets the first
 * cell's next link and a reliability.
 */
package ralsanex;

import static java.lang.Math.min;
import static java.lang.Math.pow;

import java.util.List;
import java.util.PriorityQueue;

/**
 * Maps cells by repeatedly accepting the cheapest remaining association.
 */
public final class GreedyMapper extends Mapper {

  public GreedyMapper() {
    super();
  }

  /**
   * @see Mapper#Mapper(double, double)
   */
  public GreedyMapper(final double minimumAreaVariation, final double maximumAreaVariation) {
    super(minimumAreaVariation, maximumAreaVariation);
  }

  /**
   * {@inheritDoc}
   *
   * @see Mapper#computeMapping(List, List)
   */
  @Override
  public final void computeMapping(final List<Cell> cells1, final List<Cell> cells2) {
    final int n = cells1.size(), m = cells2.size();
    // No pair exists when either list is empty.
    if (n * m == 0) return;
    final PriorityQueue<Association> priorityQueue = new PriorityQueue<>(n * m);
    for (int i = 0; i < n; ++i) {
      final Cell cell1 = cells1.get(i);
      // Cells rejected by the filter keep their earlier link and are never queued.
      if (getCellFilter() == null || getCellFilter().accept(cell1)) {
        cell1.setNext(null);
        cell1.setMappingReliability(0.);
        for (int j = 0; j < m; ++j) {
          final Cell cell2 = cells2.get(j);
          priorityQueue.add(new Association(i, cell1, j, cell2));
        }
      }
    }
    final boolean[] lockedRows = new boolean[n];
    final boolean[] lockedColumns = new boolean[m];
    for (int count = min(n, m); count > 0 && !priorityQueue.isEmpty(); ) {
      final Association association = priorityQueue.poll();
      // The queue is ordered, so once one pair reaches the threshold every later pair costs at
      // least as much; the negated test also stops on NaN.
      if (!(association.getCost() < getCostThreshold())) break;
      if (!lockedRows[association.getIndex1()] && !lockedColumns[association.getIndex2()]) {
        accept(association);
        --count;
        lockedRows[association.getIndex1()] = true;
        lockedColumns[association.getIndex2()] = true;
      }
    }
  }

  private final void accept(final Association association) {
    final Cell cell1 = association.getCell1();
    final Cell cell2 = association.getCell2();
    cell1.setNext(cell2);
    // Reliability falls linearly from 1 at cost 0 to 0 at the threshold: threshold 10 and cost 2.5
    // give 0.75; the zero-threshold branch avoids dividing by zero.
    cell1.setMappingReliability(getCostThreshold() == 0. ? pow(0., association.getCost()) : 1. - association.getCost() / getCostThreshold());
  }

}
