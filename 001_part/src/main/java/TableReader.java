/**
 * Parses a count-prefixed table from a byte array into parallel times, modes and values arrays,
 * and returns the position just past the last entry so the caller can keep reading. Each entry is
 * a 4-byte big-endian time, one mode byte, then a value whose size depends on channel; channels
 * other than 0 to 5 read no value bytes and store -1.
 */
public final class TableReader {
    int channel;
    int[] values;
    int[] times;
    byte[] modes;
    int duration;
    
    public TableReader(int channel, int duration) {
        this.channel = channel;
        this.duration = duration;
    }
    
    public final int readEntries(byte[] data, int pos, boolean wide) {
        int count = data[pos++] & 0xFF;
        this.values = new int[count];
        this.times = new int[count];
        this.modes = new byte[count];
        
        for (int i = 0; i < count; ++i) {
            int offset = (data[pos++] & 0xFF) << 24;
            offset |= (data[pos++] & 0xFF) << 16;
            offset |= (data[pos++] & 0xFF) << 8;
            offset |= (data[pos++] & 0xFF);
            this.times[i] = offset;
            this.modes[i] = data[pos++];
            int extra = -1;
            
            if (this.channel == 0 || this.channel == 3 || this.channel == 4) {
                extra = (data[pos++] & 0xFF) << 24;
                extra |= (data[pos++] & 0xFF) << 16;
                extra |= (data[pos++] & 0xFF) << 8;
                extra |= (data[pos++] & 0xFF);
            } else if (this.channel == 1 || this.channel == 2) {
                // With wide set, only one signed byte is read. Otherwise two bytes form a signed
                // big-endian short, e.g. 0xFF 0xFE gives -2.
                if (wide) {
                    extra = data[pos++];
                } else {
                    extra = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                }
            } else if (this.channel == 5) {
                extra = (short)(data[pos++] << 8 | (data[pos++] & 0xFF)) << 8;
            }
            
            this.values[i] = extra;
        }
        
        return pos;
    }
}
