/*
 * An abstract Menu subclass with an empty constructor and no added members.
 */
package unnamed;

public abstract class Slot extends Menu
{
	
	public Slot()
	{
	}
}
