/*
 * Sets the G729 name, MIME type, bitrate, payload type 18 and silence setting, then calls start.
 */
package com.prirara.zeo.codec;

public final class G729Codec extends CodecBase implements CodecInfo
{
  G729Codec()
  {
    this.name = "G729";
    this.mimeType = "G729";
    this.bitrate = "8kbit";
    this.payloadType = 18;
    this.silenceSuppression = "never";
    super.start();
  }
}
