/*
 * An abstract FullScreenCanvas subclass that declares no members of its own.
 */
package unnamed;

public abstract class Widget extends FullScreenCanvas
{
}
