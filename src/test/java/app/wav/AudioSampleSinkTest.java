package app.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioSampleSinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesStereoSamplesAsPcmWav() throws Exception {
        File file = new File(folder.getRoot(), "out.wav");
        AudioSampleSink sink = new AudioSampleSink(2, 22050, file.getPath());
        for (int frame = 0; frame < 3; frame++) {
            for (short i = 0; i < 5; i++) {
                sink.append(0, (short) (frame * 100 + i));
                sink.append(1, (short) -(frame * 100 + i));
            }
            sink.writeBuffer(1);
        }
        sink.close();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int dataBytes = 3 * 5 * 2 * 2;
        assertEquals(44 + dataBytes, wav.capacity());
        assertEquals("RIFF", ascii(wav, 0));
        assertEquals(36 + dataBytes, wav.getInt(4));
        assertEquals("WAVE", ascii(wav, 8));
        assertEquals("fmt ", ascii(wav, 12));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(22050, wav.getInt(24));
        assertEquals(22050 * 2 * 2, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", ascii(wav, 36));
        assertEquals(dataBytes, wav.getInt(40));
        assertEquals(0, wav.getShort(44));
        assertEquals(0, wav.getShort(46));
        assertEquals(1, wav.getShort(48));
        assertEquals(-1, wav.getShort(50));
        assertEquals(204, wav.getShort(44 + dataBytes - 4));
        assertEquals(-204, wav.getShort(44 + dataBytes - 2));
    }

    @Test
    public void aReusedWriterGivesAn8BitFileItsOwnSizesAndSamples() throws Exception {
        PcmWavWriter writer = new PcmWavWriter();
        File first = folder.newFile("a.wav"), second = folder.newFile("b.wav");
        assertEquals(0, writer.createWav(first.getPath(), 8000, (short) 16, (short) 1));
        writer.writeSamples(new short[]{1, 2, 3}, 3);
        assertEquals(0, writer.finish());

        assertEquals(0, writer.createWav(second.getPath(), 8000, (short) 8, (short) 1));
        assertEquals(0, writer.writeSamples(new short[]{0, 256, -256, Short.MIN_VALUE}, 4));
        assertEquals(0, writer.finish());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(second.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 4, wav.capacity());
        assertEquals(36 + 4, wav.getInt(4));
        assertEquals(8, wav.getShort(34));
        assertEquals(4, wav.getInt(40));
        assertArrayEquals(new byte[]{(byte) 128, (byte) 129, 127, 0}, Arrays.copyOfRange(wav.array(), 44, 48));
    }

    private static String ascii(ByteBuffer buffer, int offset) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = buffer.get(offset + i);
        }
        return new String(bytes);
    }
}
