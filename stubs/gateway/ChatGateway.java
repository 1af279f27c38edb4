// Stands in for the chat gateway the app talks to: its socket port (the app's TCP mode), its HTTP port
// (the app's HTTP mode, reached through the JVM's http.proxyHost/http.proxyPort, so request lines carry
// absolute URLs whose path is the session id) and an operator console. ChatState does the work.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.Packet;

public final class ChatGateway
{
	private static final long HTTP_IDLE = 120_000; // an HTTP session that stops polling ends after this

	private final ChatState state;
	private final HttpServer http;
	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "gateway");
		t.setDaemon(true);
		return t;
	});
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "gateway-expiry");
		t.setDaemon(true);
		return t;
	});

	//function: main - <httpPort> <socketPort> [seedFile]; then console commands from stdin
	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: ChatGateway <httpPort> <socketPort> [seedFile]");
			System.exit(2);
		}
		ChatGateway g = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "stubs/accounts.txt");
		System.out.println("ChatGateway on 127.0.0.1: http " + g.httpPort() + ", socket " + g.socketPort()
				+ " (console: alert <user> <text> | disconnect <user>)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].equals("alert") && w.length == 3) g.alert(w[1], w[2]);
			else if (w[0].equals("disconnect") && w.length == 2) g.disconnect(w[1]);
			else if (!w[0].isEmpty()) System.out.println("commands: alert <user> <text> | disconnect <user>");
		}
	}

	//function: start - a running gateway; port 0 takes a free port
	public static ChatGateway start(int httpPort, int socketPort, String seedFile) throws IOException
	{
		return new ChatGateway(httpPort, socketPort, seedFile);
	}

	private ChatGateway(int httpPort, int socketPort, String seedFile) throws IOException
	{
		state = new ChatState(Path.of(seedFile));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		socket = new ServerSocket(socketPort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.setExecutor(pool);
		http.start();
		pool.execute(this::acceptSockets);
		timer.scheduleWithFixedDelay(() -> state.expire(HTTP_IDLE), 10, 10, TimeUnit.SECONDS);
	}

	public int httpPort()
	{
		return http.getAddress().getPort();
	}

	public int socketPort()
	{
		return socket.getLocalPort();
	}

	public void stop()
	{
		http.stop(0);
		try
		{
			socket.close();
		}
		catch (IOException e) {}
		timer.shutdownNow();
		pool.shutdownNow();
	}

	public void alert(String user, String text)
	{
		if (!state.alert(user, text)) System.out.println(user + " is not signed in");
	}

	public void disconnect(String user)
	{
		if (!state.disconnect(user)) System.out.println(user + " is not signed in");
	}

	/** The last activation code made for the user (what the SMS would carry). */
	public String activationCode(String user)
	{
		return state.activationCode(user);
	}

	// HTTP: the body holds packets back to back (an empty body polls); the answer likewise, with Content-Length
	private void serveHttp(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		byte[] answer = state.http(path == null || path.isEmpty() ? "" : path.substring(1), body);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length); // -1 sends Content-Length: 0
		if (answer.length > 0) ex.getResponseBody().write(answer);
		ex.close();
	}

	private void acceptSockets()
	{
		while (!socket.isClosed())
		{
			try
			{
				Socket s = socket.accept();
				pool.execute(() -> serveSocket(s));
			}
			catch (IOException e) {}
		}
	}

	// socket: one packet after another each way; the socket is the session
	private void serveSocket(Socket so)
	{
		ChatState.Session s = null;
		try (so)
		{
			InputStream in = new BufferedInputStream(so.getInputStream());
			s = state.socketSession(new BufferedOutputStream(so.getOutputStream()), () -> {
				try
				{
					so.close();
				}
				catch (IOException e) {}
			});
			while (!s.ended)
			{
				Packet p = new Packet();
				p.read(in);
				s.begin();
				s.reply(state.handle(s, p));
			}
		}
		catch (IOException e) {}
		finally
		{
			if (s != null) state.closed(s);
		}
	}
}
