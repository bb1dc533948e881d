/*
 * Interleaves decoded 16-bit samples by channel into one buffer, and on each writeBuffer call
 * writes them as PCM data to the WAV file created in the constructor.
 */
package app.wav;

import decoder.OutputBuffer;

public class AudioSampleSink extends OutputBuffer
{
	public short scratch[] = new short[2];

	public short samples[];
	public short channelIndex[];
	public int channelCount;
	
	public PcmWavWriter writer;
	
	public AudioSampleSink(
		int channelCount,
		int sampleRate,
		String fileName)
	{
		if (fileName == null)
		{
			throw new NullPointerException("FileName");
		}

		samples = new short[2304];
		channelIndex = new short[2];
		
		this.channelCount = channelCount;
		
		for (int i = 0; i < channelCount; ++i)
		{
			channelIndex[i] = (short)i;
		}
		
		writer = new PcmWavWriter();
		writer.createWav(fileName, sampleRate, (short)16, (short)this.channelCount);
	}

	@Override
	public void append(int channel, short sample)
	{
		// Channel c writes at c, then c+channelCount and so on. After 3 stereo frames
		// channelIndex[0] is 6, the count writeBuffer writes out before resetting.
		samples[channelIndex[channel]] = sample;
		channelIndex[channel] += channelCount;
	}

	@Override
	public void clearBuffer()
	{
	}

	@Override
	public void close()
	{
		writer.finish();
	}

	@Override
	public void writeBuffer(int userCount)
	{
		writer.writeSamples(samples, channelIndex[0]);

		for (int i = 0; i < channelCount; ++i)
		{
			channelIndex[i] = (short)i;
		}
	}
}
