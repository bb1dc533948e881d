/*
 * Writes RIFF files through a RandomAccessFile and tracks their state in a shared field: 0 means
 * no file, 1 open for writing, 2 open for reading. openFile with access 1 writes an 8-byte RIFF
 * header with a placeholder size. Every write method then adds its byteCount to header.size, and
 * finish seeks back to offset 0 and rewrites the header with the final size before closing.
 * Callers therefore open, write, and finish in that order. Methods return 0 on success, 3 on an
 * I/O failure, and 4 when nothing was attempted because of a wrong state or a bad argument.
 */
package app.wav;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base class to write RIFF (WAV) files
 */

public abstract class WavWriter
{
	/**
	 * A chunk's four-character id packed into an int, together with the chunk's byte size.
	 */
	public class ChunkHeader
	{
		public int id = 0;
		public int size = 0;
	}

	public int state = 0;
	public RandomAccessFile file = null;
	/**
	 * The RIFF header of the file; its size counts the bytes written after the first 8 header
	 * bytes, because openFile writes those bytes directly without adding to it.
	 */
	public ChunkHeader header = null;

	/**
	 * Packs the first four characters into an int, first character in the top byte; for "RIFF",
	 * 'R' lands in bits 24 to 31. The masks strip sign extension from bytes at or above 0x80.
	 */
	public static int fourCc(String s)
	{
		byte b[] = {32, 32, 32, 32};

		s.getBytes(0, 4, b, 0);

		return
				((int)b[0] << 24) & ~0xFFFFFF |
						((int)b[1] << 16) & 0xFF0000 |
						((int)b[2] <<  8) & 0xFF00 |
						((int)b[3]) & 0xFF
		;
	}

	public WavWriter()
	{
		header = new ChunkHeader();
		header.id = fourCc("RIFF");
		header.size = 0; // update at finish()!
	}

	/**
	 * Returns 4 when no file is open and 3 when the seek fails. Writing through writeHeader still
	 * adds byteCount to header.size even when it overwrites earlier bytes, so a caller that
	 * rewrites a header must subtract that count.
	 */
	public int seekAndWrite(
			long offset,
			ChunkHeader c,
			int byteCount)
	{
		int result = 4;

		if (file != null)
		{
			result = 3;

			try
			{
				file.seek(offset);

				result = writeHeader(c, byteCount);
			}
			catch (IOException e)
			{
			}
		}

		return result;
	}

	public int finish()
	{
		int result = 3;

		try
		{
			switch (state)
			{
			case 1: // write header.size again
				// Seeks to the start so the 8-byte RIFF header, id big-endian and size
				// little-endian, replaces the placeholder that openFile wrote.
				file.seek(0);
				byte b[] = new byte[8];
				int v = header.id;
				b[0] = (byte)((v >>> 24) & 0xFF);
				b[1] = (byte)((v >>> 16) & 0xFF);
				b[2] = (byte)((v >>> 8) & 0xFF);
				b[3] = (byte)(v & 0xFF);
				v = header.size;
				b[7] = (byte)((v >>> 24) & 0xFF);
				b[6] = (byte)((v >>> 16) & 0xFF);
				b[5] = (byte)((v >>> 8) & 0xFF);
				b[4] = (byte)(v & 0xFF);
				file.write(b, 0, 8);
				file.close();
				break;
			case 2: // opened for reading, only close it
				file.close();
				break;
			}

			result = 0;
		}
		catch (IOException e)
		{
			try
			{
				file.close();
			}
			catch (IOException e2)
			{
			}
		}

		// The writer is reset to the no-file state whether or not the close succeeded; with state
		// 0 nothing is written and 0 is returned.
		file = null;
		state = 0;

		return result;
	}

	public long position()
	{
		// Gives -1 when the file pointer cannot be read.
		long result = -1;

		try
		{
			result = file.getFilePointer();
		}
		catch (IOException e)
		{
		}

		return result;
	}

	public int openFile(
			String fileName,
			int access // 1 = write, 2 = read
			)
	{
		int result = 4;
		int r;

		// if file open, finish file
		if (state != 0)
		{
			// An already open file is finished first, and if that fails its error code is returned
			// without opening the new file.
			r = finish();
		}
		else
		{
			r = 0;
		}

		if (r == 0)
		{
			switch (access)
			{
			case 1:
				try
				{
					file = new RandomAccessFile(fileName, "rw");
				}
				catch (IOException e)
				{
					state = 0;

					return 3; // file access refused
				}

				try
				{
					byte b[] = new byte[8];

					int v = header.id;
					b[0] = (byte)((v >>> 24) & 0xFF);
					b[1] = (byte)((v >>> 16) & 0xFF);
					b[2] = (byte)((v >>> 8) & 0xFF);
					b[3] = (byte)(v & 0xFF);
					v = header.size;
					b[7] = (byte)((v >>> 24) & 0xFF);
					b[6] = (byte)((v >>> 16) & 0xFF);
					b[5] = (byte)((v >>> 8) & 0xFF);
					b[4] = (byte)(v & 0xFF);

					// Writes the header with the current header.size as a placeholder; finish
					// overwrites it once the final size is known.
					file.write(b, 0, 8);

					state = 1;
				}
				catch (IOException e)
				{
					try
					{
						file.close();
					}
					catch (IOException e2)
					{
						state = 0;

						return 3;
					}

					state = 0;

					return 3;
				}

				break;

			case 2:
				try
				{
					file = new RandomAccessFile(fileName, "r");

					try
					{
						byte b[] = new byte[8];

						// Reads the first 8 bytes into header; state 2 tells finish to only close
						// the file.
						file.read(b, 0, 8);
						state = 2; // we need to close it

						header.id =
								((int)b[0] << 24) & ~0xFFFFFF |
										(b[1] << 16) & 0xFF0000 |
										(b[2] <<  8) & 0xFF00 |
										(b[3]) & 0xFF;

						header.size =
								((int)b[4] << 24) & ~0xFFFFFF |
										(b[5] << 16) & 0xFF0000 |
										(b[6] <<  8) & 0xFF00 |
										(b[7]) & 0xFF;
					}
					catch (IOException e)
					{
						file.close();
						state = 0;
					}

				}
				catch (IOException e)
				{
					state = 0;

					return 3; // file access refused
				}
				break;

			default:
				return result;
			}
		}

		result = r;

		return result;
	}

	// to write WAV format (byte order reversed)
	public int writeLittleEndianInt(
		int i, // value to store byte-swapped
		int byteCount)
	{
		int result = 4;

		// Swaps the byte order so that writeInt, which writes big-endian, puts the bytes on disk
		// little-endian. For 44100, 0x0000AC44 becomes 0x44AC0000, which is written as 44 AC 00
		// 00. byteCount only updates header.size and should be 4.
		short s0 = (short)((i >>> 16) & 0xFFFF);
		short s1 = (short)(i & 0xFFFF);

		s0 = (short)(
			(s0 << 8) & 0xFF00 |
			(s0 >>> 8) & 0xFF);
		s1 = (short)(
			(s1 << 8) & 0xFF00 |
			(s1 >>> 8) & 0xFF);

		i = s1 << 16 & ~0xFFFF | s0 & 0xFFFF;

		if (state == 1)
		{
			result = 3;

			try
			{
				file.writeInt(i);
				state = 1;
				result = 0;
			}
			catch (IOException e)
			{
			}
		}

		if (result == 0)
		{
			header.size += byteCount;
		}

		return result;
	}

	// to write a chunk header (id big-endian, size little-endian)
	public int writeHeader(
			ChunkHeader c,
			int byteCount)
	{
		// byteCount is the number of header bytes to write and must be between 0 and 8. A larger
		// value throws IndexOutOfBoundsException, which is not caught here.
		int result = 4;

		byte b[] = new byte[8];

		int v = c.id;

		b[0] = (byte)((v >>> 24) & 0xFF);
		b[1] = (byte)((v >>> 16) & 0xFF);
		b[2] = (byte)((v >>> 8) & 0xFF);
		b[3] = (byte)(v & 0xFF);

		v = c.size;

		// The size is stored little-endian; a size of 36 is written as 24 00 00 00.
		b[4] = (byte)((v) & 0xFF);
		b[5] = (byte)((v >>> 8) & 0xFF);
		b[6] = (byte)((v >>> 16) & 0xFF);
		b[7] = (byte)((v >>> 24) & 0xFF);

		if (state == 1)
		{
			result = 3;

			try
			{
				file.write(b, 0, byteCount);
				state = 1;
				result = 0;
			}
			catch (IOException e)
			{
			}
		}

		if (result == 0)
		{
			header.size += byteCount;
		}

		return result;
	}

	// to write WAV format (byte order reversed)
	public int writeLittleEndianShort(
		short s, // value to store byte-swapped
		int byteCount)
	{
		int result = 4;

		// For 16, 0x0010 becomes 0x1000, and writeShort writes 10 00; byteCount should be 2 so
		// that header.size stays correct.
		s = (short)(
				(s << 8) & 0xFF00 |
						(s >>> 8) & 0xFF);

		if (state == 1)
		{
			result = 3;

			try
			{
				file.writeShort(s);
				state = 1;
				result = 0;
			}
			catch (IOException e)
			{
			}
		}

		if (result == 0)
		{
			header.size += byteCount;
		}

		return result;
	}

	// to write raw bytes
	public int writeBytes(
		byte []s, // bytes to write
		int byteCount)
	{
		int result = 4;

		if (state == 1)
		{
			result = 3;

			try
			{
				// byteCount must not exceed the array length, or write throws
				// IndexOutOfBoundsException, which is not caught here.
				file.write(s, 0, byteCount);
				state = 1;
				result = 0;
			}
			catch (IOException e)
			{
			}
		}

		if (result == 0)
		{
			header.size += byteCount;
		}

		return result;
	}

	// to write next block of samples
	public int writeShorts(
		short []s, // short array
		int byteCount)
	{
		int result = 4;

		// byteCount must be even. It consumes byteCount / 2 entries from s.
		byte[] b = new byte[byteCount];
		int j = 0;

		// For s = {0x1234} and byteCount 2, the loop writes 34 12.
		for (int i = 0; i < byteCount; i += 2)
		{
			short t = s[j++];

			// little-endian 16-bit sample
			b[i] = (byte)(t & 0xff);
			b[i + 1] = (byte)(t >>> 8 & 0xff);
		}

		if (state == 1)
		{
			result = 3;

			try
			{
				file.write(b, 0, byteCount);
				state = 1;
				result = 0;
			}
			catch (IOException e)
			{
			}
		}

		if (result == 0)
		{
			header.size += byteCount;
		}

		return result;
	}
}
