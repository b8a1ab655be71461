/*
 * Holds the whole outgoing message in memory and decides at close how to send it. If sender
 * configuration exists, the call is not flagged unsecure and no incoming exception is recorded, it
 * parses the bytes and adds an optional timestamp and a security header. The result is then
 * written after a UTF-8 XML declaration. Otherwise it writes either a SOAP fault built from the
 * incoming exception or the buffered bytes unchanged. The unsecure flag comes from the call
 * context, as set by WSSecurityInputMessage, or else from ServiceManagerImpl.faultGenerated. A
 * secure-fault setting in the sender configuration overrides that flag. Status and headers pass
 * straight through to the wrapped message.
 */
package com.ixretia.wasp.security.ws.provider;

import com.idoox.debug.Category;
import com.idoox.wasp.Constants;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.idoox.transport.OutputMessage;
import org.idoox.transport.RawOutputMessage;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;

public class WSSecurityOutputMessage extends RawOutputMessage {
  private static Category log = Category.getCategory("com.ixretia.wasp.security.ws.provider.WSSecurityOutputMessage");

  private OutputMessage outputMessage;
  /**
   * Set in close before serializeWSSecurityFault can run, which reads it for the fault namespace.
   */
  private MessageConf senderConf;
  private WSSecurity wsSecurity;

  /**
   * Collects all written bytes; nothing reaches the wrapped message until close.
   */
  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
  private boolean closed = false;

  public WSSecurityOutputMessage(OutputMessage outputMessage, WSSecurity wsSecurity) {
    super(outputMessage);
    this.outputMessage = outputMessage;
    this.wsSecurity = wsSecurity;
  }

  public void write(int b) throws IOException {
    outputStream.write(b);
  }

  public void write(byte[] bytes) throws IOException {
    outputStream.write(bytes);
  }

  public void write(byte[] bytes, int offset, int length) throws IOException {
    outputStream.write(bytes, offset, length);
  }


  public void flush() throws IOException {
    outputStream.flush();
  }


  public void setStatusCode(int sc) {
    outputMessage.setStatusCode(sc);
  }


  public void setStringHeader(String name, String value) {
    outputMessage.setStringHeader(name, value);
  }


  public void close() throws IOException {
    // The closed flag makes repeated close calls no-ops, so the message is processed and sent at
    // most once.
    if (closed) return;

    closed = true;
    byte[] messageBytes = outputStream.toByteArray();

    // An empty body is forwarded with no security processing.
    if (messageBytes.length == 0) {
      outputStream.close();
      outputMessage.close();
      return;
    }

    senderConf = WSSecurityHelper.getSenderConf();

    CallContext callContext = Current.getCallContext();

    Boolean unsecure = (Boolean)callContext.getContextData().get(WSSecurityImpl.UNSECURE_OUTPUT);
    if (unsecure == null) {
      unsecure = (Boolean)ServiceManagerImpl.faultGenerated.get();
    }

    // Example: unsecure is TRUE after an inbound fault, but secure faults are enabled, so it
    // becomes FALSE and the fault reply is still secured.
    if (senderConf != null && senderConf.getSecureFault() != null
        && senderConf.getSecureFault().booleanValue()) {
      unsecure = Boolean.FALSE;
    }
    boolean bytesWritten = false;
    WSSecurityException incomingEx = (WSSecurityException)callContext.getContextData().get("incomingException");

    // An incoming exception always takes the else branch, even when secure faults force unsecure
    // to FALSE.
    if (senderConf != null && (unsecure == null || !unsecure.booleanValue()) && incomingEx == null) {
      try {
        // Never null here, because the empty-body case already returned.
        Document messageDoc = createMessageDOM(messageBytes);

        Boolean createTimestampHeader = senderConf.getCreateTimestampHeader();
        if (createTimestampHeader == null) createTimestampHeader = Boolean.FALSE;

        try {
          WSTimestampHeader timestampHeader = null;
          if (createTimestampHeader.booleanValue()) {
            timestampHeader = wsSecurity.createTimestampHeader(senderConf, messageDoc);
          }
          // The timestamp element, or null when no timestamp was created, is handed to the
          // security header builder.
          wsSecurity.createSecurityHeader(
              senderConf,
              messageDoc,
              (timestampHeader == null ? null : timestampHeader.getTimestampElement())
          );
          messageBytes = wsSecurity.byteArrayFromDOM(messageDoc);

        } catch (WSSecurityException e) {
          // Only processing type 2 turns a securing failure into a 500 fault reply; any other type
          // rethrows.
          if (Current.getProcessingType() != 2) throw e;
          outputMessage.setStatusCode(500);
          serializeWSSecurityFault(outputMessage, e);
          bytesWritten = true;
        }

        if (!bytesWritten) {
          outputMessage.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(Constants.UTF_8));
          outputMessage.write(messageBytes);
        }

        outputStream.close();
        outputMessage.close();

        return;
      } catch (Throwable e) {
        log.error("Exception caught during WS-Security processing", e);
        outputMessage.close();
        throw new WSSecurityException(null, e.getMessage());
      }
    } else {
      // If the fault cannot be built, the SOAPException is logged and the buffered bytes are
      // written instead.
      if (incomingEx != null) {
        // write the exception fault message
        try {
          outputMessage.setStatusCode(500);
          serializeWSSecurityFault(outputMessage, incomingEx);
          bytesWritten = true;
        } catch (SOAPException e) {
          log.error("", e);
        }
      }
      if (!bytesWritten) {
        outputMessage.write(messageBytes);
        bytesWritten = true;
      }
      outputMessage.close();
    }
  }

  /**
   * Builds a SOAP fault with SAAJ, binds the WSSE prefix to the configured namespace or a built-in
   * default, and takes the fault code from the exception. The exception message, or an empty
   * string, becomes the fault text.
   */
  private void serializeWSSecurityFault(OutputMessage outputMessage, WSSecurityException e) throws SOAPException, IOException {
    log.error("", e);
    SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
    SOAPPart soapPart = soapMessage.getSOAPPart();
    SOAPFault soapFault = soapPart.getEnvelope().getBody().addFault();

    String wsseNamespace = null;
    if (senderConf != null) wsseNamespace = senderConf.getWsseNamespace();
    if (wsseNamespace == null) {
      wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    }
    soapFault.addNamespaceDeclaration(WSSecurityImpl.getWssePrefix(), wsseNamespace);
    soapFault.setFaultCode(e.getFaultCode());
    if (e.getMessage() != null) {
      soapFault.setFaultString(e.getMessage());
    } else {
      soapFault.setFaultString("");
    }
    soapMessage.writeTo(outputMessage);

    outputMessage.setStatusCode(500);
  }

  /**
   * Returns null for empty input; unparseable bytes are logged as UTF-8 text and rejected as
   * INVALID_SECURITY.
   */
  private Document createMessageDOM(byte[] messageBytes) {

    if (messageBytes == null || messageBytes.length == 0) return null;

    try {
      return WSProviderHelper.getDocumentBuilder().parse(new ByteArrayInputStream(messageBytes));
    }
    catch (Exception e) {
      // the message can't be parsed: log it and reject it as invalid
      log.error("Unable to parse the message", e);
      try {
        log.error(new String(messageBytes, Constants.UTF_8));
      }
      catch (UnsupportedEncodingException e1) {
        log.error("", e1);
        throw WSSecurityException.INVALID_SECURITY;
      }
      throw WSSecurityException.INVALID_SECURITY;
    }
  }
}
