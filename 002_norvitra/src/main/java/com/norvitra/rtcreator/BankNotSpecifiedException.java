/*
 * Unchecked exception type whose message and message-plus-cause constructors hand their arguments
 * directly to RuntimeException.
 */
package com.norvitra.rtcreator;

public class BankNotSpecifiedException extends RuntimeException {

  public BankNotSpecifiedException() {
  }

  public BankNotSpecifiedException(String message) {
    super(message);
  }

  public BankNotSpecifiedException(String message, Throwable cause) {
    super(message, cause);
  }
}
