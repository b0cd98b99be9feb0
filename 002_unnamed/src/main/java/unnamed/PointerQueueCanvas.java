/*
 * Buffers pointer presses (0), releases (1) and drags (2) from the input side as (x, y, type)
 * short triples under a lock, then replays them through onPointerEvent when drainEvents is called.
 * initPointerQueue must run first, since it creates the lock and throws when the device lacks
 * pointer or motion events.
 */
package unnamed;

public abstract class PointerQueueCanvas extends SoundManager  {
	
	private Object queueLock;
    private int queueSize = 0;
    /**
     * 1536 shorts hold 512 events; coordinates outside the short range wrap when cast.
     */
    private short[] queueData = new short[1536];
    private short[] drainBuffer = new short[1536];

    public final void initPointerQueue() {
        queueLock = new Object();
        if(!hasPointerEvents()) {
            throw new RuntimeException("!hasPointerEvents");
        } else if(!hasPointerMotionEvents()) {
            throw new RuntimeException("!hasPointerMotionEvents");
        }
    }

    public final void pointerPressed(int gameX, int gameY) {
        enqueueEvent(gameX, gameY, (short) 0);
    }

    public final void pointerReleased(int gameX, int gameY) {
    	enqueueEvent(gameX, gameY, (short) 1);
    }

    public final void pointerDragged(int gameX, int gameY) { 
    	enqueueEvent(gameX, gameY, (short) 2);
    }

    private void enqueueEvent(int x, int y, short type) {
        synchronized (queueLock) {
            // Events past capacity are dropped; queueSize stays a multiple of 3 and 1536 is one,
            // so the three writes stay in bounds.
            if (queueSize < queueData.length) { // Prevent overflow
                queueData[queueSize + 0] = (short) x;
                queueData[queueSize + 1] = (short) y;
                queueData[queueSize + 2] = type;
                queueSize += 3;
            }
        }
    }
    
    public final void drainEvents() {
        final int len;
        synchronized(queueLock) {
            len = queueSize;
            // Copying under the lock and dispatching outside it keeps handlers from holding the
            // lock while new events arrive.
            System.arraycopy(queueData, 0, drainBuffer, 0, len);
            queueSize = 0;
        }

        for(int i = 0; i < len;) {
            short x = drainBuffer[i++];
            short y = drainBuffer[i++];
            short type = drainBuffer[i++];
            onPointerEvent(x, y, type);
        }
    }

    public abstract void onPointerEvent(int x, int y, short type);
}
