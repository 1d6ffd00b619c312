import cmu.edu.outlier.KDTree_MPoint;
import cmu.edu.outlier.LOF_MPoint_Opt;
import cmu.edu.outlier.MPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class TEST_Block_DupNN_LOG1_SAIC_OUTPUT {

	public static void main(String[] args) {
		try {
			// Argument order is minPts list, grid list, feature list, input folder, file name,
			// output folder, start date, end date, top count. The first three are comma-separated,
			// e.g. "10,20" runs minPts 10 and then 20.
			String dbPath = args[3];
			String outPath = args[5];
			String[] fname = {args[4]};
			String startDate = args[6];
			String endDate = args[7];
			int topOut = Integer.parseInt(args[8]);
			String[] buf_minPts = args[0].split(",");
			String[] buf_nGrid = args[1].split(",");
			String[] buf_feature = args[2].split(",");
			int d_minPts = buf_minPts.length;
			int d_nGrid = buf_nGrid.length;
			int d_feat = buf_feature.length;
			System.out.println("feature length: \t"+d_feat);
			int[] minPts = new int[d_minPts];
			int[] nGrid = new int[d_nGrid];
			// 1-based column numbers of the features
			int[] feature = new int[d_feat];
			for (int i = 0; i < d_minPts; i++) {
				minPts[i] = Integer.parseInt(buf_minPts[i]);
			}
			for (int i = 0; i < d_nGrid; i++) {
				nGrid[i] = Integer.parseInt(buf_nGrid[i]);
			}
			for (int i = 0; i < d_feat; i++) {
				feature[i] = Integer.parseInt(buf_feature[i]);
			}

			// Every grid size is run with every minPts value, so 2 grid sizes and 3 minPts values
			// give 6 full runs over the file.
			for (int fileIdx = 0; fileIdx < fname.length; fileIdx++) {
				for (int i = 0; i < nGrid.length; i++) {
					for (int j = 0; j < minPts.length; j++) {
						System.out.print("Feature:\t");
						for (int k = 0; k < d_feat; k++) {
							System.out.print(feature[k] + "\t");
						}
						System.out.println("\n#Grid:\t" + nGrid[i]);
						System.out.println("minPts:\t" + minPts[j]);
						System.out.println("topOutlier:\t" + topOut);
						processFileLOG(minPts[j], nGrid[i], feature, dbPath, fname[fileIdx], outPath, startDate, endDate, topOut);
					}
				}
			}
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * Print the map variable.
	 * 
	 * @param counts
	 */

	public static void printCounts(HashMap<String, Integer> counts) {
		if (!counts.isEmpty()) {
			Set set = counts.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				System.out.println("key= " + key + " counts value = "
						+ counts.get(key));
			}
		} else {
			System.out.println("counts hash is empty");
		}

	}

	/**
	 * Read the current system time to calculate the duration
	 * 
	 * @return System time
	 */
	private static long getTimeMillis() {
		return new Date().getTime();

	}

	/**
	 * Round the results to 5 decimal points
	 * 
	 * @param value
	 * @return the rounded value
	 */

	static double roundDecimals(double value) {
		DecimalFormat fiveDForm = new DecimalFormat("#.#####",
				DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.valueOf(fiveDForm.format(value));
	}

	/**
	 * Obtain the number of data points
	 * 
	 * @param directory
	 * @return the number of data points
	 */

	public static int nLine(String directory) throws IOException {
		int size = 0;

		FileInputStream fStream = new FileInputStream(directory);

		DataInputStream inStream = new DataInputStream(fStream);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				inStream));
		while (bReader.readLine() != null) {
			size++;
		}
		bReader.close();
		return size;
	}

	/**
	 * Obtain the dimension of the given data set
	 * 
	 * @param directory
	 * @return the number of columns in the first line
	 */

	public static int dim(String directory) throws IOException {

		FileInputStream fStream = new FileInputStream(directory);
		DataInputStream inStream = new DataInputStream(fStream);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				inStream));
		String[] coord = bReader.readLine().split("\\s+");
		bReader.close();
		return coord.length;

	}

	/**
	 * calculate the length of block
	 * 
	 * @param directory
	 * @param d
	 *            :dimension size
	 * @param nBloc
	 *            :number of block
	 * @return the block length of each dimension
	 */
	public static double[] lenBloc(String directory, int d, int[] feature,
			int nBloc) throws IOException {
		double[] max = new double[d];
		double[] min = new double[d];

		FileInputStream fStream = new FileInputStream(directory);

		DataInputStream inStream = new DataInputStream(fStream);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				inStream));

		String strLine = bReader.readLine();
		String[] coord = strLine.split("\\s+");
		// The first line seeds both min and max, so the file must have at least one line and each
		// line enough columns for the highest feature number.
		for (int j = 0; j < d; j++) {
			max[j] = Double.parseDouble(coord[feature[j] - 1]);
			min[j] = max[j];
		}
		while ((strLine = bReader.readLine()) != null) {
			coord = strLine.split("\\s+");
			for (int j = 0; j < d; j++) {
				double x = Double.parseDouble(coord[feature[j] - 1]);
				if (x < min[j]) {
					min[j] = x;
				} else if (x > max[j]) {
					max[j] = x;
				}
			}
		}
		bReader.close();

		double[] lenBloc = new double[d];
		for (int j = 0; j < d; j++) {
			// The caller only calls this when nBloc is nonzero. A feature with a single value
			// gives length 0.
			lenBloc[j] = (max[j] - min[j]) / nBloc;
		}
		return lenBloc;
	}

	/** 
	 * Calculate the length of block on the log(1 + x) scale.
	 * The first line of the file is a header and is skipped.
	 * @param directory
	 * @param d
	 * @param feature
	 * @param nBloc
	 * @return the block length of each dimension
	 * @throws IOException
	 */
	public static double[] lenBlocLOG(String directory, int d, int[] feature,
			int nBloc) throws IOException {
		double[] max = new double[d];
		double[] min = new double[d]; 

		FileInputStream fStream = new FileInputStream(directory);

		DataInputStream inStream = new DataInputStream(fStream);
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				inStream));

		bReader.readLine();// header line
		// Needs at least one data line after the header, otherwise strLine is null and split
		// fails.
		String strLine = bReader.readLine();// first data line

		String[] coord = strLine.split("\\s+");
		for (int j = 0; j < d; j++) {
			// log(1 + x) needs x > -1. For example x = 0 maps to 0 and x = 9 maps to about 2.303.
			max[j] = Math.log(1.0 + Double.parseDouble(coord[feature[j] - 1]));
			min[j] = max[j];
		}
		while ((strLine = bReader.readLine()) != null) {
			coord = strLine.split("\\s+");
			for (int j = 0; j < d; j++) {
				double x = Math.log(1.0 + Double.parseDouble(coord[feature[j] - 1]));
				if (x < min[j]) {
					min[j] = x;
				} else if (x > max[j]) {
					max[j] = x;
				}
			}
		}
		bReader.close();

		double[] lenBloc = new double[d];
		for (int j = 0; j < d; j++) {
			lenBloc[j] = (max[j] - min[j]) / nBloc;
		}
		return lenBloc;
	}

	/**
	 * Run LOF algorithm on the log(1 + x) scaled features and write
	 * the scores, ranks and the top outliers to files.
	 */
	public static void processFileLOG(int minPts, int nGrid, int[] feature,
			String inFolder, String fname, String outFolder,
			String startDate, String endDate, int topOut) {

		try {
			String dir = inFolder + fname;
			FileInputStream fStream = new FileInputStream(dir);

			DataInputStream inStream = new DataInputStream(fStream);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					inStream));
			int d = feature.length;
			System.out.println("d="+d);
			// The header line is not a data point, so p is the line count minus one. The arrays
			// below are sized to p.
			int p = nLine(dir) - 1; // the number of data points
			System.out.println("# of data points:\t" + p);
			double[][] log_keys = new double[p][d];
			double[][] keys = new double[p][d];
			Double[] LOF_score = new Double[p];
			String[][] id_date = new String[p][2];
			int[][] ind = new int[p][d]; // record the index of block, for hash
											// key value
			double[] lenBloc = new double[d];
			// calculate the length of each block for each dimension, d
			if (nGrid != 0) {
				lenBloc = lenBlocLOG(dir, d, feature, nGrid);
			}
			// counts the number of points in each block
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			long beforeConstruct = getTimeMillis();
			// initialize kd Tree with d-dimension and minPts size of points
			KDTree_MPoint<MPoint> kd = new KDTree_MPoint<MPoint>(d, minPts);
			// The header is read here so that row i of the arrays matches data line i, as in
			// lenBlocLOG.
			String strLine = bReader.readLine(); // skip the header line
			int i = 0;
			while ((strLine = bReader.readLine()) != null) {
				String[] coord = strLine.split("\\s+");
				// coord[0]: id, coord[1]: date
				id_date[i][0] = coord[0];
				id_date[i][1] = coord[1];
				double[] x = new double[d];
				double[] log_x = new double[d];

				String ids = "";
				if (nGrid != 0) { // whether blocked or not
					for (int j = 0; j < d; j++) {
						// calculate the location of data points
						x[j] = Double.parseDouble(coord[feature[j] - 1]);
						log_x[j] = Math.log(1.0 + x[j]);
						// Block index is the log value divided by the block length, not offset by
						// the minimum. For example log_x 2.3 with length 0.5 gives block 4. A zero
						// length gives an infinite or NaN quotient, which the int cast turns into
						// Integer.MAX_VALUE or 0.
						ind[i][j] = (int) Math.floor(log_x[j] / lenBloc[j]);
						// transform indices of each dimension to String
						ids += "X" + ind[i][j];
					}
					// count duplicate key
					if (counts.containsKey(ids)) {
						Integer value = counts.get(ids);
						value += 1;
						counts.put(ids, value);
					} else {
						counts.put(ids, new Integer(1));
					}
				} else {
					for (int j = 0; j < d; j++) {
						x[j] = Double.parseDouble(coord[feature[j] - 1]);
						log_x[j] = Math.log(1.0 + x[j]);
					}
				}
				kd.insert(log_x);

				// LOF works on the log values. The raw values are kept only for the plot output.
				log_keys[i] = log_x;
				keys[i++] = x;
			}
			bReader.close();
			long afterConstruct = getTimeMillis();
			// Prepare result completed

			FileWriter resultScore_txt = new FileWriter("." + outFolder + fname
					+ "_" + minPts + "nn_" + nGrid + "g_resultScore.txt", false);
			BufferedWriter resultScore = new BufferedWriter(resultScore_txt);
			
			FileWriter executionID_txt = new FileWriter("." + outFolder + fname
					+ "_" + minPts + "nn_" + nGrid + "g_executionID.txt", false);
			BufferedWriter executionID = new BufferedWriter(executionID_txt);

			FileWriter forGNUPlot_txt = new FileWriter("." + outFolder + fname
					+ "_" + minPts + "nn_" + nGrid + "g_forGnuplot.txt", false);
			BufferedWriter forGNUPlot = new BufferedWriter(forGNUPlot_txt);



			long beforeLOF = getTimeMillis();

			if (nGrid != 0) {
				for (int j = 0; j < p; j++) {
					String ids = "";
					for (int k = 0; k < d; k++) {
						ids += "X" + ind[j][k];
					}
					// A block holding at least minPts + 1 points is treated as dense and skips the
					// LOF query. For example with minPts 10, a block with 11 points gives all of
					// them score 1.0.
					if (counts.get(ids) < (minPts + 1)) {
						LOF_score[j] = roundDecimals(LOF_MPoint_Opt.lof(kd,
								log_keys[j], minPts));
					} else {
						// points in dense blocks get score 1
						LOF_score[j] = 1.0000;
					}
				}
			} else { // do not divide bins
				for (int j = 0; j < p; j++) {
					LOF_score[j] = roundDecimals(LOF_MPoint_Opt.lof(kd,
							log_keys[j], minPts));
				}
			}
			
			// sort the point indexes by LOF score
			ArrayIndexComparator comparator = new ArrayIndexComparator(LOF_score);
			// indexes lists point positions in the order given by the comparator. The loops below
			// read scores only through it.
			Integer[] indexes = comparator.createIndexArray();
			Arrays.sort(indexes, comparator);
			
			// The same start timestamp is written twice and also serves as the run id in every
			// result row.
			executionID.write(beforeLOF + "\t" + beforeLOF + "\t" + startDate + "\t" + endDate);
			executionID.close();
			// Write results file
			double prev_score = LOF_score[indexes[0]];
			int beg_dup = 0;
			for (int j = 0; j < p; j++) {
				// write the finished group of equal scores with their average rank
				if( prev_score != LOF_score[indexes[j]] ){
					// Positions beg_dup..j-1 hold ranks beg_dup+1..j, and their average is
					// (beg_dup + 1 + j) / 2. For example beg_dup 2 and j 5 give ranks 3, 4 and 5,
					// all written as 4.0.
					double rank = (beg_dup+j+1)/2.0;
					for(int k=beg_dup; k<j; k++){
						// scId, idx, get_pid, pIndex, LOF_score, OLD_LOF_score, rescale_score, rank, duplicateType, dateTime
						resultScore.write(beforeLOF + "\t" + "205" + "\t"
								+ id_date[indexes[k]][0] + "\t" + 0 + "\t" + LOF_score[indexes[k]] + "\t" + LOF_score[indexes[k]]/LOF_score[indexes[0]] + "\t" + (1-rank/p) + "\t" + rank + "\t" + 2 + "\t" + id_date[indexes[k]][1]+"\n");
						// A group only holds indexes from beg_dup up to j - 1, which share
						// prev_score, so this message prints only if that grouping does not hold.
						if( prev_score != LOF_score[indexes[k]] )
							System.out.println("ERROR!:\tindex:\t" + beg_dup + "\t" + "prev_score" + "\t" + prev_score + "\t" + "LOF_score::" + "\t" + LOF_score[indexes[k]]);
					}
					
					// Starts the next tie group at position j.
					prev_score = LOF_score[indexes[j]];
					beg_dup = j;
				}

				// output topOut number of outliers
				if( j < topOut ){
					// Writes raw feature columns 0 and 1 only, or column 0 alone for a single
					// feature. The last two fields count down from 10 as j grows.
					forGNUPlot.write( id_date[indexes[j]][0] + "\t" + id_date[indexes[j]][1] 
							+ "\t" + keys[indexes[j]][0] + (d > 1 ? "\t" + keys[indexes[j]][1] : "")+ "\t" + (10-j) + "\t" + (10-j) + "\n");
				}
			}
			// The final group is written after the loop with its average rank.
			double rank = (beg_dup+p+1)/2.0;
			for(int k=beg_dup; k<p; k++){
				// scId, idx, get_pid, pIndex, LOF_score, OLD_LOF_score, rescale_score, rank, duplicateType, dateTime
				resultScore.write(beforeLOF + "\t" + "205" + "\t"
						+ id_date[indexes[k]][0] + "\t" + 0 + "\t" + LOF_score[indexes[k]] + "\t" + LOF_score[indexes[k]]/LOF_score[indexes[0]] + "\t" + (1-rank/p) + "\t" + rank + "\t" + 2 + "\t" + id_date[indexes[k]][1]+"\n");
			}
			resultScore.close(); 
			forGNUPlot.close();
			long afterLOF = getTimeMillis();
			String str = "Data size:\t" + p + "\n";
			str += "========= TIMES ============\n";
			str += "KDTree formation:\t" + (afterConstruct - beforeConstruct)+ "\n"; 
			str += "LOF calculation:\t"+ (afterLOF - beforeLOF)+ "\n";
			str += "Total took:\t" + ((afterConstruct - beforeConstruct) + (afterLOF - beforeLOF)); 
			System.out.println(str);

		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * Run LOF algorithm and write the scores and lrd of all points
	 */
	public static void processFile(int minPts, int nGrid, int[] feature,
			String inFolder, String fname, String outFolder) {

		try {
			String dir = inFolder + fname;
			FileInputStream fStream = new FileInputStream(dir);
			DataInputStream inStream = new DataInputStream(fStream);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					inStream));
			int d = feature.length;
			// This input has no header line, so every line counts as a point, and lenBloc also
			// reads from the first line.
			int p = nLine(dir); // the number of data points
			System.out.println("# of dataset:" + p);
			double[][] keys = new double[p][d];
			int[][] ind = new int[p][d]; // record the index of block, for hash
											// key value
			double[] lenBloc = new double[d];
			// calculate the length of each block for each dimension, d
			if (nGrid != 0) {
				lenBloc = lenBloc(dir, d, feature, nGrid);
			}
			// counts the number of points in each block
			HashMap<String, Integer> counts = new HashMap<String, Integer>();
			long beforeConstruct = getTimeMillis();

			KDTree_MPoint<MPoint> kd = new KDTree_MPoint<MPoint>(d, minPts);

			String strLine;
			// go through all the data points and insert it to KD tree
			int i = 0;
			while ((strLine = bReader.readLine()) != null) {
				String[] coord = strLine.split("\\s+");
				double[] x = new double[d];

				String ids = "";
				if (nGrid != 0) { // whether blocked or not
					for (int j = 0; j < d; j++) {
						// calculate the location of data points
						x[j] = Double.parseDouble(coord[feature[j] - 1]);
						// Blocks here use raw values: value 7.5 with block length 2.5 gives block
						// 3.
						ind[i][j] = (int) Math.floor(x[j] / lenBloc[j]);
						// transform indices of each dimension to String
						ids += "X" + ind[i][j];
					}
					// count duplicate key
					if (counts.containsKey(ids)) {
						Integer value = counts.get(ids);
						value += 1;
						counts.put(ids, value);
					} else {
						counts.put(ids, new Integer(1));
					}
				} else {
					for (int j = 0; j < d; j++) {
						x[j] = Double.parseDouble(coord[feature[j] - 1]);
					}
				}
				kd.insert(x);
				keys[i++] = x;
			}
			bReader.close();
			long afterConstruct = getTimeMillis();

			FileWriter txt = new FileWriter("." + outFolder + fname + "_scores_"
					+ minPts + "nn_" + nGrid + "g.txt", false);
			BufferedWriter out = new BufferedWriter(txt);

			FileWriter txt3 = new FileWriter("." + outFolder + fname + "_lrd_"
					+ minPts + "nn_" + nGrid + "g.txt", false);
			BufferedWriter out3 = new BufferedWriter(txt3);

			long beforeLOF = getTimeMillis();
			if (nGrid != 0) {
				for (int j = 0; j < p; j++) {
					String ids = "";
					for (int k = 0; k < d; k++) {
						ids += "X" + ind[j][k];
					}
					// Dense-block points get "1.00000" in the score file and their lrd in the lrd
					// file, so both files keep a line a point.
					if (counts.get(ids) < (minPts + 1)) {
						double jayScore = roundDecimals(LOF_MPoint_Opt.lof(kd,
								keys[j], minPts));
						double lrd = roundDecimals(LOF_MPoint_Opt.lrd(kd,
								keys[j], minPts));

						out.write(jayScore + "\n");
						out3.write(lrd + "\n");

					} else {
						out.write("1.00000" + "\n");
						out3.write(roundDecimals(LOF_MPoint_Opt.lrd(kd, keys[j], minPts)) + "\n");

					}
				}
			} else {
				for (int j = 0; j < p; j++) {

					if (j > 700) {
						double jayScore = roundDecimals(LOF_MPoint_Opt.lof(kd,
								keys[j], minPts));
						double lrd = roundDecimals(LOF_MPoint_Opt.lrd(kd,
								keys[j], minPts));

						out.write(jayScore + "\n");
						out3.write(lrd + "\n");

					} else {
						double jayScore = roundDecimals(LOF_MPoint_Opt.lof(kd,keys[j],minPts));
						double lrd = roundDecimals(LOF_MPoint_Opt.lrd(kd,keys[j], minPts));

						out.write(jayScore + "\n");
						out3.write(lrd + "\n");
					}
				}
			}
			long afterLOF = getTimeMillis();

			String str = "";
			str += "========= TIMES ============\n";
			str += "KDTree formation:\t" + (afterConstruct - beforeConstruct)
					+ "\n"; // kdTree construction time
			str += "LOF calculation:\t" + (afterLOF - beforeLOF) + "\n";
			str += "Total took:\t"
					+ ((afterConstruct - beforeConstruct) + (afterLOF - beforeLOF)); // Total
																						// time
			System.out.println(str);

			// Ends the score file with an extra empty line after the last score.
			out.write("\n");
			out.close();
			out3.close();
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

}
