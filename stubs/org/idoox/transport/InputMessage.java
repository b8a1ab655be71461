// Stand-in for the host server's transport input message.
package org.idoox.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public abstract class InputMessage extends InputStream {
  public abstract int getStatusCode() throws IOException;

  public abstract Set getHeaderNames() throws IOException;

  public abstract String getStringHeader(String name) throws IOException;
}
