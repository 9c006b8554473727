import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer
{
	// One row per line of the text, each entry a char.
	short[][] data;

	TextRenderer( String resource )
	{
		String text;
		try
		{
			text = new String( Screen.readResource( resource ), "UTF-8" );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e.toString() );
		}
		int rows = 1;
		for ( int i = 0; i < text.length(); ++i )
			if ( text.charAt( i ) == '\n' )
				++rows;
		data = new short[ rows ][];
		for ( int row = 0, start = 0; row < rows; ++row )
		{
			int end = text.indexOf( '\n', start );
			if ( end < 0 )
				end = text.length();
			data[ row ] = new short[ end - start ];
			for ( int i = start; i < end; ++i )
				data[ row ][ i - start ] = (short) text.charAt( i );
			start = end + 1;
		}
	}

	// Draws in the system font; VCENTER, which drawString refuses, centres by the font height.
	static void drawText( Graphics g, String text, int x, int y, int anchor, int colour )
	{
		g.setColor( colour );
		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= g.getFont().getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.drawString( text, x, y, anchor );
	}

	// Draws a row of data, cut at width pixels.
	void drawRow( Graphics g, short[] row, int x, int y, int anchor, int width )
	{
		Font font = g.getFont();
		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < row.length && font.stringWidth( text.toString() + (char) row[ i ] ) <= width; ++i )
			text.append( (char) row[ i ] );
		drawText( g, text.toString(), x, y, anchor, 0xffffff );
	}
}
