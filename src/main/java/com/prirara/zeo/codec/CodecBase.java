package com.prirara.zeo.codec;

/**
 * What every codec describes about itself; start() makes the codec known to StreamConfig.
 */
public abstract class CodecBase implements CodecInfo
{
  String name;
  String mimeType;
  String bitrate;
  int payloadType;
  String silenceSuppression;

  public void start()
  {
    StreamConfig.register(this);
  }

  public int getPayloadType()
  {
    return payloadType;
  }

  public boolean isSilenceSuppressed()
  {
    return !"never".equals(silenceSuppression);
  }

  public String getName()
  {
    return name;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  /** Bits per second: "8kbit" gives 8000. */
  public int getBitrate()
  {
    return Integer.parseInt(bitrate.replace("kbit", "")) * 1000;
  }
}
