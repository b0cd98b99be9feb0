/*
 * Crops a rectangle out of an indexed PNG without decompressing it, because the image data is read
 * from uncompressed deflate blocks. findChunk and nextChunk walk the chunk list to locate IHDR,
 * PLTE, the optional tRNS, IDAT and IEND. cropPng copies the leading bytes and those chunks into a
 * new buffer. It patches IHDR with the new size and builds a fresh IDAT: a zlib header, stored
 * blocks of the cropped rows and an Adler-32. crc32 and adler32 supply the checksums, and the
 * shared CRC table is built lazily on first use.
 */
package unnamed;

public final class PngWriter {

    private static int[] crcTable;

    /**
     * Standard reflected CRC-32 table for polynomial 0xEDB88320, as PNG chunks use; it is filled
     * in a local array and assigned only when complete.
     */
    private static void initCrcTable() {
        if (crcTable == null) {
            int[] temp = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) != 0)
                        c = 0xEDB88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                }
                temp[i] = c;
            }
            crcTable = temp;
        }
    }

    /**
     * Walks chunk by chunk from offset until the 4-byte type matches, returning -1 when the chunks
     * run out.
     */
    private static int findChunk(
                byte[] data, int offset,
                int type) {
        while (readChunkType(data, offset) != type) {

            offset = nextChunk(data, offset);
            if (offset == -1)
                break;

        }
        return offset;
    }

    private static int nextChunk(
                byte[] data, int offset) {
        // A chunk is length, type, data and CRC, so the next chunk starts 12 bytes plus the data
        // length further on.
        offset+= 4/*entry length*/ + 4/*chunk type*/ + readChunkLength(data, offset);
        offset+= 4;/*chunk crc*/
        if (offset >= data.length) {
            return -1;
        }
        return offset;
    }

    private static int readChunkLength(
                byte[] data, int offset) {
        return ByteIo.readInt(data, offset);
    }

    private static final int readChunkType(
                byte[] data, int offset) {
        return ByteIo.readInt(data, offset + 4);
    }

    /**
     * Expects one byte per pixel, since each source row is read as srcWidth + 1 bytes straight
     * from the file. A non-zero headerCrc, dataAdler or dataCrc is used as given; zero means
     * compute it.
     */
    public static byte[] cropPng(
                byte[] pngData, int x, int y, int w, int h,
                int headerCrc, int dataAdler, int dataCrc) {
    int headerStart = findChunk(pngData, 8, 0x49484452);
    int headerLen = readChunkLength(pngData, headerStart);
    // source image width
    int srcWidth = ByteIo.readInt(pngData, headerStart + 4 + 4);

    int palStart = findChunk(pngData, 8, 0x504c5445);
    int paletteLen = readChunkLength(pngData, palStart);

    int transPalStart = findChunk(pngData, 8, 0x74524e53);
    int transPalLen = 0;
    if (transPalStart >= 0) {
            transPalLen = readChunkLength(pngData, transPalStart);
    }

    int endStart = findChunk(pngData, 8, 0x49454e44);
    int endLen = readChunkLength(pngData, endStart);

    if (w <= 0 || h <= 0) {
            return null;
    }

    // zlib header (2) + stored block headers (5 for each 65535 bytes) + row data + adler32 (4)
    int blocks = ((w + 1) * h + 65534) / 65535;
    int dataLen = (w + 1) * h + 2 + 5 * blocks + 4;

    // The output keeps only the bytes before IHDR plus IHDR, PLTE, the optional tRNS, the new IDAT
    // and IEND, each with 12 bytes of length, type and CRC; all other chunks are dropped.
    int totalChunks = headerStart + (4*3) + headerLen + (4*3) + paletteLen +
                        (transPalStart >= 0 ? (4*3) + transPalLen : 0) +
                        (4*3) + dataLen;

    totalChunks+= (4*3) + endLen;

    byte[] output = new byte[totalChunks];

    int pos = 0;
    System.arraycopy(pngData, 0, output, pos, headerStart);
    pos += headerStart;
    System.arraycopy(pngData, headerStart, output, pos,
                        4 + 4 + headerLen + 4);
    pos += (4 + 4 + headerLen + 4);

    System.arraycopy(pngData, palStart, output, pos,
                        4 + 4 + paletteLen + 4);
    pos += (4 + 4 + paletteLen + 4);

    if (transPalStart >= 0) {
            System.arraycopy(pngData,
                            transPalStart,
                            output,
                            pos,
                            4 + 4 + transPalLen + 4);
            pos+= (4 + 4 + transPalLen + 4);
    }

    // Set the cropped width and height in the header
    ByteIo.writeInt(w, output, headerStart + 4 + 4);
    ByteIo.writeInt(h, output, headerStart + 4 + 4 + 4);

    int crc = 0;
    if (headerCrc == 0) {
            // The CRC covers the chunk type and data but not the length.
            crc = crc32(output,
                            headerStart + 4 /*skip length*/,
                            headerStart + 4 + 4 + headerLen);
    } else {
            crc = headerCrc;
    }

    ByteIo.writeInt(crc, output,
                    headerStart + 4 + 4 + headerLen); // crc

    /* Write the cropped rows as the IDAT chunk */
    int dataOffset = findChunk(pngData, 8, 0x49444154);
    dataOffset += 4 /*entry size*/ + 4;
    int baseOffset = pos;
    ByteIo.writeInt(dataLen, output, pos);
    pos += 4;
    ByteIo.writeInt(0x49444154, output, pos);
    pos += 4;
    // Skips the source's 2-byte zlib header and its first 5-byte stored block header.
    int srcDataStart = dataOffset + 7;
    // zlib header
    output[pos++] = 120;
    output[pos++] = (byte)0xDA;
    // first stored block, the final one if all rows fit in it
    output[pos++] = (byte)(blocks == 1 ? 1 : 0);
    // len
    int len = Math.min((w + 1) * h, 65535);
    output[pos++] = (byte)len;
    output[pos++] = (byte)(len >> 8);
    // one's complement of len
    output[pos++] = (byte)~len;
    output[pos++] = (byte)(~len >> 8);

    for (int ty = 0; ty < h; ty++) {
            // filter type byte, left as 0
            pos++;
            int srcRowStart= (y + ty) * (srcWidth + 1) + 1;
            int srcRowEnd = srcRowStart + srcWidth;
            try {
                // Source offsets assume stored blocks of 32768 bytes, each adding a 5-byte header;
                // for example, raw offset 40000 lies in block 1 and is read at 40005.
                if ((srcRowStart / 32768) != (srcRowEnd / 32768)) {
                    // row crosses a stored block boundary, skip the 5 byte block headers
                    for (int tx = 0; tx < w; tx++) {
                        int srcPixel = (y + ty) * (srcWidth + 1) + (x + tx) + 1;
                        int srcIndex = srcPixel + 5 * (srcPixel / 32768);
                        output[pos++] = pngData[srcDataStart + srcIndex];
                    }
                } else {
                    int srcPos = srcRowStart + x + 5 * (srcRowStart / 32768);
                    System.arraycopy(pngData, srcDataStart + srcPos, output, pos, w);
                    pos += w;
                }
            } catch(Exception e) {
            }
    }

    if (dataAdler == 0) {
            // Adler-32 is computed while the row data is still contiguous, before the later block
            // headers are inserted.
            dataAdler= adler32(output, w, h, baseOffset + 4 + 4);
    }
    // move each further 65535 bytes of row data up, behind the header of its own stored block
    for (int b = blocks - 1; b > 0; b--) {
            // Working from the last block down means each move only overwrites bytes already
            // moved; in the 300 by 300 case, block 1 moves up 5 bytes and its header gets the
            // final flag.
            int from = baseOffset + 4 + 4 + 7 + b * 65535;
            len = Math.min((w + 1) * h - b * 65535, 65535);
            System.arraycopy(output, from, output, from + 5 * b, len);
            int head = from + 5 * (b - 1);
            output[head++] = (byte)(b == blocks - 1 ? 1 : 0);
            output[head++] = (byte)len;
            output[head++] = (byte)(len >> 8);
            output[head++] = (byte)~len;
            output[head] = (byte)(~len >> 8);
    }
    pos += 5 * (blocks - 1);
    ByteIo.writeInt(dataAdler, output, pos);
    pos += 4; // adler32
    if (dataCrc == 0) {
            // The data CRC runs from the IDAT type through the Adler-32.
            dataCrc = crc32(output, baseOffset + 4,pos);
    }
    ByteIo.writeInt(dataCrc, output, pos);
    pos += 4; // crc
    /* Copy the end chunk as well */
    System.arraycopy(pngData, endStart, output, pos, (4 + 4 + endLen + 4));
    return output;
    }

    /**
     * Standard CRC-32 from start inclusive to end exclusive, starting from all ones and
     * complemented at the end.
     */
    private static int crc32(byte[] data, int start, int end) {
        initCrcTable();

        int c = 0xFFFFFFFF;
        for (int i = start; i < end; i++)
            c = crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        return ~c;
    }

    /**
     * Sums the h * (w + 1) row bytes after the 7 header bytes; reducing mod 65521 on every byte
     * keeps a and b from overflowing.
     */
    private static int adler32(byte[] raw, int w, int h, int offset) {
        int len = offset + 7 + h * (w + 1);
        int a = 1;
        int b = 0;
        offset+= 7;
        while (offset < len) {
                a = (a + (raw[offset] & 0xFF)) % 65521;
                b = (b + a) % 65521;
                offset++;
        }
        return (b << 16) + a;
    }
}
