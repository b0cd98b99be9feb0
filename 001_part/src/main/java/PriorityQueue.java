public final class PriorityQueue {
    static PathNode[] heap;
    static int size;
    
    public static void enqueue(PathNode node) {
        // Heap slots start at 1: size is pre-incremented, slot 0 stays unused and a parent sits at
        // idx >> 1.
        moveUp(node, ++PriorityQueue.size);
    }

    /** Puts node at heap index idx, or above it while its cost is below its parent's. */
    public static void moveUp(PathNode node, int idx) {
        for (; idx > 1 && node.totalCost < PriorityQueue.heap[idx >> 1].totalCost; idx >>= 1) {
            PriorityQueue.heap[idx] = PriorityQueue.heap[idx >> 1];
        }
        
        PriorityQueue.heap[idx] = node;
    }
}
