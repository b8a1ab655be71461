// Stand-in for the host server's interceptor chain.
package org.idoox.wasp.interceptor;

public interface InterceptorChain {
}
