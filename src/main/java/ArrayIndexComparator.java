import java.util.Comparator;

/**
 * Orders the indexes of an array of scores by score, highest first. Equal
 * scores keep their input order, as Arrays.sort is stable for objects.
 */
public class ArrayIndexComparator implements Comparator<Integer> {
	private final Double[] array;

	/**
	 * @param array
	 *            :the scores that the indexes point to
	 */
	public ArrayIndexComparator(Double[] array) {
		this.array = array;
	}

	/**
	 * @return the indexes 0 ... n-1 of the scores
	 */
	public Integer[] createIndexArray() {
		Integer[] indexes = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			indexes[i] = i;
		}
		return indexes;
	}

	/**
	 * @param index1
	 * @param index2
	 * @return a negative number when index1 has the higher score
	 */
	@Override
	public int compare(Integer index1, Integer index2) {
		// Swapping the operands ranks higher scores first. Double.compareTo puts NaN above every
		// number, so a NaN score sorts to the front.
		return array[index2].compareTo(array[index1]);
	}
}
