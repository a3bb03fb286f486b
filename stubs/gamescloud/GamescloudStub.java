/*
 * GamescloudStub: a STAND-IN for the Gamescloud server, not the real thing.
 *
 * It lets m7.GCMIDlet (module 004_m7) be run and tested on this machine. It
 * knows nothing of the real Gamescloud beyond what GCMIDlet sends and what
 * m7.MessageThread reads back: it answers each message id posted to
 * http://127.0.0.1:PORT/glapi/<id> (sta, spa, getPN, cnu, rtg, rg, stg, spg,
 * ptsc, vt10, vus) and http://127.0.0.1:PORT/mpapi/<id> (gcc, charge, ccs)
 * in the text format MessageThread.parseResponse reads: a first line
 * "message" or "error", then name=value lines (methodKey always there, typed
 * names such as score:J, lists such as "leaders(" ... ")").
 *
 * Everything is kept in memory and built from the requests: users made by
 * cnu (tied to the x-pcs-mdn header and the ident parameter of the request),
 * scores posted by ptsc (leaderboards and user stats), ratings sent by rg.
 * Charging is a billing stand-in: it answers unpaid, so a charge never
 * completes and ccs never reports one as paid.
 *
 * Run (Java 17 single-file launch):
 *   java stubs/gamescloud/GamescloudStub.java PORT [cut]
 * With "cut" every reply loses its last line end (a reply cut short), which
 * GCMIDlet reports as a malformed message (2014).
 * Each request is logged to stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamescloudStub implements HttpHandler {

  static final List<String> GAME_IDS = Arrays.asList("sta", "spa", "getPN", "cnu", "rtg", "rg", "stg", "spg", "ptsc", "vt10", "vus");
  static final List<String> CHARGING_IDS = Arrays.asList("gcc", "charge", "ccs");
  /** Request parameters that are not extra score attributes. */
  static final List<String> PTSC_PARAMS = Arrays.asList("code", "altName", "b", "e", "score", "sgcode", "ident", "class", "v");

  private final Map<String, String> users = new HashMap<String, String>();        // "mdn:x" / "ident:x" -> name
  private final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
  private final List<Map<String, String>> ratings = new ArrayList<Map<String, String>>();
  private final Map<String, Integer> recommendations = new HashMap<String, Integer>();
  private final Map<String, Map<String, String>> charges = new HashMap<String, Map<String, String>>();
  private final boolean cut;

  GamescloudStub(boolean cut) {
    this.cut = cut;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    boolean cut = args.length > 1 && "cut".equals(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new GamescloudStub(cut));
    server.start();
    System.out.println("Gamescloud stand-in listening on http://127.0.0.1:" + port + "/" + (cut ? " (replies cut short)" : ""));
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String body = read(ex.getRequestBody());
    String mdn = ex.getRequestHeaders().getFirst("x-pcs-mdn");
    Map<String, String> p = parseForm(body);
    System.out.println("POST " + path + " x-pcs-mdn=" + mdn + " body=" + body);

    int slash = path.lastIndexOf('/');
    String api = path.substring(0, slash);
    String id = path.substring(slash + 1);
    String reply = null;
    synchronized (this) {
      if ("/glapi".equals(api) && GAME_IDS.contains(id))
        reply = game(id, p, mdn);
      else if ("/mpapi".equals(api) && CHARGING_IDS.contains(id))
        reply = charging(id, p, mdn);
    }
    int status = 200;
    if (reply == null) {
      status = 404;
      reply = "no such message id: " + path + "\n";
    }
    else if (cut)
      reply = reply.substring(0, reply.length() - 1);
    System.out.println("  -> " + reply.replace("\n", "\\n"));
    byte[] out = reply.getBytes("ISO-8859-1");
    ex.getResponseHeaders().set("Content-Type", "text/plain");
    ex.sendResponseHeaders(status, out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  // The game API

  private String game(String id, Map<String, String> p, String mdn) {
    String code = p.get("code");
    String user = user(p, mdn);
    Reply r = new Reply(id);
    if ("sta".equals(id)) {
      if (user != null)
        r.put("name", user);
    }
    else if ("getPN".equals(id)) {
      if (user == null)
        return Reply.error(id, "5012", "Player not registered");
      r.put("name", user);
    }
    else if ("cnu".equals(id)) {
      if (mdn == null && p.get("ident") == null)
        return Reply.error(id, "5011", "No subscriber identity (x-pcs-mdn or ident)");
      String name = p.get("name");
      if (mdn != null)
        users.put("mdn:" + mdn, name);
      if (p.get("ident") != null)
        users.put("ident:" + p.get("ident"), name);
      r.put("name", name);
    }
    else if ("rtg".equals(id)) {
      Integer n = recommendations.get(code);
      n = Integer.valueOf(n == null ? 1 : n.intValue() + 1);
      recommendations.put(code, n);
      r.put("recommended:I", n.toString());
    }
    else if ("rg".equals(id)) {
      Map<String, String> rating = new HashMap<String, String>();
      rating.put("code", code);
      rating.put("rating", p.get("rating"));
      rating.put("comments", p.get("comments"));
      ratings.add(rating);
      int n = 0;
      for (Map<String, String> each : ratings)
        if (each.get("code").equals(code))
          n++;
      r.put("ratings:I", String.valueOf(n));
      r.put("comments", p.get("comments"));
    }
    else if ("ptsc".equals(id)) {
      Map<String, String> row = new LinkedHashMap<String, String>();
      row.put("seq", String.valueOf(scores.size()));  // keeps equal posts apart
      row.put("code", code);
      row.put("sgcode", p.containsKey("sgcode") ? p.get("sgcode") : "");
      row.put("user", user == null ? "" : user);
      row.put("name", p.get("altName") != null ? p.get("altName") : user);
      row.put("score", p.get("score"));
      row.put("b", p.get("b"));
      row.put("e", p.get("e"));
      for (Map.Entry<String, String> each : p.entrySet())
        if (!PTSC_PARAMS.contains(each.getKey()))
          row.put("attr." + each.getKey(), each.getValue());
      scores.add(row);
      r.put("rank:I", String.valueOf(board(code, row.get("sgcode")).indexOf(row) + 1));
    }
    else if ("vt10".equals(id)) {
      List<Map<String, String>> board = board(code, p.containsKey("sgcode") ? p.get("sgcode") : "");
      int start = p.containsKey("startV") ? Integer.parseInt(p.get("startV")) : 1;
      int range = p.containsKey("range") ? Integer.parseInt(p.get("range")) : 10;
      r.put("total:I", String.valueOf(board.size()));
      r.list("leaders");
      for (int i = Math.max(start, 1) - 1; i < board.size() && i < start - 1 + range; i++) {
        Map<String, String> row = board.get(i);
        r.element();
        r.put("rank:I", String.valueOf(i + 1));
        r.put("name", row.get("name"));
        r.put("score:J", row.get("score"));
        for (Map.Entry<String, String> each : row.entrySet())
          if (each.getKey().startsWith("attr."))
            r.put(each.getKey().substring(5), each.getValue());
      }
      r.end();
    }
    else if ("vus".equals(id)) {
      if (user == null)
        return Reply.error(id, "5012", "Player not registered");
      List<Map<String, String>> board = board(code, p.containsKey("sgcode") ? p.get("sgcode") : "");
      int games = 0;
      int rank = 0;
      long best = 0;
      long last = 0;
      long played = 0;
      for (Map<String, String> row : scores)
        if (board.contains(row) && user.equals(row.get("user"))) {
          long score = Long.parseLong(row.get("score"));
          long b = Long.parseLong(row.get("b"));
          long e = Long.parseLong(row.get("e"));
          if (games == 0 || score > best)
            best = score;
          if (rank == 0 || board.indexOf(row) + 1 < rank)
            rank = board.indexOf(row) + 1;
          last = score;
          if (b > 0 && e >= b)
            played += e - b;
          games++;
        }
      r.put("name", user);
      r.put("games:I", String.valueOf(games));
      r.put("best:J", String.valueOf(best));
      r.put("last:J", String.valueOf(last));
      r.put("played:J", String.valueOf(played));
      r.put("rank:I", String.valueOf(rank));
    }
    // stg, spg, spa: nothing kept, just acknowledged
    return r.toString();
  }

  /** The scores of one leaderboard, best first. */
  private List<Map<String, String>> board(String code, String sgcode) {
    List<Map<String, String>> board = new ArrayList<Map<String, String>>();
    for (Map<String, String> row : scores)
      if (row.get("code").equals(code) && row.get("sgcode").equals(sgcode))
        board.add(row);
    Collections.sort(board, new Comparator<Map<String, String>>() {
      public int compare(Map<String, String> a, Map<String, String> b) {
        return Long.compare(Long.parseLong(b.get("score")), Long.parseLong(a.get("score")));
      }
    });
    return board;
  }

  /** The name of the user tied to the request's x-pcs-mdn header or ident parameter. */
  private String user(Map<String, String> p, String mdn) {
    if (mdn != null && users.containsKey("mdn:" + mdn))
      return users.get("mdn:" + mdn);
    if (p.get("ident") != null)
      return users.get("ident:" + p.get("ident"));
    return null;
  }

  // The charging API: answers unpaid, always.

  private String charging(String id, Map<String, String> p, String mdn) {
    String key = p.get("code") + "/" + p.get("ccode");
    Reply r = new Reply(id);
    if ("gcc".equals(id)) {
      r.list("codes");
      r.element();
      r.put("ccode:I", "1");
      r.put("price", "0.99");
      r.put("label", "Extra lives");
      r.element();
      r.put("ccode:I", "2");
      r.put("price", "1.99");
      r.put("label", "Level pack");
      r.end();
    }
    else if ("charge".equals(id)) {
      Map<String, String> charge = new HashMap<String, String>(p);
      charge.put("user", String.valueOf(user(p, mdn)));
      charges.put(key, charge);
      r.put("ccode:I", p.get("ccode"));
      r.put("status", "unpaid");
      r.put("paid:Z", "false");
    }
    else if ("ccs".equals(id)) {
      r.put("ccode:I", p.get("ccode"));
      r.put("status", charges.containsKey(key) ? "unpaid" : "none");
      r.put("paid:Z", "false");
    }
    return r.toString();
  }

  // Request and reply text

  /** A reply in the format MessageThread.parseResponse reads. */
  static class Reply {
    private final StringBuilder text = new StringBuilder();
    private boolean firstElement;

    Reply(String methodKey) {
      text.append("message\n");
      put("methodKey", methodKey);
    }

    static String error(String methodKey, String code, String description) {
      Reply r = new Reply(methodKey);
      r.text.replace(0, "message".length(), "error");
      r.put("code", code);
      r.put("description", description);
      return r.toString();
    }

    /** A name=value line; line ends in the value go on lines that start with a space. */
    void put(String name, String value) {
      text.append(name).append('=').append(String.valueOf(value).replace("\n", "\n ")).append('\n');
    }

    void list(String name) {
      text.append(name).append("(\n");
      firstElement = true;
    }

    void element() {
      if (!firstElement)
        text.append(",\n");
      firstElement = false;
    }

    void end() {
      text.append(")\n");
    }

    public String toString() {
      return text.toString();
    }
  }

  /** Splits a form body; %xx escapes are decoded, everything else is kept as sent. */
  static Map<String, String> parseForm(String body) {
    Map<String, String> p = new LinkedHashMap<String, String>();
    if (body.length() == 0)
      return p;
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq < 0)
        p.put(decode(pair), "");
      else
        p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
    }
    return p;
  }

  static String decode(String s) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
        out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
        out.append(c);
    }
    return out.toString();
  }

  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1)
      out.write(buf, 0, n);
    return new String(out.toByteArray(), "ISO-8859-1");
  }
}
