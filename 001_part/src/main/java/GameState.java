/**
 * Holds a PathNode and an integer tile count that starts at zero.
 */
public final class GameState {
    PathNode tiles = new PathNode();
    int tileCount = 0;
}
