/*
 * Verifies an incoming SOAP message before anyone reads it, then lets the reader see the verified
 * message. The first read parses the whole body into a DOM. It then checks the timestamp header,
 * runs decryptAndVerify on each security header and strips the timestamp. The DOM is serialized
 * back to bytes, and the superclass serves those bytes as its wrapped stream. On any failure it
 * marks the call context with UNSECURE_OUTPUT and stores WSSecurityException instances under
 * "incomingException". WSSecurityOutputMessage reads both entries when it writes the reply. Status
 * code and header queries go straight to the wrapped message.
 */
package com.ixretia.wasp.security.ws.provider;

import com.idoox.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Set;

import org.idoox.transport.InputMessage;
import org.idoox.transport.RawInputMessage;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WSSecurityInputMessage extends RawInputMessage {
  private WSSecurity wsSecurity = null;
  /**
   * The raw transport message, read once by initStream and queried directly for status and
   * headers.
   */
  private InputMessage inputMessage = null;
  private Category log = Category.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityInputMessage");
  private Document message = null;
  private ByteArrayInputStream inputStream = null;

  public WSSecurityInputMessage(InputMessage inputMessage, WSSecurity wsSecurity) {
    super(inputMessage);
    this.wsSecurity = wsSecurity;
    this.inputMessage = inputMessage;
  }

  /**
   * Runs the full verification pipeline at stream setup, so verification errors surface before the
   * caller sees any bytes.
   */
  protected void initStream() throws IOException {
    CallContext callContext = Current.getCallContext();

    try  {
      PushbackInputStream pin = new PushbackInputStream(inputMessage);
      int b = pin.read();

      // An empty body skips parsing and verification and is exposed as an empty stream.
      if (b < 0) {
        inputStream = new ByteArrayInputStream(new byte[0]);
        super.initStream();
        super.setWrappedStream(inputStream);
        return;
      }

      // Pushes the probed byte back so the parser receives the complete message.
      pin.unread(b);

      try {
        message = WSProviderHelper.getDocumentBuilder().parse(pin);
      }
      catch (SAXException e) {
        log.error("The response doesn't contain a valid SOAP message ; \n" + e.getMessage());
        throw WSSecurityException.INVALID_SECURITY;
      }

      WSTimestampHeader timestampHeader = wsSecurity.getTimestampHeader(message);

      // The timestamp is checked before any security header is processed, so a bad timestamp fails
      // fast.
      if (timestampHeader != null) timestampHeader.validate();

      WSSecurityHeader[] securityHeaders = wsSecurity.getSecurityHeaders(message);

      for (int i = 0; i < securityHeaders.length; i++) {
        securityHeaders[i].decryptAndVerify();
      }

      // The timestamp is stripped only after every security header has been verified.
      if (timestampHeader != null) timestampHeader.removeFromMessage();
    }
    catch (Exception e) {
      log.error("", e);
      callContext.getContextData().put(WSSecurityImpl.UNSECURE_OUTPUT, Boolean.TRUE);

      // Only WSSecurityException instances are recorded, so the reply can carry their fault code
      // as a 500 fault.
      if (e instanceof WSSecurityException) callContext.getContextData().put("incomingException", e);
      inputMessage.close();

      // Runtime exceptions propagate unchanged, and checked ones are wrapped in a RuntimeException
      // carrying their message.
      if (e instanceof RuntimeException) throw (RuntimeException)e;

      throw new RuntimeException(e.getMessage());
    }

    // Reached only when verification succeeded, so the reader sees the decrypted DOM with its
    // timestamp removed.
    inputStream = new ByteArrayInputStream(wsSecurity.byteArrayFromDOM(message));
    super.initStream();
    super.setWrappedStream(inputStream);
  }

  public int getStatusCode() throws IOException {
    if (inputMessage != null) {
      return inputMessage.getStatusCode();
    } else {
      throw new IOException("Cannot get status code on the null input message");
    }
  }

  public Set getHeaderNames() throws IOException {
    if (inputMessage != null) {
      return inputMessage.getHeaderNames();
    } else {
      throw new IOException("Cannot get header names on the null input message");
    }
  }

  public String getStringHeader(String name) throws IOException {
    if (inputMessage != null) {
      return inputMessage.getStringHeader(name);
    } else {
      throw new IOException("Cannot get status code on the null input message");
    }
  }
}
