/*
 * Stand-in for the game's notification server behind DGPollService.POLL_URI, bound to
 * 127.0.0.1:29445 (notify.example is mapped there by the hosts setting, see README.md).
 * It speaks HTTPS with the key and certificate of the JVM's default SSL context (javax.net.ssl.keyStore).
 * /notification?p=CHANNELS answers the oldest message queued for the first channel of p
 * that has one, else false; /dso?d=DEVICE answers that device's values as a JSON object.
 */
package notify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServer
{
	public static final int PORT = 29445;

	private final Map<String, ArrayDeque<String>> messages = new HashMap<>();
	private final Map<String, Map<String, String>> devices = new HashMap<>();
	// the p of every /notification request, in order
	public final List<String> asked = Collections.synchronizedList( new ArrayList<>() );
	private HttpsServer server;

	public void start() throws Exception
	{
		server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", PORT ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( SSLContext.getDefault() ) );
		server.createContext( "/notification", exchange -> answer( exchange, poll( query( exchange ).get( "p" ) ) ) );
		server.createContext( "/dso", exchange -> answer( exchange, dso( query( exchange ).get( "d" ) ) ) );
		server.start();
	}

	public void stop()
	{
		server.stop( 0 );
	}

	public synchronized void queue( String channel, String title, String text ) throws JSONException
	{
		String message = new JSONObject().put( "channel", channel ).put( "title", title ).put( "text", text ).toString();
		messages.computeIfAbsent( channel, c -> new ArrayDeque<>() ).add( message );
	}

	public synchronized void setValue( String device, String key, String value )
	{
		devices.computeIfAbsent( device, d -> new HashMap<>() ).put( key, value );
	}

	private synchronized String poll( String channels )
	{
		asked.add( channels );
		for( String channel : String.valueOf( channels ).split( "," ) )
		{
			ArrayDeque<String> queued = messages.get( channel );
			if( queued != null && !queued.isEmpty() )
			{
				return queued.poll();
			}
		}
		return "false";
	}

	private synchronized String dso( String device )
	{
		return new JSONObject( devices.getOrDefault( device, Collections.emptyMap() ) ).toString();
	}

	private static Map<String, String> query( HttpExchange exchange )
	{
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for( String pair : query == null ? new String[ 0 ] : query.split( "&" ) )
		{
			int equals = pair.indexOf( '=' );
			if( equals > 0 )
			{
				values.put( URLDecoder.decode( pair.substring( 0, equals ), StandardCharsets.UTF_8 ),
						URLDecoder.decode( pair.substring( equals + 1 ), StandardCharsets.UTF_8 ) );
			}
		}
		return values;
	}

	private static void answer( HttpExchange exchange, String body ) throws IOException
	{
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( 200, bytes.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}
}
