/*
 * Runs the security interceptor end to end through the example host. load registers a key pair and
 * builds the provider once. connect, send and receive push bytes through the interceptor's output
 * or input side. The tests check the wire format, round trips, pass-through of unsecured output,
 * faults, rejection codes and header forwarding. The connection, source and sink are static fields
 * replaced by every connect, so the assertions inside a test depend on the order of its calls.
 */
package com.ixretia.wasp.security.ws.provider;

import static org.junit.Assert.*;

import com.idoox.wasp.interceptor.InterceptorRepositoryImpl;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.security.KeyPairGenerator;
import java.util.Map;

import org.idoox.transport.Connection;
import org.idoox.wasp.Context;
import org.idoox.wasp.ExampleHost;
import org.idoox.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.webservice.Current;
import org.junit.BeforeClass;
import org.junit.Test;

public class WSSecurityProviderTest {
  static final String BODY = "<m:hello xmlns:m=\"urn:t\">World</m:hello>";
  static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + BODY + "</s:Body></s:Envelope>";
  static final String FAULT = "<faultcode>wsse:InvalidSecurity</faultcode>";
  static WSSEGlobalConf globalConf = new WSSEGlobalConf();
  static WSSecurityServerProvider provider;
  static TransportInterceptor interceptor;
  static ExampleHost.Source source;
  static ExampleHost.Sink sink;
  static Connection connection;

  @BeforeClass
  public static void load() throws Exception {
    // The pair is registered under the class name, which is the key
    // WSSecurityHelper.getGlobalConfiguration reads.
    globalConf.setKeyPair(KeyPairGenerator.getInstance("RSA").generateKeyPair());
    Context.putInstance(WSSEGlobalConf.class.getName(), globalConf);
    provider = new WSSecurityServerProvider();
    // The test fetches the interceptor by name after the provider is constructed;
    // providerRegistersInterceptor checks its type.
    interceptor = ((InterceptorRepositoryImpl) Context.getInstance("com.idoox.wasp.interceptor.InterceptorRepository")).getInterceptor("WSSecurityInterceptor");
  }

  static Connection connect(String input, MessageConf conf, int processingType) throws Exception {
    // Each call also installs a fresh call context on this thread, so context data from an earlier
    // call is gone.
    return connection = ExampleHost.connect(interceptor, source = new ExampleHost.Source(input.getBytes("UTF-8")), sink = new ExampleHost.Sink(), conf, processingType);
  }

  static String send(String message, MessageConf conf, int processingType) throws Exception {
    // The sink is read only after the output message is closed.
    connect("", conf, processingType).getOutputMessage().write(message.getBytes("UTF-8"));
    connection.getOutputMessage().close();
    return sink.bytes.toString("UTF-8");
  }

  static String receive(String wire) throws Exception {
    // Receiving always uses processing type 2 with no MessageConf, and reads the input message to
    // its end.
    return new String(ExampleHost.readAll(connect(wire, null, 2).getInputMessage()), "UTF-8");
  }

  static MessageConf conf(Boolean timestamp, Boolean secureFault) {
    MessageConf conf = new MessageConf();
    conf.setCreateTimestampHeader(timestamp);
    conf.setSecureFault(secureFault);
    return conf;
  }

  /**
   * After the expected exception, the thread's call context must hold the UNSECURE_OUTPUT flag and
   * the same exception under "incomingException".
   */
  static void assertRejected(String wire, String faultCode) throws Exception {
    try {
      receive(wire);
      fail();
    } catch (WSSecurityException e) {
      assertEquals(faultCode, e.getFaultCode());
    }
    Map data = Current.getCallContext().getContextData();
    assertEquals(Boolean.TRUE, data.get(WSSecurityImpl.UNSECURE_OUTPUT));
    assertEquals(faultCode, ((WSSecurityException) data.get("incomingException")).getFaultCode());
  }

  @Test
  public void providerRegistersInterceptor() {
    assertTrue(interceptor instanceof WSSecurityInterceptor);
    assertArrayEquals(new String[] {"WS-Security"}, provider.names);
    assertEquals("WSSecurityInterceptor", provider.serverInterceptorName);
    assertEquals("WSSecurityInterceptor", provider.clientInterceptorName);
    // The test expects a value of 3 for both directions.
    assertEquals(3, provider.serverInterceptorDirection);
    assertEquals(3, provider.clientInterceptorDirection);
    assertNotNull(provider.authenticator);
    assertEquals(MessageConf.class, provider.getPropertiesIface());
  }

  @Test
  public void interceptWrapsBothMessages() throws Exception {
    // Both messages are wrapped even when no MessageConf is given.
    connect("", null, 0);
    assertTrue(connection.getOutputMessage() instanceof WSSecurityOutputMessage);
    assertTrue(connection.getInputMessage() instanceof WSSecurityInputMessage);
  }

  @Test
  public void securedMessageReadsBackAsTheOriginal() throws Exception {
    // A TRUE timestamp flag gives Security, Timestamp and Signature in the Header and an encrypted
    // Body, and reading it back yields the original Body without the Timestamp.
    String wire = send(ENVELOPE, conf(Boolean.TRUE, null), 0);
    assertTrue(wire.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<s:Envelope"));
    assertTrue(wire.matches("(?s).*<s:Header><wsse:Security.*<wsu:Timestamp.*<ds:Signature.*<s:Body><xenc:EncryptedData.*"));
    String received = receive(wire);
    assertTrue(received.contains("<s:Body>" + BODY + "</s:Body>"));
    assertFalse(received.contains("Timestamp"));

    // A null timestamp flag leaves Timestamp out of the wire form, while the message still
    // round-trips.
    wire = send(ENVELOPE, conf(null, null), 0);
    assertFalse(wire.contains("Timestamp"));
    assertTrue(receive(wire).contains(BODY));
  }

  @Test
  public void unsecuredOutputPassesThrough() throws Exception {
    // With no MessageConf, the bytes pass unchanged, and an empty message stays empty.
    assertEquals(ENVELOPE, send(ENVELOPE, null, 0));
    assertEquals("", send("", conf(null, null), 0));
    ServiceManagerImpl.faultGenerated.set(Boolean.TRUE);
    // Once a fault has been flagged, output is secured only when secureFault is TRUE.
    assertEquals(ENVELOPE, send(ENVELOPE, conf(null, null), 0));
    assertTrue(send(ENVELOPE, conf(null, Boolean.TRUE), 0).contains("<xenc:EncryptedData"));
    // Clears the thread-local so that later tests on this thread do not see a fault.
    ServiceManagerImpl.faultGenerated.set(null);
  }

  @Test
  public void securityFailuresGoOutAsFaults() throws Exception {
    // Input that is not XML is rejected with InvalidSecurity. The reply then written on that same
    // connection goes out as a 500 fault carrying that code.
    assertRejected("not xml", "wsse:InvalidSecurity");
    connection.getOutputMessage().write(ENVELOPE.getBytes("UTF-8"));
    connection.getOutputMessage().close();
    assertEquals(500, sink.statusCode);
    assertTrue(sink.bytes.toString("UTF-8").contains(FAULT));

    // "<a/>" has no Body, so it cannot be secured: processing type 2 turns that into a 500 fault,
    // while type 0 throws to the caller.
    assertTrue(send("<a/>", conf(null, null), 2).contains(FAULT));
    assertEquals(500, sink.statusCode);
    try {
      send("<a/>", conf(null, null), 0);
      fail();
    } catch (WSSecurityException e) {
    }
  }

  @Test
  public void incomingChecksRejectBadMessages() throws Exception {
    // Empty input passes through as empty.
    assertEquals("", receive(""));
    String wire = send(ENVELOPE, conf(Boolean.TRUE, null), 0);
    // Changing the Expires time to the past gives MessageExpired. Changing Created breaks the
    // signature, which covers the timestamp.
    assertRejected(wire.replaceAll("Expires>[^<]*", "Expires>2000-01-01T00:00:00.000Z"), "wsse:MessageExpired");
    assertRejected(wire.replaceAll("Created>[^<]*", "Created>2000-01-01T00:00:00.000Z"), "wsse:FailedCheck");

    // The offset 18 is the length of "<xenc:CipherValue>". The last such element holds the Body
    // ciphertext, because the wrapped key's CipherValue comes earlier, inside KeyInfo. Flipping
    // its first character between A and B makes the check fail.
    int i = wire.lastIndexOf("<xenc:CipherValue>") + 18;
    assertRejected(wire.substring(0, i) + (wire.charAt(i) == 'A' ? 'B' : 'A') + wire.substring(i + 1), "wsse:FailedCheck");
  }

  @Test
  public void transportHeadersPassThrough() throws Exception {
    // The status code and headers set on the wrapped output reach the sink.
    connect("", null, 0).getOutputMessage().setStatusCode(202);
    connection.getOutputMessage().setStringHeader("SOAPAction", "a");
    assertEquals(202, sink.statusCode);
    assertEquals("a", sink.headers.get("SOAPAction"));
    // The header is added after connect and is still seen, because the wrapped input reads the
    // source's map when asked.
    source.headers.put("SOAPAction", "b");
    assertEquals(200, connection.getInputMessage().getStatusCode());
    assertEquals("b", connection.getInputMessage().getStringHeader("SOAPAction"));
    assertTrue(connection.getInputMessage().getHeaderNames().contains("SOAPAction"));
  }
}
