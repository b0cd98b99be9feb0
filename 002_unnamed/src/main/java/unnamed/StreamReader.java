/*
 * Reads one numeric field from a DataInputStream, choosing its width and sign by a type code from
 * 0 to 4; any other code returns 0 without reading.
 */
package unnamed;

import java.io.DataInputStream;

public final class StreamReader {
	private StreamReader() {
	}

	public static final int readValue(DataInputStream input, int fieldType)
			throws Exception {
		switch (fieldType) {
		case 0:
			return input.readUnsignedByte();
		case 1:
			return input.readUnsignedShort();
		case 2:
			return input.readByte();
		case 3:
			return input.readShort();
		case 4:
			return input.readInt();
		}
		return 0;
	}
}
