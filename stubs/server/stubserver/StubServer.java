/*
 * Stand-in, on this machine, for the two servers the app calls and that can't be had here: the
 * events server (GET /calendar/appevent.csv, the events file in BIG5) and the IP location lookup
 * (GET /?token=..., {"loc":"lat,lon"} for the caller's address, 404 for an address it doesn't
 * know). Runs and tests point FileDownloadTask.eventLogUrl and SkyCalculator.ipLookupUrl at it.
 * The events file's dates are written {m:d}, day d of this month (m = 0) or the next (m = 1), and
 * are served as d/M/yyyy, so the sample always falls in the months the calendar opens on.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StubServer {
	/** The events file served, UTF-8 on disk. */
	public static final Path EVENTS_FILE = Paths.get("stubs/server/appevent.csv");
	/** Where the lookup places each caller's address: "lat,lon". */
	public static final Map<String, String> PLACES = new HashMap<>();
	static {
		PLACES.put("127.0.0.1", "25.0330,121.5654");
	}

	private final HttpServer server;

	private StubServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on a free local port. */
	public static StubServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/calendar/appevent.csv", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String text = new String(Files.readAllBytes(EVENTS_FILE), StandardCharsets.UTF_8);
				text = Pattern.compile("\\{(\\d):(\\d+)\\}").matcher(text).replaceAll(m -> LocalDate.now()
						.plusMonths(Integer.parseInt(m.group(1))).withDayOfMonth(Integer.parseInt(m.group(2)))
						.format(DateTimeFormatter.ofPattern("d/M/yyyy")));
				send(exchange, 200, text.getBytes(Charset.forName("BIG5")));
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String place = PLACES.get(exchange.getRemoteAddress().getAddress().getHostAddress());
				if (place == null || !exchange.getRequestURI().getPath().equals("/")) {
					send(exchange, 404, new byte[0]);
				} else {
					send(exchange, 200, ("{\"loc\":\"" + place + "\"}").getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
		return new StubServer(server);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The address of a path on this server, e.g. url("/calendar/appevent.csv"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
