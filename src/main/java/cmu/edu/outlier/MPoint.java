package cmu.edu.outlier;

/**
 * One distinct location in the KD tree, with the number of records inserted
 * at it and the k-distance and lrd that LOF_MPoint_Opt works out once for it.
 */
public class MPoint {
	final double[] coord;
	/**
	 * A new location already holds the record that created it.
	 */
	int count = 1;
	// negative until LOF_MPoint_Opt works them out
	double kDist = -1;
	double lrd = -1;

	/**
	 * @param coord
	 *            :the coordinates of the location
	 */
	MPoint(double[] coord) {
		// The array is kept as given. Changing it after insertion would move the point without
		// moving its node.
		this.coord = coord;
	}

	/**
	 * @param o
	 * @return the Euclidean distance to o
	 */
	double distance(MPoint o) {
		double sum = 0;
		// Loops over this point's length, so o needs at least as many coordinates.
		for (int j = 0; j < coord.length; j++) {
			double diff = coord[j] - o.coord[j];
			sum += diff * diff;
		}
		return Math.sqrt(sum);
	}
}
