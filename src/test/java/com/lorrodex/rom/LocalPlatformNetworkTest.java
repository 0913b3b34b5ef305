/*
 * Checks LocalPlatformNetwork's HTTP helpers against a local server that answers with each
 * request's method and body. getRequest is expected to GET when the body is null or empty and POST
 * otherwise, answering the response bytes or null. writeFile saves a downloaded body to a path.
 */
package com.lorrodex.rom;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LocalPlatformNetworkTest extends AppTest {

	HttpServer server;
	String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the method and the request body; /empty answers no body.
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = exchange.getRequestURI().getPath().equals("/empty") ? new byte[0]
					: (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, which getRequest turns into null.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void getRequestGetsWithoutABodyAndPostsWithOne() {
		assertEquals("GET ", text(LocalPlatformNetwork.getRequest(base + "/a", null)));
		assertEquals("GET ", text(LocalPlatformNetwork.getRequest(base + "/a", new byte[0])));
		assertEquals("POST x=1", text(LocalPlatformNetwork.getRequest(base + "/a", "x=1".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void getRequestAnswersNullForAnEmptyBodyOrAFailure() {
		assertNull(LocalPlatformNetwork.getRequest(base + "/empty", null));
		// With the server stopped the connection fails, and getRequest answers null instead of
		// throwing.
		server.stop(0);
		assertNull(LocalPlatformNetwork.getRequest(base + "/a", null));
	}

	@Test
	public void writeFileDownloadsIntoTheFile() throws Exception {
		// The file goes in the activity's files directory, so this test needs AppTest's activity.
		File file = new File(activity.getFilesDir(), "download.txt");
		LocalPlatformNetwork.writeFile(base + "/a", file.getPath());
		assertEquals("GET ", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
