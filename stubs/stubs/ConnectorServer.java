// Stand-in for the remote servers that the edu.aldavex.connectors classes talk to, which can't be
// had here. On loopback it serves an HTTP port that answers any path with the method, query string
// and body it received, and a TCP port that answers one request with its own text, then closes.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class ConnectorServer {

	/**
	 * Arguments: the HTTP port and the TCP port. The servers run until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
		http.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (exchange.getRequestMethod() + " " + (query == null ? "" : query) + "\n" + body)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();

		ServerSocket tcp = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
		new Thread(() -> {
			while (true) {
				try (Socket socket = tcp.accept()) {
					echo(socket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		System.out.println("HTTP port " + http.getAddress().getPort() + ", TCP port " + tcp.getLocalPort());
	}

	/**
	 * Sends back what one read returns: the whole of a short request, a TNS request with its NUL.
	 */
	private static void echo(Socket socket) throws IOException {
		byte[] buffer = new byte[4096];
		int length = socket.getInputStream().read(buffer);
		if (length > 0) {
			socket.getOutputStream().write(buffer, 0, length);
		}
	}
}
