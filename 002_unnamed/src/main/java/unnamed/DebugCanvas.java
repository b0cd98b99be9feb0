package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class DebugCanvas extends PlatformLink
{
    
    private char[][] debugLines;
    private int maxLineLength;
    private Vector items;
    private StringBuffer keyBuffer;
    public BitmapFont textRenderer;
    private long lastTickTime;
    private int pendingItem = -1;
    public int frameCounter;
    
    public DebugCanvas() {
        this.maxLineLength = 0;
        this.items = new Vector();
        this.debugLines = new char[3][];
        this.initBuffers();
        this.initPointerQueue();
        this.addItem("#7377");
        this.addItem("#3767");
        this.addItem("#2006");
        super.running = true;
    }
    
    public abstract int getFrameDelay();
    
    public final void addItem(final String code) {
        this.items.addElement(code);
        this.maxLineLength = Math.max(code.length(), this.maxLineLength);
    }
    
    public abstract void onItemSelected(final String code);
    
    @Override
    public final void onKeyPress(final int keyCode) {
        if (keyCode == 35) {
            this.keyBuffer = new StringBuffer();
        }
        if (this.keyBuffer != null) {
            if ((this.keyBuffer.length() < this.maxLineLength && keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
                this.keyBuffer.append((char)keyCode);
                final int index;
                if ((index = this.items.indexOf(this.keyBuffer.toString())) != -1) {
                    this.keyBuffer = null;
                    this.pendingItem = index;
                }
            }
            else {
                this.keyBuffer = null;
            }
        }
    }
    
    public final synchronized void paint(final Graphics graphics) {
        this.drawOverlay(graphics);
        if (this.debugLines[0] != null || (this.debugLines[2] != null && this.textRenderer != null)) {
            graphics.setClip(0, 0, super.canvasWidth, super.canvasHeight);
            final int lineHeight = this.textRenderer.getLineHeight() + 1;
            int y = 0;
            for (int i = 0; i < 3; ++i) {
                final char[] line;
                if ((line = this.debugLines[i]) != null) {
                    final int width = this.textRenderer.measureWidth(line, 0, line.length);
                    graphics.setColor(16711935);
                    graphics.fillRect(0, y, width, lineHeight);
                    graphics.setColor(0);
                    this.textRenderer.drawCharsAligned(graphics, line, 0, line.length, 0, y, 20);
                }
                y += lineHeight;
            }
        }
    }
    
    public abstract void drawOverlay(final Graphics graphics);
    
    public final void run() {
        this.initBuffers();
        this.lastTickTime = System.currentTimeMillis();
        long fpsStart = System.currentTimeMillis();
        int frameCount = 0;
        while (super.running) {
            if (this.pendingItem != -1) {
                if (this.pendingItem == 0) {
                    this.debugLines[0] = ((this.debugLines[0] == null) ? "N/A".toCharArray() : null);
                }
                else if (this.pendingItem == 2) {
                    this.debugLines[2] = (this.debugLines[1] = ((this.debugLines[2] == null) ? "N/A".toCharArray() : null));
                }
                else {
                    this.onItemSelected((String)this.items.elementAt(this.pendingItem));
                }
                this.pendingItem = -1;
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
                int remaining = (int)(frameDelay - (now - this.lastTickTime));
                // Always yield at least once per frame
                if (firstWait) {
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
            this.lastTickTime = now;
            final char[][] debugLines = this.debugLines;
            if (now - fpsStart > 1000L) {
                fpsStart = now;
                if (debugLines[0] != null) {
                    debugLines[0] = Integer.toString(frameCount).toCharArray();
                }
                frameCount = 0;
            }
            if (debugLines[2] != null) {
                debugLines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                debugLines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        super.destroy();
        if (AppMidlet.getMidlet() != null) {
            ((MIDlet) AppMidlet.getMidlet()).notifyDestroyed();
        }
    }
    
    private synchronized void tick(final int delay) {
        this.onTick(delay);
    }
    
    public abstract void onTick(final int delay);
}
