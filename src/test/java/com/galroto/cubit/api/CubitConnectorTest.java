/*
 * Starts one local echo server for the whole class, on a free loopback port, with a single user
 * and key. Each test builds its own CubitConnector from the shared host URL and checks status
 * codes and echoed bodies. The server answers every api except get_auth_token with the received
 * args as name=value lines sorted by name, followed by any file part. A signed call gets 200 only
 * if the server has issued a token to that userid, so a passing signed test means the connector
 * fetched one first.
 */
package com.galroto.cubit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.params.HttpClientParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroto.cubit.api.CubitConnector.ResponseCodeAndBody;
import com.galroto.cubit.stubs.CubitStandInServer;

/**
 * The jobs of {@link CubitConnector}, against the stand-in Cubit server in stubs/.
 */
public class CubitConnectorTest {

	/**
	 * The only user the server knows; signed calls pass only when they are signed with this key.
	 */
	private static final String USER = "alice";
	private static final String KEY = "alice-key";

	/**
	 * Shared by all tests, so state such as issued tokens carries over between them.
	 */
	private static CubitStandInServer server;
	/**
	 * Has no trailing slash; the first test also checks the form with one.
	 */
	private static String host;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		Map<String,String> keys = new HashMap<String, String>();
		keys.put(USER, KEY);
		// Port 0 lets the system pick a free port, so host must be built from getPort() after the
		// server is created.
		server = new CubitStandInServer(0, keys);
		server.start();
		host = "http://localhost:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Map<String,String> args() {
		Map<String,String> args = new HashMap<String, String>();
		// Holds a space, '&', '=' and a non-ASCII letter, so the echo matches only if the value is
		// encoded and then decoded as UTF-8 on the way through.
		args.put("q", "a b&c=\u00e9");
		args.put("name", "value");
		return args;
	}

	private File file() throws IOException {
		// TemporaryFolder.newFile fails if the name already exists, so each test may call file()
		// only once.
		File file = folder.newFile("notes.txt");
		Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void connectBuildsTheApiUrlAndRefusesEmptySettings() throws IOException {
		assertEquals(200, new CubitConnector(host, USER, KEY).callCubit("echo", null, null, false).getStatus());
		assertEquals(200, new CubitConnector(host + "/", USER, KEY).callCubit("echo", null, null, false).getStatus());
		// A fourth argument of "2" moves the request off /cubit_api/1/, which the server answers
		// with 404.
		assertEquals(404, new CubitConnector(host, USER, KEY, "2").callCubit("echo", null, null, false).getStatus());

		assertThrows(IllegalArgumentException.class, () -> new CubitConnector("", USER, KEY));
		assertThrows(IllegalArgumentException.class, () -> new CubitConnector(host, "", KEY));
		assertThrows(IllegalArgumentException.class, () -> new CubitConnector(host, USER, ""));
		assertThrows(IllegalArgumentException.class, () -> new CubitConnector(host, USER, KEY, ""));
	}

	@Test
	public void unsignedCallSendsEncodedArgs() throws IOException {
		CubitConnector cubit = new CubitConnector(host, USER, KEY);
		ResponseCodeAndBody response = cubit.callCubit("echo", args(), null, false);
		assertEquals(200, response.getStatus());
		// The server sorts args by name, so "name" comes before "q".
		assertEquals("name=value\nq=a b&c=\u00e9\n", response.getBody());
		assertEquals(response.getBody(), cubit.callCubitApi("echo", args(), false));
		assertEquals(response.getBody(), cubit.callCubitApi("echo", args(), null, false));
	}

	@Test
	public void uploadSendsArgsAndFile() throws IOException {
		String body = new CubitConnector(host, USER, KEY).callCubitApi("echo", args(), file(), false);
		assertTrue(body, body.startsWith("name=value\nq=a b&c=\u00e9\n"));
		// The file part comes after the args, as its field name "file", then " name=" and the file
		// name, a newline and the raw content.
		assertTrue(body, body.endsWith("file name=notes.txt\nfile content"));
	}

	@Test
	public void signedCallsAreAcceptedOnlyWithTheRightKey() throws IOException {
		CubitConnector cubit = new CubitConnector(host, USER, KEY);
		Map<String,String> callerArgs = args();
		ResponseCodeAndBody call = cubit.callCubit("echo", callerArgs, null, true);
		// The caller's map must come back unchanged after signing.
		assertEquals(args(), callerArgs);
		assertEquals(call.getBody(), 200, call.getStatus());
		assertTrue(call.getBody(), call.getBody().contains("userid=" + USER + "\n"));
		// An unmodifiable map makes the signed upload throw if the connector tries to write userid
		// or sig into the caller's map.
		ResponseCodeAndBody upload = cubit.callCubit("echo", Collections.unmodifiableMap(args()), file(), true);
		assertEquals(upload.getBody(), 200, upload.getStatus());
		assertTrue(upload.getBody(), upload.getBody().contains("userid=" + USER + "\n"));

		// With a wrong key the computed sig does not match, so the server answers 401.
		assertEquals(401, new CubitConnector(host, USER, "wrong-key").callCubit("echo", args(), null, true).getStatus());
		// With no args the echo holds only the added userid and sig; removing the hex sig line
		// leaves just the userid.
		assertEquals("userid=" + USER + "\n", cubit.callCubitApi("echo", null, true).replaceAll("sig=\\w+\n", ""));
	}

	@Test
	public void proxyCarriesCallsAndUploads() throws IOException {
		Proxy proxy = new Proxy("localhost", server.getPort());
		// The .invalid host cannot resolve, so the call only arrives if it really goes through the
		// proxy, which is the server itself.
		CubitConnector cubit = new CubitConnector(proxy, "http://cubit.invalid/", USER, KEY);
		assertEquals("name=value\nq=a b&c=\u00e9\n", cubit.callCubitApi("echo", args(), false));
		String upload = cubit.callCubitApi("echo", args(), file(), false);
		assertTrue(upload, upload.endsWith("file name=notes.txt\nfile content"));
	}

	@Test(timeout = 10000)
	public void clientParamsApplyToCallsAndUploads() throws IOException {
		// This socket accepts connections but never replies, so only the socket timeout can end
		// each call.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			CubitConnector cubit = new CubitConnector("http://localhost:" + silent.getLocalPort(), USER, KEY);
			HttpClientParams params = new HttpClientParams();
			// A 500 ms timeout makes both calls fail well inside the 10-second test limit.
			params.setSoTimeout(500);
			cubit.setHttpClientParams(params);
			assertThrows(SocketTimeoutException.class, () -> cubit.callCubitApi("echo", args(), false));
			assertThrows(SocketTimeoutException.class, () -> cubit.callCubitApi("echo", args(), file(), false));
		}
	}
}
