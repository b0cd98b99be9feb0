/*
 * Wraps an object array next to an indexes array it never fills; the no-argument constructor
 * leaves items null, and clear nulls each item, then drops both arrays.
 */
package unnamed;

public abstract class SlotArray {
	public int[] indexes;
	public Object[] items;

	public SlotArray() {

	}

	public SlotArray(final int size) {
		this.items = new Object[size];
	}

	public final Object get(final int index) {
		return this.items[index];
	}

	public final void set(final int index, final Object value) {
		this.items[index] = value;
	}

	public final void clear() {
		this.indexes = null;
		if (this.items != null) {
			for (int i = 0; i < this.items.length; ++i) {
				this.items[i] = null;
			}
		}
		this.items = null;
	}
}
