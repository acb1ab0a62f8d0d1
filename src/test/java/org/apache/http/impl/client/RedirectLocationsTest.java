/*
 * Uses a local JDK HttpServer to check that DefaultHttpClient, with circular redirects disallowed,
 * stops a loop between /a and /b. It must throw ClientProtocolException whose cause is
 * CircularRedirectException. The test then checks that remove on a new RedirectLocations gives
 * false.
 */
package org.apache.http.impl.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RedirectLocationsTest {

	@Test
	public void redirecionamentoCircularEhDetectado() throws Exception {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			// /a redirects to /b and every other path redirects back to /a, so following redirects
			// never ends on its own.
			String destino = troca.getRequestURI().getPath().equals("/a") ? "/b" : "/a";
			troca.getResponseHeaders().add("Location", destino);
			// A length of -1 sends no body, leaving only the Location header.
			troca.sendResponseHeaders(302, -1);
			troca.close();
		});
		servidor.start();
		DefaultHttpClient cliente = new DefaultHttpClient();
		try {
			cliente.getParams().setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
			cliente.execute(new HttpGet("http://127.0.0.1:" + servidor.getAddress().getPort() + "/a"));
			fail("o redirecionamento circular não foi detectado");
		} catch (ClientProtocolException e) {
			assertTrue(e.getCause() instanceof CircularRedirectException);
		} finally {
			cliente.getConnectionManager().shutdown();
			servidor.stop(0);
		}
		assertFalse(new RedirectLocations().remove(URI.create("http://127.0.0.1/a")));
	}
}
