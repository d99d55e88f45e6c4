/*
 * Builds small WAV files byte by byte and checks what AudioCapture.parseWav reports for them. Each
 * file gets a fresh numbered name in a temporary folder, so no test reads another's file.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.melneto.client.AudioCapture.PcmInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioCaptureTest {
    @TempDir
    Path dir;
    int n;

    @Test
    void parseWavFindsPcmDataOrRejectsTheFile() throws Exception {
        byte[] fmt = chunk("fmt ", 16, fmt(1)), data = chunk("data", 100, new byte[100]);
        PcmInfo ok = parse("RIFFWAVE", chunk("junk", 3, new byte[3]), fmt, data);
        // Worked offset: the RIFF header is 12 bytes, the junk chunk is 8 plus 3 plus 1 pad byte,
        // or 12, and fmt is 8 plus 16, or 24; the data body then starts after its own 8-byte
        // header, at 56.
        assertEquals(12 + 12 + 24 + 8, ok.dataOffset());
        assertEquals(100, ok.dataLength());
        assertEquals(2, ok.channels());
        assertEquals(48000, ok.sampleRate());
        // With data first, its body starts after the 12-byte RIFF header and the 8-byte chunk
        // header, at 20.
        assertEquals(20, parse("RIFFWAVE", data, fmt).dataOffset());
        // The data chunk declares 5000 bytes but holds only 100, and the reported length is the
        // 100 actually present.
        assertEquals(100, parse("RIFFWAVE", fmt, chunk("data", 5000, new byte[100])).dataLength());
        // A RIFX header, a form type other than WAVE, and format tag 3 (IEEE float) are each
        // rejected; tag 1 is integer PCM.
        assertNull(parse("RIFXWAVE", fmt, data));
        assertNull(parse("RIFFAVI ", fmt, data));
        assertNull(parse("RIFFWAVE", chunk("fmt ", 16, fmt(3)), data));
    }

    private static byte[] fmt(int tag) {
        return le(16).putShort((short) tag).putShort((short) 2).putInt(48000).putInt(192000)
            .putShort((short) 4).putShort((short) 16).array();
    }

    private static byte[] chunk(String id, int size, byte[] body) {
        // An odd body gets one zero pad byte, as RIFF chunks are even-sized; the declared size is
        // written as given.
        return le(8 + body.length + (body.length & 1)).put(id.getBytes()).putInt(size).put(body).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private PcmInfo parse(String riffWave, byte[]... chunks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(riffWave.substring(0, 4).getBytes());
        // The RIFF size field is left at zero.
        out.write(new byte[4]);
        out.write(riffWave.substring(4).getBytes());
        for (byte[] c : chunks) out.write(c);
        return AudioCapture.parseWav(Files.write(dir.resolve(n++ + ".wav"), out.toByteArray()).toFile());
    }
}
