/*
 * Reads and writes 32-bit ints as four big-endian bytes at an array offset; PngWriter uses it for
 * chunk lengths, types and checksums.
 */
package unnamed;

public final class ByteIo {

    public static int readInt(
            byte[] data, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        return (
            ((data[offset] & 0xFF) << 24) |
            ((data[++offset] & 0xFF) << 16) |
            ((data[++offset] & 0xFF) << 8) |
            (data[++offset] & 0xFF)
        );
    }

    public static void writeInt(
            int value, byte[] data,
            int offset) {
        data[offset] = (byte)(value >> 24);
        data[++offset] = (byte)(value >> 16);
        data[++offset] = (byte)(value >> 8);
        data[++offset] = (byte) value;
    }
}
