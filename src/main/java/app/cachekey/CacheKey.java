/*
 * Combines an int code, a ByteKey and an optional payload into a key; equality needs all three to
 * match, with two null payloads counting as equal.
 */
package app.cachekey;

public final class CacheKey
{
  public final int code;
  public final ByteKey bytes;
  public final Object payload;

  public CacheKey(int code, ByteKey bytes, Object payload)
  {
    this.code = code;
    this.bytes = bytes;
    this.payload = payload;
  }

  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (!(object instanceof CacheKey))
      return false;
    CacheKey other = (CacheKey)object;
    if (this.code != other.code)
      return false;
    if (!this.bytes.equals(other.bytes))
      return false;
    if ((this.payload != null) && (!this.payload.equals(other.payload)))
      return false;
    return (other.payload == null) || (other.payload.equals(this.payload));
  }

  public int hashCode()
  {
    // Payload is not hashed; shifting by 31 keeps only the lowest bit of the bytes hash, so bytes
    // hash 3 with code 5 gives Integer.MIN_VALUE + 5.
    return (this.bytes.hashCode() << 31) + this.code;
  }
}
