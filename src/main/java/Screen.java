/*
 * Static state shared by the event thread and the loop thread. press and tap collect input under
 * the class lock, and nextStep, at the start of each step, moves it into the per-step fields that
 * pressed and fire read. It also holds the font, sprite and actor tables, reads resources into
 * byte arrays, and draws panels and the soft-key labels.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class Screen
{
	// Key bits: n for number key n, 12 LEFT, 13 RIGHT, 14 UP, 15 DOWN, 16 FIRE, 17 and 18 the
	// right and left soft keys.
	private static int keysDown, keysPressed;
	private static boolean tapDown, tapped;

	static boolean running;
	static int frameCounter;
	static int cameraX, cameraBaseX;

	static TextRenderer[] fonts = { new TextRenderer( "/text.txt" ) };
	static SpriteFrames[] sprites = new SpriteFrames[ 40 ];

	static Actor[] actors = new Actor[ 32 ];
	static int actorCount;

	private static int menuLeft = -1, menuRight = -1;

	/**
	 * Synchronized with nextStep because key events arrive on the event thread while the loop
	 * thread takes and clears the bits; presses within one step are ORed together.
	 */
	static synchronized void press( int bits )
	{
		keysDown |= bits;
	}

	static synchronized void tap()
	{
		tapDown = true;
	}

	// Hands the keys and taps that came since the last step to this step.
	static synchronized void nextStep()
	{
		keysPressed = keysDown;
		tapped = tapDown;
		keysDown = 0;
		tapDown = false;
	}

	static boolean pressed( int mask )
	{
		// Example: pressed(1 << 12 | 1 << 13) is true when LEFT or RIGHT came during this step.
		return ( keysPressed & mask ) != 0;
	}

	static boolean fire()
	{
		return tapped;
	}

	static SpriteFrames getSprite( int i )
	{
		return sprites[ i ];
	}

	static SpriteFrames loadSprite( int i ) throws IOException
	{
		SpriteFrames sprite = new SpriteFrames();
		// Sprite i is read from /sprites/i.bin, for example /sprites/4.bin, and loaded from offset
		// 0.
		sprite.load( readResource( "/sprites/" + i + ".bin" ), 0 );
		return sprite;
	}

	static byte[] readResource( String name ) throws IOException
	{
		InputStream in = Screen.class.getResourceAsStream( name );
		if ( in == null )
			throw new IOException( "missing resource " + name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 1024 ];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
			out.write( buffer, 0, n );
		in.close();
		return out.toByteArray();
	}

	static void panel( Graphics g, int x, int y, int w, int h, int colour, boolean border )
	{
		DrawUtil.fillRectColored( g, x, y, w, h, colour );
		if ( border )
		{
			DrawUtil.setColor( g, 0xffffff );
			// Width and height minus one put the outline on the filled area's last column and row.
			g.drawRect( x, y, w - 1, h - 1 );
		}
	}

	// The strings of fonts[0] shown on the soft keys this frame, -1 for none.
	static void setMenu( int left, int right )
	{
		menuLeft = left;
		menuRight = right;
	}

	static void drawMenu( Graphics g )
	{
		if ( menuLeft >= 0 )
			fonts[ 0 ].drawRow( g, fonts[ 0 ].data[ menuLeft ], 2, 238, Graphics.LEFT | Graphics.BOTTOM, 150 );
		if ( menuRight >= 0 )
			fonts[ 0 ].drawRow( g, fonts[ 0 ].data[ menuRight ], 318, 238, Graphics.RIGHT | Graphics.BOTTOM, 150 );
		// The labels are cleared after each paint, so setMenu must be called in every frame that
		// shows them.
		menuLeft = menuRight = -1;
	}
}
