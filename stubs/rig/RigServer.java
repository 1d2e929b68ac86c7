// Stand-in for the camera rig (a device) and the upload store (a server): a small HTTP server that
// speaks what the module expects of them. Run it as `java stubs/rig/RigServer.java PORT`; tests
// start it in-process with start(0).
//   GET /preview/v1/session?transport=h265  leases a token, valid for 30 s
//   GET /preview/v1/h265?eye=left|right     MAGIC, then H.265 records at about 30 a second
//                                           (X-Preview-Token: 401 without a valid one, 503 while
//                                           another client streams that eye)
//   GET /preview/v1/motion                  MAGIC, then pose records at about 100 a second
//   PUT /upload/<name>                      keeps the body, ETag: its MD5 in hex, in quotes
//   GET /upload/<name>                      the stored bytes
package rig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class RigServer {
  static final byte[] H265_MAGIC = "SRXH265\n".getBytes(StandardCharsets.US_ASCII);
  static final byte[] MOTION_MAGIC = "SRXMOT1\n".getBytes(StandardCharsets.US_ASCII);
  static final long TOKEN_LIFE_MS = 30_000;
  static final int KEYFRAME_EVERY = 30;

  private final Map<String, Long> tokens = new ConcurrentHashMap<>();
  private final Map<String, Boolean> streaming = new ConcurrentHashMap<>();
  private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("rig listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts the rig on the loopback address; port 0 takes a free one. */
  public static HttpServer start(int port) throws IOException {
    RigServer rig = new RigServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "rig");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", exchange -> {
      try (exchange) {
        rig.handle(exchange);
      } catch (IOException gone) {
        // The client went away.
      }
    });
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    String method = exchange.getRequestMethod();
    if (path.startsWith("/upload/") && method.equals("PUT")) {
      byte[] body = exchange.getRequestBody().readAllBytes();
      uploads.put(path, body);
      exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
      answer(exchange, 200, new byte[0]);
    } else if (path.startsWith("/upload/") && uploads.containsKey(path)) {
      answer(exchange, 200, uploads.get(path));
    } else if (path.equals("/preview/v1/session") && "transport=h265".equals(query)) {
      String token = UUID.randomUUID().toString();
      tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE_MS);
      answer(exchange, 200, ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/preview/v1/h265") && ("eye=left".equals(query) || "eye=right".equals(query))) {
      String token = exchange.getRequestHeaders().getFirst("X-Preview-Token");
      Long expires = token == null ? null : tokens.get(token);
      if (expires == null || expires < System.currentTimeMillis()) {
        answer(exchange, 401, new byte[0]);
      } else if (streaming.putIfAbsent(query, true) != null) {
        answer(exchange, 503, new byte[0]);
      } else {
        try {
          stream(exchange, H265_MAGIC, 33, RigServer::accessUnit);
        } finally {
          streaming.remove(query);
        }
      }
    } else if (path.equals("/preview/v1/motion")) {
      stream(exchange, MOTION_MAGIC, 10, RigServer::pose);
    } else {
      answer(exchange, 404, new byte[0]);
    }
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) exchange.getResponseBody().write(body);
  }

  interface Payload {
    byte[] make(long sequence, Random random);
  }

  /** MAGIC, then one record every periodMs until the client goes away. */
  private static void stream(HttpExchange exchange, byte[] magic, long periodMs, Payload payload) throws IOException {
    exchange.sendResponseHeaders(200, 0);
    OutputStream out = exchange.getResponseBody();
    out.write(magic);
    Random random = new Random();
    for (long sequence = 1; ; sequence++) {
      byte[] body = payload.make(sequence, random);
      ByteBuffer record = ByteBuffer.allocate(20 + body.length);
      record.putLong(sequence).putLong(System.nanoTime()).putInt(body.length).put(body);
      out.write(record.array());
      out.flush();
      try {
        Thread.sleep(periodMs);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** An H.265 access unit in Annex B form: every 30th VPS, SPS, PPS and an IDR slice, else a TRAIL_R slice. */
  static byte[] accessUnit(long sequence, Random random) {
    ByteBuffer unit = ByteBuffer.allocate(480);
    if ((sequence - 1) % KEYFRAME_EVERY == 0) {
      nal(unit, 32, 20, random); // VPS
      nal(unit, 33, 40, random); // SPS
      nal(unit, 34, 10, random); // PPS
      nal(unit, 19, 300, random); // IDR_W_RADL
    } else {
      nal(unit, 1, 150 + random.nextInt(150), random); // TRAIL_R
    }
    byte[] bytes = new byte[unit.position()];
    unit.flip().get(bytes);
    return bytes;
  }

  /** A start code, the two-byte NAL header, then body bytes that hold no zero, so no start code. */
  private static void nal(ByteBuffer unit, int type, int size, Random random) {
    unit.put(new byte[] {0, 0, 0, 1, (byte) (type << 1), 1});
    for (int i = 0; i < size; i++) unit.put((byte) (1 + random.nextInt(255)));
  }

  /** A pose sample: position x, y, z and orientation as a quaternion w, x, y, z. */
  static byte[] pose(long sequence, Random random) {
    double t = sequence / 100.0;
    ByteBuffer sample = ByteBuffer.allocate(28);
    sample.putFloat((float) Math.sin(t)).putFloat((float) Math.cos(t)).putFloat(1.5f);
    sample.putFloat((float) Math.cos(t / 2)).putFloat(0f).putFloat((float) Math.sin(t / 2)).putFloat(0f);
    return sample.array();
  }

  private static String md5(byte[] body) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
