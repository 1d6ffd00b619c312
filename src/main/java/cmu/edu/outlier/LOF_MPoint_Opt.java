package cmu.edu.outlier;

/**
 * LOF (Breunig et al. 2000) of the records in a KDTree_MPoint, counted over
 * records, with a record's own duplicates left out of its neighbourhood. The
 * k-distance and lrd of each location are worked out once and kept on its
 * MPoint.
 */
public class LOF_MPoint_Opt {

	/**
	 * Local reachability density: the number of records in the neighbourhood
	 * of x over the sum of their reachability distances from x.
	 * 
	 * @param kd
	 *            :the tree that holds x
	 * @param x
	 *            :a record inserted in kd
	 * @param minPts
	 *            :k, the minPts that kd was built with
	 * @return lrd(x)
	 */
	public static double lrd(KDTree_MPoint<MPoint> kd, double[] x, int minPts) {
		// x must have been inserted. Otherwise find gives null and the lookup of its lrd throws.
		return lrd(kd, kd.find(x));
	}

	/**
	 * Local outlier factor: the average lrd of the neighbourhood of x over
	 * lrd(x).
	 * 
	 * @param kd
	 *            :the tree that holds x
	 * @param x
	 *            :a record inserted in kd
	 * @param minPts
	 *            :k, the minPts that kd was built with
	 * @return lof(x)
	 */
	public static double lof(KDTree_MPoint<MPoint> kd, double[] x, int minPts) {
		MPoint m = kd.find(x);
		double sum = 0;
		int n = 0;
		for (MPoint o : kd.neighbours(m)) {
			// Each location stands for count records, so it weighs count times.
			sum += o.count * lrd(kd, o);
			n += o.count;
		}
		// A tree with one location leaves n and sum at 0, giving NaN.
		return sum / (n * lrd(kd, m));
	}

	/**
	 * @param kd
	 * @param m
	 * @return lrd(m), worked out on the first call
	 */
	private static double lrd(KDTree_MPoint<MPoint> kd, MPoint m) {
		// Cached values are never recomputed, so all records must be inserted before the first lrd
		// or lof call.
		if (m.lrd < 0) {
			double sum = 0;
			int n = 0;
			for (MPoint o : kd.neighbours(m)) {
				// reach-dist(m, o)
				sum += o.count * Math.max(kDistance(kd, o), m.distance(o));
				n += o.count;
			}
			m.lrd = n / sum;
		}
		return m.lrd;
	}

	/**
	 * @param kd
	 * @param m
	 * @return the distance of the farthest neighbour of m, worked out on the
	 *         first call
	 */
	private static double kDistance(KDTree_MPoint<MPoint> kd, MPoint m) {
		if (m.kDist < 0) {
			m.kDist = 0;
			for (MPoint o : kd.neighbours(m)) {
				m.kDist = Math.max(m.kDist, m.distance(o));
			}
		}
		return m.kDist;
	}
}
