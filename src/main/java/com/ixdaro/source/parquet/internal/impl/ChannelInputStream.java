/*
 * Adapts a SeekableByteChannel to Parquet, acting as both the InputFile and its
 * SeekableInputStream. Length, position, seeking and reads all go straight to the channel, so
 * every read moves the one channel cursor.
 */
package com.ixdaro.source.parquet.internal.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Wraps a {@link SeekableByteChannel} to let it behave as an {@link InputFile}.
 */
public class ChannelInputStream extends SeekableInputStream implements InputFile {
	// Channel to wrap
	final protected SeekableByteChannel channel;
	// Buffer to read only 1 byte
	final protected ByteBuffer unitBuffer;

	public ChannelInputStream(SeekableByteChannel channel) {
		this.channel = channel;
		// One single-byte buffer is allocated here and reused by every read() call.
		this.unitBuffer = ByteBuffer.allocate(1);
	}

	@Override
	public long getLength() throws IOException {
		return channel.size();
	}

	@Override
	public long getPos() throws IOException {
		return channel.position();
	}

	@Override
	public void seek(final long newPos) throws IOException {
		channel.position(newPos);
	}

	@Override
	public void readFully(final byte[] bytes) throws IOException {
		readFully(bytes, 0, bytes.length);
	}

	@Override
	public void readFully(final byte[] bytes, final int start, final int len) throws IOException {
		// The wrapped view makes the channel write into bytes[start, start + len).
		final ByteBuffer buffer = ByteBuffer.wrap(bytes, start, len);
		readFully(buffer);
	}

	@Override
	public void readFully(final ByteBuffer buf) throws IOException {
		// The loop runs until the buffer is full. On end of stream the message gives bytes
		// obtained over bytes requested, such as "3/10".
		int len = buf.remaining();
		int total = 0;
		// A single channel read may return fewer bytes than requested
		while (buf.hasRemaining()) {
			int read = channel.read(buf);
			if (read < 0) {
				throw new EOFException(total + "/" + len);
			}
			total += read;
		}
	}

	@Override
	public int read(final ByteBuffer buf) throws IOException {
		return channel.read(buf);
	}

	@Override
	public int read() throws IOException {
		unitBuffer.clear();
		final int read = channel.read(unitBuffer);
		unitBuffer.flip();
		// Masking maps the signed byte to 0..255, so byte -1 returns 255. Any read count other
		// than 1, including 0, returns -1.
		return read == 1 ? 0xFF & unitBuffer.get() : -1;
	}

	@Override
	public SeekableInputStream newStream() throws IOException {
		// No new stream is opened: every caller gets this object and shares its channel position.
		return this;
	}

	@Override
	public String toString() {
		return "CloudInputStream{channel=" + channel + '}';
	}
}
