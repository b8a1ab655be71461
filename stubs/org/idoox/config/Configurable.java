// Stand-in for the host server's configuration node.
package org.idoox.config;

public interface Configurable {
}
