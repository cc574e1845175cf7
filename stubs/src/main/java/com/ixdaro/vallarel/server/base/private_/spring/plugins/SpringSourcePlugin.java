/* Stand-in for the server's Spring plug-ins: the real server is not in this project. */
package com.ixdaro.vallarel.server.base.private_.spring.plugins;

import com.ixdaro.vallarel.server.base.private_.session.IApplicationSession;

import java.util.List;

/** A plug-in adding Spring configurations to the server. */
public interface SpringSourcePlugin {

	/** @return the Spring configuration classes the plug-in adds to the session */
	List<Class<?>> getAdditionalSources(IApplicationSession applicationSession);
}
