package m7;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class is responsible for sending API messages to the
 * server and processing the response data. Messages are processed
 * in the background on this thread.
 */
public final class MessageThread extends Thread {

  public MessageThread(GCMIDlet gc) {

      queue = new Vector();
      midlet = gc;

      running = true;
  }

  // Instance methods

  final synchronized Hashtable request(String messageKey, String parameter, String url, boolean waitForResponse) throws Exception {

    Hashtable message = new Hashtable();
    message.put("wait", new Boolean(waitForResponse));
    message.put("urlParams", parameter);
    message.put("url", url);
    message.put("messageKey", messageKey);
    queue.addElement(message);
    synchronized(queue) {
        queue.notify();             //wake up the I/O thread; let it process the queue
    }

    if (waitForResponse) {
	
	    long end = System.currentTimeMillis() + 30000;  // default to 30 seconds on sychronous calls
	    while (!message.containsKey("response") && running && System.currentTimeMillis() < end)
	      wait(Math.max(1, end - System.currentTimeMillis()));  // the worker puts the reply in this message
	
	    if (!message.containsKey("response"))  // timed out waiting
	      throw new Exception(String.valueOf(2012) + ";" + "Timed out waiting for response");
	
	    Hashtable response = (Hashtable)message.get("response");
	    if (response == null) {
	      response = new Hashtable();
	      response.put("msgType", GCMIDlet.MSGTYPE_ERROR);
	    }
	
	    if (GCMIDlet.MSGTYPE_ERROR.equals((String)response.get("msgType"))) {
	      if ((response.get("code") != null) && (response.get("description")!=null))
	        throw new Exception(response.get("code") + ";" + response.get("description"));
	      else
	        throw new Exception("2002;Unrecognized error from server");
	    }

	    return response;
    }
    
    return null;
  }

  public final void run() {

    Hashtable data;
    Hashtable response;
    boolean waitForResponse;
    String messageKey=null;

    while (running) {

      if (ident != null)
        System.out.println("GCConnection thread: waiting ...");

      try {
    	synchronized( queue ) {
			if (queue.size() == 0)
				queue.wait();     // wait until someone wakes me up - no messages in queue
		}
      }
      catch (InterruptedException _ie) {}

      if (!running)
        break;  // somebody woke me to shut down

      while (queue.size() > 0) {  // process all new messages

        data = (Hashtable) queue.elementAt(0);
        queue.removeElementAt(0);

        waitForResponse = ((Boolean)data.get("wait")).booleanValue();

        messageKey = (String)data.get("messageKey");

        if (ident != null)
          System.out.println("Processing "+ messageKey + " request");

        try {
          response = doHttpRequest(data);
          if (ident != null)
            System.out.println("Got good response from HTTP request: " + response);
        }
        catch (Exception e) {
          if (ident != null)
            System.out.println("Exception in HTTP Request");
          e.printStackTrace();
          response = errorResponse(messageKey, String.valueOf(2012), e.toString());
        }

        if (waitForResponse) {

          if (ident != null)
        	System.out.println("Synch request; notifying calling thread");

          synchronized(this) {
        	  data.put("response", response);
        	  notifyAll();
          }
        }
        else {

          try {
        	if (ident != null)
        	  System.out.println("Asynch request; calling "+midlet.getClass().getName()+".rxData");

            midlet.rxData(response);  // asynch request; send response as unsolicited event

            if (ident != null)
              System.out.println("- returned from rxData");
          }
          catch (Exception e) {
            if (ident != null) {
              System.out.println("exception from rxData: " + e.toString());
              e.printStackTrace();
            }
          }
        }
      }
    }

    if (ident != null)
      System.out.println("GCConnection thread: exiting ...");
    return;
  }

  /**
   * Disregard all posted messages.
   */
  protected final void clearQueue()
    throws Exception {
    // this drops all outbound requests; doesn't wait for any to finish
    queue.removeAllElements();
  }

  /**
   * Shutdown the worker thread. Note that this method is synchronized.
   */
  protected final synchronized void shutdown()
    throws Exception {
    clearQueue();

    running = false;
    notify();
    // the worker thread waits on the queue, so wake it there
    synchronized(queue) {
      queue.notify();
    }
  }

  /**
   * Sends one queued request as an HTTP POST and parses the response.
   * Connection failures are returned as error responses.
   */
  private Hashtable doHttpRequest(Hashtable request)
    throws Exception {

    HttpConnection         httpConnection = null;
    DataInputStream        inputStream = null;
    DataOutputStream       outputStream = null;

    StringBuffer bodyBuffer = new StringBuffer();

    StringBuffer debugBuffer = new StringBuffer();

    String methodName = (String)request.get("messageKey");
    String url = (String)request.get("url");
    StringBuffer urlParams = new StringBuffer((String)request.get("urlParams"));

    try {
      if (ident != null)
        System.out.println("url: "+url);

	  //open connection
      debugBuffer.append("opening connection\n");
      httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      debugBuffer.append("connection opened\n");

	  if (ident != null)
	  {
	  	if (urlParams.length() > 0)
			urlParams.append("&");
		urlParams.append("ident="+ident);
		System.out.println("urlParams: "+urlParams.toString());
		debugBuffer.append("ident="+ident+"\n");
	  }
	  if (urlParams.length() > 0)
		urlParams.append("&");
	  urlParams.append("class=" + midlet.getClass().getName() + "&v=4.0");

      //configure connection
      httpConnection.setRequestMethod(HttpConnection.POST);
      httpConnection.setRequestProperty("Content-Length", String.valueOf(urlParams.length()));
      httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      httpConnection.setRequestProperty("Connection", "close");
      if (mdn != null)
      {
      	  httpConnection.setRequestProperty("x-pcs-mdn", mdn);
      }
	  
      //write data to stream
      debugBuffer.append("writing stream\n");
      outputStream = httpConnection.openDataOutputStream();
      outputStream.write(urlParams.toString().getBytes(), 0, urlParams.length());

	  if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
	  {
		  String erc = String.valueOf(httpConnection.getResponseCode());
		  return errorResponse(methodName, erc, erc +" "+httpConnection.getResponseMessage());
	  }

      debugBuffer.append("reading stream\n");
      //open stream
      inputStream = httpConnection.openDataInputStream();

      int ch;
      while ((ch = inputStream.read()) != -1)
        bodyBuffer.append((char)ch);

    } catch (Exception ex) {
      return errorResponse(methodName, String.valueOf(2012), ex.toString()+ "\n"+debugBuffer.toString());
    } finally  {
      try {
          //close stream
          if(inputStream != null)
            inputStream.close();
          //close stream
          if(outputStream != null)
            outputStream.close();

          //close connection
          if (httpConnection != null)
            httpConnection.close();
      } catch (Exception e) {
        if (ident != null)
          System.out.println("Exception "+e.getClass().getName()+": "+e.toString()+" while closing streams");
      }
    }

    if (ident != null)
      System.out.println("about to parse response on message:\n<"+bodyBuffer.toString()+">\n");

    try {
      return parseResponse(bodyBuffer.toString(), false, methodName);
    }
    catch (Exception ex) {

      System.out.println("exception from parseResponse: " + ex.toString());

      return errorResponse(methodName, String.valueOf(2014), "malformed message");
    }
  }

  /**
   * Builds an error response.
   * @param methodKey the message id of the request
   * @param code the error code
   * @param description the error description
   */
  private static Hashtable errorResponse(String methodKey, String code, String description) {
    Hashtable h = new Hashtable();
    h.put("methodKey", methodKey);
    h.put("msgType", GCMIDlet.MSGTYPE_ERROR);
    h.put("code", code);
    h.put("description", description);
    return h;
  }

  /**
   * Parses a server response: a first line with the message type, followed
   * by the fields.
   * @param xml the response body
   * @param throwErrors if true, errors are thrown instead of being returned
   * as error responses
   * @param messageKey the message id of the request
   * @exception Exception if the response is malformed, or on errors when
   * <code>throwErrors</code> is true
   */
  private static Hashtable parseResponse(String xml, boolean throwErrors, String messageKey)
    throws Exception {

    if (xml == null)
      if (throwErrors)
        throw new Exception(String.valueOf(2001) + ";" + "No response from server.");
      else
        return errorResponse(messageKey, String.valueOf(2001), "No response from server.");

    int start = 0;
    int end = xml.indexOf('\n', start);

    if (end == -1)
      if (throwErrors)
        throw new Exception(String.valueOf(2002) + ";" + "Response not formatted properly.");
      else
        return errorResponse(messageKey, String.valueOf(2002), "Response not formatted properly.");

    String msgType = xml.substring(start, end);
    if (!GCMIDlet.MSGTYPE_MESSAGE.equals(msgType) && !GCMIDlet.MSGTYPE_ERROR.equals(msgType))
      if (throwErrors)
        throw new Exception(String.valueOf(2003) + ";" + "Unknown server message.");
      else
        return errorResponse(messageKey, String.valueOf(2003), "Unknown server message.");
    start = end + 1;

    Hashtable response = new Hashtable();

    if (parseFields(xml.substring(start), response) + end + 1 != xml.length())
      throw new Exception(String.valueOf(2002) + ";" + "Response not formatted properly.");

    if (response.get("methodKey") == null) {  // every response should have the method id
      throw new Exception(String.valueOf(2002) + ";" + "Unrecognized response from server");
    }

    if (GCMIDlet.MSGTYPE_ERROR.equals(msgType)) {

      if ((response.get("code") != null)&&(response.get("description")!= null) ) {
    	  if (throwErrors)
    	  {
    		  throw new Exception(response.get("code") + ";" + response.get("description"));
    	  }
      }
      else {
        if (throwErrors)
          throw new Exception(String.valueOf(2002) + ";" + "Unrecognized error from server");
        else
          return errorResponse(messageKey, String.valueOf(2002), "Unrecognized error from server.");
        }
    }

    response.put("msgType", msgType);

    return response;
  }

  /**
   * Parses <code>name=value</code> lines, lists of tables (a line ending in
   * <code>(</code>) and nested tables (a line ending in <code>{</code>) into
   * the container. A name may end in a type suffix (<code>:Z</code>,
   * <code>:S</code>, <code>:J</code>, <code>:B</code>, <code>:I</code>).
   * @param xml the text to parse
   * @param container the table that receives the fields
   * @return the number of characters consumed
   * @exception Exception if the text is malformed
   */
  private static int parseFields(String xml, Hashtable container)
    throws Exception {
    int pos = 0;

    int eoLine;
    while ((eoLine = xml.indexOf('\n', pos)) != -1  &&
           xml.charAt(pos) != ',' &&
           xml.charAt(pos) != ')' &&
           xml.charAt(pos) != '}') {

      int eoAssign = xml.indexOf('=', pos);
      if (eoAssign > 0  &&  eoAssign < eoLine) {  // field name/value pair

        String name = xml.substring(pos, eoAssign);

        StringBuffer buffer = new StringBuffer(xml.substring(eoAssign + 1, eoLine));

        pos = eoLine + 1;
        while (pos < xml.length() && xml.charAt(pos) == ' ' && (eoLine = xml.indexOf('\n', pos)) != -1) {
          buffer.append( "\n" + xml.substring(pos+1, eoLine) );  // line started wih whitespace
          pos = eoLine + 1;
        }

        int beginType = name.indexOf(':');
        if (beginType > 0 &&
            beginType < name.length()) {

          String type = name.substring(beginType + 1);
          if ("Z".equals(type))
            container.put(name.substring(0, beginType), new Boolean("true".equals(buffer.toString())));
          else if ("S".equals(type))
            container.put(name.substring(0, beginType), new Short(buffer.toString()));
          else if ("J".equals(type))
            container.put(name.substring(0, beginType), new Long(buffer.toString()));
          else if ("B".equals(type))
            container.put(name.substring(0, beginType), new Byte(buffer.toString()));
          else if ("I".equals(type))
            container.put(name.substring(0, beginType), Integer.valueOf(buffer.toString()));
        }
        else
          container.put(name, buffer.toString());
      }
      else if (xml.charAt(eoLine-1) == '(') {  // array of hash tables

        String name = xml.substring(pos, eoLine-1);

        pos = eoLine + 1;

        Vector v = new Vector();

        do {

          Hashtable element = new Hashtable();
          pos += parseFields(xml.substring(pos), element);
          if (element.size() > 0)
            v.addElement(element);
        } while (xml.charAt(pos) == ',' && (pos+=2)>0);

        if (xml.charAt(pos) != ')')
          throw new Exception(String.valueOf(2002) + ";" + "Response not formatted properly.");
        pos += 2;

        container.put(name, v);
      }
      else if (xml.charAt(eoLine-1) == '{') {  // hash table

        String name = xml.substring(pos, eoLine-1);

        pos = eoLine + 1;

        Hashtable element = new Hashtable();
        pos += parseFields(xml.substring(pos), element);
        container.put(name, element);

        if (xml.charAt(pos) == '}')
          pos += 2;
        else
          throw new Exception(String.valueOf(2002) + ";" + "Response not formatted properly.");
      }
      else if (eoLine == pos)
        pos++;
      else
        throw new Exception(String.valueOf(2002) + ";" + "Response not formatted properly.");
    }

    return pos;

  } //end method

  protected final void setMdn(String m)
  {
  	mdn = m;
  }

  protected final void setIdent(String i)
  {
  	ident = i;
  }


  // Instance variable
  private Vector queue;
  private boolean running;

  private GCMIDlet midlet = null;

  private String mdn = null;
  private String ident = null;

}
