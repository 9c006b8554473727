/*
 * Full-screen canvas that drives the game. run repeats Tick.run, a repaint and serviceRepaints,
 * then sleeps 50 ms, for as long as Screen.running holds. paint hands RANK_STATE to RankScreen
 * alone; otherwise it stacks a black clear, the ScreenEffects layers, DialLock and the soft-key
 * menu. Each key becomes one bit for Screen.press and taps go to Screen.tap, and the next Tick.run
 * hands them to its step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	// The state in which RankScreen draws the canvas; RankScreen itself moves on to 10, 12 and 21.
	static final int RANK_STATE = 1;

	public static int state = 10, previousState, stage, stageScore, totalScore;

	// The DirectGraphics of the Graphics being painted.
	static DirectGraphics directGraphics;

	GameCanvas()
	{
		setFullScreenMode( true );
	}

	static void setState( int s )
	{
		// previousState keeps the state this call replaces.
		previousState = state;
		state = s;
	}

	// Clears what a stage holds.
	static void reset()
	{
		stageScore = 0;
		Screen.actorCount = 0;
	}

	public void run()
	{
		while ( Screen.running )
		{
			Tick.run();
			repaint();
			// serviceRepaints waits until that paint has finished, so the next step never runs
			// against a half-painted frame.
			serviceRepaints();
			try
			{
				Thread.sleep( 50 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	protected void paint( Graphics g )
	{
		directGraphics = DirectUtils.getDirectGraphics( g );
		if ( state == RANK_STATE )
		{
			RankScreen.paint( g );
			return;
		}
		DrawUtil.fillRectColored( g, 0, 0, 320, 240, 0 );
		if ( ScreenEffects.scrollEnabled )
			ScreenEffects.drawScroll( g );
		ScreenEffects.drawAmbient( g, stage );
		ScreenEffects.drawEffects( g );
		ScreenEffects.drawEffectSlots( g );
		ScreenEffects.drawOverlays( g );
		ScreenEffects.drawLetterbox( g );
		DialLock.render( g );
		ScreenEffects.drawFade( g );
		Screen.drawMenu( g );
	}

	protected void keyPressed( int keyCode )
	{
		Screen.press( keyBit( keyCode ) );
	}

	protected void pointerPressed( int x, int y )
	{
		Screen.tap();
	}

	private int keyBit( int keyCode )
	{
		if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
			return 1 << keyCode - KEY_NUM0;
		// Codes -6 and -7 are taken as the soft keys before getGameAction is asked, giving bits 18
		// and 17; a code with no game action gives 0.
		if ( keyCode == -6 )
			return 1 << 18;
		if ( keyCode == -7 )
			return 1 << 17;
		switch ( getGameAction( keyCode ) )
		{
			case LEFT:
				return 1 << 12;
			case RIGHT:
				return 1 << 13;
			case UP:
				return 1 << 14;
			case DOWN:
				return 1 << 15;
			case FIRE:
				return 1 << 16;
		}
		return 0;
	}
}
