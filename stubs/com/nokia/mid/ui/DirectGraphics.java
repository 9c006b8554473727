// Stand-in for the part of Nokia's device API that the game calls; it is not served by any
// registry. DirectUtils hands out the working implementation.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	void fillPolygon( int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor );
}
