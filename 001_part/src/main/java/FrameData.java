/**
 * Holds one animation frame decoded from a byte stream: a list of positioned parts that can be
 * looked up by id, and a list of draw commands, each an int array whose element 0 is the command
 * type. parse fills both arrays and returns the offset just past the frame, so consecutive frames
 * can be read from one buffer. SpritePlayer.paint later walks the commands in order to draw the
 * frame.
 */
public final class FrameData {
    Part[] parts;
    /**
     * Layouts: type 1 is {type, x, y, and two values written by SpriteCache.cacheImage that paint
     * uses as image id and flip flags}; type 9 is {type, x, y, byte, player slot}; type 7 is
     * {type, x, y, width, height}; every other type is {type, opaque color, four coordinates}.
     */
    int[][] commands;

    /**
     * With false both arrays stay null until parse fills them; true gives a frame that draws
     * nothing.
     */
    public FrameData(boolean empty) {
        if (empty) {
            parts = new Part[0];
            commands = new int[0][];
        }

    }

    /**
     * Reads the frame from data starting at offset and returns the offset after it.
     * Compact data stores coordinates as single bytes instead of shorts.
     */
    public final int parse(byte[] data, int offset, boolean compact, boolean imageFlag) {
        // The frame header is skipped without being read: two bytes in compact data, four
        // otherwise.
        if (compact) {
            ++offset;
            ++offset;
        } else {
            ++offset;
            ++offset;
            ++offset;
            ++offset;
        }

        // Counts are unsigned bytes, so a frame holds 0 to 255 parts and 0 to 255 commands.
        int partCount = data[offset++] & 255;
        parts = new Part[partCount];

        for (int partIndex = 0; partIndex < partCount; ++partIndex) {
            int id = data[offset++] & 255;
            short partX;
            short partY;
            int width;
            int height;
            if (compact) {
                // Compact x and y are signed bytes (-128..127), while compact width and height are
                // unsigned (0..255).
                partX = data[offset++];
                partY = data[offset++];
                width = data[offset++] & 255;
                height = data[offset++] & 255;
            } else {
                // Big-endian signed 16-bit value; for example, bytes 0xFF 0xFE give -2. Width and
                // height also pass through the short cast, so here they are signed too.
                partX = (short) (data[offset++] << 8 | data[offset++] & 255);
                partY = (short) (data[offset++] << 8 | data[offset++] & 255);
                width = (short) (data[offset++] << 8 | data[offset++] & 255);
                height = (short) (data[offset++] << 8 | data[offset++] & 255);
            }

            parts[partIndex] = new Part(partX, partY, width, height, id);
        }

        int commandCount = data[offset++] & 255;
        commands = new int[commandCount][];
        // Reused as the out-parameter for every image command; cacheImage writes its two results
        // into it.
        int[] imageSlot = new int[2];

        for (int commandIndex = 0; commandIndex < commandCount; ++commandIndex) {
            byte type = data[offset++];
            int[] command;
            if (type == 1) {
                command = new int[5];

                if (compact) {
                    command[1] = data[offset++];
                    command[2] = data[offset++];
                } else {
                    command[1] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    command[2] = (short) (data[offset++] << 8 | data[offset++] & 255);
                }

                // The high nibble plus one and the low nibble are passed separately; for example,
                // 0x5A gives upper 6 and lower 10.
                int packed = data[offset++] & 255;
                int upper = (packed >> 4) + 1;
                int lower = packed & 15;

                // 32-bit big-endian id, assembled the same way as in the nested-sprite branch.
                int imageId = data[offset++] << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
                SpriteCache.cacheImage(imageId, data[offset++] & 255, lower, upper, imageFlag, imageSlot);
                command[3] = imageSlot[0];
                command[4] = imageSlot[1];
            } else if (type == 9) {
                command = new int[5];
                if (compact) {
                    command[1] = data[offset++];
                    command[2] = data[offset++];
                } else {
                    command[1] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    command[2] = (short) (data[offset++] << 8 | data[offset++] & 255);
                }

                command[3] = data[offset++];
                // The slot returned here is what paint later passes to SpriteCache.getSlot to find
                // the child player.
                command[4] = SpriteCache.acquireSlot(data[offset++] << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255);
            } else if (type == 7) {
                command = new int[5];
                if (compact) {
                    command[1] = data[offset++];
                    command[2] = data[offset++];
                    command[3] = data[offset++] & 255;
                    command[4] = data[offset++] & 255;
                } else {
                    command[1] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    command[2] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    command[3] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    command[4] = (short) (data[offset++] << 8 | data[offset++] & 255);
                }
            } else {
                // The color comes before the coordinates and is forced fully opaque by the 0xff
                // alpha byte.
                int color = 0xff000000 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
                command = new int[6];
                if (compact) {
                    command[2] = data[offset++];
                    command[3] = data[offset++];
                    // In compact data, line end points are signed like positions, while the
                    // rectangle and ellipse sizes are unsigned; non-compact data reads all four as
                    // signed shorts.
                    if (type == 4) {
                        command[4] = data[offset++];
                        command[5] = data[offset++];
                    } else {
                        command[4] = data[offset++] & 255;
                        command[5] = data[offset++] & 255;
                    }
                } else {
                    for (int field = 0; field < 4; ++field) {
                        command[field + 2] = (short) (data[offset++] << 8 | data[offset++] & 255);
                    }
                }

                command[1] = color;
            }

            command[0] = type;
            commands[commandIndex] = command;
        }

        return offset;
    }
}
