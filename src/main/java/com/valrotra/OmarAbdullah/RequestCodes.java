package com.valrotra.OmarAbdullah;

/**
 * Request codes for PendingIntents: each is new, so one PendingIntent never replaces another's
 * extras.
 */
public class RequestCodes {

  private static int lastCode = 0;

  public static synchronized int next() {
    // Codes start at 1 in each process and restart there when the process does.
    return ++lastCode;
  }
}
