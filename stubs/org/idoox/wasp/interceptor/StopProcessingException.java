// Stand-in for the host server's stop-processing exception.
package org.idoox.wasp.interceptor;

public class StopProcessingException extends Exception {
}
