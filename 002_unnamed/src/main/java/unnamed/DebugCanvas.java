/*
 * Runs the main frame loop and draws up to three lines of debug text over the game. Key presses
 * feed a small code matcher: '#' starts a buffer, digits extend it, and an exact match with a
 * registered code stores its index in pendingCode. run() handles that index at the top of the next
 * frame: index 0 toggles the frame-rate line, index 2 toggles the memory lines, and any other
 * index goes to onCheatCode. Each frame calls snapshotKeys, drainEvents, tick and flushScreen,
 * then sleeps out the rest of getFrameDelay(). Once running turns false, the loop calls destroy
 * and notifies the midlet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class DebugCanvas extends PlatformLink
{
    
    /**
     * Slot 0 holds frame-rate text; slots 2 and 1 hold total and free memory. A null slot is
     * hidden, and run() uses whether slots 0 and 2 are null as the on/off switches.
     */
    private char[][] debugLines;
    /**
     * Length of the longest registered code. Digits are refused once the buffer reaches this
     * length.
     */
    private int maxCodeLength;
    private Vector cheatCodes;
    /**
     * Null unless a code is being typed. '#' creates it, and a match or any other key sets it back
     * to null.
     */
    private StringBuffer keyBuffer;
    public BitmapFont debugFont;
    private long lastTickTime;
    /**
     * Index into cheatCodes of a matched code, or -1. onKeyPress sets it and run() resets it after
     * acting on it.
     */
    private int pendingCode = -1;
    /**
     * Counts every loop iteration and is never reset here, unlike the per-second local count in
     * run().
     */
    public int frameCounter;
    
    /**
     * Order of registration matters: indexes 0 and 2 are handled inside run() and are not passed
     * to onCheatCode.
     */
    public DebugCanvas() {
        this.maxCodeLength = 0;
        this.cheatCodes = new Vector();
        this.debugLines = new char[3][];
        this.initBuffers();
        this.initPointerQueue();
        this.addCheatCode("#7377");
        this.addCheatCode("#3767");
        this.addCheatCode("#2006");
        super.running = true;
    }
    
    public abstract int getFrameDelay();
    
    public final void addCheatCode(final String code) {
        this.cheatCodes.addElement(code);
        this.maxCodeLength = Math.max(code.length(), this.maxCodeLength);
    }
    
    public abstract void onCheatCode(final String code);
    
    @Override
    public final void onKeyPress(final int keyCode) {
        // '#' always restarts the buffer and is then appended below, so every buffer begins with
        // '#' and only codes that start with '#' can match.
        if (keyCode == KEY_POUND) {
            this.keyBuffer = new StringBuffer();
        }
        if (this.keyBuffer != null) {
            // Digits are taken only while the buffer is shorter than the longest code, while '*'
            // and '#' are always taken. Example: with five-character codes, '#','7','3','7','7'
            // reaches length 5 and is checked; a sixth digit goes to the else branch and cancels
            // typing.
            if ((this.keyBuffer.length() < this.maxCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                // Canvas key codes for digits, '*' and '#' equal their character codes, so the
                // cast gives the typed character.
                this.keyBuffer.append((char)keyCode);
                final int index;
                if ((index = this.cheatCodes.indexOf(this.keyBuffer.toString())) != -1) {
                    this.keyBuffer = null;
                    this.pendingCode = index;
                }
            }
            else {
                this.keyBuffer = null;
            }
        }
    }
    
    /**
     * Synchronized on this, like tick(), so a frame is never painted while onTick is running.
     */
    public final synchronized void paint(final Graphics graphics) {
        this.drawOverlay(graphics);
        // Draws when the frame-rate line or the memory lines are on.
        if (this.debugLines[0] != null || (this.debugLines[2] != null && this.debugFont != null)) {
            // Resets the clip to the whole canvas so clipping left by drawOverlay cannot hide the
            // text.
            graphics.setClip(0, 0, super.canvasWidth, super.canvasHeight);
            final int lineHeight = this.debugFont.getLineHeight() + 1;
            int y = 0;
            // Each row keeps a fixed position because y advances even for null lines.
            for (int i = 0; i < 3; ++i) {
                final char[] line;
                if ((line = this.debugLines[i]) != null) {
                    final int width = this.debugFont.measureWidth(line, 0, line.length);
                    // Each line gets a 0xFF00FF box as wide as its measured text, with black text
                    // drawn on top.
                    graphics.setColor(16711935);
                    graphics.fillRect(0, y, width, lineHeight);
                    graphics.setColor(0);
                    this.debugFont.drawCharsAligned(graphics, line, 0, line.length, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineHeight;
            }
        }
    }
    
    public abstract void drawOverlay(final Graphics graphics);
    
    public final void run() {
        // Buffers are rebuilt here, so key state from before the loop is dropped.
        this.initBuffers();
        this.lastTickTime = System.currentTimeMillis();
        long fpsStart = System.currentTimeMillis();
        int frameCount = 0;
        while (super.running) {
            // Matched codes are acted on between frames, on the loop's thread, not inside the key
            // callback.
            if (this.pendingCode != -1) {
                if (this.pendingCode == 0) {
                    // Toggles the frame-rate line. The placeholder stays until the first
                    // one-second sample replaces it.
                    this.debugLines[0] = ((this.debugLines[0] == null) ? "N/A".toCharArray() : null);
                }
                else if (this.pendingCode == 2) {
                    // Toggles both memory lines based on slot 2. Slot 1 is set first and copied
                    // into slot 2, so the two always switch together.
                    this.debugLines[1] = ((this.debugLines[2] == null) ? "N/A".toCharArray() : null);
                    this.debugLines[2] = this.debugLines[1];
                }
                else {
                    this.onCheatCode((String)this.cheatCodes.elementAt(this.pendingCode));
                }
                this.pendingCode = -1;
            }
            this.snapshotKeys();
            this.drainEvents();
            final int frameDelay = this.getFrameDelay();
            this.tick(frameDelay);
            this.flushScreen();
            ++frameCount;
            ++this.frameCounter;
            super.resume();
            boolean firstWait = true;
            long now;
            while (true) {
                now = System.currentTimeMillis();
                // Measured from lastTickTime, the end of the previous wait, so time spent in tick
                // and flushScreen counts against the delay.
                int remaining = (int)(frameDelay - (now - this.lastTickTime));
                // Always yield at least once per frame
                if (firstWait) {
                    // Example: a delay of 50 with 62 ms already used gives -12. That is raised to
                    // 1, so the loop sleeps 1 ms, then breaks on the next pass.
                    remaining = Math.max(1, remaining);
                    firstWait = false;
                }
                if (remaining <= 0) {
                    break;
                }
                try {
                    Thread.sleep(remaining);
                }
                catch (Exception ex) {}
            }
            // The next frame is timed from this wake-up, so oversleep is not carried forward.
            this.lastTickTime = now;
            // About once a second the count becomes the frame-rate text if that line is shown. The
            // count restarts either way.
            if (now - fpsStart > 1000L) {
                fpsStart = now;
                if (debugLines[0] != null) {
                    debugLines[0] = Integer.toString(frameCount).toCharArray();
                }
                frameCount = 0;
            }
            if (debugLines[2] != null) {
                // While shown, memory figures refresh every frame and are cast to int for display.
                debugLines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                debugLines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        // Reached only after running becomes false. The midlet is notified only if one is
        // registered.
        super.destroy();
        if (AppMidlet.getMidlet() != null) {
            AppMidlet.getMidlet().notifyDestroyed();
        }
    }
    
    /**
     * Synchronized with paint(), so game updates and drawing never overlap.
     */
    private synchronized void tick(final int delay) {
        this.onTick(delay);
    }
    
    public abstract void onTick(final int delay);
}
