// Stand-in for the game's rank server, which cannot be had: a small HTTP server on loopback that
// keeps a table of players, seeded from players.txt beside it. It reads RankScreen's query, enters
// or renames the player under the phone number and answers with the player's rank and score and
// the top five. It answers the same when it is reached as the WAP gateway.
// Start: java -cp target/classes RankServer [port] [seed file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class RankServer implements HttpHandler
{
	// Phone numbers in the order they were entered, and each one's name and score.
	private final List phones = new ArrayList();
	private final HashMap names = new HashMap();
	private final HashMap scores = new HashMap();

	public static void main( String[] args ) throws IOException
	{
		start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8080, args.length > 1 ? args[ 1 ] : "stubs/players.txt" );
	}

	public static HttpServer start( int port, String seedFile ) throws IOException
	{
		RankServer table = new RankServer();
		// Each line of the seed file: phone, name and score, separated by tabs.
		BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( seedFile ), "UTF-8" ) );
		for ( String line; ( line = in.readLine() ) != null; )
		{
			String[] fields = line.split( "\t" );
			if ( fields.length == 3 )
				table.enter( fields[ 0 ], fields[ 1 ], Integer.parseInt( fields[ 2 ].trim() ) );
		}
		in.close();
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", table );
		server.start();
		return server;
	}

	private void enter( String phone, String name, int score )
	{
		if ( !names.containsKey( phone ) )
		{
			phones.add( phone );
			scores.put( phone, new Integer( score ) );
		}
		names.put( phone, name );
	}

	public synchronized void handle( HttpExchange exchange ) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for ( int b; ( b = in.read() ) >= 0; )
			body.write( b );
		// The query: id=retval=<phone>&name=<percent-encoded UTF-8>&record = 
		String phone = "", name = "";
		String[] pairs = new String( body.toByteArray(), "UTF-8" ).split( "&" );
		for ( int i = 0; i < pairs.length; ++i )
		{
			if ( pairs[ i ].startsWith( "id=retval=" ) )
				phone = pairs[ i ].substring( "id=retval=".length() );
			else if ( pairs[ i ].startsWith( "name=" ) )
				name = URLDecoder.decode( pairs[ i ].substring( "name=".length() ), "UTF-8" );
		}
		enter( phone, name, 0 );

		// Highest score first; equal scores keep the order of entry.
		List ranking = new ArrayList( phones );
		Collections.sort( ranking, new Comparator()
		{
			public int compare( Object a, Object b )
			{
				return score( b ) - score( a );
			}
		} );
		StringBuffer reply = new StringBuffer();
		reply.append( "hNo=" ).append( ranking.indexOf( phone ) + 1 ).append( "score=" ).append( score( phone ) );
		for ( int rank = 1; rank <= 5 && rank <= ranking.size(); ++rank )
		{
			Object player = ranking.get( rank - 1 );
			reply.append( "name" + rank + "=" ).append( names.get( player ) ).append( "score" + rank + "=" ).append( score( player ) );
		}
		byte[] answer = reply.toString().getBytes( "UTF-8" );
		exchange.sendResponseHeaders( 200, answer.length );
		OutputStream out = exchange.getResponseBody();
		out.write( answer );
		out.close();
	}

	private int score( Object phone )
	{
		return ( (Integer) scores.get( phone ) ).intValue();
	}
}
