/*
 * Stand-in for the tournament JSON web service that the app reloads its tournaments from.
 * It is not the real service: it answers /json/json.php?id=N, to GET or POST, with the file N.json
 * of its folder, and an unknown id with a 404 whose body holds no tournament.
 *
 * Start: java stubs/turnierserver/TurnierServer.java PORT [FOLDER]   (FOLDER defaults to stubs/turniere)
 */
package turnierserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TurnierServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/turniere"));
		System.out.println("json_url: http://127.0.0.1:" + server.getAddress().getPort() + "/json/json.php?id=");
	}

	/** Starts the service on 127.0.0.1; port 0 picks a free port. */
	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/json/json.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String id = "";
			String query = exchange.getRequestURI().getQuery();
			for (String parameter : query == null ? new String[0] : query.split("&")) {
				if (parameter.startsWith("id=")) {
					id = parameter.substring(3);
				}
			}
			Path file = folder.resolve(id + ".json");
			int status = 200;
			byte[] body;
			if (id.matches("\\d+") && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
				body = ("{\"error\":\"unknown id " + id.replaceAll("\\W", "") + "\"}").getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
