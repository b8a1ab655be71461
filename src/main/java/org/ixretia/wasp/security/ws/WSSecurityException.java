/*
 * An unchecked exception that carries a WS-Security fault code next to its text. The three
 * constants are single shared instances, so their stack traces record class initialisation, not
 * the place where they are thrown.
 */
package org.ixretia.wasp.security.ws;

public class WSSecurityException extends RuntimeException {
  public static final WSSecurityException INVALID_SECURITY = new WSSecurityException("wsse:InvalidSecurity", "An error was discovered processing the <wsse:Security> header");
  public static final WSSecurityException FAILED_CHECK = new WSSecurityException("wsse:FailedCheck", "The signature or decryption was invalid");
  public static final WSSecurityException MESSAGE_EXPIRED = new WSSecurityException("wsse:MessageExpired", "The message has expired");

  private String faultCode;

  public WSSecurityException(String faultCode, String message) {
    super(message);
    this.faultCode = faultCode;
  }

  public String getFaultCode() {
    return faultCode;
  }
}
