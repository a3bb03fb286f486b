/*
 * Drives the server calls of GCMIDlet and its MessageThread worker, mostly against a separate
 * server process started once for the class on a free loopback port. Two tests use an in-process
 * HttpServer instead, to send crafted or delayed replies. A proxy MicroEmulator answers
 * getAppProperty from the shared props table. newGame writes the URI and game code into props
 * before each Game is built, so each test sets its own values. Each test ends its worker through
 * destroyApp, or shuts the worker down directly.
 */
package m7;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.*;

/**
 * Runs the jobs of <code>GCMIDlet</code> and <code>MessageThread</code>
 * against the Gamescloud stand-in (stubs/gamescloud), started here on a free
 * loopback port, with a MicroEmulator MIDlet context answering
 * <code>getAppProperty</code> from {@link #props}.
 */
public class GCMIDletTest {

  /**
   * This table is shared by every test; newGame overwrites its two keys before each Game is built.
   */
  static final Hashtable props = new Hashtable();
  static Process stub;
  static String stubUri;

  /** A game as m7.example.ExampleGame: keeps what arrives at rxData. */
  static class Game extends GCMIDlet {
    /**
     * Each reply that reaches rxData is kept here in order; waitForData and the tests read it.
     */
    Vector received = new Vector();
    /**
     * While true, rxData blocks the thread that delivered the reply, which lets a test hold the
     * worker busy.
     */
    boolean hold;

    /**
     * notifyAll wakes waitForData before the hold loop. wait releases the monitor, so release can
     * enter, and an interrupt ends the call early.
     */
    public synchronized void rxData(Hashtable data) {
      received.addElement(data);
      notifyAll();
      while (hold)
        try { wait(); } catch (InterruptedException e) { return; }
    }

    /**
     * This waits up to 10 seconds, in 1-second steps, for the n-th reply. If it never arrives,
     * elementAt throws instead of returning null.
     */
    synchronized Hashtable waitForData(int n) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (received.size() < n && System.currentTimeMillis() < end)
        wait(1000);
      return (Hashtable) received.elementAt(n - 1);
    }

    synchronized void release() {
      hold = false;
      notifyAll();
    }

    /**
     * The worker thread is read from the private messageThread field by reflection, so tests can
     * join it or shut it down.
     */
    MessageThread worker() throws Exception {
      Field f = GCMIDlet.class.getDeclaredField("messageThread");
      f.setAccessible(true);
      return (MessageThread) f.get(this);
    }

    /**
     * This empty override lets Game be instantiated; the tests never pause.
     */
    protected void pauseApp() {
    }
  }

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Any MicroEmulator method other than getAppProperty returns null from this proxy.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
      MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) {
          if ("getAppProperty".equals(method.getName()))
            return props.get(args[0]);
          return null;
        }
      }));
    int port = freePort();
    File java = new File(System.getProperty("java.home"), "bin/java");
    // The java launcher runs the single source file directly and passes the port as its argument;
    // all output goes to the log file.
    ProcessBuilder pb = new ProcessBuilder(java.getPath(), "../stubs/gamescloud/GamescloudStub.java", String.valueOf(port));
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File("target/gamescloud-stub.log"));
    stub = pb.start();
    long end = System.currentTimeMillis() + 60000;
    // The loop polls by connecting every 200 ms. It gives up after 60 seconds, or at once if the
    // process has died.
    while (true) {
      try {
        new Socket("127.0.0.1", port).close();
        break;
      } catch (IOException e) {
        if (System.currentTimeMillis() > end || !stub.isAlive())
          throw new IllegalStateException("stand-in did not start; see target/gamescloud-stub.log");
        Thread.sleep(200);
      }
    }
    stubUri = "http://127.0.0.1:" + port + "/";
  }

  @AfterClass
  public static void stopStandIn() {
    stub.destroy();
  }

  /**
   * Binding port 0 lets the system pick a free port, and closing releases it. The last test relies
   * on nothing listening there afterwards.
   */
  static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** A game of its own code and subscriber identity, in test mode. */
  static Game newGame(String uri, int code, String id) {
    props.put("M7-URI", uri);
    props.put("M7-Game-Code", String.valueOf(code));
    Game game = new Game();
    // Test mode sends tok- and mdn- values built from the id, so each test gets its own player.
    game.setTestMode(true, "tok-" + id, "mdn-" + id);
    return game;
  }

  @Test
  public void startAppTakesNameAndStopAppEndsThread() throws Exception {
    // The first game registers Cy under the sta identity, and the second game reuses that
    // identity.
    Game first = newGame(stubUri, 1, "sta");
    first.createNewUser("Cy", true);
    first.destroyApp(true);

    Game game = newGame(stubUri, 1, "sta");
    game.startApp();
    game.setTestMode(false, null, null);
    assertEquals("Cy", game.getPlayerName(false));  // from the sta reply; getPN would now fail
    MessageThread worker = game.worker();
    // startApp must leave the worker running, and destroyApp must end it within 5 seconds.
    assertTrue(worker.isAlive());
    game.destroyApp(true);
    worker.join(5000);
    assertFalse(worker.isAlive());
  }

  @Test
  public void registrationBeforeAndAfterCreateNewUser() throws Exception {
    Game game = newGame(stubUri, 2, "reg");
    assertFalse(game.isPlayerRegistered());
    try {
      game.getPlayerName(true);
      fail();
    } catch (Exception e) {
      // Server errors surface as exceptions whose message is the code and description joined by a
      // semicolon.
      assertEquals("5012;Player not registered", e.getMessage());
    }
    game.createNewUser("Ann", true);
    assertEquals("Ann", game.getPlayerName(true));
    assertTrue(game.isPlayerRegistered());
    game.destroyApp(true);
  }

  @Test
  public void setTestModeSendsIdentAndMdn() throws Exception {
    Game game = newGame(stubUri, 3, "tm");
    game.createNewUser("Tess", true);
    // Tess is still found with a different token and the same mdn, and also with the right token
    // and no mdn. With test mode off, the not-registered error comes back.
    game.setTestMode(true, "tok-other", "mdn-tm");
    assertEquals("Tess", game.getPlayerName(true));
    game.setTestMode(true, "tok-tm", null);
    assertEquals("Tess", game.getPlayerName(true));
    game.setTestMode(false, null, null);
    try {
      game.getPlayerName(true);
      fail();
    } catch (Exception e) {
      assertEquals("5012;Player not registered", e.getMessage());
    }
    game.destroyApp(true);
  }

  @Test
  public void postScoreFillsLeaderboardAndUserStats() throws Exception {
    Game game = newGame(stubUri, 4, "ptsc");
    game.createNewUser("Pat", true);
    game.startGame();
    Thread.sleep(50);
    game.stopGame();
    Hashtable attributes = new Hashtable();
    attributes.put("level", "3");
    // Three scores are posted: 500 with a level attribute, 900, and 700 with an Integer 2 as the
    // last argument.
    game.postScore("Pat", 500, true, attributes, null);
    game.postScore("Pat", 900, true, null, null);
    game.postScore("Pat", 700, true, null, new Integer(2));

    // This query returns a single row, ranked 2, with score 500 and its level attribute passed
    // through as a string.
    Vector leaders = game.viewLeaderboard(true, null, new Integer(1), new Integer(2), null, null);
    assertEquals(1, leaders.size());
    Hashtable row = (Hashtable) leaders.elementAt(0);
    assertEquals(new Integer(2), row.get("rank"));
    assertEquals(new Long(500), row.get("score"));
    assertEquals("3", row.get("level"));
    // Passing 2 in the second position yields the 700 score as the first row.
    row = (Hashtable) game.viewLeaderboard(true, new Integer(2), null, null, null, null).elementAt(0);
    assertEquals(new Long(700), row.get("score"));

    Hashtable stats = game.viewUserStats(true, null);
    // The stats count two games and a best score of 900.
    assertEquals(new Integer(2), stats.get("games"));
    assertEquals(new Long(900), stats.get("best"));
    assertTrue(((Long) stats.get("played")).longValue() >= 100);  // stopGame - startGame, twice
    game.destroyApp(true);
  }

  @Test
  public void rateAGameHexEscapesCommentAndRepliesWithoutWaitGoToRxData() throws Exception {
    Game game = newGame(stubUri, 5, "rg");
    // With wait false, the call returns true and the reply arrives later through rxData. The &, =
    // and / in the comment must survive the round trip.
    assertTrue(game.rateAGame((short) 4, "Fun & fast = 5/5!", false));
    Hashtable data = game.waitForData(1);
    assertEquals("rg", data.get("methodKey"));
    assertEquals("Fun & fast = 5/5!", data.get("comments"));
    // a character above Latin-1 goes as '?'
    assertTrue(game.rateAGame((short) 5, "Great \u2014 5/5", false));
    assertEquals("Great ? 5/5", game.waitForData(2).get("comments"));
    game.destroyApp(true);
  }

  @Test
  public void recommendThisGame() throws Exception {
    Game game = newGame(stubUri, 6, "rtg");
    assertEquals(new Integer(1), game.recommendThisGame(true).get("recommended"));
    game.destroyApp(true);
  }

  @Test
  public void chargingIsAnsweredUnpaid() throws Exception {
    Game game = newGame(stubUri, 7, "mp");
    assertEquals(2, ((Vector) game.getChargeCodes(true).get("codes")).size());
    assertEquals(Boolean.FALSE, game.charge(1, "0.99", "Extra lives", true).get("paid"));
    assertEquals(Boolean.FALSE, game.checkChargeStatus(1, true).get("paid"));
    game.destroyApp(true);
  }

  @Test
  public void cancelAllMsgDropsQueuedRequests() throws Exception {
    Game game = newGame(stubUri, 8, "cancel");
    // The first reply blocks the worker inside rxData, so the next three requests can only queue.
    game.hold = true;
    game.recommendThisGame(false);
    game.waitForData(1);  // the worker now waits in rxData
    for (int i = 0; i < 3; i++)
      game.recommendThisGame(false);
    game.cancelAllMsg();
    game.release();
    // The server count reaches only 2, so none of the three cancelled requests was sent. A waited
    // reply is returned to the caller, so received still holds only the first.
    assertEquals(new Integer(2), game.recommendThisGame(true).get("recommended"));
    assertEquals(1, game.received.size());
    game.destroyApp(true);
  }

  /** A reply that comes after its caller stopped waiting does not answer the next call. */
  @Test
  public void lateReplyDoesNotAnswerTheNextCall() throws Exception {
    final int[] count = new int[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        int n;
        // The handler numbers each request and holds the first one for up to 10 seconds or until
        // notified, so the first reply carries 1 and the second carries 2.
        synchronized (count) {
          n = ++count[0];
          count.notifyAll();
          if (n == 1)
            try { count.wait(10000); } catch (InterruptedException e) { }
        }
        byte[] body = ("message\nmethodKey=rtg\nrecommended:I=" + n + "\n").getBytes("ISO-8859-1");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
      }
    });
    server.start();
    final Game game = newGame("http://127.0.0.1:" + server.getAddress().getPort() + "/", 10, "late");
    try {
      Thread first = new Thread() {
        public void run() {
          try { game.recommendThisGame(true); } catch (Exception e) { }
        }
      };
      first.start();
      // This waits until the first request has reached the handler before interrupting its caller.
      synchronized (count) {
        while (count[0] == 0)
          count.wait();
      }
      first.interrupt();  // the first caller gives up while its reply is on the way
      first.join(5000);
      new Thread() {
        public void run() {
          try { Thread.sleep(500); } catch (InterruptedException e) { }
          synchronized (count) { count.notifyAll(); }  // the first reply comes during the next call
        }
      }.start();
      // The second call must return its own count, 2, rather than the late reply carrying 1.
      assertEquals(new Integer(2), game.recommendThisGame(true).get("recommended"));
    } finally {
      // destroyApp is never called here, so the worker is shut down directly.
      game.worker().shutdown();
      server.stop(0);
    }
  }

  /** Server error replies, malformed replies and an unreachable server. */
  @Test
  public void badRepliesAndUnreachableServer() throws Exception {
    final String[] reply = new String[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        byte[] body = reply[0].getBytes("ISO-8859-1");
        // A reply text starting with 500 is sent with HTTP status 500, and every other reply with
        // status 200.
        ex.sendResponseHeaders(reply[0].startsWith("500") ? 500 : 200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
      }
    });
    server.start();
    // Each pair is a reply body and the exception message it must cause: a server error, a missing
    // body, an unknown message type, lines without a value, a missing methodKey, an unclosed
    // group, and an HTTP error.
    String[][] cases = {
      { "error\nmethodKey=rtg\ncode=5003\ndescription=Game closed\n", "5003;Game closed" },
      { "message", "2002;Response not formatted properly." },
      { "error\nmethodKey=rtg\n", "2002;Unrecognized error from server." },
      { "hello\nmethodKey=rtg\n", "2003;Unknown server message." },
      { "message\nmethodKey=rtg\nno value\n", "2014;malformed message" },
      { "message\nname=x\n", "2014;malformed message" },
      { "message\nmethodKey=rtg\nleaders(\nname=x\n", "2014;malformed message" },
      { "500 broken", "500;500 Internal Server Error" },
    };
    Game game = newGame("http://127.0.0.1:" + server.getAddress().getPort() + "/", 9, "bad");
    try {
      for (int i = 0; i < cases.length; i++) {
        reply[0] = cases[i][0];
        try {
          game.recommendThisGame(true);
          fail(cases[i][0]);
        } catch (Exception e) {
          assertEquals(cases[i][1], e.getMessage());
        }
      }
    } finally {
      game.worker().shutdown();
      server.stop(0);
    }

    // freePort returns a port that was released at once, so nothing is listening there and the
    // connection is refused.
    game = newGame("http://127.0.0.1:" + freePort() + "/", 9, "bad");
    try {
      game.recommendThisGame(true);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("2012;java.net.ConnectException"));
    }
    game.worker().shutdown();
  }
}
