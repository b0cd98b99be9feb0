/*
 * A Banner subclass that adds nothing of its own.
 */
package unnamed;

public class DefaultLayer extends Banner {

}
