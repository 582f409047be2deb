/*
 * Wraps a byte array as a value key: the constructor copies the input, equals and hashCode compare
 * contents, and toString prints hex.
 */
package app.cachekey;

import java.util.Arrays;

public final class ByteKey
{
  private final byte[] data;

  public ByteKey(byte[] source)
  {
    this.data = new byte[source.length];
    System.arraycopy(source, 0, this.data, 0, source.length);
  }

  public byte[] getBytes()
  {
    return this.data;
  }

  public boolean equals(Object object)
  {
    if (!(object instanceof ByteKey))
      return false;
    return Arrays.equals(this.data, ((ByteKey)object).data);
  }

  public int hashCode()
  {
    return Arrays.hashCode(this.data);
  }

  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("0x");
    byte[] bytes = this.data;
    int length = bytes.length;
    // Each byte is masked to 0–255 and printed without zero padding, so bytes {0x0A, 0x1F} give
    // "0xa1f" and a byte of -1 gives "ff".
    for (int j = 0; ; j++)
    {
      if (j >= length)
        return builder.toString();
      builder.append(Integer.toHexString(0xFF & bytes[j]));
    }
  }
}
