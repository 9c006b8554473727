/*
 * A three-digit combination dial: start arms it with a target and a text row, update turns the
 * selected digit up or down (wrapping between 0 and 9) or moves the cursor (wrapping between 0 and
 * 2), and a confirm press sets solved and returns mode to 0; render draws only while mode is 1.
 */
import javax.microedition.lcdui.Graphics;

final class DialLock implements Module
{
	private static int target, index, cursor;
	private static int[] digits = new int[3];
	public static int mode;
    public static boolean solved;
    
    public static void update() 
	{
		switch ( mode ) 
		{
			case 1:
				
				if(Screen.pressed( 16388 ))
				{
					if(++digits[cursor] > 9)
						digits[cursor] = 0;
				}
				else if(Screen.pressed( 33024 ))
				{
					if(--digits[cursor] < 0)
						digits[cursor] = 9;
				}
				else if(Screen.pressed(4112 ))
				{
					--cursor;
					if( cursor < 0)
						cursor = 2;
				}				
				else if(Screen.pressed(8256 ))
				{
					++cursor;
					if( cursor >2)
						cursor =0;
				
				}
				else if(Screen.pressed(327712 ) || Screen.fire())
				{
					// The digits read as one decimal number, so 3, 0, 7 give 307, which must equal
					// target.
					if(digits[0] * 100 + digits[1 ] * 10 + digits[2 ] == target)
						solved = true;
					else
						solved = false;
						
					mode = 0;
				
				}
				
			break;	
			
		} //end switch
	}

	public static void render( Graphics g )
	{
		switch ( mode )
		{
			case 1:
				
				Screen.panel(g,40,65,240,110,0x111100, true) ;
				
				DrawUtil.drawButtonFrame(g, 127,133,15,22, 0xff9900,0, 200);//frame boxes
				DrawUtil.drawButtonFrame(g, 152,133,15,22, 0xff9900,0, 200);
				DrawUtil.drawButtonFrame(g, 177,133,15,22, 0xff9900,0, 200);
				
				// index picks which row of font 0's data is drawn as the heading.
				Screen.fonts[0].drawRow( g, Screen.fonts[0].data[ index ], 160, 95, 3, 220 );
				
				TextRenderer.drawText(g, ""+ digits[0], 134, 144, 3, 0xffffff);
				TextRenderer.drawText(g, ""+ digits[1], 159, 144, 3, 0xffffff);
				TextRenderer.drawText(g, ""+ digits[2], 184, 144, 3, 0xffffff);

				// Boxes sit 25 pixels apart, so cursor 2 centres the arrows at 184; frameCounter &
				// 3 bobs them by 0 to 3 pixels.
				DrawUtil.drawArrow(g,0xffff00,0,127 + cursor * 25 + 7,125 - (Screen.frameCounter & 3));//*25to shift x pos
				DrawUtil.drawArrow(g,0xffff00,1,127 + cursor * 25 + 7,162 + (Screen.frameCounter & 3));
				
				Screen.setMenu(2, -1);
				break;	
		}  //end switch  
    }
    
    public static void start( int t, int m )
	{
		// Digits and cursor keep their values from the previous attempt.
		mode = 1;
		solved = false;
		target = t;
		index = m;
    }

}
