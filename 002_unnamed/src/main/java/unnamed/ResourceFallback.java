/*
 * Loads resources as raw bytes or images, returning null rather than throwing when loading fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceFallback {
    /**
     * Drains the stream in 1024-byte chunks, storing each full chunk, then joins them with the
     * partial last one; 2500 bytes give two chunks and off 452.
     */
    public static byte[] readAll(InputStream is) throws Exception {
        Vector v = new Vector();
        byte[] sbuff = new byte[BUFFER_SIZE];  // buff for reads
        int off = 0;  // next byte position to store; rollover on each append to buff vector
        int n = 0;
        do {
            // A full buffer is stored before the next read, so each read asks for at least one
            // byte.
            if ((off += n) == BUFFER_SIZE) {
                v.addElement(sbuff);
                sbuff = new byte[BUFFER_SIZE];
                off = 0;
            }
        } while ((n = is.read(sbuff, off, BUFFER_SIZE - off)) > 0);
        int count = v.size();
        byte[] buff = new byte[count * BUFFER_SIZE + off];
        for (int i = 0; i < count; ++i) {
            byte[] chunk = (byte[])v.elementAt(i);
            System.arraycopy(chunk, 0, buff, i * BUFFER_SIZE, BUFFER_SIZE);
        }
        if (off > 0)
            System.arraycopy(sbuff, 0, buff, count * BUFFER_SIZE, off);
        return buff;
    }
    
    //Reads a resource into a byte array; returns null on failure
    public static byte[] loadBytes(String path) {
		byte[] bytes = null;
        try {			
            InputStream raw = openStream(path);
			try {
                bytes = readAll(raw);
            } finally {
                // Closing in finally releases the stream even when reading throws.
                raw.close();
            }
        } catch (Exception e) {
        }
		
		return bytes;
    }

    public static Image loadImage(String image) {
        Image img = null;
        try {
            img =Image.createImage(image);
        } catch (Exception e) {
		}
		
		return img;
    }


    public final static DataInputStream openStream(String path) {
        // Lookup goes through String's class, so a path without a leading slash resolves under
        // java.lang.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    private static final int BUFFER_SIZE		= 1024;	
}
