import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// One POST to the rank server on a thread of its own. The system properties rank.host and
// rank.gateway (host:port) point the request at another host and WAP gateway than the URL names.
final class HttpTask implements Runnable
{
	static boolean useWap;
	static int resultCode;

	volatile boolean running;
	volatile String result;

	private String url, query;
	private boolean wap;

	void init()
	{
		running = false;
		result = null;
	}

	void request( String url, String query )
	{
		this.url = url;
		this.query = query;
		wap = useWap;
		running = true;
		new Thread( this ).start();
	}

	public void run()
	{
		int code = -2;
		String text = null;
		HttpConnection connection = null;
		try
		{
			int slash = url.indexOf( '/', 7 );
			String host = setting( "rank.host", url.substring( 7, slash ) );
			String path = url.substring( slash );
			// Over WAP the request goes to the gateway and names the real host in a header.
			if ( wap )
			{
				connection = (HttpConnection) Connector.open( "http://" + setting( "rank.gateway", host ) + path );
				connection.setRequestProperty( "X-Online-Host", host );
			}
			else
			{
				connection = (HttpConnection) Connector.open( "http://" + host + path );
			}
			connection.setRequestMethod( HttpConnection.POST );
			byte[] body = query.getBytes( "UTF-8" );
			connection.setRequestProperty( "Content-Length", "" + body.length );
			OutputStream out = connection.openOutputStream();
			out.write( body );
			out.close();
			code = connection.getResponseCode();
			if ( code == HttpConnection.HTTP_OK )
			{
				InputStream in = connection.openInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				for ( int b; ( b = in.read() ) >= 0; )
					reply.write( b );
				in.close();
				text = new String( reply.toByteArray(), "UTF-8" );
			}
		}
		catch ( IOException e )
		{
		}
		finally
		{
			try
			{
				if ( connection != null )
					connection.close();
			}
			catch ( IOException e )
			{
			}
		}
		result = text;
		resultCode = code;
		running = false;
	}

	private static String setting( String name, String otherwise )
	{
		String value = System.getProperty( name );
		return value == null ? otherwise : value;
	}
}
