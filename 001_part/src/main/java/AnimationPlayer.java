/*
 * Turns a packed animation resource into lookup tables and steps a state machine over them.
 * Loading reads frame references, entry counts, kind bytes and data offsets. It then builds an
 * index sequence for each dynamic entry and an index pair for each pair entry. transition maps
 * states through frameMap, keeps an optional history stack for stepping back, and reports each
 * state to the owning Settings.
 */
import javax.microedition.lcdui.Image;

public final class AnimationPlayer
{
	
	Settings owner;
	byte[] data;
	private short[] frameMap;
	short[] offsets;
	byte[] kinds;
	int currentIndex = -1;
	int currentState = -1;
	Menu renderer;
	short[] jumpTargets;
	short[] palette;
	Menu[] frames;
	short[][] sequences;
	short[][] loopSequences;
	short[][] pairSequences;
	int staticCount;
	int baseIndex;
	int dynamicCount;
	int totalCount;
	boolean active;
	boolean recordHistory;
	short[] history;
	int historySize;
	boolean timed;
	int duration;
	int elapsed;
	int phase;
	int step;
	int remaining;
	boolean reverse;
	short[] deltas;
	byte[] states;
	boolean[] frameDone;
	boolean finished;
	long startTime;

	public AnimationPlayer (int resourceId, Settings owner)
	{
		load (resourceId, owner);
	}

	private void load (int resourceId, Settings owner)
	{		
		this.owner = owner;

		final byte[] animData	= Device.readResource (resourceId);
		this.data	= animData;

		// Byte 0 is the frame count; byte 1 is skipped by starting pos at 2.
		final int frameCount	= animData[ 0 ] & 255;
		
		// frame references start after the two header bytes
		int pos			= 2;

		// read frame references
		frameMap = new short[frameCount];
		
		// References are two bytes, high byte first, so 0x01 0x02 gives 258; with two frames they
		// fill bytes 2 to 5 and the counts follow at byte 6.
		for (int i = 0; i < frameCount; i++)
		{
			final int second		= animData[ pos++ ] & 255;
			final int first		= animData[ pos++ ] & 255;
			frameMap[ i ]	= (short) ((second << 8) | first);
		}
		
		frameDone = new boolean[animData[ pos++ ] & 255];
		
		staticCount	= animData[ pos++ ] & 255;	
	    
		baseIndex		= staticCount;
		
		dynamicCount	= animData[ pos++ ] & 255;
		
		totalCount		= baseIndex + dynamicCount;
		
		final int pairs		= animData[ pos++ ] & 255;
		
		int idCount		= staticCount;
		
		idCount += dynamicCount;
		idCount += pairs;
		
		// Every static, dynamic and pair entry has one kind byte and then one two-byte offset,
		// both tables in the same entry order.
		kinds = new byte[idCount];

		for (int i = 0; i < idCount; i++)
		{
			kinds[ i ] = animData[ pos++ ];
		}

		offsets = new short[idCount];

		for (int i = 0; i < idCount; i++)
		{
			final int second			= animData[ pos++ ] & 255;
			final int first	= animData[ pos++ ] & 255;
			offsets[ i ]		= (short) ((second << 8) | first);
		}

		currentState = animData[ pos ] & 255;
		frames = new Menu[staticCount];
		sequences = new short[staticCount][];
		loopSequences = new short[dynamicCount][];
		pairSequences = new short[pairs][];
		states = new byte[staticCount];
		int index = staticCount;

		for (int i = 0; i < dynamicCount; i++)
		{
			buildSequence (index++);
		}

		for (int i = 0; i < pairs; i++)
		{
			buildPair (index++);
		}

		history = new short[(staticCount + pairs + dynamicCount)];
		historySize = 0;
		recordHistory = false;
	}

	final boolean isStaticFrame (int id)
	{
		
		return id < staticCount;
	
	}
	
	/**
	 * Reads count records of a four-byte sprite id and a one-byte type, returning the position
	 * after them. Both out-parameters start null and stay so if every id is -1. Any type 2 or 3
	 * puts one SpritePlayer over all ids in cropPlayer[0]; otherwise sprite[0] gets one Image per
	 * record, null for types other than 0 and 1.
	 */
	static int loadFrames (byte[] data, int pos, int count, Image[][] sprite, SpritePlayer[] cropPlayer)
	{
		sprite[ 0 ]	= null;
		cropPlayer[ 0 ] = null;
		final int[] spriteIds	= new int[count];
		final byte[] types		= new byte[count];
		boolean hasSprite	= false;
		boolean has2D		= false;

		for (int i = 0; i < count; i++)
		{
			spriteIds[ i ] = AnimationPlayer.readInt (data, pos);
			pos += 4;
			hasSprite = hasSprite || spriteIds[ i ] != -1;
			types[ i ] = data[ pos++ ];
			has2D = has2D || types[ i ] == 2 || types[ i ] == 3;
		}

		if (hasSprite)
		{
			if (has2D)
			{
				final SpritePlayer root = new SpritePlayer (SpriteCache.loadSprites (spriteIds), true);
				cropPlayer[ 0 ] = root;
			}
			else
			{
				sprite[ 0 ] = new Image[count];

				for (int i = 0; i < count; i++)
				{
					Image image = null;

					if (types[ i ] == 0)
					{
						image = Device.loadImage (spriteIds[ i ]);
					}
					else if (types[ i ] == 1)
					{
						image = SpriteCache.loadImage (spriteIds[ i ]);
					}

					sprite[ 0 ][ i ] = image;
				}
			}
		}

		return pos;
	}

	final void buildSequence (int index)
	{
		final byte[] data = this.data;

		int pos;
		
		// baseIndex equals staticCount, so this reads offsets[index]; the byte there is the
		// sequence length and each following byte is one index.
		pos = offsets[ (staticCount + (index - baseIndex)) ];
		short[] seq = new short[(data[ pos++ ] & 255)];

		for (int i = 0; i < seq.length; i++)
		{
			seq[ i ] = AnimationPlayer.readIndex (data[ pos++ ] );
		}

		loopSequences[ (index - baseIndex) ] = seq;

	}

	static short readIndex(byte input)
	{
		final short i = (short) (input & 255);

		return (i == 255) ? ((short) -1) : i;
	}

    public static int readInt (byte[] buf, int pos)
    {
    	// The top byte needs no mask because << 24 drops its sign extension; 00 00 01 02 gives
    	// 258.
    	int a = buf[pos++] << 24;
    	int b =(buf[pos++] & 0xFF) << 16;
    	int c = (buf[pos++] & 0xFF) << 8;

    	return a | b | c | (buf[pos] & 0xFF);
    }
    
	final void buildPair(int index)
	{
		final byte[] data = this.data;
		int pos;
		// totalCount is staticCount plus dynamicCount, so this is offsets[index].
		pos = offsets[staticCount + dynamicCount + (index - totalCount)];
		
		final short[] pair = new short[2];

		pair[ 0 ] = AnimationPlayer.readIndex(data[ pos++ ] );
		pair[ 1 ] = AnimationPlayer.readIndex(data[ pos++ ] );

		pairSequences[ (index - totalCount) ] = pair;
		
	}
	
	/**
	 * -1 does nothing, -2 replays the first jump target recursively (or nothing if there is none),
	 * and -3 pops the history top into currentState and stops playback. A non-negative state
	 * changes frame unless frameMap holds -1 there, and Settings receives the raw state either
	 * way.
	 */
	final void transition (int state)
	{
		short previous = -1;

		if (historySize > 0)
		{
			previous = history[ historySize - 1 ];
		}

		if (state != -1)
		{
			if (state == -2)
			{
				if (jumpTargets != null && jumpTargets.length > 0)
				{
					state = jumpTargets[ 0 ];
					transition (state);
				}
			}
			else if (state == -3)
			{
				active = false;
				currentState = previous ;
				--historySize;
			}
			else if (state >= 0)
			{
				final short frameIndex = frameMap[ state ];

				if (frameIndex != -1)
				{
					currentState = frameIndex;


					this.active = true;

				
					if (isStaticFrame (currentIndex))
					{
						states[ currentIndex ] = (byte) renderer.value;
					}

					// Going to the frame already on top of the history counts as stepping back:
					// playback stops and that entry is dropped instead of pushed again.
					if (previous == frameIndex)
					{
						active = false;
						--historySize;
					}
					else if (recordHistory)
					{
						history[ historySize++ ] = (short) currentIndex;
					}
				}

				owner.applyTransition (state);
			}
		}
	}
	
	// unlink frame
	final void releaseFrame (int id)
	{
		if (frames[ id ] != null)
		{	
			frames[ id ].release ();
			frames[ id ] = null;
		}
	}
	
	/**
	 * With remaining 40, elapsed 50 and duration 100 the base is 60; reverse gives 60 + 50*40/100
	 * = 80, forward gives 50*60/100 = 30. duration is the divisor here, so it must be non-zero.
	 */
	public final int getProgress ()
	{
		
		int progress = -1;
	
		if (timed)
		{
			if (finished)
			{
				return 100;
			}
			else
			{
				progress = 100 - remaining;
		
				if (reverse)
				{
					progress += (elapsed * remaining) / duration;
				}
				else
				{
					progress = (elapsed * progress) / duration;
				}
						
			}
		}
		
		return progress;
	
	}
	
}
