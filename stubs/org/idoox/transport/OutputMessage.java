// Stand-in for the host server's transport output message.
package org.idoox.transport;

import java.io.OutputStream;

public abstract class OutputMessage extends OutputStream {
  public abstract void setStatusCode(int sc);

  public abstract void setStringHeader(String name, String value);
}
