// Stand-in for the bookmaker and odds sites and the odds feed that the parsers read (see README).
// One HTTPS server serves each site's page from stubs/sites/<site>.html, filled with the made-up
// games of stubs/sites/<site>.csv, and a CONNECT proxy tunnels every https request to it.
// Run: java stubs/StandIn.java <keystore.p12> <password> <https port> <proxy port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

	static final Path SITES = Path.of("stubs", "sites");
	/** Host name to the site whose page and data it serves. */
	static final Map<String, String> HOSTS = Map.of(
			"d-cf.ndbplayground.net", "nordicbet",
			"www.betsafe.com", "betsafe",
			"www.expekt.se", "expekt",
			"se-sports.bethard.com", "bethard",
			"sports.bwin.se", "bwin",
			"oddsportal.com", "oddsportal",
			"eu-offering.kambicdn.org", "expekt");

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		int httpsPort = Integer.parseInt(args[2]);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", StandIn::serve);
		server.start();

		try (ServerSocket proxy = new ServerSocket(Integer.parseInt(args[3]), 50, loopback)) {
			while (true) {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client, httpsPort)).start();
			}
		}
	}

	static void serve(HttpExchange exchange) throws java.io.IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String site = HOSTS.get(host);
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		if (site == null || path.endsWith(".ico")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		} else if (host.startsWith("eu-offering")) {
			body = gamesAsJson(site).getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else {
			String page = Files.readString(SITES.resolve(site.equals("betsafe") ? "nordicbet.html" : site + ".html"));
			String script = "const GAMES = " + gamesAsJson(site) + ";\n"
					+ Files.readString(SITES.resolve("common.js"));
			body = page.replace("/*GAMES*/", script).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The rows of <site>.csv (';'-separated, first line the column names) as a JSON array. */
	static String gamesAsJson(String site) throws java.io.IOException {
		List<String> lines = Files.readAllLines(SITES.resolve(site + ".csv"));
		String[] columns = lines.get(0).split(";");
		StringBuilder json = new StringBuilder("[");
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank())
				continue;
			String[] values = line.split(";", -1);
			json.append(json.length() > 1 ? ",\n{" : "\n{");
			for (int i = 0; i < columns.length; i++) {
				String value = i < values.length ? values[i].trim() : "";
				json.append(i > 0 ? "," : "").append('"').append(columns[i]).append("\":\"")
						.append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			json.append('}');
		}
		return json.append("]").toString();
	}

	/** Answers one CONNECT request and pipes its bytes to and from the HTTPS server. */
	static void tunnel(Socket client, int httpsPort) {
		// Unlike a real CONNECT proxy, which connects to the host and port named in the request
		// line, this one ignores that target. It opens a connection to the local HTTPS server
		// before even reading the request, and that server then chooses the site by the Host
		// header.
		try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					return;
				head.append((char) b);
			}
			// A real HTTP proxy would also forward plain requests with an absolute URI. Here every
			// method but CONNECT gets 405 and nothing is forwarded.
			if (!head.toString().startsWith("CONNECT ")) {
				client.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> pipe(server, client));
			back.start();
			pipe(client, server);
			back.join();
		} catch (Exception e) {
			// a closed connection ends its tunnel
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
			// either side closed
		}
	}
}
