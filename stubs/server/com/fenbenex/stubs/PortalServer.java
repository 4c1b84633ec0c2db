// Stand-in for the app's own servers, https://updates.example and https://portal.example, which can't be
// reached here: an HttpsServer on 127.0.0.1:443 with the certificate that the build makes (its key store is
// named by -Dportal.keystore; the build's hosts file points both names at this machine). It publishes the
// config.json and support.json of a folder that its caller names, keeps each analytics event it receives,
// in order, and answers 404 to anything else.
package com.fenbenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
  private static HttpsServer server;
  private static volatile File folder;
  private static final List<String> events = new ArrayList<>();
  private PortalServer() {}

  /** Starts the server on its first call; every call names the folder that it publishes from then on. */
  public static synchronized void start(File published) throws Exception {
    folder = published;
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls())); server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", PortalServer::handle); server.start();
  }

  /** TLS with the build's certificate for updates.example and portal.example. */
  public static SSLContext tls() throws Exception {
    char[] password = "changeit".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("portal.keystore"))) { store.load(input, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null); return tls;
  }

  /** The event bodies received so far, oldest first. */
  public static List<String> events() { synchronized (events) { return new ArrayList<>(events); } }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod(); byte[] body = new byte[0]; int code = 404;
    if (method.equals("GET") && (path.equals("/api/public/config") || path.equals("/api/public/support"))) {
      File file = new File(folder, path.substring("/api/public/".length()) + ".json");
      if (file.isFile()) { body = Files.readAllBytes(file.toPath()); code = 200; }
    } else if (method.equals("POST") && path.equals("/api/analytics/event")) {
      String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (events) { events.add(event); } System.out.println("portal.example received " + event);
      body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8); code = 200;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
