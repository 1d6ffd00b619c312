package cmu.edu.outlier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A d-dimensional KD tree of the distinct locations of the records. A record
 * equal to a stored location adds to that MPoint's count and makes no new
 * node.
 * 
 * @param <T>
 *            :the point type, MPoint
 */
public class KDTree_MPoint<T extends MPoint> {
	private final int d;
	private final int minPts;
	private Node root;

	private static class Node {
		final MPoint point;
		final int axis;
		// left holds coordinates below the point's on the axis, right the rest
		Node left;
		Node right;

		Node(MPoint point, int axis) {
			this.point = point;
			this.axis = axis;
		}
	}

	/**
	 * @param d
	 *            :dimension size
	 * @param minPts
	 *            :the k whose neighbourhoods the tree serves
	 */
	public KDTree_MPoint(int d, int minPts) {
		this.d = d;
		this.minPts = minPts;
	}

	/**
	 * Add a record.
	 * 
	 * @param x
	 *            :the coordinates of the record
	 */
	public void insert(double[] x) {
		if (root == null) {
			root = new Node(new MPoint(x), 0);
			return;
		}
		Node n = root;
		// Arrays.equals compares the bits of each double, so 0.0 and -0.0 make separate locations.
		while (!Arrays.equals(n.point.coord, x)) {
			// Ties on the axis go right. find must use the same rule or it misses stored
			// locations.
			Node next = x[n.axis] < n.point.coord[n.axis] ? n.left : n.right;
			if (next == null) {
				next = new Node(new MPoint(x), (n.axis + 1) % d);
				if (x[n.axis] < n.point.coord[n.axis]) {
					n.left = next;
				} else {
					n.right = next;
				}
				return;
			}
			n = next;
		}
		n.point.count++;
	}

	/**
	 * @param x
	 * @return the location equal to x, or null when no record was inserted at
	 *         x
	 */
	MPoint find(double[] x) {
		Node n = root;
		while (n != null && !Arrays.equals(n.point.coord, x)) {
			// Descends exactly as insert does. A different tie rule would miss locations on a
			// splitting plane.
			n = x[n.axis] < n.point.coord[n.axis] ? n.left : n.right;
		}
		return n == null ? null : n.point;
	}

	/**
	 * The neighbourhood of m: the other locations, nearest first, until they
	 * hold at least minPts records, and every location at the same distance
	 * as the last one taken. Subtrees beyond the splitting planes are pruned.
	 * 
	 * @param m
	 *            :a location in the tree
	 * @return the neighbouring locations, nearest first
	 */
	List<MPoint> neighbours(MPoint m) {
		List<MPoint> nn = new ArrayList<MPoint>();
		List<Double> dist = new ArrayList<Double>();
		double bound = Double.POSITIVE_INFINITY; // the k-distance so far
		Deque<Node> nodes = new ArrayDeque<Node>();
		// the least distance from m to each node's region
		Deque<Double> gaps = new ArrayDeque<Double>();
		nodes.push(root);
		gaps.push(0.0);
		while (!nodes.isEmpty()) {
			Node n = nodes.pop();
			double gap = gaps.pop();
			// The test is strict so that regions at exactly the k-distance are still searched for
			// tied locations.
			if (gap > bound) {
				continue;
			}
			double dis = m.distance(n.point);
			// Compares by identity: m's own duplicates share its MPoint, so they never join its
			// neighbourhood.
			if (n.point != m && dis <= bound) {
				int at = dist.size();
				while (at > 0 && dist.get(at - 1) > dis) {
					at--;
				}
				nn.add(at, n.point);
				dist.add(at, dis);
				int sum = 0;
				int i = 0;
				// Counts records, not locations. With minPts 2, a first neighbour of count 3 alone
				// sets the bound.
				while (sum < minPts && i < nn.size()) {
					sum += nn.get(i++).count;
				}
				if (sum >= minPts) {
					bound = dist.get(i - 1);
					// Locations tied with the last one taken are kept, even past minPts records.
					while (i < nn.size() && dist.get(i) == bound) {
						i++;
					}
					nn.subList(i, nn.size()).clear();
					dist.subList(i, dist.size()).clear();
				}
			}
			double diff = m.coord[n.axis] - n.point.coord[n.axis];
			Node near = diff < 0 ? n.left : n.right;
			Node far = diff < 0 ? n.right : n.left;
			// the nearer side is pushed last, so it is searched first
			if (far != null) {
				nodes.push(far);
				// A lower bound on the distance from m to anything beyond the plane.
				gaps.push(Math.max(gap, Math.abs(diff)));
			}
			if (near != null) {
				nodes.push(near);
				gaps.push(gap);
			}
		}
		// With fewer than minPts other records, every other location is returned.
		return nn;
	}
}
