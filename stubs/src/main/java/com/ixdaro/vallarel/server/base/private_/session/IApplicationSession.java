/* Stand-in for the server's application session: the real server is not in this project. */
package com.ixdaro.vallarel.server.base.private_.session;

/** The session of the application the server runs. */
public interface IApplicationSession {
}
