/*
 * startApp builds and shows the canvas once and starts its loop thread whenever Screen.running is
 * false; pauseApp and destroyApp clear that flag, which ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMidlet extends MIDlet
{
	public static cMidlet instance;
	public static Display display;
	public static GameCanvas canvas;

	protected void startApp()
	{
		instance = this;
		display = Display.getDisplay( this );
		if ( canvas == null )
		{
			canvas = new GameCanvas();
			display.setCurrent( canvas );
		}
		if ( !Screen.running )
		{
			Screen.running = true;
			new Thread( canvas ).start();
		}
	}

	protected void pauseApp()
	{
		Screen.running = false;
	}

	protected void destroyApp( boolean unconditional )
	{
		Screen.running = false;
	}
}
