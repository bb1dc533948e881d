package app.wav;

/**
 * Writes PCM WAV files
 */

public class PcmWavWriter extends WavWriter
{
	public class WavFormat
	{
		public short bitsPerSample = 0;
		public int   sampleRate = 0;
		public int   byteRate = 0;
		public short blockAlign = 0; // = channels * bytes per sample
		public short channels = 0;
		public short audioFormat = 1;

		public WavFormat()
		{
			setFormat(44100, (short)16, (short)1);
		}

		/**
		 * For 44100 Hz, 16 bits and 1 channel: byteRate = 44100 * 1 * 16 / 8 = 88200 and
		 * blockAlign = 2.
		 */
		public void setFormat(int sampleRate, short bitsPerSample, short channels)
		{
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.bitsPerSample = bitsPerSample;

			// calculate
			byteRate = sampleRate * channels * bitsPerSample / 8;
			blockAlign = (short)(channels * bitsPerSample / 8);
		}
	}

	public class FmtChunk
	{
		public ChunkHeader fmtHeader = new ChunkHeader();
		public WavFormat format = new WavFormat();

		public FmtChunk()
		{
			fmtHeader.id = WavWriter.fourCc("fmt ");
			fmtHeader.size  = 16; // 16 for a PCM fmt chunk
		}
	}

	/**
	 * File offset of the data chunk header, recorded in createWav() so finish() can go back and
	 * write the final size.
	 */
	public long dataOffset = 0;
	public int pendingBytes = 0;

	public ChunkHeader dataChunk = new ChunkHeader();
	public FmtChunk fmtChunk = new FmtChunk();

	public PcmWavWriter()
	{
		dataChunk.id = WavWriter.fourCc("data");
		dataChunk.size = 0; // update at finish()!

		pendingBytes = 0;
	}

	/**
	 * Order matters. The data header is rewritten first; the RIFF header is written and the file
	 * closed only if that succeeds.
	 */
	@Override
	public int finish()
	{
		int result = 0;

		// rewrite the data chunk header with its final size
		if (state == 1)
		{
			result = seekAndWrite(
					dataOffset,
					dataChunk,
					8);
		}

		// if success, finish the RIFF file; the rewritten data header was counted when first written
		if (result == 0)
		{
			header.size -= 8;
			result = super.finish();
		}

		return result;
	}

	@Override
	public long position() {
		return super.position();
	}

	public int createWav(
			String fileName,
			int sampleRate,
			short bitsPerSample,
			short channels)
	{
		int result = 4;

		// Only 8- or 16-bit samples with 1 or 2 channels are accepted. Anything else returns 4
		// without touching the file.
		if (fileName != null &&
				(bitsPerSample == 8 || bitsPerSample == 16) &&
				channels >= 1 && channels <= 2)
		{
			fmtChunk.format.setFormat(sampleRate, bitsPerSample, channels);
			result = openFile(fileName, 1);

			if (result == 0) {
				// A reused writer counts the new file from zero.
				header.size = 0;
				dataChunk.size = 0;

				// These four bytes come right after the RIFF header and count toward its size. A
				// failure here stops before any chunk is written.
				result = writeBytes(new byte[]{(byte) 'W', (byte) 65, (byte) 86, (byte) 69}, 4);
				
				if (result == 0)
				{	
					writeHeader(fmtChunk.fmtHeader, 8);
	
					// write fmt chunk to file
					writeLittleEndianShort(fmtChunk.format.audioFormat, 2);
					writeLittleEndianShort(fmtChunk.format.channels, 2);
					writeLittleEndianInt(fmtChunk.format.sampleRate, 4);
					writeLittleEndianInt(fmtChunk.format.byteRate, 4);
					writeLittleEndianShort(fmtChunk.format.blockAlign, 2);
					// Only the last fmt field's result is checked. The earlier writes count toward
					// the RIFF size only if they succeed.
					result =	writeLittleEndianShort(fmtChunk.format.bitsPerSample, 2);
	
					// write data chunk to file
					if (result == 0)
					{
						// If every write succeeds this is 36: the 8-byte RIFF header, 4 bytes, the
						// 8-byte fmt header and a 16-byte fmt body.
						dataOffset = position();
						result=			writeHeader(dataChunk, 8);
					}
				}
			}
		}

		return result;
	}

	/**
	 * sampleCount is the number of 16-bit values, so 2304 samples make 4608 bytes; an 8-bit file
	 * takes each value's high byte as an unsigned sample, one byte each.
	 */
	public int writeSamples(
			short []samples,
			int sampleCount)
	{
		if (fmtChunk.format.bitsPerSample == 8)
		{
			byte[] b = new byte[sampleCount];
			for (int i = 0; i < sampleCount; i++)
			{
				b[i] = (byte)((samples[i] >> 8) + 128);
			}
			dataChunk.size += sampleCount;
			return writeBytes(b, sampleCount);
		}

		// The size is increased before writing, so it grows even if the write fails.
		dataChunk.size += sampleCount * 2; // size for data chunk, 2 bytes/sample

		return super.writeShorts(samples, sampleCount * 2);
	}
}
