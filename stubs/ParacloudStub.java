/*
 * Stand-in for the paracloud, the main machine's server: an HTTP server on 127.0.0.1 that answers
 * GET /paracloud/load/all/cloudNames/ with the names of the clouds in the main database, for a
 * "token" header that the scheduler stored there (collection authToken); any other request gets 401.
 * Arguments: port, main database URI.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ParacloudStub {

	public static HttpServer start(int port, String mongoUri) throws IOException {
		MongoDatabase mainDb = MongoClients.create(mongoUri).getDatabase(new ConnectionString(mongoUri).getDatabase());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/paracloud/load/all/cloudNames/", exchange -> {
			String token = exchange.getRequestHeaders().getFirst("token");
			if (!"GET".equals(exchange.getRequestMethod()) || token == null
					|| mainDb.getCollection("authToken").find(Filters.eq("token", token)).first() == null) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			List<String> cloudNames = mainDb.getCollection("cloud").distinct("cloudName", String.class)
					.into(new ArrayList<>());
			byte[] body = new ObjectMapper().writeValueAsBytes(cloudNames);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("paracloud stand-in listening on 127.0.0.1:" + args[0]);
	}
}
