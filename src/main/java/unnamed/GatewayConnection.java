/*
 * Carries chat packets to and from the server, either as one HTTP request per packet or over a
 * persistent TCP stream, chosen by Main.connectionType. In HTTP mode exchange posts the packet's
 * bytes and turns the reply body into packets, all in one call. In TCP mode exchange only writes,
 * and replies arrive on this object's own thread, which the constructor starts. run reads one
 * packet at a time from the stream and passes each to the handler, polling every second until
 * connect supplies the streams; disconnect clears them again.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread
{
	/**
	 * Used as is for packet types 200, 100, 2 and 904; any other packet type is posted to this URL
	 * with path appended.
	 */
	private static String baseUrl = "http://gateway.chat.example/";
	public static String host = "gateway.chat.example";
	public static String path;
	public static String port = "25";

	private InputStream input = null;
	private OutputStream output = null;
	private StreamConnection connection;
	private ServerConnectionThread handler;

	public GatewayConnection(ServerConnectionThread handler)
	{
		super();
		this.handler = handler;
		// The thread starts here, and run checks the connection type only once when it begins, so
		// Main.connectionType must already be set when this object is built.
		start();
	}
	
	public synchronized boolean isConnected()
	{
		// True only in TCP mode between a successful connect and the next disconnect.
		return ((Main.connectionType == Main.connectionTcp) && connection != null);
	}
	
	public synchronized Packet [] exchange(Packet packet)
	{
		// A type 903 packet whose byte field 2 equals 3 always goes over HTTP, even in TCP mode,
		// and is sent to the fixed HTTPS address below.
		if (Main.connectionType == Main.connectionHttp || 
				(packet.type == 903 && packet.getByte((short)2).byteValue() == 3))
		{
			InputStream     inputTemp  = null;
			OutputStream    outputTemp = null;
			HttpConnection  httpConnection = null;
	        int ch;
	        ByteArrayOutputStream baos = null;
	        
			try
			{
				if(packet != null && (packet.type == 200 || packet.type == 100 || packet.type == 2 ||packet.type == 904))
				{
					httpConnection = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE);
				}
				else if(packet != null && packet.type == 903 && packet.getByte((short)2).byteValue() == 3)
				{
					httpConnection = (HttpConnection) Connector.open("https://www.chat.example/servlet/CreditCardPaymentServlet", Connector.READ_WRITE);
				}
				else
				{
					httpConnection = (HttpConnection) Connector.open(baseUrl+path, Connector.READ_WRITE);
				}	
				
				httpConnection.setRequestProperty("Connection", "keep-alive");
				// With no packet, a GET is sent with an empty, flushed body.
				if(packet == null) 
				{
					httpConnection.setRequestMethod(HttpConnection.GET);
					// lets flush the connection
					outputTemp = httpConnection.openOutputStream();
					outputTemp.flush();
				}
				else
				{
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod(HttpConnection.POST);
					// lets send the data over the wire
		            byte[] packetData = packet.toBytes();

	                // The header carries the length of the serialized packet, for example 12 bytes
	                // gives "12".
	                httpConnection.setRequestProperty("Content-Length", Integer.toString(packetData.length));	

	                outputTemp = httpConnection.openOutputStream();
	            
	                outputTemp.write(packetData);			
				}
				
				// Asking for the response code completes the request; any status other than 200 is
				// thrown and then turned into an error packet by the general catch below.
				if(httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
	            {
	                throw new Exception("Response Code: "+httpConnection.getResponseCode());
	            }

	            String contentLength = httpConnection.getHeaderField("Content-Length"); 
	            
	            // A missing or "0" Content-Length means there are no reply packets, and null is
	            // returned.
	            if(contentLength == null || contentLength.equals("0"))
	            {
	                return null;
	            }
	            else
	            {
	            	inputTemp = httpConnection.openInputStream();	                
	                baos = new ByteArrayOutputStream();
	                // The body is read byte by byte until end of stream, and Packet.fromBytes may
	                // split it into several packets.
	                while((ch = inputTemp.read()) != -1)
	                {
	                    baos.write(ch);
	                }
	                // lets read the packets from the received bytes
	                return (Packet.fromBytes(baos.toByteArray()));
	            }
			}	
			catch(ConnectionNotFoundException cnfe)
			{
				// Failures are not thrown to the caller: they come back as a single type 0 packet
				// holding a type 2 notice, whose text differs for type 903.
				Packet error = new Packet((short) 0);
				if (packet != null && packet.type == 903)
				{
					error.addNotice(new Notice((short) 2, "HP kamu tidak mendukung pembayaran dengan kartu kredit. Silahkan ke website untuk pembayaran dengan kartu kredit."));				
				}
				else
				{
					error.addNotice(new Notice((short) 2, "Kesalahan Koneksi. Silahkan ke http://wap.chat.example untuk memecahkan masalah ini atau ulang lagi nanti"));
				}
				return new Packet[] {error};				
			}
			catch(Exception e)
			{
				Packet error = new Packet((short) 0);
				if (packet != null && packet.type == 903)
				{
					error.addNotice(new Notice((short) 2, "Kami tidak menjamin keamanan koneksi untuk proses ini. Silahkan buka website untuk pembayaran dengan kartu kredit."));				
				}
				else
				{
					error.addNotice(new Notice((short) 2, "Kesalahan Koneksi. Silahkan ke http://wap.chat.example untuk memecahkan masalah ini :"+e.toString()));
				}				
				return new Packet[] {error};				
			}
			finally
			{	
				// Each close sits in its own try, so one failure does not stop the others.
				try 
				{
	        	    if (httpConnection != null) httpConnection.close(); 
				} 
				catch (Exception ignored){}	
				
		        try 
		        {  
		        	if (inputTemp != null) inputTemp.close();
		        } 
		        catch (Exception ignored){}
		        
		        try 
		        {  
		        	if (baos != null) baos.close();
		        } 
		        catch (Exception ignored){}
		        
		        try 
		        {  
		        	if (outputTemp != null) outputTemp.close();
		        } 
		        catch (Exception ignored){}
			}
		}
		else
		{
			// Socket connection
			if (Main.connectionType == Main.connectionTcp)
			{
				try
				{
					// On success nothing is returned here, because TCP replies are delivered by
					// run, not by exchange.
					packet.write(output);
				}
				catch(Exception e)
				{
					Packet error = new Packet((short) 0);
					error.addNotice(new Notice((short) 2, "Kesalahan Koneksi. Silahkan ke http://wap.chat.example untuk memecahkan masalah ini."));
					return new Packet[] {error};
				}
			}
		}			
		// Also reached when the type is neither HTTP nor TCP, in which case nothing is sent.
		return null;
	}

	public synchronized void connect(String url) throws ConnectionNotFoundException, Exception
	{
		// Errors from opening propagate to the caller; notify wakes run from its wait so reading
		// starts without the one-second delay.
		connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
		output = connection.openOutputStream();
		input = connection.openInputStream();
		notify();
	}
	
	public synchronized void disconnect()
	{
		try
		{
			if(input != null) input.close();
		}
		catch(Exception ex){}
		
		try
		{
			if(output != null) output.close();
		}
		catch(Exception ex){}

		try
		{
			if(connection != null) connection.close();
		}
		catch(Exception ex){}
			
		// Clearing the fields makes isConnected false and sends run back to its waiting branch.
		input = null;
		output = null;
		connection = null;
	}
	
	public void run()
	{
		// In any other mode the thread ends at once.
		if (Main.connectionType == Main.connectionTcp)
		{
			while (true)
			{
				if (input != null)
				{
					Packet packet = new Packet();	// create a packet
					
					try
					{
						// read the next packet from the socket
						packet.read(input);
					}
					catch(Exception ex)
					{
						// socket read error, report the disconnect instead
						packet = new Packet((short) 301);
						// A read failure becomes a type 301 packet with a type 1 notice, handed to
						// the handler like any received packet.
						packet.addNotice(new Notice((short) 1, "Koneksi ke server terputus. Silahkan ulang lagi."));
					}

					try
					{
						// process the packets
						handler.processPackets(new Packet[]{ packet } );
					}
					catch(Exception ex)
					{
						// report the processing error
						handler.onConnectionLost(ex.toString());
					}
				}
				else
				{
					synchronized (this)
					{
						try
						{
							// wait needs this object's monitor, hence the synchronized block; it
							// returns on connect's notify or after one second.
							wait(1000);
						}
						catch(Exception ignore){}
					}
				}
			}
		}
	}
}
