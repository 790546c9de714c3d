package com.prirara.zeo.codec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zoolu.b.i;

/**
 * The codecs we support, by RTP payload type, and the choice of one from an SDP session.
 */
public final class StreamConfig
{
  static final Map<Integer, CodecInfo> codecs = new LinkedHashMap<>();

  static
  {
    new G729Codec();
  }

  /** The negotiated payload type and its codec. */
  public static final class CallListener
  {
    public final int payloadType;
    public final CodecInfo codec;

    CallListener(int payloadType, CodecInfo codec)
    {
      this.payloadType = payloadType;
      this.codec = codec;
    }
  }

  static synchronized void register(CodecInfo codec)
  {
    codecs.put(codec.getPayloadType(), codec);
  }

  public static synchronized int[] supportedPayloadTypes()
  {
    int[] payloadTypes = new int[codecs.size()];
    int index = 0;
    for (int payloadType : codecs.keySet())
      payloadTypes[index++] = payloadType;
    return payloadTypes;
  }

  public static synchronized CodecInfo codecFor(int payloadType)
  {
    return codecs.get(payloadType);
  }

  /**
   * The first payload type offered in the session's audio media that we support, or null when
   * there is none.
   */
  public static CallListener negotiate(i sdpSession)
  {
    for (String line : sdpSession.toString().split("\r?\n"))
    {
      if (!line.startsWith("m=audio "))
        continue;
      String[] fields = line.trim().split(" +");
      for (int f = 3; f < fields.length; f++)
      {
        try
        {
          int payloadType = Integer.parseInt(fields[f]);
          CodecInfo codec = codecFor(payloadType);
          if (codec != null)
            return new CallListener(payloadType, codec);
        } catch (NumberFormatException e)
        {
        }
      }
    }
    return null;
  }
}
