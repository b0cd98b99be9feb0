package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public abstract class SaveStore
        extends SizeTrackingCanvas {
    private boolean loadedFirst;
    private boolean loadedSecond;

    public final boolean saveFirst(int slot) {
        boolean saved = false;
        if (slot <= 4) {
            if (!loadedFirst) {
                return false;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                try {
                    if (writeFirst(out)) {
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

    public abstract boolean writeFirst(DataOutputStream out) throws IOException;


    public final boolean saveSecond(int slot) {
        boolean saved = false;
        if (slot <= 4) {
            if (!loadedSecond) {
                return false;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                try {
                    if (writeSecond(out)) {
                        out.flush();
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

    public abstract boolean writeSecond(DataOutputStream out) throws IOException;

    public final void loadFirst() {
        byte[] data;
        if ((data = readRecord("a")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            try {
                try {
                    readFirst(in);
                } finally {

                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        loadedFirst = true;
    }

    public abstract void readFirst(DataInputStream in) throws IOException;

    public final void loadSecond() {
        byte[] data;
        if ((data = readRecord("b")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            try {
                try {
                    readSecond(in);
                } finally {

                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        loadedSecond = true;
    }

    public abstract void readSecond(DataInputStream in) throws IOException;

    public static boolean writeRecord(byte[] data, String name) {
        boolean saved = true;
        try {
            RecordStore store = null;
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {
            }
            store = RecordStore.openRecordStore(name, true);
            try {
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
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return data;
    }
}
