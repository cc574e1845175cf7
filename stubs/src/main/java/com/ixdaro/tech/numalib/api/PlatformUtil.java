/* Stand-in for the core library's platform information: the real class is not in this project. */
package com.ixdaro.tech.numalib.api;

/** Facts about the machine the JVM runs on. */
public final class PlatformUtil {

	private PlatformUtil() {}

	public static int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
