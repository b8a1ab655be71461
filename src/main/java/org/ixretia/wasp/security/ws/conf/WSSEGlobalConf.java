/*
 * Holds the one key pair WSSecurityImpl uses both to secure and to check messages.
 */
package org.ixretia.wasp.security.ws.conf;

import java.security.KeyPair;

public class WSSEGlobalConf {
  private KeyPair keyPair;

  public KeyPair getKeyPair() {
    return keyPair;
  }

  public void setKeyPair(KeyPair keyPair) {
    this.keyPair = keyPair;
  }
}
