/*
 * Holds a tile map's geometry in one packed short array and draws it. The array has a three-short
 * header, seven shorts per entry, two per animation and five per vector, followed by the slot and
 * frame records that entries and animations point to. The static loaders split a comma-separated
 * list of image files and get the images through a shared name cache or from raw bytes. They then
 * parse a level stream into the array, optionally cutting each vector in a tile range into its own
 * image. paint resolves each slot of an entry to a vector and draws an image region or a coloured
 * rectangle, and initFlipMap must run before it mirrors anything.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class TiledLayer extends SlotArray
{
	/**
	 * Vector tile values from 240 up are drawing commands rather than image indices. The loader
	 * reads a colour for them instead of a source position, and paint skips any such value other
	 * than the two rectangle codes below.
	 */
	private static final short MAX_TILESET_SIZE = 240;
	private static final short TS_RECT = 254;
	private static final short TS_FRECT = 253;

	/**
	 * Permutation applied to a slot's flip index when paint mirrors; it stays null until
	 * initFlipMap runs.
	 */
	private static short[] flipMap;

	/**
	 * Shared by all loads: it maps an image file name to its decoded ImageSprite so repeated loads
	 * reuse it, and clearCache creates or empties it.
	 */
	@SuppressWarnings("rawtypes")
	private static Hashtable cache;

	public static final void initFlipMap()
	{
		flipMap = new short[]{2, 7, 1, 4, 0, 5, 3, 6};
	}

	/**
	 * Slot 0 holds the packed data and slot 2 the tile images, which getData and getTiles read
	 * back.
	 */
	public TiledLayer(final short[] data, final int[] values, final ImageSprite[] images)
	{
		super(3);

		set(0, data);
		set(1, values);
		set(2, images);
	}

	/**
	 * The header holds the vector count, entry count and animation count in that order.
	 */
	public static final int headerSize()
	{
		return 3;
	}

	/**
	 * Entries take seven shorts each after the header, so 4 entries put the animation table at 3 +
	 * 28 = 31.
	 */
	public static final int getAnimationsBase( final short[] data)
	{
		return headerSize() + data[1] * 7;
	}

	/**
	 * Animations take two shorts each, so 4 entries and 3 animations put vector 0 at 31 + 6 = 37
	 * and vector v at 37 + 5 * v.
	 */
	public static int getVectorsBase(final short[] data)
	{
		return headerSize() + data[1] * 7 + data[2] * 2;
	}

	public static int getEntryCount(final short[] data)
	{
		return data[1];
	}

	/**
	 * Returns out filled for the first slot using vector marker, or null if none matches; a null
	 * out also yields null, because searchFrom then counts instead.
	 */
	public final int[] findInto(final int[] out, final int entry,
			final int marker)
	{
		final int slot = searchFrom(out, entry, marker, 0);

		return (slot < 0) ? null : out;
	}

	public final int countMatches(final int entry, final int marker)
	{
		return searchFrom(null, entry, marker, 0);
	}

	/**
	 * Compares each slot's vector index with marker, starting from startFrom. With out given, it
	 * stores the first match's dx, dy and the vector's width and height and returns that slot
	 * index, or -1. With out null, it returns how many slots match.
	 */
	public final int searchFrom(final int[] out, final int entry,
			final int marker, final int startFrom)
	{
		int count = 0;
		final short[] data = getData();
		final int tileDataBase = headerSize() + entry * 7;
		// Entry fields 5 and 6 hold the absolute index of its first slot and its slot count; each
		// slot is four shorts.
		final short slotBasesIdx = data[tileDataBase + 5];
		final short slotCount = data[tileDataBase + 6];

		for (int slotIdx = startFrom; slotIdx < slotCount; slotIdx++)
		{
			final int slotBase = slotBasesIdx + slotIdx * 4;
			final short slot = data[slotBase + 0];
			if (slot == marker)
			{
				// Fill the output with the matching slot's offset and size.
				if (out != null)
				{
					out[0] = data[slotBase + 1];
					out[1] = data[slotBase + 2];

					final int vectorsBase = getVectorsBase(data);
					final int vectorBase = vectorsBase + slot * 5;
					out[2] = data[vectorBase + 3];
					out[3] = data[vectorBase + 4];

					return slotIdx;
				}

				++count;
			}
		}

		return (out != null) ? -1 : count;
	}

	/**
	 * Takes the vector of the entry's nth slot (counting from 0) whose vector is not excluded. It
	 * then returns the first frame of the animation whose entry also uses that vector, shifted by
	 * start and wrapped by the frame count, and leaves that slot's rectangle in rectInto, which
	 * must be non-null for any match.
	 */
	public final int pickFrame(final short[] excludedTypes, final int entry,
			final int animation, final int[] rectInto, final int start,
			final int nth)
	{
		// Stays -1 when fewer than nth + 1 slots pass the filter.
		short marker = -1;
		final short[] data = getData();

		// Pick the nth slot whose type is not in the excluded list.

		int found = 0;
		final int tileDataBase = headerSize() + entry * 7;
		final short slotBasesIdx = data[tileDataBase + 5];
		final short slotCount = data[tileDataBase + 6];

		for (int slotIdx = 0; slotIdx < slotCount; slotIdx++)
		{
			// Get the tileset index from the slot.
			final int slotBase = slotBasesIdx + slotIdx * 4;
			final short slot = data[slotBase + 0];

			boolean excluded = false;
			for (int i = 0; i < excludedTypes.length; i++)
			{
				if (slot == excludedTypes[i])
				{
					excluded = true;
					break;
				}
			}

			if (!excluded)
			{
				if (nth == found)
				{
					marker = slot;
					break;
				}

				++found;
			}
		}

		final int animationsBase = getAnimationsBase(data);
		final int animationBase = animationsBase + animation * 2;
		final short count = data[animationBase + 1];
		final short base = data[animationBase + 0];
		for (int slotIdx = 0; slotIdx < count; slotIdx++)
		{
			// Field 0 of a three-short frame record is the entry it shows.
			final short tileset = data[base + slotIdx * 3 + 0];

			if (findInto(rectInto, tileset, marker) != null)
			{
				// Example: a match at frame 1 with start 6 in a 4-frame animation returns (6 + 1)
				// % 4 = 3.
				return (start + slotIdx) % count;
			}
		}

		return -1;
	}

	public final short[] getData()
	{
		return (short[]) get(0);
	}

	public final ImageSprite[] getTiles()
	{
		return (ImageSprite[]) get(2);
	}

	public final int[] getEntry(final int entry, int[] rectangle)
	{
		if (rectangle == null)
		{
			rectangle = Rect.create();
		}

		final short[] data = getData();
		// An out-of-range index returns a separate zero rectangle, leaving the caller's array
		// untouched.
		if (entry < 0 || entry >= getEntryCount(data))
		{
			return Rect.of(0, 0, 0, 0);
		}

		final int tileDataBase = headerSize() + entry * 7;
		rectangle[0] = data[tileDataBase + 0];
		rectangle[1] = data[tileDataBase + 1];
		rectangle[2] = data[tileDataBase + 2];
		rectangle[3] = data[tileDataBase + 3];

		return rectangle;
	}

	/**
	 * Returns bit 1 if any image region was drawn and bit 2 for a negative tile or a null image;
	 * bits from a linked entry are ORed in. flip only chooses mirroring, while each slot's own
	 * flip index, remapped when mirroring, goes to drawRegion.
	 */
	public final int paint(final Graphics g, final int tile, int palette,
			final int destX, final int destY, final int flip)
	{
		if (tile < 0)
			return 2;

		final short[] data = getData();
		int result = 0;

		// palette defaults to the tile and is only passed on to the linked entry.
		if (palette == -1)
			palette = tile;

		// Paint the linked entry first, if there is one.

		final int tileDataBase = headerSize() + tile * 7;

		final short linkedEntry = data[tileDataBase + 4];
		// The linked entry is drawn first, so this entry's slots land on top of it; -1 means no
		// link.
		if (linkedEntry != -1)
		{
			result |= paint(g, linkedEntry, palette, destX, destY, flip);
		}

		// Select the first slot and the number of slots in the tile's base
		// array.
		final short firstSlot = data[tileDataBase + 5];
		final short count = data[tileDataBase + 6];
		final ImageSprite[] tiles = getTiles();
		final int vectorsBase = getVectorsBase(data);

		// Slot: (VECTOR, DX, DY, FLIP)
		// Vector: (TILE, SRC_X, SRC_Y, WIDTH, HEIGHT)

		// Draw each slot.
		for (int i = 0; i < count; i++)
		{
			final int slotIdx = firstSlot + i * 4;
			short flipping = data[slotIdx + 3];

			final int vectorBase = vectorsBase + data[slotIdx + 0] * 5;
			final short vw = data[vectorBase + 1];
			final short vh = data[vectorBase + 2];
			final short vcw = data[vectorBase + 3];
			final short vch = data[vectorBase + 4];
			final short vt = data[vectorBase + 0];

			int dstX;
			int dstY;

			// Mirror the slot horizontally for these flip modes.
			if (flip == 2
					|| flip == 3
					|| flip == 7
					|| flip == 4)
			{
				// Reflects the slot about destX: with destX 100, dx 10 and width 20 the normal
				// span is 110 to 130, and the mirrored one runs from 100 - 30 = 70 to 90.
				dstX = destX - (data[slotIdx + 1] + vcw);
				dstY = destY + data[slotIdx + 2];
				flipping = flipMap[flipping];
			}
			else
			{
				dstX = destX + data[slotIdx + 1];
				dstY = destY + data[slotIdx + 2];
			}

			if (vt >= MAX_TILESET_SIZE)
			{
				if (vt == TS_RECT)
				{
					// Command vectors keep the colour's low 16 bits in field 1 and its high bits
					// in field 2, and they are rejoined here.
					g.setColor((vw & 0xFFFF) | (vh << 16));
					g.drawRect(dstX, dstY, vcw, vch);
				}
				else if (vt == TS_FRECT)
				{
					g.setColor((vw & 0xFFFF) | (vh << 16));
					g.fillRect(dstX, dstY, vcw, vch);
				}

				continue;
			}

			// An image index past the tile array ends this entry's painting, returning only the
			// bits gathered so far.
			if(vt >= tiles.length){
				return result;
			}
			
			final ImageSprite image = tiles[vt];

			if (image != null)
			{
				result |= 1;
				image.drawRegion(g, vw, vh, vcw, vch, flipping, dstX, dstY);
			}
			else
			{
				result |= 2;
				continue;
			}
		}

		return result;
	}

	/**
	 * loadTiles reads the cache without a null check, so this must run before images are loaded by
	 * name. Otherwise the lookup throws, the exception is swallowed and that image stays null.
	 */
	public static final void clearCache()
	{
		if (cache != null)
		{
			cache.clear();
		}
		else
		{
			cache = new Hashtable();
		}

		ScreenMath.collectGarbage();
	}

	/**
	 * Packs lastTile into the high 16 bits, so first 2 and last 5 give 0x50002; firstTile must lie
	 * in 0 to 65535. lastTile -1 reads back as -1, meaning up to the final vector, while 0 and 0
	 * give tileRange 0, so nothing is cut and the checksums are ignored.
	 */
	public static final TileSet loadVerified(final String levelName,
			final String fileNames, final int firstTile, final int lastTile,
			final int[] checksums)
	{
		return loadLevelData(levelName, fileNames, null, null, 0, 0, 0, 0, 0,
				null, 0, lastTile << 16 | firstTile, checksums);
	}

	public static final TileSet loadLevel(final String levelName,
			final String fileNames)
	{
		return loadLevel(levelName, fileNames, 0, 0, 0, 0, 0, null, 0, 0);
	}

	/**
	 * Forwards data as a preallocated buffer and sheetType as the packed tile range.
	 */
	public static final TileSet loadLevel(final String levelName,
			final String fileNames, final int headerBase, final int idx,
			final int value, final int c, final int off1, final short[] data,
			final int soff1, final int sheetType)
	{
		return loadLevelData(levelName, fileNames, null, null, headerBase, idx,
				value, c, off1, data, soff1, sheetType, null);
	}

	/**
	 * Null or empty input gives an empty array, and empty pieces are kept, so "a,,b" yields three
	 * names and "a," yields "a" and "".
	 */
	private static final String[] splitNames(final String fileNames)
	{
		int count = 0;
		if (fileNames != null && fileNames.length() != 0)
		{
			count = 1;
			int index = -1;

			while ((index = fileNames.indexOf(',', index + 1)) != -1)
			{
				++count;
			}
		}

		final String[] names = new String[count];

		int fromIndex = 0;

		for (int i = 0; i < count; i++)
		{
			int toIndex = fileNames.indexOf(',', fromIndex);
			if (toIndex == -1)
			{
				toIndex = fileNames.length();
			}

			names[i] = fileNames.substring(fromIndex, toIndex);

			fromIndex = toIndex + 1;
		}

		return names;
	}

	/**
	 * An empty list gives null. Supplied sprites are used by position and must be at least as long
	 * as the names. Otherwise each name is looked up in the cache and, on a miss, decoded from
	 * supplied or loaded bytes and cached, and any failure leaves that position null.
	 */
	private static final ImageSprite[] loadTiles(String[] fileNames,
			final ImageSprite[] sprites, final byte[][] fileData)
	{
		final ImageSprite[] images = (fileNames.length != 0) ? new ImageSprite[fileNames.length]
				: null;

		for (int i = 0; i < fileNames.length; i++)
		{
			if (isCancelled())
				return null;
			
			if (sprites != null)
			{
				images[i] = sprites[i];
			}
			else
			{
				try
				{
					final String name = fileNames[i];

					images[i] = (ImageSprite) cache.get(name);

					if (images[i] == null)
					{
						byte[] data;

						if (fileData == null || fileData[i] == null)
						{
							data = ResourceLoader.loadBytes(fileNames[i]);
						}
						else // Copy the supplied bytes.
						{
							data = new byte[fileData[i].length];
							System.arraycopy(fileData[i], 0, data, 0,
									fileData[i].length);
						}

						images[i] = new ImageSprite(data);
						cache.put(name, images[i]);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		return images;
	}

	public static final boolean isCancelled()
	{
		return false;
	}

	/**
	 * The stream holds, in order, the data size beyond the header, a value packing 2-bit size
	 * codes, the counts, then vectors, entries with their slots, and animations with their frames.
	 * Any exception while opening or parsing makes this return null, and an opened stream is
	 * always closed.
	 */
	public static TileSet loadLevelData(final String levelName,
			final String fileNames, byte[][] fileData,
			final ImageSprite[] sprites, final int source,
			final int linkPairBits, final int source1,
			final int rotatedImage2D, final int matches, short[] data,
			final int source3, final int tileRange, final int[] checksums)
	{
		if (isCancelled())
			return null;

		final String[] names = splitNames(fileNames);

		int nextImage = names.length;
		int firstCut = 0;
		int lastCut = 0;
		ImageSprite[] cutImages = null;
		ImageSprite[] images = null;

		// With a tile range, only the raw bytes are loaded here.
		if (tileRange != 0 && fileData == null)
		{
			fileData = new byte[names.length][];
			for (int i = 0; i < names.length; i++)
			{
				ScreenMath.collectGarbage();
				fileData[i] = ResourceLoader.loadBytes(names[i]);
			}
		}
		else
		{
			images = loadTiles(names, sprites, fileData);
		}

		if (isCancelled())
			return null;

		TileSet tileSet = null;

		try
		{
			final DataInputStream din = ResourceLoader.openStream(levelName);
			try
			{
				final int extraSize = StreamReader.readValue(din, 1);
				if (data == null)
				{
					// A supplied array is reused and must hold at least 3 + extraSize shorts.
					data = new short[3 + extraSize];
				}

				int[] flags = null;
				if (images != null)
				{
					flags = (images.length != 0) ? new int[images.length] : null;
				}

				// Packed field sizes of the following values.
				final int fieldSizes = StreamReader.readValue(din, 1);

				// Size codes: bits 0-1 cover the vector count and slot vector references, 2-3 and
				// 4-5 vector positions and sizes, 6-7 entry counts and references, 8-11 entry
				// rectangles, 12-13 slot counts, and 14-15 slot offsets.
				final int header = (fieldSizes >>> 0) & 3;
				final int vectorCount = StreamReader.readValue(din, header);
				data[0] = (short) vectorCount;

				if (tileRange != 0)
				{
					firstCut = tileRange & 0xFFFF;
					if ((lastCut = tileRange >> 16) == -1)
					{
						lastCut = vectorCount - 1;
					}
					// The first names.length positions hold whole images by file index and cut
					// images follow, so 2 files and range 3 to 5 give 5 positions, with cuts at 2,
					// 3 and 4.
					cutImages = new ImageSprite[(lastCut - firstCut + 1) + nextImage];
				}

				final int blockSize = (fieldSizes >>> 6) & 3;
				final int entryCount = StreamReader.readValue(din, blockSize);
				data[1] = (short) entryCount;

				final int animationCount = StreamReader.readValue(din, 1);
				data[2] = (short) animationCount;

				final int rectBits = (fieldSizes >>> 2) & 3;
				final int sizeBits = (fieldSizes >>> 4) & 3;
				// Vectors are written after both tables, and i then runs on through slots and
				// frames in stream order.
				final int vectorsBase = 3 + 7 * entryCount + 2 * animationCount;
				int i = vectorsBase;

				// Vectors: (TILE, SRC_X, SRC_Y, WIDTH, HEIGHT).
				for (int vector = 0; vector < vectorCount; vector++)
				{
					final int vectorBase = i;

					final int type = StreamReader.readValue(din, 0);
					data[i++] = (short) type;

					if (type < MAX_TILESET_SIZE)
					{
						data[i++] = (short) StreamReader.readValue(din, rectBits);
						data[i++] = (short) StreamReader.readValue(din, rectBits);
					}
					else
					{
						// Rectangles store a colour instead of a source position.
						final int color = StreamReader.readValue(din, 4);
						data[i++] = (short) (color & 0xFFFF);
						data[i++] = (short) (color >> 16);
					}

					data[i++] = (short) StreamReader.readValue(din, sizeBits);
					data[i++] = (short) StreamReader.readValue(din, sizeBits);

					// Cut a separate image for each vector in the range.
					if (tileRange != 0 && firstCut <= vector && vector <= lastCut
							&& data[vectorBase] < MAX_TILESET_SIZE)
					{
						final short tileIndex = data[vectorBase];

						cutImages[nextImage] = new ImageSprite(fileData[tileIndex],
								data[vectorBase + 1],
								data[vectorBase + 2],
								data[vectorBase + 3],
								data[vectorBase + 4],
								(checksums != null) ? checksums[vector * 3 + 0] : 0,
								(checksums != null) ? checksums[vector * 3 + 1] : 0,
								(checksums != null) ? checksums[vector * 3 + 2] : 0);

						data[vectorBase + 0] = (short) nextImage;
						data[vectorBase + 1] = 0;
						data[vectorBase + 2] = 0;

						nextImage++;
					}
				}

				if (tileRange != 0)
				{
					// Load the whole images still referenced by vectors.
					for (int a = 0; a < vectorCount; a++)
					{
						final short image = data[vectorsBase + a * 5 + 0];
						if (image < MAX_TILESET_SIZE
								&& cutImages[image] == null)
						{
							cutImages[image] = new ImageSprite(fileData[image]);
						}
					}
				}

				if (isCancelled())
					return null;

				final int cType = (fieldSizes >>> 12) & 3;
				final int memType = (fieldSizes >>> 8) & 3;
				final int sType = (fieldSizes >>> 10) & 3;
				final int offsetBits = (fieldSizes >>> 14) & 3;
				int j = 3;

				// Entries and their slots: (VECTOR, DX, DY, FLIP).
				for (int entry = 0; entry < entryCount; entry++)
				{
					final short slotCount = (short) StreamReader.readValue(din, cType);

					data[j++] = (short) StreamReader.readValue(din, memType);
					data[j++] = (short) StreamReader.readValue(din, memType);
					data[j++] = (short) StreamReader.readValue(din, sType);
					data[j++] = (short) StreamReader.readValue(din, sType);
					data[j++] = (short) StreamReader.readValue(din, blockSize);
					// Field 5 records where this entry's slots start: the current write position.
					data[j++] = (short) i;
					data[j++] = slotCount;

					for (int k = 0; k < slotCount; k++)
					{
						final short vector = (short) StreamReader.readValue(din, header);
						data[i++] = vector;
						data[i++] = (short) StreamReader.readValue(din, offsetBits);
						data[i++] = (short) StreamReader.readValue(din, offsetBits);

						final short bits = (short) StreamReader.readValue(din, 0);
						final short slot = data[vectorsBase + vector * 5 + 0];

						// flags exists only when loadTiles ran, and it gathers per image the raw
						// flip bits its slots use.
						if (flags != null && slot < flags.length)
						{
							flags[slot] |= bits;
						}

						data[i++] = (short) bitToIndex(bits);
					}
				}

				if (isCancelled())
					return null;

				// Animations and their frames: (ENTRY, TIME, FLIP).
				for (int block = 0; block < animationCount; block++)
				{
					final short frameCount = (short) StreamReader.readValue(din, 1);

					// Frames follow the last entry's slots and hold entry, duration and flip
					// index.
					data[j++] = (short) i;
					data[j++] = frameCount;

					for (int k = 0; k < frameCount; k++)
					{
						data[i++] = (short) StreamReader.readValue(din,
								blockSize);
						data[i++] = (short) StreamReader.readValue(din, 1);
						data[i++] = (short) bitToIndex(StreamReader
								.readValue(din, 0));
					}
				}

				// The cut path hands over cutImages, with whole and cut images together.
				if (tileRange != 0)
				{
					tileSet = new TileSet(data, null, cutImages);
				}
				else
				{
					tileSet = new TileSet(data, null, images);
				}
			}
			finally
			{
				din.close();
			}

			return tileSet;
		}
		catch (Exception e)
		{
		}

		return tileSet;
	}

	/**
	 * Maps a one-bit flip flag to the index stored in slots and frames; 0, 1 and any unlisted
	 * value give 0.
	 */
	public static final int bitToIndex(final int bit)
	{
		switch (bit)
		{
			case 2:
				return 5;
			case 4:
				return 3;
			case 8:
				return 6;
			case 16:
				return 2;
			case 32:
				return 7;
			case 64:
				return 1;
			case 128:
				return 4;
			default:
				return 0;
		}
	}

	/**
	 * Field 0 is the entry, 1 the duration and 2 the flip index. The animation record's first
	 * short is the absolute start of its frame list, and animation and frame must be in range.
	 */
	public final int getFrameField(final int animation, final int frame,
			final int field)
	{
		final short[] data = getData();
		final int animationsBase = getAnimationsBase(data);

		final int animationBase = animationsBase + animation * 2 + 0;
		return data[data[animationBase] + frame * 3 + field];
	}

	public final int getDuration(final int animation, final int frame)
	{
		return getFrameField(animation, frame, 1);
	}

	public final int getFrameIndex(final int animation, final int frame)
	{
		return getFrameField(animation, frame, 0);
	}

	/**
	 * The animation record's second short is its frame count.
	 */
	public final int getFrameCount(final int animation)
	{
		final short[] data = getData();
		final int animationsBase = getAnimationsBase(data);

		final int animationBase = animationsBase + animation * 2 + 1;
		return data[animationBase];
	}
}
