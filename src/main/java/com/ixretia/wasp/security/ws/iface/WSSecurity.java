/*
 * Abstract API for adding WS-Security headers to SOAP messages held as DOM documents, and for
 * reading and checking them. Callers get an implementation from getInstance, set the global key
 * configuration, then create or read timestamp and security headers.
 */
package com.ixretia.wasp.security.ws.iface;

import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WSSecurity {
  /**
   * Each call builds a new WSSecurityImpl, so a configuration set on one instance is not seen by
   * another.
   */
  public static WSSecurity getInstance() {
    return new WSSecurityImpl();
  }

  public abstract void setGlobalConfiguration(WSSEGlobalConf globalConf);

  public abstract WSTimestampHeader getTimestampHeader(Document message);

  public abstract WSSecurityHeader[] getSecurityHeaders(Document message);

  public abstract byte[] byteArrayFromDOM(Document message);

  public abstract WSTimestampHeader createTimestampHeader(MessageConf conf, Document message);

  public abstract void createSecurityHeader(MessageConf conf, Document message, Element timestampElement);
}
