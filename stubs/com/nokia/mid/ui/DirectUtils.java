// Stand-in for the part of Nokia's device API that the game calls; it is not served by any
// registry. Polygons are filled pixel by pixel in the ARGB colour and drawn with alpha as an RGB
// image: the emulator's drawRGB copies pixels without blending them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void fillPolygon( int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb )
			{
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
				for ( int i = 0; i < n; ++i )
				{
					left = Math.min( left, xs[ xOffset + i ] );
					right = Math.max( right, xs[ xOffset + i ] );
					top = Math.min( top, ys[ yOffset + i ] );
					bottom = Math.max( bottom, ys[ yOffset + i ] );
				}
				int w = right - left, h = bottom - top;
				if ( w <= 0 || h <= 0 )
					return;
				int[] pixels = new int[ w * h ];
				for ( int y = 0; y < h; ++y )
				{
					double cy = top + y + 0.5;
					for ( int x = 0; x < w; ++x )
					{
						double cx = left + x + 0.5;
						// A pixel is inside when a ray from its centre crosses the edges an odd number of times.
						boolean inside = false;
						for ( int i = 0, j = n - 1; i < n; j = i++ )
						{
							double xi = xs[ xOffset + i ], yi = ys[ yOffset + i ], xj = xs[ xOffset + j ], yj = ys[ yOffset + j ];
							if ( ( yi > cy ) != ( yj > cy ) && cx < xi + ( cy - yi ) * ( xj - xi ) / ( yj - yi ) )
								inside = !inside;
						}
						if ( inside )
							pixels[ y * w + x ] = argb;
					}
				}
				g.drawImage( Image.createRGBImage( pixels, w, h, true ), left, top, Graphics.TOP | Graphics.LEFT );
			}
		};
	}
}
