package com.galroto.cubit.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the Cubit server, for running and testing this library; it is not the Cubit server.
 * It listens on loopback and serves /cubit_api/1/&lt;apiName&gt;: get_auth_token issues a fresh token
 * for a userid, and every other api checks the sig, where the args hold one, and echoes the args
 * and the uploaded file as plain text.
 *
 * Start it with: port user key [user key ...]
 */
public class CubitStandInServer {

	private static final String API_PATH = "/cubit_api/1/";

	private final Map<String,String> keys;
	private final Map<String,String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	/**
	 * @param port the loopback port to listen on, 0 for a free one.
	 * @param keys the api key of each user.
	 */
	public CubitStandInServer(int port, Map<String,String> keys) throws IOException {
		this.keys = keys;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		Map<String,String> keys = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2) {
			keys.put(args[i], args[i + 1]);
		}
		CubitStandInServer server = new CubitStandInServer(Integer.parseInt(args[0]), keys);
		server.start();
		System.out.println("Stand-in Cubit server at http://localhost:" + server.getPort() + "/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String apiName = path.startsWith(API_PATH) ? path.substring(API_PATH.length()) : "";
			if (apiName.length() == 0 || apiName.contains("/")) {
				respond(exchange, 404, "no such api: " + path);
				return;
			}
			Map<String,String> args = new TreeMap<String, String>();
			StringBuffer file = new StringBuffer();
			if ("POST".equals(exchange.getRequestMethod())) {
				readParts(exchange, args, file);
			} else {
				readQuery(exchange.getRequestURI().getRawQuery(), args);
			}

			if ("get_auth_token".equals(apiName)) {
				String token = new BigInteger(128, random).toString(16);
				tokens.put(args.get("userid"), token);
				respond(exchange, 200, token);
				return;
			}
			if (args.containsKey("sig")) {
				String refused = checkSig(args);
				if (refused != null) {
					respond(exchange, 401, refused);
					return;
				}
			}
			StringBuffer echo = new StringBuffer();
			for (Map.Entry<String, String> entry : args.entrySet()) {
				echo.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			}
			respond(exchange, 200, echo.append(file).toString());
		} catch (FileUploadException e) {
			respond(exchange, 400, "unreadable multipart body: " + e.getMessage());
		}
	}

	private void readQuery(String query, Map<String,String> args) throws IOException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				args.put(URLDecoder.decode(pair, "utf-8"), null);
			} else {
				args.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}
	}

	private void readParts(final HttpExchange exchange, Map<String,String> args, StringBuffer file)
			throws IOException, FileUploadException {
		RequestContext request = new RequestContext() {
			public String getCharacterEncoding() {
				return "utf-8";
			}
			public int getContentLength() {
				String length = exchange.getRequestHeaders().getFirst("Content-Length");
				return length == null ? -1 : Integer.parseInt(length);
			}
			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}
			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		};
		FileItemIterator parts = new FileUpload().getItemIterator(request);
		while (parts.hasNext()) {
			FileItemStream part = parts.next();
			String content = Streams.asString(part.openStream(), "utf-8");
			if (part.isFormField()) {
				args.put(part.getFieldName(), content);
			} else {
				file.append(part.getFieldName()).append(" name=").append(part.getName()).append('\n').append(content);
			}
		}
	}

	/**
	 * @return why the sig is refused, or null where it matches the last token issued to the userid.
	 */
	private String checkSig(Map<String,String> args) {
		String userid = args.get("userid");
		String key = keys.get(userid);
		String token = tokens.get(userid);
		if (key == null) {
			return "unknown user: " + userid;
		}
		if (token == null) {
			return "no token issued to " + userid;
		}
		StringBuffer src = new StringBuffer("u'");
		for (Map.Entry<String, String> entry : args.entrySet()) {
			if (!"sig".equals(entry.getKey())) {
				src.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
			}
		}
		src.append("token=").append(token).append(" secret=").append(key).append('\'');
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(src.toString().getBytes(StandardCharsets.UTF_8));
			String expected = String.format("%040x", new BigInteger(1, hash));
			return expected.equals(args.get("sig")) ? null : "wrong sig";
		} catch (NoSuchAlgorithmException e) {
			return "SHA-1 not supported";
		}
	}

	private void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
