/*
 * Holds one media stream profile: the pixel size as ints, the video and audio encoder settings as
 * strings, and the resource URI. No setter checks or converts its value, so every getter returns
 * exactly what was last set, including null. toString builds a short log line from only some of
 * the fields.
 */
package com.brasavo.carpark.equipment.action;

public class MediaProfile {
    /**
     * This int pair is what toString prints. Nothing here keeps it in step with the string fields
     * video_Width and video_Height.
     */
    private int width;
    private int height;
    private String video_Encoding;
    // anyURI 类型 简单的URL 字符串 jpeg h264 mpeg4 form
    private String video_Width;// int
    private String video_Height;// int
    /**
     * 质量
     */
    private String video_Quality;// float
    private String video_FrameRateLimit;// int
    private String video_EncodingInterval;// int
    private String video_BitrateLimit;// int
    private String video_GovLength;// int
    /**
     * 编码方式
     */
    private String audio_Encoding;
    /**
     * 比特率
     */
    private String audio_Bitrate;// int
    /**
     * 采样率
     */
    private String audio_SampleRate;// int
    /**
     * 资源标识
     */
    private String uri;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getVideo_Encoding() {
        return video_Encoding;
    }

    public void setVideo_Encoding(String video_Encoding) {
        this.video_Encoding = video_Encoding;
    }

    public String getVideo_Width() {
        return video_Width;
    }

    public void setVideo_Width(String video_Width) {
        this.video_Width = video_Width;
    }

    public String getVideo_Height() {
        return video_Height;
    }

    public void setVideo_Height(String video_Height) {
        this.video_Height = video_Height;
    }

    public String getVideo_Quality() {
        return video_Quality;
    }

    public void setVideo_Quality(String video_Quality) {
        this.video_Quality = video_Quality;
    }

    public String getVideo_FrameRateLimit() {
        return video_FrameRateLimit;
    }

    public void setVideo_FrameRateLimit(String video_FrameRateLimit) {
        this.video_FrameRateLimit = video_FrameRateLimit;
    }

    public String getVideo_EncodingInterval() {
        return video_EncodingInterval;
    }

    public void setVideo_EncodingInterval(String video_EncodingInterval) {
        this.video_EncodingInterval = video_EncodingInterval;
    }

    public String getVideo_BitrateLimit() {
        return video_BitrateLimit;
    }

    public void setVideo_BitrateLimit(String video_BitrateLimit) {
        this.video_BitrateLimit = video_BitrateLimit;
    }

    public String getVideo_GovLength() {
        return video_GovLength;
    }

    public void setVideo_GovLength(String video_GovLength) {
        this.video_GovLength = video_GovLength;
    }

    public String getAudio_Encoding() {
        return audio_Encoding;
    }

    public void setAudio_Encoding(String audio_Encoding) {
        this.audio_Encoding = audio_Encoding;
    }

    public String getAudio_Bitrate() {
        return audio_Bitrate;
    }

    public void setAudio_Bitrate(String audio_Bitrate) {
        this.audio_Bitrate = audio_Bitrate;
    }

    public String getAudio_SampleRate() {
        return audio_SampleRate;
    }

    public void setAudio_SampleRate(String audio_SampleRate) {
        this.audio_SampleRate = audio_SampleRate;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MediaProfile{");
        // Appending a null String writes "null", so unset fields still show up. Example: width
        // 1920, height 1080, video_Encoding "H264" and no audio give MediaProfile{uri='null',
        // video: encoding='H264', width=1920, height=1080}.
        sb.append("uri='").append(uri).append('\'');
        sb.append(", video: encoding='").append(video_Encoding).append('\'');
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        // The audio part is added only when audio_Encoding is non-null and non-empty. Bitrate and
        // sample rate are not checked on their own, so they can print as null inside that part.
        if (audio_Encoding != null && audio_Encoding.length() > 0) {
            sb.append(", audio: encoding='").append(audio_Encoding).append('\'');
            sb.append(", bitrate=").append(audio_Bitrate);
            sb.append(", sampleRate=").append(audio_SampleRate);
        }
        sb.append('}');
        return sb.toString();
    }
}
