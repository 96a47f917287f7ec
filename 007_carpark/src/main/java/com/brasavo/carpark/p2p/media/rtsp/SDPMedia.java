/*
 * Holds the fields of one SDP media description, filled line by line through setKeyValue. That
 * method picks the field by the line's prefix and stores the rest of the line. setMedia and
 * setRtpmap also split their raw values into derived fields, such as media type, transport,
 * payload type, encoding and clock rate. Each derived field is overwritten whenever its source
 * line is set again.
 */
package com.brasavo.carpark.p2p.media.rtsp;

import java.util.StringTokenizer;

public class SDPMedia
{
    public static final String KEY_M = "m=";
    public static final String KEY_C = "c=";
    public static final String KEY_B = "b=";
    public static final String KEY_B_AS = "b=AS:";
    public static final String KEY_a = "a=";
    public static final String KEY_a_rtpmap = "a=rtpmap:";
    public static final String KEY_a_fmtp = "a=fmtp:";
    public static final String KEY_a_control = "a=control:";
    public static final String KEY_a_range = "a=range:";
    public static final String v_recvonly = "recvonly";
    public static final String v_sendrecv = "sendrecv";
    public static final String v_sendonly = "sendonly";

    private String media;//m=video 0 RTP/AVP 96
    private String mediaType;//指定媒体类型，即媒体会话名称（通常是audio、video等）
    private String transport;//指定传输方式，也就是流媒体传输的协议。
    private String address;//c=IN IP4 0.0.0.0
    private String bandwidth;//b=AS:2048
    private String rtpmap;//a=rtpmap:96 H264/90000
    /**
     * Derived from rtpmap together with encoding and clockRate; not set by any line on its own.
     */
    private String playLoadType;
    private String encoding;
    private String clockRate;
    private String fmtp;//a=fmtp:96 packetization-mode=1;profile-level-id=32001e;sprop-parameter-sets=Z00AHpkCgPYgA,aO4xUg==
    private String control;// a=control:trackID=0
    private String range;// a=range:npt=0.000000-
    /**
     * One of the three direction constants, or null when no direction line was seen.
     */
    private String recvSendMode;

    public void setKeyValue(String kv)
    {
        // Null or blank lines are ignored; the assignment keeps the trimmed text for the prefix
        // checks below.
        if (kv == null || (kv = kv.trim()).length() == 0) return;
        if (kv.startsWith(KEY_M))
        {
            this.setMedia(getValue(kv, KEY_M));
        } else if (kv.startsWith(KEY_C))
        {
            this.setAddress(getValue(kv, KEY_C));
        } else if (kv.startsWith(KEY_B_AS))
        {
            // Only the AS bandwidth form is stored; other b= lines fall through and are ignored.
            this.setBandwidth(getValue(kv, KEY_B_AS));
        } else if (kv.startsWith(KEY_a))
        {
            // The specific a= prefixes are tested inside the general one, and a= lines matching
            // none of them are ignored.
            if (kv.startsWith(KEY_a_rtpmap))
            {
                this.setRtpmap(getValue(kv, KEY_a_rtpmap));
            } else if (kv.startsWith(KEY_a_fmtp))
            {
                this.setFmtp(getValue(kv, KEY_a_fmtp));
            } else if (kv.startsWith(KEY_a_control))
            {
                this.setControl(getValue(kv, KEY_a_control));
            } else if (kv.startsWith(KEY_a_range))
            {
                this.setRange(getValue(kv, KEY_a_range));
            } else if (kv.equals("a=" + v_recvonly))
            {
                this.setRecvSendMode(v_recvonly);
            } else if (kv.equals("a=" + v_sendrecv))
            {
                this.setRecvSendMode(v_sendrecv);
            } else if (kv.equals("a=" + v_sendonly))
            {
                this.setRecvSendMode(v_sendonly);
            }
        }
    }

    public String getMedia()
    {
        return media;
    }

    /**
     * Splits on spaces: 'video 0 RTP/AVP 96' gives media type video and transport RTP/AVP,
     * ignoring the port and later formats. Fewer than three tokens leave transport null, and a
     * null or empty value clears both.
     */
    public void setMedia(String media)
    {
        String mediaType = null;
        String transport = null;
        if (media != null && media.length() > 0)
        {
            StringTokenizer st = new StringTokenizer(media, " ");
            int index = 0;
            while (st.hasMoreTokens())
            {
                String v = st.nextToken();
                if (v.length() > 0)
                {
                    if (index == 0)
                    {//第一部分,媒体类型：video：指定媒体类型，即媒体会话名称
                        mediaType = v;
                    } else if (index == 1)
                    {//第二部分,不使用
                        //例如：0
                    } else if (index == 2)
                    {//第三部分,指定传输方式，也就是流媒体传输的协议。
                        //例如：RTP/AVP
                        transport = v;
                    }
                    index++;
                }
            }
        }
        this.media = media;
        setMediaType(mediaType);
        setTransport(transport);
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getTransport()
    {
        return transport;
    }

    public void setTransport(String transport)
    {
        this.transport = transport;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getBandwidth()
    {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth)
    {
        this.bandwidth = bandwidth;
    }

    public String getRtpmap()
    {
        return rtpmap;
    }

    /**
     * Splits the value into payload type and an encoding token: '96 H264/90000' gives 96, H264 and
     * 90000. '97 MPEG4-GENERIC/44100/2' keeps clock rate 44100 and drops the channel count, and a
     * token without '/' becomes the encoding with a null clock rate.
     */
    public void setRtpmap(String rtpmap)
    {
        //96      H264    90000
        String playLoadType = null;
        String encoding = null;
        String clockRate = null;
        String tz = null;
        if (rtpmap != null && rtpmap.length() > 0)
        {
            StringTokenizer st = new StringTokenizer(rtpmap, " ");
            int index = 0;
            while (st.hasMoreTokens())
            {
                String v = st.nextToken();
                if (v.length() > 0)
                {
                    if (index == 0)
                    {//第一部分,PLAYLOAD类型
                        playLoadType = v;
                    } else if (index == 1)
                    {//第二部分
                        tz = v.trim();
                    }
                    index++;
                }
            }
        }
        // Tokens after the second are ignored.
        if (tz != null && tz.length() > 0)
        {
            int h1 = tz.indexOf('/');
            if (h1 != -1)
            {
                //第一部分,编码名称
                encoding = tz.substring(0, h1).trim();
                tz = tz.substring(h1 + 1).trim();
                if (tz.length() > 0)
                {
                    //第二部分,时钟频率
                    h1 = tz.indexOf('/');
                    if (h1 != -1)
                    {
                        clockRate = tz.substring(0, h1).trim();
                    } else
                    {
                        clockRate = tz;
                    }
                }
            } else
            {
                encoding = tz;
            }
        }
        this.rtpmap = rtpmap;
        this.setPlayLoadType(playLoadType);
        this.setEncoding(encoding);
        this.setClockRate(clockRate);
    }

    public String getPlayLoadType()
    {
        return playLoadType;
    }

    public void setPlayLoadType(String playLoadType)
    {
        this.playLoadType = playLoadType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getClockRate()
    {
        return clockRate;
    }

    public void setClockRate(String clockRate)
    {
        this.clockRate = clockRate;
    }

    public String getFmtp()
    {
        return fmtp;
    }

    public void setFmtp(String fmtp)
    {
        this.fmtp = fmtp;
    }

    public String getControl()
    {
        return control;
    }

    public void setControl(String control)
    {
        this.control = control;
    }

    public String getRange()
    {
        return range;
    }

    public void setRange(String range)
    {
        this.range = range;
    }

    public String getRecvSendMode()
    {
        return recvSendMode;
    }

    public void setRecvSendMode(String recvSendMode)
    {
        this.recvSendMode = recvSendMode;
    }

    /**
     * Exact, case-sensitive match against the first token of the m= line.
     */
    public boolean isVideo()
    {
        return "video".equals(this.getMediaType());
    }

    public boolean isAudio()
    {
        return "audio".equals(this.getMediaType());
    }

    private static String getValue(String v, String prefix)
    {
        if (v == null || v.length() <= 0 || prefix == null || prefix.length() <= 0 || !v.startsWith(prefix))
        {
            return v;
        }
        return v.substring(prefix.length());
    }

    @Override
    public String toString()
    {
        // Prints derived fields only; the raw media and rtpmap strings are left out.
        final StringBuffer sb = new StringBuffer("SDPMedia{");
        sb.append("mediaType='").append(mediaType).append('\'');
        sb.append(", transport='").append(transport).append('\'');
        sb.append(", address='").append(address).append('\'');
        sb.append(", bandwidth='").append(bandwidth).append('\'');
        sb.append(", playLoadType='").append(playLoadType).append('\'');
        sb.append(", encoding='").append(encoding).append('\'');
        sb.append(", clockRate='").append(clockRate).append('\'');
        sb.append(", fmtp='").append(fmtp).append('\'');
        sb.append(", control='").append(control).append('\'');
        sb.append(", range='").append(range).append('\'');
        sb.append(", recvSendMode='").append(recvSendMode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
