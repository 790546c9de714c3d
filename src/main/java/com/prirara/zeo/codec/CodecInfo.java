/*
 * Describes a codec to callers by payload type, name, MIME type, bitrate and silence suppression,
 * with a start call.
 */
package com.prirara.zeo.codec;

public abstract interface CodecInfo
{
  public abstract int getPayloadType();
  public abstract void start();
  public abstract boolean isSilenceSuppressed();
  public abstract String getName();
  public abstract String getMimeType();
  public abstract int getBitrate();
}
