package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

/**
 * Extensible information event (FF FF) that carries one packet of a wave.
 * Layout after the delta time: FF FF, 2 bytes length of the rest, then
 * the wave info id, channel, channel id, wave mode, previous flag,
 * 2 bytes packet offset, codec, 2 bytes sampling rate, 2 bytes block size,
 * 4 bytes number of samples and the coded samples.
 */
public class WaveExtensibleInfoEvent extends ChannelEvent {

	public static final int WAVE_INFO_ID = 0x12;
	public static final int HEADER_LENGTH = 16; // bytes after the length field, before the data
	
	public static final byte CODEC_IMA_ADPCM = 0;
	public static final byte CODEC_QCELP = 1;
	
	private int channelID; // wave id
	private byte waveMode; // 1: packet of a wave, 2: the wave sent before is played again
	private byte previousFlag; // 1: continues the previous packet of the same channel
	private int packetOffset; // bytes from this event to the next packet of the same channel
	private byte codec;
	private int samplingRate;
	private int blockSize;
	private int samplesCount;
	private byte[] data;
	
	public WaveExtensibleInfoEvent(int channel, int channelID, byte waveMode, byte previousFlag, byte codec,
			int samplingRate, int blockSize, int samplesCount, byte[] data) {
		setChannel(channel);
		this.channelID = channelID;
		this.waveMode = waveMode;
		this.previousFlag = previousFlag;
		this.codec = codec;
		this.samplingRate = samplingRate;
		this.blockSize = blockSize;
		this.samplesCount = samplesCount;
		this.data = data;
	}
	
	public String toString() {
		return "[WaveExtensibleInfoEvent - Time: " + this.getTime() + " Channel: " + this.getChannel() + " Channel ID: " + this.getChannelID()
				+ " Wave mode: " + this.getWaveMode() + " Previous flag: " + this.getPreviousFlag() + " Packet offset: " + this.getPacketOffset()
				+ " Samples: " + this.getSamplesCount() + " ]";
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int length = HEADER_LENGTH + data.length;
		
		bos.write(runningOffset);
		bos.write(0xFF);
		bos.write(0xFF);
		bos.write(length >> 8);
		bos.write(length);
		bos.write(WAVE_INFO_ID);
		bos.write(getChannel());
		bos.write(channelID);
		bos.write(waveMode);
		bos.write(previousFlag);
		bos.write(packetOffset >> 8);
		bos.write(packetOffset);
		bos.write(codec);
		bos.write(samplingRate >> 8);
		bos.write(samplingRate);
		bos.write(blockSize >> 8);
		bos.write(blockSize);
		bos.write(samplesCount >> 24);
		bos.write(samplesCount >> 16);
		bos.write(samplesCount >> 8);
		bos.write(samplesCount);
		bos.write(data, 0, data.length);
		
		return bos.toByteArray();
	}

	public int getChannelID() {
		return channelID;
	}

	public byte getWaveMode() {
		return waveMode;
	}

	public byte getPreviousFlag() {
		return previousFlag;
	}

	public void setPreviousFlag(byte previousFlag) {
		this.previousFlag = previousFlag;
	}

	public int getPacketOffset() {
		return packetOffset;
	}

	public void setPacketOffset(int packetOffset) {
		this.packetOffset = packetOffset;
	}

	public byte getCodec() {
		return codec;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getSamplesCount() {
		return samplesCount;
	}

	public byte[] getData() {
		return data;
	}
}
