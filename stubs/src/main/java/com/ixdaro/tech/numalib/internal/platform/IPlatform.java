/* Stand-in for the core library's platform information: the real interface is not in this project. */
package com.ixdaro.tech.numalib.internal.platform;

/** The machine the JVM runs on. */
public interface IPlatform {

	/** The machine of this JVM. */
	IPlatform CURRENT_PLATFORM = () -> Runtime.getRuntime().availableProcessors();

	int getProcessorCount();
}
