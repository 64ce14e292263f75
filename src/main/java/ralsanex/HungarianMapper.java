package ralsanex;

import static java.lang.Float.POSITIVE_INFINITY;

import java.util.List;

/**
 * Maps cells with an optimal assignment computed by the Hungarian algorithm.
 */
public final class HungarianMapper extends Mapper {

  public HungarianMapper() {
    super();
  }

  /**
   * @see Mapper#Mapper(double, double)
   */
  public HungarianMapper(final double minimumAreaVariation, final double maximumAreaVariation) {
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
    if (n * m == 0) return;
    final float[][] costs = new float[cells1.size()][cells2.size()];
    for (int i = 0; i < cells1.size(); i++) {
      final Cell cell1 = cells1.get(i);
      // Links and reliabilities from an earlier mapping do not survive; the cell filter is not
      // applied.
      cell1.setNext(null);
      cell1.setMappingReliability(0.);
      for (int j = 0; j < cells2.size(); j++) {
        final Cell cell2 = cells2.get(j);
        final float cost = (float) new Association(i, cell1, j, cell2).getCost();
        // Costs at or above the threshold become infinite so they cannot be chosen as links.
        costs[i][j] = cost < getCostThreshold() ? cost : POSITIVE_INFINITY;
      }
    }
    final int[][] bestMapping = new de.timefinder.algo.roomassignment.HungarianAlgorithm().computeAssignments(costs);
    for (final int[] association : bestMapping) {
      // Rows without an assignment come back as null.
      if (association != null) {
        final int i = association[0], j = association[1];
        // Pairs whose cost was made infinite are not linked. A link gets the reliability
        // GreedyMapper gives it.
        if (costs[i][j] < getCostThreshold()) {
          cells1.get(i).setNext(cells2.get(j));
          cells1.get(i).setMappingReliability(1. - costs[i][j] / getCostThreshold());
        }
      }
    }
  }

}
