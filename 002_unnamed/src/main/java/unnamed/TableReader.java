/*
 * Reads one table from a data stream into parallel arrays of keys, names, scores and values, along
 * with playerPosition and count. It closes the stream whether the read succeeds or fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TableReader
{

	public String[] names;

	public int playerPosition;

	public String[] values;

	public int[] keys;

	public int count;

	public int[] scores;

	public final int read(DataInputStream is)
	{
		int r = 0;
		try
		{
			// Only the second int of the header is kept, as playerPosition; the string and the
			// other two ints are read and discarded.
			is.readUTF();
			is.readInt();

			playerPosition = is.readInt();
			is.readInt();

			r = is.readInt();

			// arrays only grow; a smaller table reuses the existing ones
			if (r > this.count)
			{
				keys = new int[r];
				names = new String[r];
				scores = new int[r];
				values = new String[r];
			}

			count = r;

			for (r = 0; r < count; r++)
			{
				keys[r] = is.readInt();
				names[r] = is.readUTF();
				scores[r] = is.readInt();
				values[r] = is.readUTF();
			}
		}
		catch (IOException ex)
		{
			// On failure, -1 is returned and the arrays may be only partly filled, but count
			// already holds the new size.
			r = -1;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
		return r;
	}
}
