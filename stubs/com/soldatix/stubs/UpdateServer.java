// Stand-in for the update server (README, "Stand-ins").
package com.soldatix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Stand-in for the update server, which can't be had here: the JDK's HTTP server on this machine,
 * serving the files of a folder (update.json, api/v1/status, the APK) as they are. start() also
 * points the app's https addresses on the update hosts at it, through a URL handler whose setting
 * is the system property soldatix.updates; any other https address is refused.
 */
public final class UpdateServer implements AutoCloseable {
  public static final String SETTING = "soldatix.updates";
  private static final Set<String> HOSTS = Set.of("app-host.example", "app.example");
  private final HttpServer server;

  private UpdateServer(Path folder) throws IOException {
    Path root = folder.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
          output.write(body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  /** Serves the folder and points the update hosts at it until close. */
  public static synchronized UpdateServer start(Path folder) throws IOException {
    // A JVM takes one handler factory, and each Robolectric sandbox loads this class anew.
    if (System.getProperty(SETTING + ".handler") == null) {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
      System.setProperty(SETTING + ".handler", "installed");
    }
    UpdateServer server = new UpdateServer(folder);
    System.setProperty(SETTING, "http://" + server.server.getAddress().getHostString() + ":"
      + server.server.getAddress().getPort());
    return server;
  }

  @Override
  public void close() {
    System.clearProperty(SETTING);
    server.stop(0);
  }

  private static final class Redirect extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      String base = System.getProperty(SETTING);
      if (base == null || !HOSTS.contains(url.getHost())) throw new IOException("No network here for " + url);
      // The connection is plain HTTP, so it is no HttpsURLConnection and no TLS handshake or
      // certificate check takes place, unlike a real https address.
      return new URL(base + url.getFile()).openConnection();
    }
  }
}
