/**
 * Advances the item's sprite animation on every call. For animations with more than one frame it
 * also tracks time after a wave wait: afterWaitTime becomes 0 while WaveSpawner reports waiting,
 * then adds elapsed once waiting ends, and returns to -1 at 1000 or more.
 */
public final class TimerSprite extends MobileSprite
{
    int afterWaitTime = -1;

	public TimerSprite (int id, Level owner)
	{
		super (id, owner);

	}
    
    public final void advance (int elapsed)
    {
        final SpritePlayer animation = SpriteFactory.getItemSprite (this);

        if (animation != null)
        {
            if (animation.getFrameCount() > 1)
            {
                if (WaveSpawner.isWaiting ())
                {
                    if (afterWaitTime == -1)
                    {
                        afterWaitTime = 0;
                    }
                }
                else if (afterWaitTime > -1)
                {
                    afterWaitTime += elapsed;

                    if (afterWaitTime >= 1000)
                    {
                        afterWaitTime = -1;
                    }
                }
            }

            animation.advanceTime (elapsed);
        }
    }
}
