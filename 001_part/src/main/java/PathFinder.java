/**
 * A* search over the tile grid with eight-way moves. Open nodes live in PriorityQueue's static
 * 1-based binary heap, ordered by totalCost, which findPath resets on each call. Closed nodes are
 * chained through next after the head node closed.tiles. Step costs and the heuristic are
 * fixed-point distances from estimateDistance, and occupied tiles stay passable at a large extra
 * cost. The method returns the start node of a forward list, linked through next, that ends at the
 * target, or null when the open heap empties first.
 */
public final class PathFinder {
    public static final PathNode findPath(int startX, int startY, int targetX, int targetY) {
        // Slot 0 is unused, so at most 1023 open nodes fit.
        PriorityQueue.heap = new PathNode[1024];
        PriorityQueue.size = 0;
        GameState closed = new GameState();

        PathNode start = new PathNode();
        start.tileX = startX;
        start.tileY = startY;
        start.pathCost = 0;
        start.heuristic = estimateDistance(start.tileX - targetX, start.tileY - targetY);
        start.totalCost = start.pathCost + start.heuristic;
        start.parent = null;
        PriorityQueue.enqueue(start);

        while (PriorityQueue.size != 0) {
            PathNode popped;
            if (PriorityQueue.size != 0) {
                // remove the cheapest node from the heap
                PathNode top = PriorityQueue.heap[1];
                // Pop: the last heap entry moves to the root and sinks below any smaller child
                // until the heap order holds again.
                PriorityQueue.heap[1] = PriorityQueue.heap[PriorityQueue.size];
                int child;
                for (int parentIndex = 1; parentIndex << 1 <= PriorityQueue.size; parentIndex = child) {
                    // Testing child != size makes sure a right child exists before comparing the
                    // two children.
                    if ((child = parentIndex << 1) != PriorityQueue.size && PriorityQueue.heap[child].totalCost > PriorityQueue.heap[child + 1].totalCost) {
                        ++child;
                    }

                    if (PriorityQueue.heap[parentIndex].totalCost <= PriorityQueue.heap[child].totalCost) {
                        break;
                    }

                    PathNode swap = PriorityQueue.heap[parentIndex];
                    PriorityQueue.heap[parentIndex] = PriorityQueue.heap[child];
                    PriorityQueue.heap[child] = swap;
                }

                --PriorityQueue.size;
                popped = top;
            } else {
                popped = null;
            }

            PathNode current = popped;
            // The target is tested when a node is popped, not when it is generated, so the node
            // returned carries the cheapest cost the search found.
            if (popped.tileX == targetX && current.tileY == targetY) {
                // reverse the parent chain into a forward list
                PathNode node = current;
                // The parent chain runs from target back to start; each step links parent.next to
                // the child and clears the child's parent, so the start node ends up at the head
                // of the list.
                current.next = null;

                while (node.parent != null) {
                    PathNode following = node;
                    node = node.parent;
                    node.next = following;
                    following.parent = null;
                }

                return node;
            }

            PathNode[] neighbours = new PathNode[8];
            int neighbourCount = 0;

            // Every in-bounds, unblocked tile around the current one, excluding the tile itself,
            // gives at most eight candidates.
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    int nextX = current.tileX + dx;
                    int nextY = current.tileY + dy;

                    if ((current.tileX != nextX || current.tileY != nextY) && nextX >= 0 && nextY >= 0 && nextX < TileMap.getWidth() && nextY < TileMap.getHeight() && !TileMap.isBlocked(nextX, nextY)) {
                        neighbours[neighbourCount] = new PathNode();
                        neighbours[neighbourCount].tileX = nextX;
                        neighbours[neighbourCount].tileY = nextY;
                        ++neighbourCount;
                    }
                }
            }

            for (int index = 0; index < neighbours.length; ++index) {
                PathNode neighbour;
                if ((neighbour = neighbours[index]) != null) {
                    boolean visited = false;
                    if (closed.tileCount != 0) {
                        // A linear scan of the closed list; each entry's next is checked because
                        // the head itself is not a searched tile.
                        for (PathNode entry = closed.tiles; entry.next != null; entry = entry.next) {
                            if (entry.next.tileX == neighbour.tileX && entry.next.tileY == neighbour.tileY) {
                                visited = true;
                                break;
                            }
                        }
                    }

                    if (!visited) {
                        // An orthogonal step costs one tile in fixed point and a diagonal step
                        // costs estimateDistance(1, 1).
                        int cost = current.pathCost + estimateDistance(neighbour.tileX - current.tileX, neighbour.tileY - current.tileY);

                        if (TileMap.isOccupied(neighbour.tileX, neighbour.tileY)) {
                            // The addition happens before the shift, so the penalty is (width +
                            // height) tiles in fixed point; for example, a 20 × 15 map adds 35 <<
                            // 12 = 143360. A route through an occupied tile is therefore chosen
                            // only when no detour is shorter than that.
                            cost += TileMap.getWidth() + TileMap.getHeight() << 12;
                        }

                        PathNode open = null;
                        int openIndex = 0;
                        if (neighbour != null && PriorityQueue.size != 0) {
                            // A linear scan of the heap for an open node on the same tile.
                            for (int heapIndex = 1; heapIndex < PriorityQueue.size + 1; ++heapIndex) {
                                if (PriorityQueue.heap[heapIndex].tileX == neighbour.tileX && PriorityQueue.heap[heapIndex].tileY == neighbour.tileY) {
                                    open = PriorityQueue.heap[heapIndex];
                                    openIndex = heapIndex;
                                    break;
                                }
                            }
                        }

                        if (open == null) {
                            neighbour.parent = current;
                            neighbour.pathCost = cost;
                            neighbour.heuristic = estimateDistance(neighbour.tileX - targetX, neighbour.tileY - targetY);
                            neighbour.totalCost = neighbour.pathCost + neighbour.heuristic;
                            PriorityQueue.enqueue(neighbour);
                        } else if (cost < open.pathCost) {
                            open.parent = current;
                            open.pathCost = cost;
                            open.heuristic = estimateDistance(open.tileX - targetX, open.tileY - targetY);
                            open.totalCost = open.pathCost + open.heuristic;

                            // the cost only fell, so move the node up the heap to its place
                            PriorityQueue.moveUp(open, openIndex);
                        }
                    }
                }
            }

            // insert the current node at the head of the closed list
            closed.tileCount++;
            // The current node goes in at the head of the closed list only after its neighbours
            // have been examined.
            PathNode previous = closed.tiles.next;
            closed.tiles.next = current;
            closed.tiles.next.next = previous;

        }

        return null;
    }

    private static final int estimateDistance(int dx, int dy) {
        // Tile offsets are scaled by 4096 before measuring; for example, (3, 4) is passed as
        // (12288, 16384).
        return FixedMath2.distance(dx << 12, dy << 12);
    }
}
