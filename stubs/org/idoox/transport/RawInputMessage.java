// Stand-in for the host server's raw input message: initialises its stream on the first read.
package org.idoox.transport;

import java.io.IOException;
import java.io.InputStream;

public abstract class RawInputMessage extends InputMessage {
  private InputStream stream;

  public RawInputMessage(InputMessage wrapped) {
  }

  protected void initStream() throws IOException {
  }

  protected void setWrappedStream(InputStream stream) {
    this.stream = stream;
  }

  public int read() throws IOException {
    if (stream == null) initStream();
    return stream.read();
  }
}
