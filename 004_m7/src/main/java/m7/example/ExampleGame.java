/*
 * Drives GCMIDlet through a fixed script inside startApp: it prints the server address and game
 * code, turns on test mode, runs nineteen numbered jobs in order, each printing what its call
 * returns, then ends the MIDlet itself.
 */
package m7.example;

import java.util.Hashtable;

import javax.microedition.midlet.MIDletStateChangeException;

import m7.GCMIDlet;

/**
 * An example game using Gamescloud: it calls each job of
 * <code>GCMIDlet</code> once and prints what comes back.
 */
public class ExampleGame extends GCMIDlet {

  /**
   * Prints the responses of the requests that do not wait.
   * @param data the server response or an error description.
   */
  public void rxData(Hashtable data) {
    System.out.println("rxData: " + data);
  }

  protected void startApp() throws MIDletStateChangeException {
    super.startApp();
    System.out.println("startApp: sta sent");
    try {
      System.out.println("getGCURI: " + getGCURI());
      System.out.println("getGameCode: " + getGameCode());
      // Test mode is set in the same try as the two getters, so if either throws it stays off
      // while the jobs below still run.
      setTestMode(true, "tok-1", "5550001");
    } catch(Exception e) {
      System.out.println("failed: " + e.getMessage());
    }
    // The bound 19 matches cases 0 - 18 of runJob; each job has its own try, so a failure is
    // printed and the next job still runs.
    for(int job = 0; job < 19; job++) {
      try {
        runJob(job);
      } catch(Exception e) {
        System.out.println("job " + job + " failed: " + e.getMessage());
      }
    }
    // The MIDlet ends itself once every job has returned, whether or not any failed.
    destroyApp(true);
    System.out.println("destroyApp: done");
    notifyDestroyed();
  }

  /**
   * Calls one job and prints its result.
   */
  private void runJob(int job) throws Exception {
    switch(job) {
      // Jobs 0 - 4 check registration and the name before and after creating a user, so the output
      // shows the change.
      case 0: System.out.println("isPlayerRegistered: " + isPlayerRegistered()); break;
      case 1: System.out.println("getPlayerName: " + getPlayerName(true)); break;
      case 2: createNewUser("Ann", true); System.out.println("createNewUser: Ann"); break;
      case 3: System.out.println("getPlayerName: " + getPlayerName(true)); break;
      case 4: System.out.println("isPlayerRegistered: " + isPlayerRegistered()); break;
      // The sleep blocks the startApp thread for 1.5 seconds between start and stop.
      case 5: startGame(); Thread.sleep(1500); stopGame(); System.out.println("startGame/stopGame: done"); break;
      case 6:
        Hashtable attributes = new Hashtable();
        attributes.put("level", "3");
        System.out.println("postScore: " + postScore("Ann", 1200, true, attributes, null));
        break;
      case 7: System.out.println("postScore sub-game 2: " + postScore("Ann", 300, true, null, new Integer(2))); break;
      // Same call as job 6 but with the wait flag false, no attributes and no sub-game.
      case 8: System.out.println("postScore (no wait): " + postScore("Ann", 800, false, null, null)); break;
      case 9: System.out.println("viewLeaderboard: " + viewLeaderboard(true, null, new Integer(2), new Integer(1), null, null)); break;
      case 10: System.out.println("viewLeaderboard sub-game 2: " + viewLeaderboard(true, new Integer(2), null, null, null, null)); break;
      case 11: System.out.println("viewUserStats: " + viewUserStats(true, null)); break;
      case 12: System.out.println("rateAGame: " + rateAGame((short)4, "Fun & fast = 5/5!", true)); break;
      case 13: System.out.println("recommendThisGame: " + recommendThisGame(true)); break;
      case 14: System.out.println("getChargeCodes: " + getChargeCodes(true)); break;
      case 15: System.out.println("charge: " + charge(1, "0.99", "Extra lives", true)); break;
      case 16: System.out.println("checkChargeStatus: " + checkChargeStatus(1, true)); break;
      case 17:
        for(int i = 0; i < 3; i++)
          recommendThisGame(false);
        // Runs right after the three calls made with the wait flag false.
        cancelAllMsg();
        System.out.println("cancelAllMsg: 3 queued recommendThisGame(false) cancelled");
        break;
      case 18: cancel(); System.out.println("cancel: done"); break;
    }
  }

  protected void pauseApp() {
  }
}
