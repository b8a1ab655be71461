// The example host: plays the SOAP server's part to run one secured call through the provider.
package org.idoox.wasp;

import com.idoox.wasp.interceptor.InterceptorRepositoryImpl;
import com.ixretia.wasp.security.ws.provider.WSSecurityServerProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.idoox.transport.Connection;
import org.idoox.transport.InputMessage;
import org.idoox.transport.OutputMessage;
import org.idoox.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

public class ExampleHost {
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: ExampleHost <soap-envelope.xml>");
      System.exit(1);
    }
    WSSEGlobalConf globalConf = new WSSEGlobalConf();
    globalConf.setKeyPair(KeyPairGenerator.getInstance("RSA").generateKeyPair());
    Context.putInstance(WSSEGlobalConf.class.getName(), globalConf);
    WSSecurityServerProvider provider = new WSSecurityServerProvider();
    TransportInterceptor interceptor = ((InterceptorRepositoryImpl) Context.getInstance("com.idoox.wasp.interceptor.InterceptorRepository"))
        .getInterceptor(provider.serverInterceptorName);

    // client side: secure the request
    MessageConf conf = new MessageConf();
    conf.setCreateTimestampHeader(Boolean.TRUE);
    Sink sink = new Sink();
    OutputStream client = connect(interceptor, null, sink, conf, 0).getOutputMessage();
    client.write(readAll(new FileInputStream(args[0])));
    client.close();
    System.out.println("--- on the wire:\n" + sink.bytes.toString("UTF-8"));

    // server side: check the request
    InputStream server = connect(interceptor, new Source(sink.bytes.toByteArray()), new Sink(), null, 2).getInputMessage();
    System.out.println("--- the service receives:\n" + new String(readAll(server), "UTF-8"));
  }

  public static Connection connect(TransportInterceptor interceptor, InputMessage in, OutputMessage out, MessageConf conf, int processingType) throws Exception {
    Current.setCallContext(new CallContext());
    Current.setProcessingType(processingType);
    if (conf != null) Current.getCallContext().getContextData().put(MessageConf.class.getName(), conf);
    Connection connection = new Connection(in, out);
    interceptor.intercept(connection, null, 0);
    return connection;
  }

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
    return out.toByteArray();
  }

  public static class Sink extends OutputMessage {
    public ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public int statusCode;
    public Map headers = new HashMap();

    public void write(int b) {
      bytes.write(b);
    }

    public void setStatusCode(int sc) {
      statusCode = sc;
    }

    public void setStringHeader(String name, String value) {
      headers.put(name, value);
    }
  }

  public static class Source extends InputMessage {
    private ByteArrayInputStream in;
    public int statusCode = 200;
    public Map headers = new HashMap();

    public Source(byte[] bytes) {
      in = new ByteArrayInputStream(bytes);
    }

    public int read() {
      return in.read();
    }

    public int getStatusCode() {
      return statusCode;
    }

    public Set getHeaderNames() {
      return headers.keySet();
    }

    public String getStringHeader(String name) {
      return (String) headers.get(name);
    }
  }
}
