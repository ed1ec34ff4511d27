/*
 * Stand-in for the sign-in service's token endpoint used for EWS: an HTTP server on 127.0.0.1 whose
 * POST /token takes a client-credentials form and issues a fresh random access token, valid for an
 * hour, to the one client id and secret it was started with; any other client gets 401.
 * Arguments: port, client id, client secret.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenEndpointStub {

	public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/token", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
			boolean known = "POST".equals(exchange.getRequestMethod())
					&& "client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
					&& clientSecret.equals(form.get("client_secret"));
			Map<String, Object> answer = known
					? Map.of("access_token", UUID.randomUUID().toString(), "token_type", "Bearer", "expires_in", 3600)
					: Map.of("error", "invalid_client");
			byte[] body = new ObjectMapper().writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(known ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("token endpoint stand-in listening on 127.0.0.1:" + args[0]);
	}
}
