/*
 * Queues path searches so they can run one per dispatchNext call rather than when a move is
 * requested. enqueue first drops any pending request for the same sprite, then appends one from
 * the sprite's current tile to the target. dispatchNext takes the oldest request, runs
 * PathFinder.findPath and hands the result to that sprite's setPath.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ActionQueue {
    static Vector queue;

    public static void enqueue(MobileSprite sprite, int targetX, int targetY) {
        Enumeration elements = queue.elements();
        while (elements.hasMoreElements()) {
            Object[] entry = (Object[]) elements.nextElement();
            if (sprite == entry[1]) {
                queue.removeElement(entry);
            }
        }

        // The start tile comes from the sprite's fixed-point position at enqueue time, not from
        // where it stands when the search later runs.
        int tileX = TileMap.pixelToTile(sprite.getFixedX());
        int tileY = TileMap.pixelToTile(sprite.getFixedY());
        Object[] entry = new Object[2];
        int[] request = new int[4];
        request[0] = tileX;
        request[1] = tileY;
        request[2] = targetX;
        request[3] = targetY;
        entry[0] = request;
        entry[1] = sprite;
        queue.addElement(entry);
    }

    public static boolean dispatchNext() {
        if (queue.size() == 0) {
            return false;
        }
        // Requests are served oldest first; false tells the caller there was nothing left to
        // search.
        Object[] entry = (Object[]) queue.firstElement();
        queue.removeElementAt(0);
        int[] request = (int[]) entry[0];
        ((MobileSprite) entry[1]).setPath(PathFinder.findPath(request[0], request[1], request[2], request[3]));
        return true;
    }
}
