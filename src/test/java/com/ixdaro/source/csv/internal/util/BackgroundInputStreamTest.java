/*
 * Tests a stream wrapper that reads its source ahead in buffers on an executor: the bytes
 * delivered must equal the source whatever the read sizes, an IOException from the source must
 * surface on the reading thread, and closing the wrapper over a tar stream must end only the
 * current entry. The tar helper writes minimal archives so the TarInputStream gets predictable
 * entry boundaries.
 */
package com.ixdaro.source.csv.internal.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.source.csv.internal.util.zip.tar.TarInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BackgroundInputStreamTest {

	/**
	 * Two threads shared by the wrappers of one test, shut down after each test so read-ahead
	 * tasks do not outlive it.
	 */
	final ExecutorService pool = Executors.newFixedThreadPool(2);

	@AfterEach
	void shutdown() {
		pool.shutdownNow();
	}

	@Test
	void givesTheBytesOfTheStreamWhateverTheReadSizes() throws Exception {
		// 200 000 bytes from a seeded generator, far more than the 1000-byte buffer, so the loop
		// crosses many buffer boundaries with reproducible content.
		final byte[] data = new byte[200_000];
		new Random(42).nextBytes(data);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BackgroundInputStream in = new BackgroundInputStream(new ByteArrayInputStream(data), pool, 1000)) {
			// 999 bytes then one: read() ends each buffer, the next read(byte[]) must move to the following one
			final byte[] chunk = new byte[999];
			int n;
			while ((n = in.read(chunk, 0, chunk.length)) != -1) {
				// A non-zero-length request must not return 0 before the end, so 0 here counts as
				// a failure.
				assertTrue(n > 0, "read(byte[]) returned 0 before the end");
				out.write(chunk, 0, n);
				final int b = in.read();
				if (b != -1) {
					out.write(b);
				}
			}
		}
		// A byte skipped or repeated at any buffer edge shows up as an array mismatch.
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	void readErrorsAreRethrown() {
		final InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("disk");
			}
		};
		final BackgroundInputStream in = new BackgroundInputStream(failing, pool, 10);
		// The IOException thrown by the source during read-ahead must be raised by the caller's
		// read.
		assertThrows(IOException.class, () -> in.read(new byte[10], 0, 10));
	}

	@Test
	void closeOnlyClosesTheEntryOfATarStream() throws Exception {
		final TarInputStream tar = new TarInputStream(new ByteArrayInputStream(tar("a.csv", "1,2", "b.csv", "3,4")));
		assertEquals("a.csv", tar.getNextEntry());
		// Two-argument constructor, so the default buffer size applies.
		final BackgroundInputStream first = new BackgroundInputStream(tar, pool);
		assertEquals('1', first.read());
		// Closing after one byte must leave the tar where getNextEntry can move on to b.csv.
		first.close();

		assertEquals("b.csv", tar.getNextEntry());
		assertEquals("3,4", new String(new BackgroundInputStream(tar, pool).readAllBytes(), StandardCharsets.US_ASCII));
		// null from getNextEntry marks the end of the archive.
		assertEquals(null, tar.getNextEntry());
	}

	@Test
	void entryClosedEarlyLeavesTheNextEntryWhole() throws Exception {
		final ExecutorService single = Executors.newSingleThreadExecutor();
		try {
			// 70 000 bytes span many 1000-byte buffers, so most of big.bin is still unread when it
			// is closed.
			final TarInputStream tar = new TarInputStream(new ByteArrayInputStream(tar("big.bin", "x".repeat(70_000), "small.csv", "1,2", "third.csv", "3,4")));
			assertEquals("big.bin", tar.getNextEntry());
			// The read-ahead of the next buffer waits behind this task
			single.submit(() -> {
				Thread.sleep(300);
				return null;
			});
			final BackgroundInputStream big = new BackgroundInputStream(tar, single, 1000);
			// Reads ten bytes, then closes while a read-ahead may still be queued behind the
			// sleeping task.
			big.read(new byte[10], 0, 10);
			big.close();

			assertEquals("small.csv", tar.getNextEntry());
			// An empty task is submitted and awaited so any queued read-ahead of the closed stream
			// has run; small.csv must still be read whole.
			single.submit(() -> null).get();
			assertEquals("1,2", new String(new BackgroundInputStream(tar, single).readAllBytes(), StandardCharsets.US_ASCII));
		} finally {
			single.shutdownNow();
		}
	}

	/** Builds a tar archive of the given name and content pairs. */
	static byte[] tar(final String... namesAndContents) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each name and content pair becomes a 512-byte header, the content, then zero padding up
		// to the next multiple of 512.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			final byte[] header = new byte[512];
			final byte[] name = namesAndContents[i].getBytes(StandardCharsets.US_ASCII);
			final byte[] content = namesAndContents[i + 1].getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(name, 0, header, 0, name.length);
			// Size field at offset 124 in 11 octal digits: 3 bytes give 00000000003 and 70 000
			// bytes give 00000210560.
			final byte[] size = String.format("%011o", content.length).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(size, 0, header, 124, size.length);
			out.writeBytes(header);
			out.writeBytes(content);
			// -length & 511 is the padding to a multiple of 512: 3 bytes give 509, 512 bytes give
			// 0.
			out.writeBytes(new byte[-content.length & 511]);
		}
		// Two zero blocks, 1024 bytes, end the archive.
		out.writeBytes(new byte[1024]);
		return out.toByteArray();
	}
}
