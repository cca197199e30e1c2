package com._21cn.framework.web;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The project's web application (a copy of src/main/webapp, so uploads stay out of the sources) in
 * an embedded Jetty on 127.0.0.1, and a plain HTTP client for the tests.
 */
public class WebAppServer {
	/**
	 * Port 0 lets the operating system pick a free port, so the real port is only known once the
	 * server has started, which is why url asks the connector for it.
	 */
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	/**
	 * Directory of the copied application; tests read files the application saved from under it.
	 */
	public final File root;

	public WebAppServer() throws Exception {
		root = Files.createTempDirectory("webapp").toFile();
		final Path source = Paths.get("src/main/webapp");
		// Files.walk lists the source directory itself first, then each parent before its
		// children, so a directory is always created before any file is copied into it.
		try (Stream<Path> files = Files.walk(source)) {
			// The cast lets a for-each loop run over the stream while the try block still closes
			// it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = root.toPath().resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		WebAppContext app = new WebAppContext(root.getPath(), "/");
		// Classes on the test classpath are loaded before the application's own, so the tests and
		// the application share one copy of each class and its static state.
		app.setParentLoaderPriority(true);
		// These attributes and the starter bean set up JSP compilation. The bean must be added
		// before server.start so the initializers run when the context starts.
		app.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		app.addBean(new ServletContainerInitializersStarter(app), true);
		server.setHandler(app);
		server.start();
	}

	public String url(String path) {
		// Only valid after start: before the connector is open, Jetty reports no usable local
		// port.
		return "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** the connection after the request, redirects not followed */
	public HttpURLConnection get(String path, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setInstanceFollowRedirects(false);
		// Headers come as name/value pairs. An odd count reaches past the end of the array on the
		// last name and throws.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Reading the status sends the request. The caller then gets a connection that already
		// holds the response, and with redirects off a 3xx Location header stays readable.
		connection.getResponseCode();
		return connection;
	}

	public static String body(HttpURLConnection connection, String charset) throws IOException {
		// getInputStream throws for statuses from 400 up, so the error stream is read there
		// instead. It can be null, and then the result is an empty string.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] bytes = new byte[0];
		if (in != null) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			bytes = out.toByteArray();
		}
		// An unknown charset name throws UnsupportedEncodingException.
		return new String(bytes, charset);
	}
}
