/* Stand-in for the core library's feature flags: the real class is not in this project. */
package com.ixdaro.tech.core.internal.features;

/** Feature flags, each enabled by the system property {@code ixdaro.feature.<name>=true}. */
public final class FeatureFlagUtils {

	private FeatureFlagUtils() {}

	/** The flagged features. */
	public enum Features {
		FOUNDRY;

		public boolean isDisabled() {
			return !Boolean.getBoolean("ixdaro.feature." + name().toLowerCase());
		}
	}
}
