public final class TableReader {
    int format;
    int[] extras;
    int[] offsets;
    byte[] tags;
    int bits;
    
    public TableReader(int format, int bits) {
        this.format = format;
        this.bits = bits;
    }
    
    public final int readEntries(byte[] data, int pos, boolean wide) {
        int count = data[pos++] & 0xFF;
        this.extras = new int[count];
        this.offsets = new int[count];
        this.tags = new byte[count];
        
        for (int i = 0; i < count; ++i) {
            int offset = (data[pos++] & 0xFF) << 24;
            offset |= (data[pos++] & 0xFF) << 16;
            offset |= (data[pos++] & 0xFF) << 8;
            offset |= (data[pos++] & 0xFF);
            this.offsets[i] = offset;
            this.tags[i] = data[pos++];
            int extra = -1;
            
            if (this.format == 0 || this.format == 3 || this.format == 4) {
                extra = (data[pos++] & 0xFF) << 24;
                extra |= (data[pos++] & 0xFF) << 16;
                extra |= (data[pos++] & 0xFF) << 8;
                extra |= (data[pos++] & 0xFF);
            } else if (this.format == 1 || this.format == 2) {
                if (wide) {
                    extra = data[pos++];
                } else {
                    extra = (short)(data[pos++] << 8 | (data[pos++] & 0xFF));
                }
            } else if (this.format == 5) {
                extra = (short)(data[pos++] << 8 | (data[pos++] & 0xFF)) << 8;
            }
            
            this.extras[i] = extra;
        }
        
        return pos;
    }
}
