final class Actor
{
	int x;
	SpriteFrames sprite;
	int animation, frame;

	// One step of the sprite instance: its animation frame advances and wraps.
	void update()
	{
		if ( ++frame >= sprite.getAnimationLength( animation ) )
			frame = 0;
	}
}
