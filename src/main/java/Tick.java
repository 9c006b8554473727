import java.util.Random;

final class Tick
{
	private static Random random = new Random();

	// One step of the game.
	static void run()
	{
		Screen.nextStep();
		DialLock.update();
		ScreenEffects.updateEffectSlots();
		++Screen.frameCounter;
	}

	// A random number from a to b inclusive, in either order.
	static int randomRange( int a, int b )
	{
		if ( a > b )
			return b + random.nextInt( a - b + 1 );
		return a + random.nextInt( b - a + 1 );
	}
}
