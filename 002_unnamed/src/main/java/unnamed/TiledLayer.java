package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class TiledLayer extends SlotArray
{
	private static final short MAX_TILESET_SIZE = 240;
	private static final short TS_RECT = 254;
	private static final short TS_FRECT = 253;

	private static short[] flipMap;

	@SuppressWarnings("rawtypes")
	private static Hashtable cache;

	public static final void initFlipMap()
	{
		flipMap = new short[]{2, 7, 1, 4, 0, 5, 3, 6};
	}

	public TiledLayer(final short[] po, final int[] source, final ImageSprite[] m)
	{
		super(3);

		set(0, po);
		set(1, source);
		set(2, m);
	}

	public static final int headerSize()
	{
		return 3;
	}

	public static final int getSlotsBase( final short[] data)
	{
		return headerSize() + data[1] * 7;
	}

	public static int getPairsBase(final short[] data)
	{
		return headerSize() + data[1] * 7 + data[2] * 2;
	}

	public static int getEntryCount(final short[] data)
	{
		return data[1];
	}

	public final int[] findInto(final int[] out, final int entry,
			final int tilesetIndex)
	{
		final int finds = searchFrom(out, entry, tilesetIndex, 0);

		return (finds < 0) ? null : out;
	}

	public final int countMatches(final int entry, final int tilesetIndex)
	{
		return searchFrom(null, entry, tilesetIndex, 0);
	}

	public final int searchFrom(final int[] out, final int entry,
			final int tilesetIndex, final int startFrom)
	{
		int count = 0;
		final short[] data = getData();
		final int tileDataBase = headerSize() + entry * 7;
		final short slotBasesIdx = data[tileDataBase + 5];
		final short slotCount = data[tileDataBase + 6];

		for (int slotIdx = startFrom; slotIdx < slotCount; slotIdx++)
		{
			final int slotBase = slotBasesIdx + slotIdx * 4;
			final short slot = data[slotBase + 0];
			if (slot == tilesetIndex)
			{
				// Fill the output with the matching slot's offset and size.
				if (out != null)
				{
					out[0] = data[slotBase + 1];
					out[1] = data[slotBase + 2];

					final int vectorsBase = getPairsBase(data);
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

	public final int pickFrame(final short[] excludedTypes, final int entry,
			final int slotsBase, final int[] rectInto, final int wait,
			final int varyBy)
	{
		short cycle = -1;
		final short[] data = getData();

		// Pick the varyBy-th slot whose type is not in the excluded list.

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
				if (varyBy == found)
				{
					cycle = slot;
					break;
				}

				++found;
			}
		}

		final int vectorsBase = getSlotsBase(data);
		final int vectorBase = vectorsBase + slotsBase * 2;
		final short count = data[vectorBase + 1];
		final short base = data[vectorBase + 0];
		for (int slotIdx = 0; slotIdx < count; slotIdx++)
		{
			final short tileset = data[base + slotIdx * 3 + 0];

			if (findInto(rectInto, tileset, cycle) != null)
			{
				return (wait + slotIdx) % count;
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
		if (entry < 0 || entry >= getEntryCount(data))
		{
			return rectangle = Rect.of(0, 0, 0, 0);
		}

		final int tileDataBase = headerSize() + entry * 7;
		rectangle[0] = data[tileDataBase + 0];
		rectangle[1] = data[tileDataBase + 1];
		rectangle[2] = data[tileDataBase + 2];
		rectangle[3] = data[tileDataBase + 3];

		return rectangle;
	}

	public final int paint(final Graphics g, final int tile, int palette,
			final int destX, final int destY, final int flip)
	{
		if (tile < 0)
			return 2;

		final short[] data = getData();
		int wait = 0;

		if (palette == -1)
			palette = tile;

		// Paint the linked entry first, if there is one.

		final int tileDataBase = headerSize() + tile * 7;

		final short listAIdx = data[tileDataBase + 4];
		if (listAIdx != -1)
		{
			wait |= paint(g, listAIdx, palette, destX, destY, flip);
		}

		// Select the first slot and the number of slots in the tile's base
		// array.
		final short stamps = data[tileDataBase + 5];
		final short count = data[tileDataBase + 6];
		final ImageSprite[] tiles = getTiles();
		final int vectorsBase = getPairsBase(data);

		// Slot: (VECTOR, DX, DY, FLIP)
		// Vector: (TILE, SRC_X, SRC_Y, WIDTH, HEIGHT)

		// Draw each slot.
		for (int i = 0; i < count; i++)
		{
			final int slotIdx = stamps + i * 4;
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

			if(vt >= tiles.length){
				return wait;
			}
			
			final ImageSprite tile2 = tiles[vt];

			if (tile2 != null)
			{
				wait |= 1;
				tile2.drawRegion(g, vw, vh, vcw, vch, flipping, dstX, dstY);
			}
			else
			{
				wait |= 2;
				continue;
			}
		}

		return wait;
	}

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

	public static final TileSet loadVerified(final String levelName,
			final String fileNames, final int firstTile, final int lastTile,
			final int[] reflectionCopiesXY)
	{
		return loadLevelData(levelName, fileNames, null, null, 0, 0, 0, 0, 0,
				null, 0, lastTile << 16 | firstTile, reflectionCopiesXY);
	}

	public static final TileSet loadLevel(final String levelName,
			final String fileNames)
	{
		return loadLevel(levelName, fileNames, 0, 0, 0, 0, 0, null, 0, 0);
	}

	public static final TileSet loadLevel(final String levelName,
			final String fileNames, final int headerBase, final int idx,
			final int value, final int c, final int off1, final short[] fpPo,
			final int soff1, final int sheetType)
	{
		return loadLevelData(levelName, fileNames, null, null, headerBase, idx,
				value, c, off1, fpPo, soff1, sheetType, null);
	}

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

		final String[] neWords = new String[count];

		int fromIndex = 0;

		for (int i = 0; i < count; i++)
		{
			int toIndex = fileNames.indexOf(',', fromIndex);
			if (toIndex == -1)
			{
				toIndex = fileNames.length();
			}

			neWords[i] = fileNames.substring(fromIndex, toIndex);

			fromIndex = toIndex + 1;
		}

		return neWords;
	}

	private static final ImageSprite[] loadTiles(String[] fileNames,
			final ImageSprite[] sprites, final byte[][] fileData)
	{
		final ImageSprite[] fpPo = (fileNames.length != 0) ? new ImageSprite[fileNames.length]
				: null;

		for (int i = 0; i < fileNames.length; i++)
		{
			if (isCancelled())
				return null;
			
			if (sprites != null)
			{
				fpPo[i] = sprites[i];
			}
			else
			{
				try
				{
					final String name = fileNames[i];

					fpPo[i] = (ImageSprite) cache.get(name);

					if (fpPo[i] == null)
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

						fpPo[i] = new ImageSprite(data);
						cache.put(name, fpPo[i]);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		return fpPo;
	}

	public static final boolean isCancelled()
	{
		return false;
	}

	public static TileSet loadLevelData(final String levelName,
			final String fileNames, byte[][] fileData,
			final ImageSprite[] sprites, final int source,
			final int linkPairBits, final int source1,
			final int rotatedImage2D, final int matches, short[] linkPXYZ,
			final int source3, final int po, final int[] reflectionCopiesXY)
	{
		if (isCancelled())
			return null;

		final String[] path = splitNames(fileNames);

		int tileset = path.length;
		int cStart = 0;
		int cEnd = 0;
		ImageSprite[] em = null;
		ImageSprite[] fpPo = null;

		// With a tile range, only the raw bytes are loaded here.
		if (po != 0 && fileData == null)
		{
			fileData = new byte[path.length][];
			for (int i = 0; i < path.length; i++)
			{
				ScreenMath.collectGarbage();
				fileData[i] = ResourceLoader.loadBytes(path[i]);
			}
		}
		else
		{
			fpPo = loadTiles(path, sprites, fileData);
		}

		if (isCancelled())
			return null;

		TileSet neLevel = null;

		try
		{
			final DataInputStream din = ResourceLoader.openStream(levelName);
			try
			{
				final int extraSize = StreamReader.readValue(din, 1);
				if (linkPXYZ == null)
				{
					linkPXYZ = new short[3 + extraSize];
				}

				int[] flags = null;
				if (fpPo != null)
				{
					flags = (fpPo.length != 0) ? new int[fpPo.length] : null;
				}

				// Packed field sizes of the following values.
				final int stamp = StreamReader.readValue(din, 1);

				final int header = (stamp >>> 0) & 3;
				final int baseCount = StreamReader.readValue(din, header);
				linkPXYZ[0] = (short) baseCount;

				if (po != 0)
				{
					cStart = po & 0xFFFF;
					if ((cEnd = po >> 16) == -1)
					{
						cEnd = baseCount - 1;
					}
					em = new ImageSprite[(cEnd - cStart + 1) + tileset];
				}

				final int blockSize = (stamp >>> 6) & 3;
				final int linkCount = StreamReader.readValue(din, blockSize);
				linkPXYZ[1] = (short) linkCount;

				final int blocks = StreamReader.readValue(din, 1);
				linkPXYZ[2] = (short) blocks;

				final int rectBits = (stamp >>> 2) & 3;
				final int matchBits = (stamp >>> 4) & 3;
				final int pairsBase = 3 + 7 * linkCount + 2 * blocks;
				int i = pairsBase;

				// Vectors: (TILE, SRC_X, SRC_Y, WIDTH, HEIGHT).
				for (int tileset2 = 0; tileset2 < baseCount; tileset2++)
				{
					final int rSlotsBase = i;

					final int type = StreamReader.readValue(din, 0);
					linkPXYZ[i++] = (short) type;

					if (type < MAX_TILESET_SIZE)
					{
						if (fpPo != null && type < fpPo.length
								&& fpPo[type] != null)
						{
							fpPo[type].getWidth2();
							fpPo[type].getHeight2();
						}

						linkPXYZ[i++] = (short) StreamReader.readValue(din, rectBits);
						linkPXYZ[i++] = (short) StreamReader.readValue(din, rectBits);
					}
					else
					{
						// Rectangles store a colour instead of a source position.
						final int color = StreamReader.readValue(din, 4);
						linkPXYZ[i++] = (short) (color & 0xFFFF);
						linkPXYZ[i++] = (short) (color >> 16);
					}

					linkPXYZ[i++] = (short) StreamReader.readValue(din, matchBits);
					linkPXYZ[i++] = (short) StreamReader.readValue(din, matchBits);

					// Cut a separate image for each vector in the range.
					if (po != 0 && cStart <= tileset2 && tileset2 <= cEnd
							&& linkPXYZ[rSlotsBase] < MAX_TILESET_SIZE)
					{
						final short tileIndex = linkPXYZ[rSlotsBase];

						em[tileset] = new ImageSprite(fileData[tileIndex],
								linkPXYZ[rSlotsBase + 1],
								linkPXYZ[rSlotsBase + 2],
								linkPXYZ[rSlotsBase + 3],
								linkPXYZ[rSlotsBase + 4],
								(reflectionCopiesXY != null) ? reflectionCopiesXY[tileset2 * 3 + 0] : 0,
								(reflectionCopiesXY != null) ? reflectionCopiesXY[tileset2 * 3 + 1] : 0,
								(reflectionCopiesXY != null) ? reflectionCopiesXY[tileset2 * 3 + 2] : 0);

						linkPXYZ[rSlotsBase + 0] = (short) tileset;
						linkPXYZ[rSlotsBase + 1] = 0;
						linkPXYZ[rSlotsBase + 2] = 0;

						tileset++;
					}
				}

				if (po != 0)
				{
					// Load the whole images still referenced by vectors.
					for (int a = 0; a < baseCount; a++)
					{
						final short tileset2 = linkPXYZ[pairsBase + a * 5 + 0];
						if (tileset2 < MAX_TILESET_SIZE
								&& em[tileset2] == null)
						{
							em[tileset2] = new ImageSprite(fileData[tileset2]);
						}
					}
				}

				if (isCancelled())
					return null;

				final int cType = (stamp >>> 12) & 3;
				final int memType = (stamp >>> 8) & 3;
				final int sType = (stamp >>> 10) & 3;
				final int slotsBase = (stamp >>> 14) & 3;
				int j = 3;

				// Entries and their slots: (VECTOR, DX, DY, FLIP).
				for (int entry = 0; entry < linkCount; entry++)
				{
					final short slotCount = (short) StreamReader.readValue(din, cType);

					linkPXYZ[j++] = (short) StreamReader.readValue(din, memType);
					linkPXYZ[j++] = (short) StreamReader.readValue(din, memType);
					linkPXYZ[j++] = (short) StreamReader.readValue(din, sType);
					linkPXYZ[j++] = (short) StreamReader.readValue(din, sType);
					linkPXYZ[j++] = (short) StreamReader.readValue(din, blockSize);
					linkPXYZ[j++] = (short) i;
					linkPXYZ[j++] = slotCount;

					for (int k = 0; k < slotCount; k++)
					{
						final short vector = (short) StreamReader.readValue(din, header);
						linkPXYZ[i++] = vector;
						linkPXYZ[i++] = (short) StreamReader.readValue(din, slotsBase);
						linkPXYZ[i++] = (short) StreamReader.readValue(din, slotsBase);

						final short bits = (short) StreamReader.readValue(din, 0);
						final short slot = linkPXYZ[pairsBase + vector * 5 + 0];

						if (flags != null && slot < flags.length)
						{
							flags[slot] |= bits;
						}

						linkPXYZ[i++] = (short) bitToIndex(bits);
					}
				}

				if (isCancelled())
					return null;

				// Animations and their frames: (ENTRY, TIME, FLIP).
				for (int block = 0; block < blocks; block++)
				{
					final short frameCount = (short) StreamReader.readValue(din, 1);

					linkPXYZ[j++] = (short) i;
					linkPXYZ[j++] = frameCount;

					for (int k = 0; k < frameCount; k++)
					{
						linkPXYZ[i++] = (short) StreamReader.readValue(din,
								blockSize);
						linkPXYZ[i++] = (short) StreamReader.readValue(din, 1);
						linkPXYZ[i++] = (short) bitToIndex(StreamReader
								.readValue(din, 0));
					}
				}

				if (po != 0)
				{
					neLevel = new TileSet(linkPXYZ, null, em);
				}
				else
				{
					neLevel = new TileSet(linkPXYZ, null, fpPo);
				}
			}
			finally
			{
				din.close();
			}

			return neLevel;
		}
		catch (Exception e)
		{
		}

		return neLevel;
	}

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

	public final int getNeighbor(final int entry, final int index,
			final int field)
	{
		final short[] data = getData();
		final int vectorsBase = getSlotsBase(data);

		final int vectorBase = vectorsBase + entry * 2 + 0;
		return data[data[vectorBase] + index * 3 + field];
	}

	public final int getDuration(final int entry, final int index)
	{
		return getNeighbor(entry, index, 1);
	}

	public final int getFrameIndex(final int entry, final int index)
	{
		return getNeighbor(entry, index, 0);
	}

	public final int getFrameCount(final int entry)
	{
		final short[] data = getData();
		final int vectorsBase = getSlotsBase(data);

		final int vectorBase = vectorsBase + entry * 2 + 1;
		return data[vectorBase];
	}
}
