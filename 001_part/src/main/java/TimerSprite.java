public final class TimerSprite extends MobileSprite
{
    int timer2 = -1;

	public TimerSprite (int id, Level owner)
	{
		super (id, owner);

	}
    
    public final void advance (int elapsed)
    {
        final SpritePlayer animation = SpriteFactory.findPlayer (this);

        if (animation != null)
        {
            if (animation.getFrameCount() > 1)
            {
                if (WaveSpawner.isWaiting ())
                {
                    if (timer2 == -1)
                    {
                        timer2 = 0;
                    }
                }
                else if (timer2 > -1)
                {
                    timer2 += elapsed;

                    if (timer2 >= 1000)
                    {
                        timer2 = -1;
                    }
                }
            }

            animation.advanceTime (elapsed);
        }
    }
}
