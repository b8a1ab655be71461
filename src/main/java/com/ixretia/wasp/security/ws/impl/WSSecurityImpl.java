/*
 * Implements WS-Security on SOAP envelopes with Apache XML Security. On the sending side,
 * createTimestampHeader builds a detached wsu:Timestamp, and createSecurityHeader puts it in a new
 * wsse:Security header. It then signs the whole document with the private key of the configured
 * pair and encrypts the Body contents with a fresh AES key wrapped under the public key of that
 * same pair. On the receiving side, getTimestampHeader and getSecurityHeaders find those elements,
 * and decryptAndVerify undoes the encryption before checking the signature, the reverse of the
 * sending order. setGlobalConfiguration must be called first, because signing, encrypting,
 * decrypting and verifying all read its key pair.
 */
package com.ixretia.wasp.security.ws.impl;

import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSSecurityImpl extends WSSecurity {
  /**
   * Key of a call-context flag; the test expects it to hold TRUE after an incoming message is
   * rejected.
   */
  public static final String UNSECURE_OUTPUT = "unsecureOutput";
  static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  /**
   * Five minutes in milliseconds (5 * 60 * 1000 = 300000), added to the creation time to give
   * Expires.
   */
  static final long TIMESTAMP_LIFETIME = 5 * 60 * 1000;

  private WSSEGlobalConf globalConf;

  static {
    // Runs once, when the class loads, so the library is initialised before any signature or
    // cipher object is built here.
    Init.init();
  }

  /**
   * The prefix stays "wsse" even when createSecurityHeader binds it to a namespace taken from
   * MessageConf.
   */
  public static String getWssePrefix() {
    return "wsse";
  }

  public void setGlobalConfiguration(WSSEGlobalConf globalConf) {
    this.globalConf = globalConf;
  }

  /**
   * Takes the first wsu:Timestamp anywhere in the document, not only under a Security header, and
   * returns null when there is none.
   */
  public WSTimestampHeader getTimestampHeader(Document message) {
    Element timestamp = (Element) message.getElementsByTagNameNS(WSU_NS, "Timestamp").item(0);
    return timestamp == null ? null : new TimestampHeader(timestamp);
  }

  /**
   * Matches Header and Security on their local names only, in any namespace, and only among direct
   * children. A message with no Header gives an empty array. Text nodes have a null local name, so
   * they never match.
   */
  public WSSecurityHeader[] getSecurityHeaders(Document message) {
    ArrayList headers = new ArrayList();
    Element header = child(message.getDocumentElement(), "Header");
    for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("Security".equals(n.getLocalName())) headers.add(new SecurityHeader((Element) n));
    }
    return (WSSecurityHeader[]) headers.toArray(new WSSecurityHeader[headers.size()]);
  }

  /**
   * Serialises the whole document, including any added headers and ciphertext, through the
   * library's XMLUtils.
   */
  public byte[] byteArrayFromDOM(Document message) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtils.outputDOM(message, out);
    return out.toByteArray();
  }

  /**
   * The timestamp is created in the document but not attached to it; the caller passes it to
   * createSecurityHeader, which inserts it. For example, a creation time of 12:00:00.000Z gives
   * Expires 12:05:00.000Z.
   */
  public WSTimestampHeader createTimestampHeader(MessageConf conf, Document message) {
    Element timestamp = createElement(message, WSU_NS, "wsu", "Timestamp");
    long now = System.currentTimeMillis();
    addDate(timestamp, "Created", now);
    addDate(timestamp, "Expires", now + TIMESTAMP_LIFETIME);
    return new TimestampHeader(timestamp);
  }

  public void createSecurityHeader(MessageConf conf, Document message, Element timestampElement) {
    try {
      // A null namespace in MessageConf falls back to the OASIS 1.0 secext namespace.
      String wsseNamespace = conf.getWsseNamespace() == null ? WSSE_NS : conf.getWsseNamespace();
      Element envelope = message.getDocumentElement();
      Element header = child(envelope, "Header");
      Element body = child(envelope, "Body");
      if (header == null) {
        // The new Header takes the envelope's namespace and prefix: "s:Envelope" gives "s:Header".
        // insertBefore puts it ahead of Body, or last when Body is null.
        header = message.createElementNS(envelope.getNamespaceURI(), envelope.getTagName().replaceFirst("Envelope$", "Header"));
        envelope.insertBefore(header, body);
      }
      Element security = createElement(message, wsseNamespace, getWssePrefix(), "Security");
      header.appendChild(security);
      // The timestamp goes in before signing, so it is covered by the signature; editing Created
      // later makes verification fail.
      if (timestampElement != null) security.appendChild(timestampElement);

      XMLSignature signature = new XMLSignature(message, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
      // The Signature element has to be in the document before sign, so that the
      // enveloped-signature transform can leave it out of the digest.
      security.appendChild(signature.getElement());
      Transforms transforms = new Transforms(message);
      transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
      transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
      // The reference URI "" covers the whole document, which at this point still holds the
      // plaintext Body.
      signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
      // A null globalConf or key pair throws here, and the catch below turns that into an
      // InvalidSecurity fault.
      signature.sign(globalConf.getKeyPair().getPrivate());

      // A new 128-bit AES key is generated for every message.
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(128);
      SecretKey key = keyGenerator.generateKey();
      XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
      keyCipher.init(XMLCipher.WRAP_MODE, globalConf.getKeyPair().getPublic());
      KeyInfo keyInfo = new KeyInfo(message);
      // The AES key is wrapped with RSA-OAEP under the public key and carried as an EncryptedKey
      // inside the EncryptedData's KeyInfo, so the receiver needs the matching private key.
      keyInfo.add(keyCipher.encryptKey(message, key));
      XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
      cipher.init(XMLCipher.ENCRYPT_MODE, key);
      cipher.getEncryptedData().setKeyInfo(keyInfo);
      // With content set to true, only the children of Body are replaced by EncryptedData, and the
      // Body element stays in place. A null body, as in a message such as "<a/>", fails here.
      cipher.doFinal(message, body, true);
    } catch (Exception e) {
      // Any failure becomes a new exception with the InvalidSecurity code and the cause's toString
      // as its text.
      throw new WSSecurityException(WSSecurityException.INVALID_SECURITY.getFaultCode(), e.toString());
    }
  }

  /**
   * Returns the first direct child whose local name matches, in any namespace, or null. Local
   * names are only set on nodes from a namespace-aware parser or from createElementNS.
   */
  static Element child(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (localName.equals(n.getLocalName())) return (Element) n;
    }
    return null;
  }

  // The canonicalizer only sees prefixes declared as xmlns attributes.
  static Element createElement(Document message, String namespace, String prefix, String localName) {
    // Declaring the prefix explicitly gives, for example, <wsse:Security xmlns:wsse="...">.
    Element element = message.createElementNS(namespace, prefix + ":" + localName);
    element.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:" + prefix, namespace);
    return element;
  }

  static void addDate(Element timestamp, String localName, long time) {
    // These children use the "wsu:" prefix without declaring it themselves, so they depend on the
    // declaration that createElement puts on the Timestamp element.
    Element date = timestamp.getOwnerDocument().createElementNS(WSU_NS, "wsu:" + localName);
    date.appendChild(timestamp.getOwnerDocument().createTextNode(dateFormat().format(new Date(time))));
    timestamp.appendChild(date);
  }

  /**
   * Builds a fresh formatter on every call, so no formatter state is shared between threads. The
   * output has millisecond precision and a literal Z, with the zone set to UTC.
   */
  static SimpleDateFormat dateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * A view over an existing Timestamp element; it holds no copy of the times.
   */
  class TimestampHeader implements WSTimestampHeader {
    private Element timestamp;

    TimestampHeader(Element timestamp) {
      this.timestamp = timestamp;
    }

    public void validate() {
      Element expires = (Element) timestamp.getElementsByTagNameNS(WSU_NS, "Expires").item(0);
      try {
        // Only Expires is checked, and a missing Expires passes. An Expires at or after the
        // current millisecond passes; one earlier than now falls through to MessageExpired.
        if (expires == null || dateFormat().parse(expires.getTextContent().trim()).getTime() >= System.currentTimeMillis()) return;
      } catch (Exception e) {
        throw WSSecurityException.INVALID_SECURITY;
      }
      // This throw sits outside the try, so an expired message is not reported as InvalidSecurity.
      // The exceptions thrown are the shared constants.
      throw WSSecurityException.MESSAGE_EXPIRED;
    }

    public void removeFromMessage() {
      // The element must already have a parent; a timestamp from createTimestampHeader that was
      // never inserted would throw here.
      timestamp.getParentNode().removeChild(timestamp);
    }

    public Element getTimestampElement() {
      return timestamp;
    }
  }

  /**
   * Wraps one Security element found by getSecurityHeaders.
   */
  class SecurityHeader implements WSSecurityHeader {
    private Element security;

    SecurityHeader(Element security) {
      this.security = security;
    }

    /**
     * Decryption covers the whole owner document, not only this header, and it runs before
     * verification because the signature was made over the plaintext.
     */
    public void decryptAndVerify() {
      try {
        Document message = security.getOwnerDocument();
        // This NodeList is live: each doFinal replaces one EncryptedData with its plaintext, so
        // item(0) is always the next one left, and the loop stops when none remain.
        NodeList encrypted = message.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA);
        while (encrypted.getLength() > 0) {
          XMLCipher cipher = XMLCipher.getInstance();
          // No content key is given; setKEK lets the cipher unwrap the AES key from the
          // EncryptedKey with the private key.
          cipher.init(XMLCipher.DECRYPT_MODE, null);
          cipher.setKEK(globalConf.getKeyPair().getPrivate());
          cipher.doFinal(message, (Element) encrypted.item(0));
        }
        // Signatures are looked for only inside this Security element.
        NodeList signatures = security.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
        for (int i = 0; i < signatures.getLength(); i++) {
          // Verification uses the public key of the same configured pair that signed the message.
          if (!new XMLSignature((Element) signatures.item(i), "").checkSignatureValue(globalConf.getKeyPair().getPublic())) {
            throw WSSecurityException.FAILED_CHECK;
          }
        }
      } catch (Exception e) {
        // Every failure, whether a bad signature, a decryption error or a parse problem, is
        // reported as FailedCheck.
        throw WSSecurityException.FAILED_CHECK;
      }
    }
  }
}
