package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the app's server (the real one cannot be had): the push channel on
 * ws://127.0.0.1:18081/. The app sends its token text every few seconds; a live token is tied to
 * that socket. When the phone logs in again, AppServer replaces the token and the socket that sent
 * the old one gets a text containing "kick".
 */
public class PushServer extends WebSocketServer {
	public static final int PORT = 18081;
	private final Map<String, WebSocket> byToken = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private static final Map<String, Integer> heard = new ConcurrentHashMap<>();

	PushServer() {
		super(new InetSocketAddress("127.0.0.1", PORT));
		setReuseAddr(true);
		setDaemon(true);
	}

	void startAndWait() throws InterruptedException {
		start();
		if (!started.await(5, TimeUnit.SECONDS))
			throw new IllegalStateException("push channel did not start on port " + PORT);
	}

	void kick(String oldToken) {
		WebSocket c = byToken.remove(oldToken);
		if (c != null && c.isOpen())
			c.send("kick: 您的账号已在其他设备登录");
	}

	/** How many times a token has identified itself on the channel (for tests). */
	public static int heard(String token) {
		return heard.getOrDefault(token, 0);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		String token = message.trim();
		if (AppServer.isLive(token))
			byToken.put(token, conn);
		heard.merge(token, 1, Integer::sum);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		byToken.values().remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("[server] push channel: " + ex);
	}
}
