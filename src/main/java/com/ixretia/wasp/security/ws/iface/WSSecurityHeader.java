/*
 * One Security header of a received message, checked by decryption and signature verification.
 */
package com.ixretia.wasp.security.ws.iface;

public interface WSSecurityHeader {
  void decryptAndVerify();
}
