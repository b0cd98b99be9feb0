/*
 * Adds nothing to Decoy; it only provides a separate subclass type.
 */
package unnamed;

public class Panel extends Decoy
{
}
