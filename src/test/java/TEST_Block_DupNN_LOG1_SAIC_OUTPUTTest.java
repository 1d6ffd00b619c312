/*
 * Tests TEST_Block_DupNN_LOG1_SAIC_OUTPUT through its main method, processFile and its helpers.
 * The inputs are data/sample.txt and a five-record headerless file written once before the tests.
 * Each test then reads back the files written under target/ and checks their rows, scores, ranks,
 * lrd values and plot lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class TEST_Block_DupNN_LOG1_SAIC_OUTPUTTest {

	/** A headerless file: the 1-D records 0, 0, 1, 3, 10. */
	@BeforeClass
	public static void writeHeaderless() throws IOException {
		Files.write(Paths.get("target/raw.txt"), "0\n0\n1\n3\n10\n".getBytes());
	}

	private static List<String> read(String name) throws IOException {
		return Files.readAllLines(Paths.get("target/" + name));
	}

	/**
	 * Rows are tab-separated and column is zero-based, so column 7 is the eighth field.
	 */
	private static double field(List<String> rows, int row, int column) {
		return Double.parseDouble(rows.get(row).split("\t")[column]);
	}

	private static double[] column(List<String> lines) {
		double[] values = new double[lines.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Double.parseDouble(lines.get(i));
		}
		return values;
	}

	@Test
	public void commandLineRanksTheOutlierFirst() throws IOException {
		TEST_Block_DupNN_LOG1_SAIC_OUTPUT.main(new String[] { "2,3", "0,3", "3,4",
				"data/", "sample.txt", "/target/", "2026-01-05", "2026-01-10", "5" });
		for (String run : new String[] { "2nn_0g", "3nn_0g", "2nn_3g", "3nn_3g" }) {
			List<String> rows = read("sample.txt_" + run + "_resultScore.txt");
			assertEquals(12, rows.size());
			assertEquals("u11", rows.get(0).split("\t")[2]);
			assertEquals(1.0, field(rows, 0, 7), 0);
			// the lowest score is shared, and each group of equal scores has
			// the average of its places as its rank
			assertEquals(run, field(rows, 10, 4), field(rows, 11, 4), 0);
			// first marks where the current run of equal scores begins. When j passes the end of
			// that run, or reaches 12, every row in the run must hold (first + 1 + j) / 2, the
			// average of places first + 1 through j. For example, a tie at rows 10 and 11 gives
			// (10 + 1 + 12) / 2 = 11.5.
			int first = 0;
			for (int j = 1; j <= 12; j++) {
				if (j < 12) {
					assertTrue(run, field(rows, j, 4) <= field(rows, j - 1, 4));
					if (field(rows, j, 4) == field(rows, j - 1, 4)) {
						continue;
					}
				}
				for (int k = first; k < j; k++) {
					assertEquals(run, (first + 1 + j) / 2.0, field(rows, k, 7), 0);
				}
				first = j;
			}
			assertTrue(read("sample.txt_" + run + "_executionID.txt").get(0)
					.endsWith("\t2026-01-05\t2026-01-10"));
			List<String> plot = read("sample.txt_" + run + "_forGnuplot.txt");
			assertEquals(5, plot.size());
			assertTrue(plot.get(0).startsWith("u11\t2026-01-10\t90.0\t9000.0"));
		}

		// a single feature column plots that feature alone
		TEST_Block_DupNN_LOG1_SAIC_OUTPUT.main(new String[] { "2", "0", "3",
				"data/", "sample.txt", "/target/", "2026-01-05", "2026-01-10", "5" });
		assertEquals("u11\t2026-01-10\t90.0\t10\t10",
				read("sample.txt_2nn_0g_forGnuplot.txt").get(0));
	}

	@Test
	public void processFileWritesScoresAndLrd() throws IOException {
		// a default locale that writes a decimal comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// The finally block restores the default locale even when processFile throws, so other
		// tests run under the original one.
		try {
			TEST_Block_DupNN_LOG1_SAIC_OUTPUT.processFile(2, 0, new int[] { 1 },
					"target/", "raw.txt", "/target/");
		} finally {
			Locale.setDefault(locale);
		}
		List<String> scores = read("raw.txt_scores_2nn_0g.txt");
		// The sixth line of the scores file is empty; removing it leaves the five scores for
		// column to parse.
		assertEquals("", scores.remove(5));
		assertArrayEquals(new double[] { 0.70833, 0.70833, 1.5, 1.18519, 2.83333 },
				column(scores), 0);
		// These match LOF with k = 2. Record 10 has neighbours 3 and 1, whose k-distances are 3
		// and 1. That gives reachability distances max(3, 7) = 7 and max(1, 9) = 9, so lrd = 2 /
		// 16 = 0.125.
		assertArrayEquals(new double[] { 0.5, 0.5, 0.33333, 0.375, 0.125 },
				column(read("raw.txt_lrd_2nn_0g.txt")), 0);

		// One grid block: 0, 0, 1 and 3 share a dense block and score 1, and keep their lrd.
		TEST_Block_DupNN_LOG1_SAIC_OUTPUT.processFile(2, 1, new int[] { 1 },
				"target/", "raw.txt", "/target/");
		scores = read("raw.txt_scores_2nn_1g.txt");
		// Scores are written with five decimals, so the dense block appears as the string 1.00000.
		assertEquals(Collections.nCopies(4, "1.00000"), scores.subList(0, 4));
		assertEquals("2.83333", scores.get(4));
		assertEquals(read("raw.txt_lrd_2nn_0g.txt"), read("raw.txt_lrd_2nn_1g.txt"));
	}

	@Test
	public void helpers() throws IOException {
		assertEquals(13, TEST_Block_DupNN_LOG1_SAIC_OUTPUT.nLine("data/sample.txt"));
		assertEquals(4, TEST_Block_DupNN_LOG1_SAIC_OUTPUT.dim("data/sample.txt"));
		assertArrayEquals(new double[] { (Math.log(91) - Math.log(4)) / 3,
				(Math.log(9001) - Math.log(111)) / 3 },
				TEST_Block_DupNN_LOG1_SAIC_OUTPUT.lenBlocLOG("data/sample.txt", 2,
						new int[] { 3, 4 }, 3), 1e-12);
		assertArrayEquals(new double[] { 5 }, TEST_Block_DupNN_LOG1_SAIC_OUTPUT
				.lenBloc("target/raw.txt", 1, new int[] { 1 }, 2), 0);

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// printCounts writes to System.out, so output is captured in a buffer and System.out is
		// put back before the assertion compares it.
		System.setOut(new PrintStream(printed));
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		counts.put("X1X2", 3);
		TEST_Block_DupNN_LOG1_SAIC_OUTPUT.printCounts(counts);
		System.setOut(out);
		assertEquals("key= X1X2 counts value = 3", printed.toString().trim());
	}
}
