package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.content.log.ContentLogWriteInterruptedException;
import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides utility for writing {@link String} or {@link Character} data to {@link ByteBuffer} which allocates direct byte
 * buffer on JVM but writes data as UTF8
 */
public class Utf8ByteBufferFileWriter implements Closeable {

   private final File file;
   private final boolean append;
   private final ByteBuffer bb;
   /**
    * Holds the current channel. It is replaced only when the channel is found closed, which
    * happens after an interrupted write.
    */
   private final AtomicReference<FileChannel> fc_holder = new AtomicReference<>();

   /**
    * default buffer size is set in constructor
    */
   public Utf8ByteBufferFileWriter(File file) throws IOException {

      this(file, false, 8192);
   }

   /**
    * @param append
    * @throws IOException
    */
   public Utf8ByteBufferFileWriter(File file, boolean append) throws IOException {

      this(file, append, 8192);
   }

   /**
    * @param append
    * @throws IOException
    */
   public Utf8ByteBufferFileWriter(File file, boolean append, int bufferSize) throws IOException {

      AssertionUtils.notNull(file, "file");
      AssertionUtils.assertTrue(bufferSize > 0, "Buffer size <= 0");
      this.file = file;
      this.append = append;
      // Every public write empties this buffer into the channel before returning, so flush and
      // close never have buffered bytes left to push.
      bb = ByteBuffer.allocateDirect(bufferSize);
      initFileChannel();
   }

   /**
    * @param fileChannel
    * @param bufferSize
    */
   Utf8ByteBufferFileWriter(final FileChannel fileChannel, int bufferSize) {

      this.file = null;
      this.append = false;
      fc_holder.set(fileChannel);
      bb = ByteBuffer.allocateDirect(bufferSize);
   }

   /**
    * @param dataToWrite
    * @throws IOException
    */
   public synchronized void write(String dataToWrite) throws IOException {

      write(dataToWrite, 0);
   }

   /**
    * @param dataToWrite
    * @throws IOException
    */
   public synchronized void write(char dataToWrite) throws IOException {

      int c = dataToWrite & 0xFFFF;
      int bytesNeeded = bytesRequired(c);
      if (bb.remaining() < bytesNeeded) {
         // The buffer is drained first so that a multi-byte character is never split across two
         // channel writes.
         writeToChannel();
      }
      buffer(c, bytesNeeded);
      writeToChannel();
   }

   /**
    * @param dataToWrite
    * @param offset
    * @throws IOException
    */
   public synchronized void write(String dataToWrite, int offset) throws IOException {

      for (int i = offset; i < dataToWrite.length(); i++) {
         int c = dataToWrite.charAt(i) & 0xFFFF;
         int bytesNeeded = bytesRequired(c);
         if (bb.remaining() < bytesNeeded) {
            writeToChannel();
         }
         buffer(c, bytesNeeded);
      }
      writeToChannel();
   }

   /**
    * @throws IOException
    */
   public synchronized void flush() throws IOException {

      FileChannel fileChannel = fc_holder.get();
      if (fileChannel != null) {
         // Passing true also forces file metadata to storage, not just the content.
         fileChannel.force(true);
      }
   }

   /**
    * @see java.io.Closeable#close()
    */
   @Override
   public synchronized void close() throws IOException {

      FileChannel fileChannel = fc_holder.get();
      if (fileChannel != null) {
         fileChannel.close();
      }
   }

   /**
    * @param c
    * @param bytesNeeded
    */
   private void buffer(int c, int bytesNeeded) {

      // Each char is encoded on its own. For example, 'é' (0xE9) becomes 0xC3 0xA9 and '€'
      // (0x20AC) becomes 0xE2 0x82 0xAC.
      if (bytesNeeded == 1) {
         bb.put((byte) c);
      } else if (bytesNeeded == 2) { // 2 bytes
         bb.put((byte) (0xC0 + (c >> 6)));
         bb.put((byte) (0x80 + (c & 0x3F)));
      } else if (bytesNeeded == 3) { // 3 bytes
         bb.put((byte) (0xE0 + (c >> 12)));
         bb.put((byte) (0x80 + ((c >> 6) & 0x3F)));
         bb.put((byte) (0x80 + (c & 0x3F)));
      }
   }

   /**
    * @param c
    * @return
    */
   private static int bytesRequired(int c) {

      // Char 0 is excluded here and takes two bytes (0xC0 0x80), so no zero byte is ever written.
      if (c >= 1 && c <= 0x7F) {
         return 1;
      }
      if (c == 0 || (c >= 0x80 && c <= 0x7FF)) {
         return 2;
      }
      return 3;
   }

   /**
    * @throws IOException
    */
   private void writeToChannel() throws IOException {

      // Flip exposes the bytes put so far. A limit of 0 means nothing is buffered, and no channel
      // write is made.
      bb.flip();
      if (bb.limit() > 0) {
         try {
            fc_holder.get().write(bb);
         } catch (ClosedByInterruptException ex) { //NOSONAR
            // we want to write the message in content log, any interruption must be reset
            Thread.interrupted();   // clears the interrupt status
            initFileChannel();
            throw new ContentLogWriteInterruptedException("ContentLog write interrupted", ex);
         }
      }
      bb.clear();
   }

   // ---------------
   //  MORE UTILITIES
   // ---------------

   /**
    * @param input
    * @return number of bytes needed to encode the input
    */
   public static int utf8Length(String input) {

      // Uses the same per-char rules as the writer, so the result equals the number of bytes
      // write(input) produces.
      int inputLen = input.length();
      int utf8len = 0;
      for (int i = 0; i < inputLen; i++) {
         int c = input.charAt(i) & 0xFFFF;
         utf8len += bytesRequired(c);
      }
      return utf8len;
   }

   /**
    * @throws IOException
    */
   private void initFileChannel() throws IOException {

      FileChannel fc = fc_holder.get();
      // A new stream is opened only when none exists or the old one is closed. FileOutputStream
      // truncates the file only on the first open when append is false; a reopen always appends.
      if (fc == null || !fc.isOpen()) {
         fc_holder.set(new FileOutputStream(file, append || fc != null).getChannel());
      }
   }
}
