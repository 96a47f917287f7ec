/*
 * Mutable holder for one media profile reported by a device: its token and name, video encoder
 * settings, audio encoder settings and a stream URI. Every value is kept as the raw text read from
 * the response XML, so numbers such as width or bitrate stay strings that callers must parse
 * themselves. Fields never filled stay null.
 */
package com.brasavo.carpark.equipment.onvif;

public class OnvifMediaProfile {
    /**
     * Text of the profile's Name child element; null when the element is absent.
     */
    private String name;
    /**
     * Value of the profile's token attribute; OnvifMediaProfileListener only builds a profile when
     * this is non-empty.
     */
    private String token;
    /**
     * Video fields come from the VideoEncoderConfiguration element's children, so a width of 1920
     * is stored as the string "1920".
     */
    private String video_Encoding;
    /**
     * Width and height are kept apart; nothing here combines them into a resolution.
     */
    private String video_Width;
    private String video_Height;
    private String video_Quality;
    private String video_FrameRateLimit;
    private String video_EncodingInterval;
    private String video_BitrateLimit;
    /**
     * Set only when a GovLength child is found; otherwise it stays null.
     */
    private String video_GovLength;
    /**
     * Audio fields come from the AudioEncoderConfiguration element's children.
     */
    private String audio_Encoding;
    private String audio_Bitrate;
    private String audio_SampleRate;
    /**
     * OnvifMediaProfileListener does not fill this; it stays null unless a caller sets it.
     */
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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

    /**
     * Every field is printed, null ones included, inside quotes: a profile with only token "p1"
     * prints name='null', token='p1' and so on.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OnvifMediaProfile{");
        sb.append("name='").append(name).append('\'');
        sb.append(", token='").append(token).append('\'');
        sb.append(", video_Encoding='").append(video_Encoding).append('\'');
        sb.append(", video_Width='").append(video_Width).append('\'');
        sb.append(", video_Height='").append(video_Height).append('\'');
        sb.append(", video_Quality='").append(video_Quality).append('\'');
        sb.append(", video_FrameRateLimit='").append(video_FrameRateLimit).append('\'');
        sb.append(", video_EncodingInterval='").append(video_EncodingInterval).append('\'');
        sb.append(", video_BitrateLimit='").append(video_BitrateLimit).append('\'');
        sb.append(", video_GovLength='").append(video_GovLength).append('\'');
        sb.append(", audio_Encoding='").append(audio_Encoding).append('\'');
        sb.append(", audio_Bitrate='").append(audio_Bitrate).append('\'');
        sb.append(", audio_SampleRate='").append(audio_SampleRate).append('\'');
        sb.append(", uri='").append(uri).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
