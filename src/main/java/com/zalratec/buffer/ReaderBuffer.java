/*
 * Holds a reader, an input stream, char and byte buffers, and position and limit indexes. The
 * constructor sets only the reader and an 8192-char buffer.
 */
package com.zalratec.buffer;

import java.io.InputStream;
import java.io.Reader;

final class ReaderBuffer
{
  char[] charChunk = new char[1024];
  byte[]        bytes;
  char[]    charBuffer;
  Reader   reader;
  InputStream    input;
  int         position = 0, limit = 0;

  public ReaderBuffer(Reader reader)
  {
    this.reader = reader;
    this.charBuffer = new char[8192];
  }
}
