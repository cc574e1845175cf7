package com.ixdaro.source.csv.internal.util.zip.tar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the entries of a tar stream one after the other: {@link #getNextEntry()} moves to the next
 * entry, whose bytes are then read as the bytes of this stream.
 */
public class TarInputStream extends InputStream {

	/** Size of a tar block. */
	private static final int BLOCK_SIZE = 512;

	/** The tar stream. */
	private final InputStream in;

	/** Bytes of the current entry not read yet. */
	private long entryRemaining;

	/** Padding bytes after the current entry, up to the next block. */
	private long entryPadding;

	public TarInputStream(final InputStream in) {
		this.in = in;
	}

	/**
	 * Skips what is left of the current entry and reads the header of the next one.
	 *
	 * @return the name of the next entry, {@code null} at the end of the archive
	 * @throws IOException if the stream cannot be read
	 */
	public String getNextEntry() throws IOException {
		closeEntry();
		final byte[] header = in.readNBytes(BLOCK_SIZE);
		// A short header, or one starting with a zero byte (as the end-of-archive zero blocks do),
		// ends the archive.
		if (header.length < BLOCK_SIZE || header[0] == 0) {
			return null;
		}
		// The size is ASCII octal in 12 bytes at offset 124. For example "00000001750" is 1000
		// bytes. A field that is not octal throws NumberFormatException.
		final long size = Long.parseLong(field(header, 124, 12).trim(), 8);
		this.entryRemaining = size;
		// Rounds the entry up to whole blocks. 1000 bytes need 24 bytes of padding to reach 1024,
		// and a multiple of 512 needs 0.
		this.entryPadding = (BLOCK_SIZE - size % BLOCK_SIZE) % BLOCK_SIZE;
		// The name is the first 100 bytes, up to the first zero byte.
		return field(header, 0, 100);
	}

	/**
	 * Skips what is left of the current entry, so that the stream stands before the next header.
	 *
	 * @throws IOException if the stream cannot be read
	 */
	public void closeEntry() throws IOException {
		// Skips nothing when no entry is open. skipNBytes throws EOFException if the archive ends
		// early.
		in.skipNBytes(this.entryRemaining + this.entryPadding);
		this.entryRemaining = 0;
		this.entryPadding = 0;
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		// -1 marks the end of the entry, not of the archive.
		if (this.entryRemaining == 0) {
			return -1;
		}
		// The bound keeps reads inside the entry. The cast cannot overflow because the value is at
		// most len.
		final int read = in.read(b, off, (int) Math.min(len, this.entryRemaining));
		if (read == -1) {
			// BackgroundInputStream rethrows this EOFException unwrapped.
			throw new EOFException("Truncated tar entry");
		}
		this.entryRemaining -= read;
		return read;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private static String field(final byte[] header, final int offset, final int length) {
		int end = offset;
		// A field ends at its first zero byte or at its full length.
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.US_ASCII);
	}
}
