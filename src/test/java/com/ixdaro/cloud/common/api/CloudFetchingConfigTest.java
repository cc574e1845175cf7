/*
 * Checks the defaults and validation of the CloudFetchingConfig builder. Threads default to 1.5
 * times the processor count, rounded. The prefetch limit defaults to 1000 minus the threads, and
 * the part length to 8 MiB. A thread count of zero is refused.
 */
package com.ixdaro.cloud.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CloudFetchingConfigTest {

	@Test
	void builderDefaultsAndValidation() {
		final CloudFetchingConfig defaults = CloudFetchingConfig.builder().build();
		// With 8 processors, for example, round(12.0) gives 12 threads and a prefetch limit of
		// 988.
		final int threads = (int) Math.round(1.5 * Runtime.getRuntime().availableProcessors());
		assertEquals(threads, defaults.getThreads());
		assertEquals(1000 - threads, defaults.getPrefetchedPartsLimit());
		// 8 << 20 is 8,388,608 bytes.
		assertEquals(8 << 20, defaults.getPartLength());

		final CloudFetchingConfig config =
				CloudFetchingConfig.builder().downloadThreadCount(3).prefetchedPartsLimit(5).partLength(1024).build();
		assertEquals(3, config.getThreads());
		assertEquals(5, config.getPrefetchedPartsLimit());
		assertEquals(1024, config.getPartLength());
		// With only the thread count set, the limit still follows 1000 - 3 = 997.
		assertEquals(997, CloudFetchingConfig.builder().downloadThreadCount(3).build().getPrefetchedPartsLimit());

		assertThrows(IllegalArgumentException.class, () -> CloudFetchingConfig.builder().downloadThreadCount(0).build());
	}
}
