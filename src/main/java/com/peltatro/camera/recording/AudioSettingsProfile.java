/*
 * Immutable audio encoder settings built by the nested factories, each of which fixes one MIME
 * type. getMediaFormat turns a profile into a MediaFormat for configuring an encoder. Callers pick
 * a codec by choosing an IFactory and supplying the sample rate, channel count and bitrate.
 */
package com.peltatro.camera.recording;

import android.media.MediaFormat;

public class AudioSettingsProfile {

    private final int sampleRate;
    private final int channelCount;
    private final int bitrate;
    private final String mime;

    /**
     * Sets only MIME, sample rate, channel count and bit rate; all other keys stay unset.
     */
    public MediaFormat getMediaFormat() {

        MediaFormat mediaFormat = new MediaFormat();

        mediaFormat.setString(MediaFormat.KEY_MIME, getMime());
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, getSampleRate());
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannelCount());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate());

        return mediaFormat;
    }

    /**
     * Private, so the nested factories are the only way to create a profile.
     */
    private AudioSettingsProfile(int sampleRate, int channelCount, int bitrate, String mime) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitrate = bitrate;
        this.mime = mime;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getMime() {
        return mime;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * True only for exactly two channels.
     */
    public boolean isStereo() {
        return getChannelCount() == 2;
    }

    /**
     * Lets callers choose a codec without naming its MIME string.
     */
    public interface IFactory {
        public AudioSettingsProfile createProfile(int sampleRate, int channelCount, int bitrate);
    }

    public static class AacFactory implements IFactory {
        @Override
        public AudioSettingsProfile createProfile(int sampleRate, int channelCount, int bitrate) {
            return new AudioSettingsProfile(sampleRate, channelCount, bitrate, "audio/mp4a-latm");
        }
    }

    public static class OpusFactory implements IFactory {
        @Override
        public AudioSettingsProfile createProfile(int sampleRate, int channelCount, int bitrate) {
            return new AudioSettingsProfile(sampleRate, channelCount, bitrate, "audio/opus");
        }
    }

    public static class AmrWbFactory implements IFactory {
        @Override
        public AudioSettingsProfile createProfile(int sampleRate, int channelCount, int bitrate) {
            return new AudioSettingsProfile(sampleRate, channelCount, bitrate, "audio/amr-wb");
        }
    }
}
