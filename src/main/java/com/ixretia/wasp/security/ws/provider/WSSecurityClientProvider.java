/*
 * Lists the single provider name "WS-Security".
 */
package com.ixretia.wasp.security.ws.provider;

public class WSSecurityClientProvider {
  public static final String[] WS_SECURITY_NAMES = {"WS-Security"};
}
