package com.ixdaro.source.csv.internal.util;

import com.ixdaro.source.csv.internal.util.zip.tar.TarInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/**
 * Input stream object that takes in input an {@link InputStream} and keeps reading from it in a
 * background task when required by the client. Using a background process to read from the input
 * stream allows to get better performance that reading from the input stream directly is most of
 * the cases.
 */
public class BackgroundInputStream extends InputStream {

  /** Default size of the internal buffer used to read from the {@link #underlyingStream}. */
  public static final int BUFFER_SIZE = 65536;

  /** The underlying {@link InputStream}. */
  protected final InputStream underlyingStream;

  /**
   * The {@link ExecutorService} where the tasks reading from the {@link #underlyingStream} will be
   * submitted.
   */
  protected final ExecutorService threadPool;

  /**
   * The {@link ByteBuffer} object containing the data from the underlying stream that must be read
   * next by the client.
   */
  protected ByteBuffer currentBuffer;

  /**
   * The future object giving access to the {@link ByteBuffer} containing the data from
   * {@link #underlyingStream} that the client will need to read next, once {@link #currentBuffer}
   * reach its end.
   */
  protected Future<ByteBuffer> futureBuffer;

  /** Size of the internal buffers. */
  protected final int bufferSize;

  /**
   * Counts the read-ahead tasks run. It is only used in toString.
   */
  protected final AtomicLong taskCount = new AtomicLong(0L);

  /**
   * First error hit while reading the underlying stream. Later errors are dropped. It is reported
   * only after the data read before it has been delivered.
   */
  protected final AtomicReference<IOException> readBufferException;

  /**
   * Constructor taking a reference on an {@link InputStream}.
   *
   * <p>{@link #BUFFER_SIZE} is used as default buffer size. {@link
   * #BackgroundInputStream(InputStream, ExecutorService, int)} can be used to use a different value.
   *
   * @param underlyingStream underlying {@link InputStream} object to read from.
   * @param threadPool {@link ExecutorService} containing the threads where the {@link
   *     BackgroundInputStream}'s background tasks will be executed.
   */
  public BackgroundInputStream(final InputStream underlyingStream, final ExecutorService threadPool) {
    this(underlyingStream, threadPool, BUFFER_SIZE);
  }

  /**
   * Constructor taking a reference on an {@link InputStream}.
   *
   * @param underlyingStream underlying {@link InputStream} object to read from.
   * @param threadPool {@link ExecutorService} containing the threads where the {@link
   *     BackgroundInputStream}'s background tasks will be executed.
   * @param bufferSize size of the internal buffer to use.
   */
  public BackgroundInputStream(
          final InputStream underlyingStream,
          final ExecutorService threadPool,
          final int bufferSize) {
    this.underlyingStream = underlyingStream;
    this.threadPool = threadPool;
    this.bufferSize = bufferSize;
    this.readBufferException = new AtomicReference<>();
  }

  @Override
  public synchronized int read() throws IOException {
    try {
      // The first read fills the first buffer in the calling thread and starts the read-ahead.
      if (this.currentBuffer == null) {
        nextBuffer();
      }

      if (this.currentBuffer.position == this.currentBuffer.length) {
        if (!this.currentBuffer.endOfStream) {
          nextBuffer();
          // The swapped-in buffer is either non-empty or marked end of stream, so this recursion
          // goes at most one level deeper.
          return read();
        } else {
          // A failed read ends its buffer as end of stream, so the stored error is thrown here
          // instead of returning -1.
          throwIfBufferReadException();
          return -1;
        }
      }

      // Masking maps the byte to 0..255, which keeps -1 free to mean end of stream.
      final int result = this.currentBuffer.data[this.currentBuffer.position] & 0xFF;
      ++this.currentBuffer.position;
      return result;

    } catch (final EOFException e) {
      // Rethrown as it is, as throwIfBufferReadException does
      throw e;
    } catch (final Throwable e) {
      // Errors of the read-ahead task, and an interruption while waiting on it, reach the caller
      // as IOException.
      throw new IOException(e);
    }
  }

  @Override
  public synchronized int read(final byte[] b, final int off, int len) throws IOException {
    // Any negative term sets the sign bit of the OR. This catches a negative off or len, an
    // overflowing off + len, and a range beyond b.length.
    if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
      throw new IndexOutOfBoundsException();
    }

    try {
      // A used-up buffer is replaced first unless it is the last one.
      if (this.currentBuffer == null
              || (this.currentBuffer.position == this.currentBuffer.length && !this.currentBuffer.endOfStream)) {
        nextBuffer();
      }

      final int available = this.currentBuffer.length - this.currentBuffer.position;

      // A call never spans two buffers, so returning fewer bytes than asked is normal.
      if (len > available) {
        len = available;
      }

      System.arraycopy(this.currentBuffer.data, this.currentBuffer.position, b, off, len);
      this.currentBuffer.position += len;

      if (this.currentBuffer.position == this.currentBuffer.length) {

        if (!this.currentBuffer.endOfStream) {
          nextBuffer();
        } else {
          // Bytes copied in this call are returned first. The -1, or the stored read error, comes
          // on the next call that finds nothing left.
          if (len == 0) {
            throwIfBufferReadException();
            return -1;
          }
        }
      }

      return len;

    } catch (final EOFException e) {
      // Rethrown as it is, as throwIfBufferReadException does
      throw e;
    } catch (final Throwable e) {
      throw new IOException(e);
    }
  }

  /**
   * EOFException, such as a truncated tar entry, is thrown as it is. Other errors are wrapped.
   */
  protected void throwIfBufferReadException() throws IOException {
    final IOException readException = this.readBufferException.get();
    if (readException != null) {
      if (readException instanceof EOFException) {
        throw readException;
      } else {
        throw new IOException("Could not get buffer.", readException);
      }
    }
  }

  /**
   * After the first call, exactly two buffers take turns. The used one is emptied and handed to
   * the next read-ahead task while the filled one becomes current. This needs a pending
   * read-ahead, which exists whenever the current buffer is not the last.
   */
  protected void nextBuffer() throws Throwable {
    if (this.currentBuffer == null) {
      this.currentBuffer = this.readBuffer(new ByteBuffer());

      if (!this.currentBuffer.endOfStream) {
        this.futureBuffer =
                this.threadPool.submit(new ReadBufferTask(new ByteBuffer()));
      }

    } else {
      // Reset before reuse, because the task fills it starting from length 0.
      this.currentBuffer.length = 0;
      this.currentBuffer.endOfStream = false;
      this.currentBuffer.position = 0;

      try {
        // Blocks until the read-ahead has filled its buffer.
        final ByteBuffer nextBuffer = this.futureBuffer.get();
        if (!nextBuffer.endOfStream) {
          this.futureBuffer =
                  this.threadPool.submit(
                          new ReadBufferTask(this.currentBuffer));
        } else {
          // No task follows the last buffer, so close has nothing to wait for.
          this.futureBuffer = null;
        }

        this.currentBuffer = nextBuffer;

      } catch (final ExecutionException e) {
        // The task's own exception is rethrown. read passes an EOFException on as it is and wraps
        // the rest.
        throw e.getCause();
      }
    }
  }

  /**
   * Fills the buffer until it is full or the stream ends. A read error is recorded and treated as
   * end of stream, so the bytes read before it are still delivered. A stream ending exactly at a
   * full buffer leaves it unmarked, and the next buffer comes back empty with endOfStream set.
   */
  protected ByteBuffer readBuffer(final ByteBuffer buffer) {
    int readBytes;

    do {
      readBytes = -1;
      try {
        readBytes = this.underlyingStream.read(
                buffer.data, buffer.length, buffer.data.length - buffer.length);
      } catch (final IOException e) {
        this.readBufferException.compareAndSet(null, e);
      }

      // A read returning 0 bytes just loops again.
      if (readBytes != -1) {
        buffer.length += readBytes;
      } else {
        buffer.endOfStream = true;
        return buffer;
      }
    } while (buffer.length != buffer.data.length);

    return buffer;
  }

  @Override
  public String toString() {
    return "Background InputStream over "
            + this.underlyingStream
            + " ("
            + this.taskCount
            + " tasks)";
  }

  @Override
  public void close() throws IOException {
    super.close();
    // The pending read-ahead must end before the entry is closed, else it reads the next entry of the stream
    if (this.futureBuffer != null) {
      try {
        this.futureBuffer.get();
      } catch (final InterruptedException e) {
        // The interrupt flag is restored before signalling the interruption.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for the read-ahead of " + this);
      } catch (final ExecutionException e) {
        // The read-ahead data is dropped, and its error with it
      }
    }
    // For zip and tar only the current entry is closed, so the archive stream can move on to its
    // next entry. Any other stream is closed.
    if (this.underlyingStream instanceof ZipInputStream zipInputStream) {
      zipInputStream.closeEntry();
    } else if (this.underlyingStream instanceof TarInputStream tarInputStream) {
      tarInputStream.closeEntry();
    } else {
      this.underlyingStream.close();
    }
  }

  /** Task in charge of reading a buffer from the underlying stream. */
  protected class ReadBufferTask implements Callable<ByteBuffer> {

    protected final ByteBuffer buffer;

    /**
     * Simple constructor.
     *
     * @param buffer the buffer.
     */
    protected ReadBufferTask(final ByteBuffer buffer) {
      this.buffer = buffer;
    }

    @Override
    public ByteBuffer call() throws IOException {
      BackgroundInputStream.this.taskCount.incrementAndGet();
      return readBuffer(this.buffer);
    }
  }

  /** Container for data. */
  protected class ByteBuffer {

    /** Raw data. */
    protected final byte[] data;

    /** Filled area of the {@link #data}. */
    protected int length;

    /** Flag indicating if {@link #data} contains the end of the stream. */
    protected boolean endOfStream;

    /** Indicate the reader position. */
    protected int position;

    /** Default constructor. */
    protected ByteBuffer() {
      // Every buffer has the size given at construction, 65536 bytes by default.
      this.data = new byte[bufferSize];
      this.length = 0;
      this.endOfStream = false;
      this.position = 0;
    }
  }
}
