/*
 * Unchecked exception whose message and message-plus-cause constructors pass straight through to
 * RuntimeException.
 */
package com.norvitra.rtcreator;

public class BankNotFoundException extends RuntimeException {

  public BankNotFoundException() {
  }

  public BankNotFoundException(String message) {
    super(message);
  }

  public BankNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
