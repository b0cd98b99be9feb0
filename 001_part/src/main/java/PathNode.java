/**
 * A* node: tile position, costs (totalCost = pathCost + heuristic), a parent link, and a next link
 * used for the closed list and the returned path.
 */
public final class PathNode {
    public int totalCost = 0;
    public int pathCost = 0;
    public int heuristic = 0;
    public PathNode parent = null;
    public PathNode next = null;
    public int tileX = 0;
    public int tileY = 0;
}
