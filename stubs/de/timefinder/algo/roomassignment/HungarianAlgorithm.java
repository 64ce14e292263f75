/*
 * Stand-in for de.timefinder.algo.roomassignment.HungarianAlgorithm, written from this project's calls:
 * it hands the solving to JGraphT's Kuhn-Munkres implementation.
 */
package de.timefinder.algo.roomassignment;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.alg.matching.KuhnMunkresMinimalWeightBipartitePerfectMatching;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

/**
 * Minimum-cost assignment of the rows of a rectangular cost matrix to its columns.
 */
public final class HungarianAlgorithm {

    /**
     * @param costs a rectangular matrix; an infinite cost forbids its pair
     * @return For each row, its <code>{row, column}</code> pair, or <code>null</code> if it is left unassigned;
     *         each column is used at most once, and the sum of the costs of the pairs is minimal
     */
    public final int[][] computeAssignments(final float[][] costs) {
        final int rowCount = costs.length;
        final int columnCount = rowCount == 0 ? 0 : costs[0].length;
        final int n = Math.max(rowCount, columnCount);
        // Forbidden pairs cost more than all allowed pairs together, and missing rows or columns nothing.
        double forbiddenCost = 1.0;
        for (final float[] row : costs) {
            for (final float cost : row) {
                forbiddenCost += Float.isInfinite(cost) ? 0.0 : Math.abs(cost);
            }
        }
        final Graph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(
                DefaultWeightedEdge.class);
        final Set<Integer> rows = new LinkedHashSet<Integer>(), columns = new LinkedHashSet<Integer>();
        for (int i = 0; i < n; ++i) {
            graph.addVertex(i);
            rows.add(i);
            graph.addVertex(n + i);
            columns.add(n + i);
        }
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < n; ++j) {
                final double cost = i < rowCount && j < columnCount ? costs[i][j] : 0.0;
                graph.setEdgeWeight(graph.addEdge(i, n + j), Double.isInfinite(cost) ? forbiddenCost : cost);
            }
        }
        final int[][] result = new int[rowCount][];
        for (final DefaultWeightedEdge edge : new KuhnMunkresMinimalWeightBipartitePerfectMatching<Integer, DefaultWeightedEdge>(
                graph, rows, columns).getMatching().getEdges()) {
            final int i = graph.getEdgeSource(edge), j = graph.getEdgeTarget(edge) - n;
            if (i < rowCount && j < columnCount && !Float.isInfinite(costs[i][j])) {
                result[i] = new int[] { i, j };
            }
        }
        return result;
    }

}
