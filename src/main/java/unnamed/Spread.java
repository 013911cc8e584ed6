/*
 * Holds a spread's index and its optional left and right pages; getPages returns those present,
 * left first, in an array of zero to two.
 */
package unnamed;

import com.prirelix.tablisto.reader.document.YMPage;

public final class Spread {
	public int index;
	public YMPage left;
	public YMPage right;

	public final boolean hasLeft() {
		return left != null;
	}

	public final boolean hasRight() {
		return right != null;
	}

	public final YMPage[] getPages() {
		if (left != null && right != null) {
			return new YMPage[] {left, right };
		} else if (left != null) {
			return new YMPage[] {left };
		} else if (right != null) {
			return new YMPage[] {right };
		}

		return new YMPage[0];
	}
}
