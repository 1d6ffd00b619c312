package cmu.edu.outlier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LOF_MPoint_OptTest {

	/**
	 * Location (0,3) holds 3 records, more than k = 2: they are left out of
	 * its own neighbourhood and counted 3 times in that of (0,1), which also
	 * takes (2,1), at the same distance across a splitting plane.
	 */
	@Test
	public void duplicatesAndTies() {
		double[][] x = { { 2, 3 }, { 0, 3 }, { 0, 3 }, { 0, 3 }, { 0, 1 },
				{ 2, 1 }, { 4, 1 } };
		double[] lof = { 0.96967, 1, 1, 1, 0.96967, 1.07298, 1.13388 };
		// For example lrd(4,1) = 2 / (2 + 2√2) = 0.41421, as (2,1) and (2,3) both have k-distance
		// 2.
		double[] lrd = { 0.5, 0.5, 0.5, 0.5, 0.5, 0.43934, 0.41421 };
		// Built with the same minPts as the k passed to lof and lrd.
		KDTree_MPoint<MPoint> kd = new KDTree_MPoint<MPoint>(2, 2);
		for (double[] r : x) {
			kd.insert(r);
		}
		for (int i = 0; i < x.length; i++) {
			assertEquals(lof[i], LOF_MPoint_Opt.lof(kd, x[i], 2), 1e-5);
			assertEquals(lrd[i], LOF_MPoint_Opt.lrd(kd, x[i], 2), 1e-5);
		}
	}
}
