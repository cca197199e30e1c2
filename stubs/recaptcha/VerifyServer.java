/*
 * Stand-in for the reCAPTCHA v1 verify service (its server is gone): a small HTTP server on
 * 127.0.0.1 that answers the POST to /verify that ReCaptchaImpl sends. It knows one challenge,
 * "c1", whose answer is "right", and replies "true", or "false" and an error line. Started with
 * the port as its argument; ReCaptchaImpl reaches it through -Drecaptcha.server=http://127.0.0.1:PORT.
 */
package recaptcha;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class VerifyServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/verify", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String form = scanner.hasNext() ? URLDecoder.decode(scanner.next(), "UTF-8") : "";
				String reply = form.contains("challenge=c1") && form.contains("response=right") ? "true" : "false\nincorrect-captcha-sol";
				byte[] body = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("reCAPTCHA verify stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
