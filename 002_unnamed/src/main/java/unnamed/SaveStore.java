/*
 * Persists two blobs in the device record store: game progress in record store "a" and settings in
 * "b". Subclasses supply the encoding through writeProgress/writeSettings and
 * readProgress/readSettings, which this class wraps in in-memory data streams. Each save method
 * refuses to write until its matching load method has run once, so a load must come first. A load
 * sets its flag even when no record exists or reading fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public abstract class SaveStore
        extends SizeTrackingCanvas {
    /**
     * Set only by loadProgress and never cleared; saveProgress returns false while it is unset.
     */
    private boolean loadedProgress;
    private boolean loadedSettings;

    public final boolean saveProgress(int slot) {
        boolean saved = false;
        // Slots above 4 return false without writing anything.
        if (slot <= 4) {
            if (!loadedProgress) {
                return false;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                try {
                    // The record is written only if writeProgress returns true; a false return or
                    // any exception leaves saved false.
                    if (writeProgress(out)) {
                        out.flush();
                        saved = writeRecord(buffer.toByteArray(), "a");
                    }
                } finally {

                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
        return saved;
    }

    public abstract boolean writeProgress(DataOutputStream out) throws IOException;


    public final boolean saveSettings(int slot) {
        boolean saved = false;
        if (slot <= 4) {
            if (!loadedSettings) {
                return false;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                try {
                    if (writeSettings(out)) {
                        out.flush();
                        // Same flow as saveProgress, but for settings in record store "b".
                        saved = writeRecord(buffer.toByteArray(), "b");
                    }
                } finally {

                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
        return saved;
    }

    public abstract boolean writeSettings(DataOutputStream out) throws IOException;

    public final void loadProgress() {
        byte[] data;
        if ((data = readRecord("a")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            try {
                try {
                    readProgress(in);
                } finally {

                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        // Set even when there is no record or readProgress throws, so saving works after a first
        // run with no stored data.
        loadedProgress = true;
    }

    public abstract void readProgress(DataInputStream in) throws IOException;

    public final void loadSettings() {
        byte[] data;
        if ((data = readRecord("b")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            try {
                try {
                    readSettings(in);
                } finally {

                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        loadedSettings = true;
    }

    public abstract void readSettings(DataInputStream in) throws IOException;

    public static boolean writeRecord(byte[] data, String name) {
        boolean saved = true;
        try {
            try {
                // The old store is deleted first so the new one starts empty; a failed delete,
                // such as when none exists yet, is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // After a successful delete the store is empty and addRecord creates record 1. If
                // the delete failed, record 1 is overwritten instead.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            saved = false;
        }
        return saved;
    }

    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read; a missing store or any other failure returns null.
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return data;
    }
}
