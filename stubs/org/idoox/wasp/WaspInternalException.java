// Stand-in for the host server's internal exception.
package org.idoox.wasp;

public class WaspInternalException extends Exception {
}
