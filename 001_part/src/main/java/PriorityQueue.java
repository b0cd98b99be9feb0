public final class PriorityQueue {
    static PathNode[] heap;
    static int size;
    
    public static void enqueue(PathNode node) {
        int idx;
        
        for (idx = ++PriorityQueue.size; idx > 1 && node.totalCost < PriorityQueue.heap[idx >> 1].totalCost; idx >>= 1) {
            PriorityQueue.heap[idx] = PriorityQueue.heap[idx >> 1];
        }
        
        PriorityQueue.heap[idx] = node;
    }
}
