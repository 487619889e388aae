// Stand-in for the picture server, which can't be had here: a small HTTP server on a loopback
// port that answers the app's two calls (TelriVioApi) from a JSON data file such as
// stubs/pictures.json. Run: java -cp <classpath> com.telrivio.stubs.PictureServer <data file> [port]
package com.telrivio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class PictureServer {
  private final HttpServer server;
  /** The data file's content: its version, topics and removed_pictures; null answers failure. */
  private volatile JsonObject data;

  public PictureServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/pictures", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void setData(String json) {
    data = json == null ? null : new JsonParser().parse(json).getAsJsonObject();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    final JsonObject current = data;
    final JsonObject reply = new JsonObject();
    final String path = exchange.getRequestURI().getPath();
    reply.addProperty("success", current != null);
    if (current != null) {
      final long version = current.get("version").getAsLong();
      reply.addProperty("version", version);
      if (path.equals("/api/pictures")) {
        // A client that already has this version gets nothing again.
        final boolean changed = lastVersion(exchange.getRequestURI().getQuery()) < version;
        reply.add("topics", changed ? current.get("topics") : new JsonArray());
        reply.add("removed_pictures", changed ? current.get("removed_pictures") : new JsonArray());
      } else if (!path.equals("/api/pictures/version")) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
    }
    final byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static long lastVersion(String query) {
    if (query != null) {
      for (String parameter : query.split("&")) {
        if (parameter.startsWith("last_version=")) {
          return Long.parseLong(parameter.substring("last_version=".length()));
        }
      }
    }
    return 0L;
  }

  public static void main(String[] args) throws IOException {
    final PictureServer server = new PictureServer(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    server.setData(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    System.out.println("Picture server stand-in at " + server.getUrl());
  }
}
