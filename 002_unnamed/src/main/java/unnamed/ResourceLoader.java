/*
 * Resolves a resource name to bytes, an Image or a DataInputStream. When Constants.EMPTY is
 * non-null, each loader first passes the name through ScreenMath.extractTagged. parseIndex then
 * decides whether the result refers to a pack entry. Pack references are read by readPack. Plain
 * names go to ResourceFallback with the original name, as do pack reads that return null while
 * Constants.EMPTY is non-null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    public static byte[] loadBytes(String name) {
        String key = name;
        if (Constants.EMPTY != null) {
            key = ScreenMath.extractTagged(key, Constants.EMPTY);
        }
        int ref;
        if ((ref = parseIndex(key)) == -1) {
            return ResourceFallback.loadBytes(name);
        }
        byte[] data = readPack(ref);
        if (Constants.EMPTY != null) {
            if (data == null) {
                return ResourceFallback.loadBytes(name);
            }
        }
        return data;
    }

    public static Image loadImage(String name) {
        String key = name;
        if (Constants.EMPTY != null) {
            key = ScreenMath.extractTagged(key, Constants.EMPTY);
        }
        int ref;
        if ((ref = parseIndex(key)) == -1) {
            return ResourceFallback.loadImage(name);
        }
        byte[] data = readPack(ref);
        if (Constants.EMPTY != null) {
            if (data == null) {
                return ResourceFallback.loadImage(name);
            }
        }
        return Image.createImage(data, 0, data.length);
    }

    public static final DataInputStream openStream(String name) {
        String key = name;
        if (Constants.EMPTY != null) {
            key = ScreenMath.extractTagged(key, Constants.EMPTY);
        }
        int ref;
        if ((ref = parseIndex(key)) == -1) {
            return ResourceFallback.openStream(name);
        }
        byte[] data = readPack(ref);
        if (Constants.EMPTY != null) {
            if (data == null) {
                return ResourceFallback.openStream(name);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // A pack file is a sequence of entries, each an int length followed by that many bytes
    private static byte[] readPack(int ref) {
        // The low 16 bits pick the pack file and the high 16 bits the entry: for example, ref (3
        // << 16) | 2 reads entry 3 of "/2.pak".
        int packIndex = ref & 0xFFFF;
        int entryIndex = ref >>> 16;
        byte[] data = null;
        // Any failure, including reaching the end of the pack before the wanted entry, leaves data
        // null.
        try {
            DataInputStream input = ResourceFallback.openStream(new StringBuffer().append("/").append(packIndex).append(".pak").toString());
            try {
                int i = -1;
                int skip = 0;
                while (true) {
                    // skip holds the bytes still to pass over in the current entry. At zero or
                    // below, the stream sits on the next length header, so the entry counter
                    // advances.
                    if (skip <= 0) {
                        i++;
                        skip = input.readInt();
                        if (entryIndex == i) {
                            data = new byte[skip];
                            input.readFully(data);
                            break;
                        }
                        continue;
                    }
                    // InputStream.skip may pass over fewer bytes than asked, so the remainder is
                    // kept and skipping repeats.
                    skip = (int) ((skip) - input.skip(skip));
                }
            } finally {
                input.close();
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    // Names of the form "?<pack><index>?<offset>" refer to an entry inside a pack file
    private static int parseIndex(String name) {
        // Only one digit is read for the pack. For example, "?212?5" gives pack 2, index 12 from
        // the text before the last '?', plus offset 5, so it returns 17 << 16 | 2.
        if (name.charAt(0) == '?') {
            int packIndex = name.charAt(1) - '0';
            int lastQuestion = name.lastIndexOf('?');

            int index = Integer.parseInt(name.substring(2, lastQuestion));
            if (lastQuestion + 1 < name.length()) {
                index += Integer.parseInt(name.substring(lastQuestion + 1));
            }
            return index << 16 | packIndex;
        }

        return -1;
    }

}
