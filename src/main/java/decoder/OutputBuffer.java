package decoder;

/**
 * The decoder's PCM output sink: the decoder appends each channel's samples, then hands over
 * every decoded frame with writeBuffer() and ends with close().
 */
public abstract class OutputBuffer
{
	public abstract void append(int channel, short sample);

	public abstract void writeBuffer(int userCount);

	public abstract void clearBuffer();

	public abstract void close();
}
