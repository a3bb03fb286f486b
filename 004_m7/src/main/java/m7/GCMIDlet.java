package m7;

import com.zenvario.util.Muglet;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base class for games using Gamescloud.
 */
public abstract class GCMIDlet extends MIDlet {

  // Variables

  private String playerName;
  private boolean playerRegChecked = false;
  private boolean appStarted = false;
  private String gameApiUrl;
  private MessageThread messageThread;
  private Date startTime = null;
  private Date endTime = null;

  /**
   * If true, debug info is printed to stdout.
   */
  boolean debug = false;

  /**
   * The <code>cnu</code> Create New User message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_CREATE_NEW_USER = "cnu";

  /**
   * The <code>getPN</code> Get Player Name message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_GET_PLAYER_NAME = "getPN";

  /**
   * The <code>sta</code> Start Application message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_START_APP = "sta";

  /**
   * The <code>spa</code> Stop Application message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_STOP_APP = "spa";

  /**
   * The <code>rg</code> Rate A Game message id. This is used internally by the
   * <code>GCMIDlet</code> class.
   */
  public static final String METHOD_RATING_GAME = "rg";

  /**
   * The <code>rtg</code> Recommend This Game message id. This is used
   * internally by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_RECOMMEND_THIS_GAME = "rtg";

  /**
   * The <code>gcc</code> Get Charge Codes message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_GET_CHARGE_CODES = "gcc";

  /**
   * The <code>charge</code> Charge For Item message id. This is used
   * internally by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_CHARGE = "charge";

  /**
   * The <code>ccs</code> Check Charge Status message id. This is used
   * internally by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_CHECK_CHARGE_STATUS = "ccs";

  /**
   * The <code>stg</code> Start Game message id.
   */
  public static final String METHOD_START_GAME = "stg";

  /**
   * The <code>spg</code> Stop Game message id.
   */
  public static final String METHOD_STOP_GAME = "spg";

  /**
   * The <code>ptsc</code> Post Score message id. This is used internally by
   * the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_POST_SCORE = "ptsc";

  /**
   * The <code>vt10</code> View Top 10 Players message id. This is used
   * internally by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_VIEW_LEADERBOARD = "vt10";

  /**
   * The <code>vus</code> View User Stats message id. This is used internally
   * by the <code>GCMIDlet</code> class.
   */
  public static final String METHOD_VIEW_USER_STATS = "vus";

  /**
   * The <code>error</code> message type.
   */
  public static final String MSGTYPE_ERROR = "error";

  /**
   * The <code>message</code> message type.
   */
  public static final String MSGTYPE_MESSAGE = "message";

  // Constructors

  /**
   * Instantiates the <code>GCMIDlet</code> Class.
   */
  public GCMIDlet() {
      // The worker thread starts before the fields below are set, so a request sent from a
      // subclass constructor can reach the queue before gameApiUrl exists.
      messageThread = new MessageThread(this);
      messageThread.start();
      playerName = parsePcsName();
      // With M7-URI "base/" and no M7-API, gameApiUrl is "base/glapi", and sendRequest then
      // targets "base/glapi/sta" and so on. The property is not given a separator, so M7-URI must
      // end with one.
      gameApiUrl = getAppProperty("M7-URI") + ((getAppProperty("M7-API") != null) ? getAppProperty("M7-API") : "glapi");
      // The charging calls use their own base URL, built the same way: "base/" plus the MP-API
      // property, or "mpapi" when it is absent.
      mpApiUrl = getAppProperty("M7-URI") + ((getAppProperty("MP-API") != null) ? getAppProperty("MP-API") : "mpapi");
  }

  // Public instance methods

  /**
   * Callback that receives the responses of requests sent without waiting
   * for them. The <code>MessageThread</code> worker thread calls this method,
   * passing a Hashtable that contains the server response or an error
   * description. This method <b>must</b> be implemented by all derived classes.
   * <h3>Dependencies</h3>
   * <table border="1">
   *  <tr BGCOLOR=#CCCCFF>
   *   <td>Class</td>
   *   <td>Methods</td>
   *  </tr>
   *  <tr>
   *   <td><a href="MessageThread.html">MessageThread</a></td>
   *   <td>run</td>
   *  </tr>
   * </table>
   * <br/>
   * @param data A Hashtable filled with the response data from the server.
   */
  public abstract void rxData(Hashtable data);

  /**
   * CALLED BY THE J2ME RUNTIME ONLY; DO NOT CALL THIS METHOD.
   * Sends the start application message once and takes the player name from
   * the response if none is known yet.
   * @throws MIDletStateChangeException this exception is thrown if there is a
   * problem with the state transition.
   */
  protected void startApp() throws MIDletStateChangeException {
    if(debug)
      System.out.println("GCMIDlet.startApp() called....");
    // The runtime may call startApp again after a pause, so the start message is sent only on the
    // first call.
    if(appStarted)
        return;
    // The flag is set before the request, so a failed start message is not retried on a later
    // resume.
    appStarted = true;
    try {
      Hashtable m;
      // This blocks the runtime's thread for up to 30 seconds, the limit set in
      // MessageThread.request.
      m = sendRequest(METHOD_START_APP, "code=" + getAppProperty("M7-Game-Code"), true);

      // Take the player name from the response if none is known yet.
      if(m != null)
        if(playerName == null)
          playerName = (String)m.get("name");

      if(debug)
        System.out.println("GCMIDlet.startApp() sendMessage done");
    }
    catch(Exception _ex) {
      if(debug) {
        System.out.println("GCMIDlet.startApp() EXCEPTION");
        _ex.printStackTrace();
      }
      // Failures reach here as "code;description" messages. The numeric prefix is compared with
      // 5012.
      String msg = _ex.getMessage();
      int i = msg.indexOf(";");
      if(i != -1) {
        if(Integer.parseInt(msg.substring(0, i)) == 5012) {
          // After error 5012, isPlayerRegistered stops asking the server and reports false while
          // no name is known.
          playerRegChecked = true;
          if(debug)
            System.out.println("playerRegChecked: " + playerRegChecked);
        }
      }
    }
  }

  /**
   * CALLED BY THE J2ME RUNTIME ONLY; DO NOT CALL THIS METHOD.
   * Sends the stop application message and shuts down the message thread.
   * @param flag force this MIDlet to terminate.
   * @exception MIDletStateChangeException this exception is thrown if there is a
   * problem with the state transition.
   */
  protected void destroyApp(boolean flag) throws MIDletStateChangeException {
    try {
      // The stop message is sent and waited for before the worker shuts down. shutdown clears the
      // queue and ends the run loop, so in the reverse order the message would never be sent.
      sendRequest(METHOD_STOP_APP, "code=" + getGameCode(), true);
      stopConnection();
    }
    catch(Exception _ex) {
      _ex.printStackTrace();
    }
  }

  /**
   * Set the test mode to on or off. When test mode is on, debugging info is
   * printed, the given ident is sent with every request and the given MIN is
   * sent in the <code>x-pcs-mdn</code> header. When test mode is off, both
   * are cleared.
   * <h3>Dependencies</h3>
   * <table border="1">
   *  <tr BGCOLOR=#CCCCFF>
   *   <td>Class</td>
   *   <td>Methods</td>
   *  </tr>
   *  <tr>
   *   <td><a href="MessageThread.html">MessageThread</a></td>
   *   <td>setIdent</td>
   *  </tr>
   *  <tr>
   *   <td><a href="MessageThread.html">MessageThread</a></td>
   *   <td>setMdn</td>
   *  </tr>
   * </table>
   * <br/>
   * @param testMode when true, test mode is on.
   * @param testIdent The test Token.
   * @param testMin The test MIN or MDN.
   */
  public void setTestMode(boolean testMode, String testIdent, String testMin) {
	// debug only controls this class's output. MessageThread logs whenever its ident is non-null.
	debug = testMode;
	
	if (testMode)
	{
        System.out.println("setTestMode: setting ident to "+testIdent);
        System.out.println("setTestMode: setting min to "+testMin);
        // A non-null ident also turns on MessageThread's console logging and is added to every
        // request body.
        messageThread.setIdent(testIdent);
        messageThread.setMdn(testMin);
	}
        else
	{
		  messageThread.setIdent(null);
		  messageThread.setMdn(null);
	}
    return;
  }

  // Private static methods

  /**
   * This method parses the PCS name from the Muglet URI.
   * @return The PCS Name parsed from the URI string, or null if the URI
   * could not be read.
   */
  private static String parsePcsName() {
    String pcsName = null;
    try
    {
      // parse pcsname from muglet uri
      String uri = Muglet.getMuglet().getURI();
      // indexOf returns -1 when the key is absent, and -1 + 9 is 8. So start == 8 means "no
      // pcs_name". With "...?a=1&pcs_name=abc&x=2" the result is "abc".
      int start = uri.indexOf("pcs_name=") + 9;
      if(start == 8)
        return null;
      int end = uri.indexOf("&", start);
      if(end == -1)
        end = uri.length();
      // The value is taken as is, with no URL decoding.
      pcsName = uri.substring(start, end);
    }
    catch(Exception e){}

    // Any failure reading the Muglet URI leaves the name null.
    return pcsName;
  }

  // Public instance methods

  /**
   * Returns true if the player name is known, asking the server for it if
   * it is not known yet.
   * @return <code>true</code> if the player is registered, otherwise
   * <code>false</code>.
   * <h3>Dependencies</h3>
   * <table border="1">
   *  <tr BGCOLOR=#CCCCFF>
   *   <td>Class</td>
   *   <td>Methods</td>
   *  </tr>
   *  <tr>
   *   <td><a href="GCMIDlet.html">GCMIDlet</a></td>
   *   <td>getPlayerName</td>
   *  </tr>
   * </table>
   * <br/>
   */
  public boolean isPlayerRegistered() throws Exception {
    if(debug)
      System.out.println("isPlayerRegistered() called...");
    // The server is asked only while no name is known and error 5012 has not been seen in
    // startApp.
    if(playerName == null && !playerRegChecked) {
      try {
        getPlayerName(true);
      }
      catch(Exception e) {
        if(debug)
          System.out.println("GCMIDlet.isPlayerRegistered EXCEPTION..." + e.getMessage());
        String msg = e.getMessage();
        int i = msg.indexOf(";");
        // Only error 5012 is absorbed here, and the method then returns false. Every other
        // failure, including a non-numeric code, reaches the caller.
        if(i == -1 || Integer.parseInt(msg.substring(0, i)) != 5012)
          throw e;
      }
    }

    if(playerName != null)
      return true;
    else
      return false;
  }

  /**
   * Returns the player's name. If <code>waitForServer</code> is true or no
   * name is known yet, the name is requested from the server and this call
   * blocks until the server responds.
   * @return String The player's name, or null if it is not known.
   */
  public String getPlayerName(boolean waitForServer) throws Exception {
    if(debug)
      System.out.println("GCMIDlet.getPlayerName() called");
    // A null name forces a blocking server call even when waitForServer is false.
    if(waitForServer || playerName == null) {

      Hashtable result = sendRequest(METHOD_GET_PLAYER_NAME, "", true);

      if(debug)
        System.out.println("getPlayerName() result: " + result);
      // A response without "name" sets playerName back to null.
      if(result != null)
        playerName = (String)result.get("name");
    }
    return playerName;
  }

  /**
   * The <code>createNewUser</code> method asks the server to create a new
   * user with the given name.
   * @param alt_name the new username.
   * @param waitForResponse if true, this call blocks until a reply is
   * received from the server.
   * @exception Exception if the request fails or the server returns an error.
   */
  public void createNewUser(String alt_name, boolean waitForResponse)
    throws Exception {

    // The name is sent unescaped, so it must already be form-encoded.
    sendRequest(METHOD_CREATE_NEW_USER, "name=" + alt_name, waitForResponse);
  }

  /**
   * The <code>recommendThisGame</code> method sends the recommend this game
   * message to the server.
   * @param waitForResponse if true, this call blocks until a reply is
   * received from the server.
   * @return Hashtable A Hashtable containing the result data received from the
   * server, or null if the call does not wait for the response.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable recommendThisGame(boolean waitForResponse)
    throws Exception {

    return sendRequest(METHOD_RECOMMEND_THIS_GAME, "code=" + getGameCode(), waitForResponse);
  }

  /**
   * The <code>postScore</code> method posts a score to the server, together
   * with the times recorded by <code>startGame</code> and
   * <code>stopGame</code>.
   * @param altName the player's name to post the score under.
   * @param customScore the score.
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it; otherwise the reply is passed to
   * <code>rxData</code>.
   * @param sentAttributes extra fields to post, or null.
   * @param subGameCode identifies a given subgame to post against, or null.
   * @return Hashtable a hashtable containing the returned info, or null if the
   * call does not wait for the response.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable postScore(String altName, long customScore, boolean asynch,
    Hashtable sentAttributes, Integer subGameCode) throws Exception {

    StringBuffer params = new StringBuffer();
    params.append("code=" + getGameCode());
    // 0 is sent for a time whose startGame or stopGame was never called. Otherwise the value is
    // milliseconds since the epoch.
    params.append("&altName=" + altName + "&b=" + (startTime != null ? startTime.getTime() : 0) + "&e=" + (endTime != null ? endTime.getTime() : 0) + "&score=" + customScore);
    if(sentAttributes != null) {
      Enumeration it = sentAttributes.keys();
      // Hashtable key order is unspecified, so the extra fields can appear in any order. Every
      // value must be a String, or the cast throws.
      while(it.hasMoreElements()) {
        String key = (String)it.nextElement();
        params.append("&" + key + "=" + (String)sentAttributes.get(key));
      }
    }

    if(subGameCode != null)
      params.append("&sgcode=" + subGameCode);

    // The flag is passed as waitForResponse, so true blocks and returns the reply, and false
    // routes it to rxData.
    return sendRequest(METHOD_POST_SCORE, params.toString(), asynch);
  }

  /**
   * The <code>viewLeaderboard</code> method requests the leaderboard from the
   * server. Each parameter that is null is left out of the request.
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it; otherwise the reply is passed to
   * <code>rxData</code>.
   * @param subGameCode Identifies a subgame to retrieve the leaderboard for.
   * @param range The number of rows to return.
   * @param startValue The starting leaderboard position.
   * @param filter The criteria used to filter returned rows.
   * @param timeFilter The time filter.
   * @return scores the "leaders" vector of the response, or null if the call
   * does not wait for the response.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Vector viewLeaderboard(boolean asynch, Integer subGameCode, Integer range, Integer startValue, Integer filter, Integer timeFilter)
    throws Exception {
    Hashtable result = sendRequest(METHOD_VIEW_LEADERBOARD, "code=" + getGameCode()
      + ((subGameCode != null) ? "&sgcode=" + subGameCode : "")
      + ((range != null) ? "&range=" + range : "")
      + ((startValue != null) ? "&startV=" + startValue : "")
      + ((filter != null) ? "&filter=" + filter : "")
      + ((timeFilter != null) ? "&time=" + timeFilter : ""), asynch);
    // When the call did not wait, the result is null and so is the returned vector.
    return createScoresVector(result);
  }

  /**
   * Factory method that takes the "leaders" vector out of the response data
   * from the server.
   * <h3>Dependencies</h3>
   * <table border="1">
   *  <tr BGCOLOR=#CCCCFF>
   *   <td>Class</td>
   *   <td>Methods</td>
   *  </tr>
   *  <tr>
   *   <td><a href="GCMIDlet.html">GCMIDlet</a></td>
   *   <td>viewLeaderboard</td>
   *  </tr>
   * </table>
   * <br/>
   * @return Vector the "leaders" vector, or null if there is no response data.
   */
  protected Vector createScoresVector(Hashtable rcvData) {
    if(rcvData == null)
      return null;
    Vector scores = (Vector)rcvData.get("leaders");
    return scores;
  }

  /**
   * The <code>viewUserStats</code> method requests the user's game stats
   * from the server.
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it; otherwise the reply is passed to
   * <code>rxData</code>.
   * @param subGameCode Identifies a subgame to retrieve the stats for, or null.
   * @return userStats the server response, or null if the call does not wait
   * for the response.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable viewUserStats(boolean asynch, Integer subGameCode)
    throws Exception {
    return sendRequest(METHOD_VIEW_USER_STATS, "code=" + getGameCode() + ((subGameCode != null) ? "&sgcode=" + subGameCode : ""), asynch);
  }

  /**
   * The <code>rateAGame</code> method sends a rating and comments for the
   * game. Every character of the comments other than letters and digits is
   * sent as a <code>%xx</code> hex escape.
   * @param rating A numeric value that indicates the user's opinion of the game.
   * @param comments User comments about the game.
   * @param asynch if true, this call blocks until a reply is received from
   * the server.
   * @return always <code>true</code>.
   * @exception Exception if the request fails or the server returns an error.
   */
  public boolean rateAGame(short rating, String comments, boolean asynch)
    throws Exception {
    
    // Letters and digits pass through unchanged. Other characters up to 0xFF become "%" plus two
    // lowercase hex digits, so a space gives "%20" and a comma gives "%2c". Characters above 0xFF
    // become "%3f".
    String tmp = "";
    char[] xdigit = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    char c;
    for (int i=0; i < comments.length(); i++)
    {
      c = comments.charAt(i);
      if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) {
        tmp += c;
      } else if (c > 0xFF) {
        tmp += "%3f";
      } else {
        // c is at most 0xFF here, so c >> 4 and c & 0x0F both stay within 0..15, the bounds of
        // xdigit.
        tmp += "%" + xdigit[c >> 4] + xdigit[c & 0x0F];
      }
    }
    System.out.println("hex encoded comment: "+tmp);
    // The server reply is discarded, and the method returns true whenever sendRequest does not
    // throw.
    sendRequest(METHOD_RATING_GAME, "code=" + getGameCode() + "&rating=" + rating + "&comments=" + tmp, asynch);
    return true;
  }

  /**
   * The <code>getChargeCodes</code> method retrieves the charge codes
   * of items for sale.
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it.
   * @return A Hashtable object that contains the response
   * data parsed from the API network layer, or null if the call does not wait.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable getChargeCodes(boolean asynch)
    throws Exception {
    
    return sendMpRequest(METHOD_GET_CHARGE_CODES, "code=" + getGameCode(), asynch);
  }

  /**
   * The <code>charge</code> method initiates a charge for an item.
   * @param chargeCode the code assigned for the charge item
   * @param price the item's price
   * @param label the item purchased
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it.
   * @return A Hashtable object that contains the response
   * data parsed from the API network layer, or null if the call does not wait.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable charge(int chargeCode, String price, String label, boolean asynch)
    throws Exception {
    
    // price and label are appended unescaped, so callers must pass them form-encoded.
    return sendMpRequest(METHOD_CHARGE, "code=" + getGameCode() + "&ccode=" + chargeCode + "&price=" + price + "&label=" + label, asynch);
  }

  /**
   * The <code>checkChargeStatus</code> method asks the server for the
   * status of a charge.
   * @param chargeCode the charge code
   * @param asynch if true, this call blocks until a reply is received from
   * the server and returns it.
   * @return A Hashtable object that contains the response
   * data parsed from the API network layer, or null if the call does not wait.
   * @exception Exception if the request fails or the server returns an error.
   */
  public Hashtable checkChargeStatus(int chargeCode, boolean asynch)
    throws Exception {
    
    return sendMpRequest(METHOD_CHECK_CHARGE_STATUS, "code=" + getGameCode() + "&ccode=" + chargeCode, asynch);
  }

  // Internal

  /**
   * Shuts down the message thread.
   */
  private void stopConnection()
    throws Exception {
    messageThread.shutdown();
  }

  /**
   * Drops requests still queued. A caller blocked on one of them gets no reply and fails with
   * error 2012 once its 30-second wait ends.
   */
  public void cancelAllMsg()
  throws Exception
  {
    messageThread.clearQueue();
  }  

  /**
   * Does nothing.
   */
  public void cancel()
    throws Exception {
  }

  /**
   * Records the game start time, which is sent with <code>postScore</code>.
   */

  public void startGame()
    throws Exception {

    // This value is sent as the "b" parameter of postScore.
    startTime = new Date();
  }

  /**
   * Records the game end time, which is sent with <code>postScore</code>.
   */
  public void stopGame()
    throws Exception {

      // This value is sent as the "e" parameter of postScore.
      endTime = new Date();
  }

  /**
   * Retrieves the gamecloud uri at runtime from the JAD file.
   * @return The GC URI that is defined in the JAD file.
   */
  public String getGCURI() {
    return getAppProperty("M7-URI");
  }

  /**
   * Retrieves the gamecloud code at runtime from the JAD file.
   * @return The GC Code that is defined in the JAD file.
   * @exception Exception if the game code is not specified in the JAD file.
   */
  public int getGameCode()
    throws Exception {
    String code = null;
    code = getAppProperty("M7-Game-Code");
    if(code == null)
      throw new Exception("2006;Game code not specified in JAD file.");
    // A code that is not a decimal integer makes parseInt throw NumberFormatException instead of
    // the 2006 error.
    return Integer.parseInt(code);
  }

  /**
   * Sends a request to the game API.
   * @param messageMethod the message id, also appended to the URL
   * @param parameters the URL-encoded request parameters
   * @param asynch if true, waits for and returns the response
   * @return the response, or null if the call does not wait
   * @exception Exception if the request fails or the server returns an error.
   */
  private Hashtable sendRequest(String messageMethod, String parameters, boolean asynch)
    throws Exception {

    // The message id goes both into the URL path and into the queued message as its key.
    return messageThread.request(messageMethod, parameters, gameApiUrl + "/" + messageMethod, asynch);
  }

  /**
   * Sends a request to the charging API.
   * @param messageMethod the message id, also appended to the URL
   * @param parameters the URL-encoded request parameters
   * @param asynch if true, waits for and returns the response
   * @return the response, or null if the call does not wait
   * @exception Exception if the request fails or the server returns an error.
   */
  private Hashtable sendMpRequest(String messageMethod, String parameters, boolean asynch)
    throws Exception {

    return messageThread.request(messageMethod, parameters, mpApiUrl + "/" + messageMethod, asynch);
  }

  /**
   * This field is assigned in the constructor, together with gameApiUrl.
   */
  private String mpApiUrl;
}
