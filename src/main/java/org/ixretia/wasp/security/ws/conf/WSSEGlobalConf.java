package org.ixretia.wasp.security.ws.conf;

import java.security.KeyPair;

/** The RSA key pair this side signs and decrypts with (private) and verifies and encrypts with (public). */
public class WSSEGlobalConf {
  private KeyPair keyPair;

  public KeyPair getKeyPair() {
    return keyPair;
  }

  public void setKeyPair(KeyPair keyPair) {
    this.keyPair = keyPair;
  }
}
