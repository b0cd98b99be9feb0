/*
 * Holds one shared constant, EMPTY, set to null; no instances.
 */
package unnamed;

public final class Constants extends DefaultLayer {
  public static final String EMPTY = null;

  private Constants() {
  }
}
