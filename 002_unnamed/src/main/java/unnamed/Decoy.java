/*
 * Declares a Stub subtype that adds no members of its own.
 */
package unnamed;

public class Decoy extends Stub {
}
