package com.fenbenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import com.fenbenex.stubs.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

/** A video site on 127.0.0.1 for the tests: each path answers as it is told; the last request's headers are kept. */
final class Site implements AutoCloseable {
  /**
   * Keyed by exact path, without the query string. Concurrent maps are used because handlers run
   * on pool threads while the test thread reads.
   */
  final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
  /**
   * Holds only the latest request for each path. It is filled before routing, so unrouted 404
   * paths are recorded too.
   */
  final Map<String, Headers> seen = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final String host;

  Site() { this(null, "http://127.0.0.1"); }
  /** With https, the site answers as portal.example with the build's certificate. */
  static Site https() throws Exception {
    // Port 0 lets the system choose a free port.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0); server.setHttpsConfigurator(new HttpsConfigurator(PortalServer.tls()));
    return new Site(server, "https://portal.example");
  }
  private Site(HttpServer https, String host) {
    try { server = https != null ? https : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); } catch (IOException e) { throw new AssertionError(e); }
    this.host = host; server.setExecutor(Executors.newCachedThreadPool());
    // Recording happens before the route lookup, so header() works even for paths answered 404.
    server.createContext("/", ex -> { String path = ex.getRequestURI().getPath(); seen.put(path, ex.getRequestHeaders());
      HttpHandler route = routes.get(path); if (route == null) send(ex, 404, null, new byte[0]); else route.handle(ex); });
    server.start();
  }

  /**
   * The path must have been requested at least once, otherwise get returns null and this throws.
   * Header name lookup ignores case.
   */
  String header(String path, String name) { return seen.get(path).getFirst(name); }
  /**
   * The port comes from the bound server, so each Site has its own.
   */
  String url(String path) { return host + ":" + server.getAddress().getPort() + path; }
  Site put(String path, int code, String type, byte[] body, String... headers) {
    // headers are name/value pairs in order. Registering the same path again replaces the earlier
    // answer, and returning this allows chaining.
    routes.put(path, ex -> { for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]); send(ex, code, type, body); }); return this;
  }
  Site text(String path, String body) { return put(path, 200, "application/vnd.apple.mpegurl", body.getBytes(StandardCharsets.UTF_8)); }

  static void send(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    // A length of -1 tells the server there is no body; otherwise the exact length is announced.
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
  /**
   * n packets of 188 bytes, each starting with the TS sync byte 0x47 and filled with fill; ts(4,
   * 1) is 752 bytes.
   */
  static byte[] ts(int n, int fill) { byte[] b = new byte[188 * n]; java.util.Arrays.fill(b, (byte) fill); for (int i = 0; i < b.length; i += 188) b[i] = 0x47; return b; }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // At most 200 rounds of 50 ms, which is ten seconds. Work posted to the main looper runs only
    // when the test idles it.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    // A last idle catches a condition made true during the final sleep.
    shadowOf(Looper.getMainLooper()).idle(); if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  interface Call { Object run() throws Exception; }
  /**
   * Only Exception is caught. If the call returns normally, the test fails, so a missing refusal
   * can't pass.
   */
  static String message(Call call) { try { call.run(); } catch (Exception e) { return e.getMessage(); } throw new AssertionError("no error"); }

  @Override public void close() { server.stop(0); }
}
