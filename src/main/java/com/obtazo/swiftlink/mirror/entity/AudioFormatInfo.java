/*
 * Mutable description of an audio stream: its format string, sample rate, channel count, bit rate
 * and the client type it belongs to. The no-argument constructor keeps the field defaults. The
 * five-argument constructor overwrites every field, client type included.
 */
package com.obtazo.swiftlink.mirror.entity;

public class AudioFormatInfo {
    /**
     * These defaults apply only when the no-argument constructor is used: raw audio at 44100 Hz,
     * one channel and a 96000 bit rate.
     */
    private String audioFormat="audio/raw";
    private int sampleRate=44100;
    private int channel=1;
    private int bit_RATE=96000;
    /**
     * Stays null unless it is given to the full constructor or set through setClientType.
     */
    private ScreenMirrorProto.ClientType clientType;
    public String getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(String audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannel() {
        return channel;
    }
    public void setChannel(int channel) {
        this.channel = channel;
    }
    public int getBitRate() {
        return bit_RATE;
    }

    public void setBitRate(int bitRate) {
        this.bit_RATE = bitRate;
    }

    public ScreenMirrorProto.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ScreenMirrorProto.ClientType clientType) {
        this.clientType = clientType;
    }
    public AudioFormatInfo(ScreenMirrorProto.ClientType clientType,String audioFormat,int sampleRate,int channel,int bitRate){
        this.audioFormat=audioFormat;
        this.sampleRate=sampleRate;
        this.channel=channel;
        this.bit_RATE=bitRate;
        this.clientType=clientType;
    }
    public AudioFormatInfo(){

    }
}
