public final class Sprite {

    FrameData[] layers;
    int[]       frameDurations;
    int[]       frameStarts;
    byte[]      frameTypes;
    int totalDuration = Integer.MAX_VALUE;
    boolean  looping;
    boolean  hasTileGrid;
    int originX;
    int originY;
    private int anchorX;
    private int anchorY;
    TableReader[] tileReaders;
    int tileOriginX;
    int tileOriginY;
    int tileWidth;
    int tileHeight;
    public Sprite(final int id, final boolean keepPlayIndex) {
        if (id == -1) {
            layers = new FrameData[1];
            layers[0] = new FrameData(true);
            frameTypes = new byte[] { 0 };
            frameDurations = new int[] { Integer.MAX_VALUE };
            frameStarts = new int[1];
            return;
        }
        if (!keepPlayIndex) {
            SpriteCache.resetPlayIndex();
        }
        byte[] data;
        final boolean compact = (((data = Device.readResource(id))[0] & 0x01) == 0);
        final boolean shortDurations = ((data[0] & 0x02) == 0);
        final int frameCount = data[1] & 0xFF;
        frameDurations = new int[frameCount];
        frameStarts = new int[frameCount];
        layers = new FrameData[frameCount];
        frameTypes = new byte[frameCount];
        looping = data[2] == 1;
        hasTileGrid = data[3] == 1;
        int pos = 8;
        int frame;
        if (compact) {
            originX = data[4];
            originY = data[5];
            anchorX = (data[6] & 0xFF);
            anchorY = (data[7] & 0xFF);
        } else {
            originX = (data[4] << 8 | (data[5]) & 0xFF);
            originY = (data[6] << 8 | (data[7]) & 0xFF);
            anchorX = (data[8] << 8 | (data[9]) & 0xFF);
            anchorY = (data[10] << 8 | (data[11]) & 0xFF);
            pos = 12;
        }
        // 0xFF marks a frame with its own layer data, other values reference an earlier frame
        for (frame = 0; frame < frameCount; frame++) {
            frameTypes[frame] = data[pos++];
            if ((frameTypes[frame] & 0xFF) == 0xFF) {
                layers[frame] = new FrameData(false);
            }
        }
        boolean endless = false;
        int start = 0;
        for (frame = 0; frame < frameCount; frame++) {
            int duration;
            if (shortDurations) {
                duration = (data[pos++] & 0xFF);
            } else {
                duration = ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
            }
            // a zero duration means the frame lasts forever
            if (duration == 0) {
                duration = 0x7FFFFFFF;
                endless = true;
            }
            frameDurations[frame] = duration;
            frameStarts[frame] = start;
            start += duration;
        }
        if (!endless) {
            totalDuration = frameStarts[frameCount - 1] + frameDurations[frameCount - 1];
        }
        
        
        tileOriginX = originX;
        tileOriginY = originY;
        tileWidth = anchorX;
        tileHeight = anchorY;
        if (data[pos++] == 1) {
            if (compact) {
                tileOriginX = data[pos++];
                tileOriginY = data[pos++];
                tileWidth = (data[pos++] & 0xFF);
                tileHeight = (data[pos++] & 0xFF);
            } else {
                tileOriginX = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                tileOriginY = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                tileWidth = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                tileHeight = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
            }
            tileReaders = new TableReader[6];
            for (frame = 0; frame < 6; frame++) {
                tileReaders[frame] = new TableReader(frame, totalDuration);
                pos = tileReaders[frame].readEntries(data, pos, compact);
            }
        }
        for (frame = 0; frame < frameCount; frame++) {
            if ((frameTypes[frame] & 0xFF) == 0xFF) {
                pos = layers[frame].parse(data, pos, compact, keepPlayIndex);
            }
        }
        for (frame = 0; frame < frameCount; frame++) {
            if ((frameTypes[frame] & 0xFF) != 0xFF) {
                layers[frame] = layers[frameTypes[frame] & 0xFF];
            }
        }
    }
    public final int getColorAt(final int channel, final int time, final boolean wrap) {
        final TableReader reader = tileReaders[channel];
        int span;
        int next;
        int kind;
        if (reader.offsets.length == 0) {
            if (reader.format == 0) {
                return 0xFF808080;
            }
            if (reader.format == 3 || reader.format == 4) {
                return 0x400;
            }
            return 0;
        }
        int key = -1;
        int value = time;
        final TableReader search = reader;
        for (int k = search.offsets.length; --k >= 0; ) {
            if (value >= search.offsets[k]) {
                key = k;
                break;
            }
        }
        value = search.tags[key];
        if (value == 1) {
            return reader.extras[key];
        }
        value = time;
        value -= reader.offsets[key];
        if ((next = key + 1) == reader.offsets.length) {
            if (!wrap) {
                return reader.extras[key];
            }
            next = 0;
            span = reader.bits - reader.offsets[key];
        } else {
            span = reader.offsets[next] - reader.offsets[key];
        }
        kind = reader.tags[key];
        if (kind == 0) {
            if (reader.format == 0) {
                return SpriteCache.blendColor(reader.extras[key], reader.extras[next], value, span);
            }
            return SpriteCache.lerp(reader.extras[key], reader.extras[next], value, span);
        }
        return -1;
    }
}
