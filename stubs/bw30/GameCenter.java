// Stand-in for the handset's game community service, which exists only on the phone: it prints
// what it is handed and keeps the last table for a caller to read.
package bw30;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameCenter
{
	public static Hashtable lastData;

	public static void sendRankData( MIDlet midlet, Display display, Displayable back, String title, Hashtable data )
	{
		lastData = data;
		System.out.println( "GameCenter: " + title );
		for ( Enumeration keys = data.keys(); keys.hasMoreElements(); )
		{
			Object key = keys.nextElement();
			System.out.println( "  " + key + " = " + data.get( key ) );
		}
	}
}
