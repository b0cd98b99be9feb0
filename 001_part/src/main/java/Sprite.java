/**
 * Parses an animation resource into frames, per-frame timing and optional keyframe tracks, then
 * answers time-based track queries. The constructor reads the header flags, frame types and
 * durations, then optional bounds with six TableReader tracks, and last the layer data of each
 * frame that carries its own. Every other frame shares the FrameData object of the frame its type
 * byte names. getTrackValue finds the keyframe in effect at a given time and either holds its
 * value or interpolates toward the next keyframe through SpriteCache. An id of -1 builds one
 * empty, endless frame without reading any resource.
 */
public final class Sprite {

    FrameData[] frames;
    int[]       frameDurations;
    int[]       frameStarts;
    byte[]      frameTypes;
    /**
     * Stays Integer.MAX_VALUE when any frame is endless; otherwise it becomes the sum of all
     * durations.
     */
    int totalDuration = Integer.MAX_VALUE;
    boolean  looping;
    boolean  hasTileGrid;
    int originX;
    int originY;
    private int width;
    private int height;
    TableReader[] tracks;
    int boundsOriginX;
    int boundsOriginY;
    int boundsWidth;
    int boundsHeight;
    /**
     * With keepPlayIndex false, the SpriteCache play index is reset; the flag is also passed to
     * each frame's parse.
     */
    public Sprite(final int id, final boolean keepPlayIndex) {
        if (id == -1) {
            frames = new FrameData[1];
            frames[0] = new FrameData(true);
            frameTypes = new byte[] { 0 };
            frameDurations = new int[] { Integer.MAX_VALUE };
            frameStarts = new int[1];
            return;
        }
        if (!keepPlayIndex) {
            SpriteCache.resetPlayIndex();
        }
        final byte[] data = Device.readResource(id);
        // When flag bit 0 is clear, header fields are single bytes, and when bit 1 is clear,
        // durations are single bytes; otherwise each value is a big-endian byte pair.
        final boolean compact = ((data[0] & 0x01) == 0);
        final boolean shortDurations = ((data[0] & 0x02) == 0);
        final int frameCount = data[1] & 0xFF;
        frameDurations = new int[frameCount];
        frameStarts = new int[frameCount];
        frames = new FrameData[frameCount];
        frameTypes = new byte[frameCount];
        looping = data[2] == 1;
        hasTileGrid = data[3] == 1;
        int pos = 8;
        int frame;
        if (compact) {
            originX = data[4];
            originY = data[5];
            width = (data[6] & 0xFF);
            height = (data[7] & 0xFF);
        } else {
            // The high byte stays signed, so the bytes 0xFF and 0x10 give -240.
            originX = (data[4] << 8 | (data[5]) & 0xFF);
            originY = (data[6] << 8 | (data[7]) & 0xFF);
            width = (data[8] << 8 | (data[9]) & 0xFF);
            height = (data[10] << 8 | (data[11]) & 0xFF);
            pos = 12;
        }
        // 0xFF marks a frame with its own layer data, other values reference an earlier frame
        for (frame = 0; frame < frameCount; frame++) {
            frameTypes[frame] = data[pos++];
            if ((frameTypes[frame] & 0xFF) == 0xFF) {
                frames[frame] = new FrameData(false);
            }
        }
        boolean endless = false;
        int start = 0;
        // frameStarts is a running sum: durations 5, 3 and 4 give starts 0, 5 and 8.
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
            // For durations 5, 3 and 4 this gives 8 + 4 = 12.
            totalDuration = frameStarts[frameCount - 1] + frameDurations[frameCount - 1];
        }
        
        
        boundsOriginX = originX;
        boundsOriginY = originY;
        boundsWidth = width;
        boundsHeight = height;
        // A flag byte of 1 means explicit bounds and six tracks follow; otherwise the bounds
        // repeat the origin and size, and tracks stays null.
        if (data[pos++] == 1) {
            if (compact) {
                boundsOriginX = data[pos++];
                boundsOriginY = data[pos++];
                boundsWidth = (data[pos++] & 0xFF);
                boundsHeight = (data[pos++] & 0xFF);
            } else {
                boundsOriginX = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                boundsOriginY = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                boundsWidth = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
                boundsHeight = ((data[pos++] << 8 | (data[pos++]) & 0xFF));
            }
            tracks = new TableReader[6];
            for (frame = 0; frame < 6; frame++) {
                // Each track receives the total duration, which getTrackValue uses as the wrap
                // span after the last keyframe.
                tracks[frame] = new TableReader(frame, totalDuration);
                pos = tracks[frame].readEntries(data, pos, compact);
            }
        }
        // Layer data comes after all headers and tracks, in frame order, and only for frames that
        // carry their own.
        for (frame = 0; frame < frameCount; frame++) {
            if ((frameTypes[frame] & 0xFF) == 0xFF) {
                pos = frames[frame].parse(data, pos, compact, keepPlayIndex);
            }
        }
        // Runs after all parsing so that each referenced FrameData already exists; the object is
        // shared, not copied.
        for (frame = 0; frame < frameCount; frame++) {
            if ((frameTypes[frame] & 0xFF) != 0xFF) {
                frames[frame] = frames[frameTypes[frame] & 0xFF];
            }
        }
    }
    public final int getTrackValue(final int channel, final int time, final boolean wrap) {
        final TableReader reader = tracks[channel];
        int span;
        int next;
        int kind;
        // An empty track returns a fixed default: 0xFF808080 for channel 0, 0x400 for channels 3
        // and 4, and 0 for the rest.
        if (reader.times.length == 0) {
            if (reader.channel == 0) {
                return 0xFF808080;
            }
            if (reader.channel == 3 || reader.channel == 4) {
                return 0x400;
            }
            return 0;
        }
        int key = -1;
        int value = time;
        // Scans backward for the last keyframe whose time is at most time; time must be at least
        // times[0], or key stays -1.
        for (int k = reader.times.length; --k >= 0; ) {
            if (value >= reader.times[k]) {
                key = k;
                break;
            }
        }
        value = reader.modes[key];
        // Mode 1 holds the keyframe value until the next keyframe.
        if (value == 1) {
            return reader.values[key];
        }
        value = time;
        value -= reader.times[key];
        // Past the last keyframe, without wrap the last value holds; with wrap it interpolates
        // toward keyframe 0 over the rest of the duration. For example, times 0 and 10 with
        // duration 20, queried at time 15, give offset 5 in a span of 10.
        if ((next = key + 1) == reader.times.length) {
            if (!wrap) {
                return reader.values[key];
            }
            next = 0;
            span = reader.duration - reader.times[key];
        } else {
            span = reader.times[next] - reader.times[key];
        }
        kind = reader.modes[key];
        // Mode 0 interpolates linearly, and for channel 0 it does so per colour component; any
        // other mode returns -1.
        if (kind == 0) {
            if (reader.channel == 0) {
                return SpriteCache.blendColor(reader.values[key], reader.values[next], value, span);
            }
            return SpriteCache.lerp(reader.values[key], reader.values[next], value, span);
        }
        return -1;
    }
}
