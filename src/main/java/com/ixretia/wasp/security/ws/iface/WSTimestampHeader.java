/*
 * A message timestamp element that can be validated, detached or read back.
 */
package com.ixretia.wasp.security.ws.iface;

import org.w3c.dom.Element;

public interface WSTimestampHeader {
  void validate();

  void removeFromMessage();

  Element getTimestampElement();
}
