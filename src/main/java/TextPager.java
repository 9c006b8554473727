public final class TextPager implements Module, Lifecycle
{
	// text rendering resources
	public static TextRenderer font;
	public static short[][][] pages;
	public static int linesPerPage, currentPage, pageCount, scrollCursor, scrollY, firstChar, lineIndex;
	
	public static int[] pageLineCounts;
		
	public static boolean loaded;
	
	public static boolean ownsResources;

	/********************************
	 *          loadPages
	 * wrap the strings firstPage..lastPage
	 * of the font's data into lines of 310 pixels
	 * held in pages[pageIndex][lineIndex]
	 * and the lines are held in shorts
	 ********************************/
	public static void loadPages( int id, int firstPage, int lastPage )
	{
		Tick.reset();
		
		if ( loaded )
			return;

		if ( firstPage == -1 )
			return;

		font = Screen.fonts[ 1 ];
		
		// bad parms
		if ( lastPage < firstPage )
			lastPage = firstPage;

		// find maximum lines that fit within 50 pixels with this font
		int upTo50;
		// Each count n needs n lines of font height plus 2-pixel gaps between them; with height
		// 14, three lines take 46 and four take 62, so linesPerPage is 3.
		for ( upTo50 = 0; (upTo50 - 1 << 1) + upTo50 * Screen.fonts[ 1 ].height() <= 50; ++upTo50 )
		{
		}
		linesPerPage = upTo50 - 1;
		
		pages = new short[ pageCount = lastPage - firstPage + 1 ][][];
		pageLineCounts = new int[ pageCount ];
		
		for ( int m = 0; m < pages.length; ++m )
		{
			short[] line = TextPager.font.data[ firstPage + m ];

			short[][] pageLines = new short[ TextPager.font.wrapCount( line, 310 ) ][];

			int wrapIndex = 0, startIndex = 0, letterCount = 0, lineWidth = 0;

			for ( int n = 0; n < line.length; ++n )
			{
				int nextChar = line[ n ];
			
				// negative entries take no width
				if ( nextChar < 0 )
				{
					// Negative entries still count toward the slice length.
					++letterCount;
					continue;
				}

				// measure the character if it is a valid image index
				if ( TextPager.font.imageMode )
				{
					if ( nextChar >= TextPager.font.images.size() )
					{	
						++letterCount;
						continue;
					}

					lineWidth += TextPager.font.images.widths[ nextChar ];
				}
				else // or a valid character
				{
					char c = TextPager.font.text.charAt( nextChar );
					lineWidth += TextRenderer.font.charWidth( c );
				}

				++letterCount;

				// newline occurs perfectly at the end of the line
				if ( lineWidth == 310 )
				{
					// slice the line from startIndex
					pageLines[ wrapIndex ] = TextRenderer.slice( line, startIndex, letterCount );

					// prepare to process next line
					startIndex = n + 1;
					lineWidth = 0;
					letterCount = 0;

					++wrapIndex;
				}
				// newline occurs in the middle of the line
				else if ( lineWidth > 310 )
				{
					// slice the line from startIndex, leaving out the character that overflowed
					pageLines[ wrapIndex ] = TextRenderer.slice( line, startIndex, letterCount - 1 );

					// prepare to process next line, starting again at this character
					startIndex = n;
					// Step back so the overflowing character is measured again as the first of the
					// next line.
					--n;

					lineWidth = 0;
					letterCount = 0;

					++wrapIndex;
				}
				// newline occurs at the end of the string
				else if ( n == line.length - 1 )
				{
					// store the remaining line
					pageLines[ wrapIndex ] = TextRenderer.slice( line, startIndex, letterCount );

					++wrapIndex;
				}

			} // end for( n )

			// a string that ends in entries taking no width skips the branch above: store its last line
			if ( wrapIndex < pageLines.length )
				pageLines[ wrapIndex ] = TextRenderer.slice( line, startIndex, letterCount );

			pages[ m ] = pageLines;
			
			// Rounds up, so 7 lines at 3 per page give 3 pages.
			pageLineCounts[ m ] = (pages[ m ].length % linesPerPage == 0) ? (pages[ m ].length / linesPerPage) : (pages[ m ].length / linesPerPage) + 1;
		}
		// start at first page
		currentPage = 0;
		scrollCursor = 0;
		scrollY = -110;
		firstChar = pages[ 0 ][ 0 ][ 0 ];
		lineIndex = 0;

		loaded = true;
	}

	public static void reset()
	{
		currentPage = 0;
		pageCount = 0;
		scrollCursor = 0;
		pageLineCounts = null;
		pages = null;
		lineIndex = 0;
		loaded = false;
		// The flag is cleared so a second reset does not release the resources again.
		if ( ownsResources )
		{
			Resources.release();
			ownsResources = false;
		}
	}

}
