package dev.melneto.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes a Motion-JPEG AVI (RIFF AVI 1.0), optionally with a 16-bit PCM audio stream.
 *
 * Frames are JPEG-encoded one at a time and appended straight to the file as '00dc' chunks; only
 * the 16-byte idx1 entries stay in memory. Audio is appended after the video as '01wb' chunks.
 * finish() writes idx1 and rewrites the header (which has a fixed length) with the final counts.
 */
final class AviMjpegWriter {

    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    private final RandomAccessFile raf;
    private final int w, h, fps;
    private final boolean hasAudio;
    private int channels, sampleRate, bits;
    private final ImageWriter jpeg;
    private final ImageWriteParam param;
    private final ByteArrayOutputStream jpegBuf = new ByteArrayOutputStream(1 << 16);
    private final ByteArrayOutputStream index = new ByteArrayOutputStream(1 << 14);
    private final long moviPos;   // file offset of the 'movi' fourcc; idx1 offsets are relative to it
    private int frames;           // video frames written
    private int maxChunk;         // largest chunk, for dwSuggestedBufferSize
    private long audioBytes;      // PCM bytes written
    private boolean finished;

    /** Video only. */
    AviMjpegWriter(File file, int w, int h, int fps, float quality) throws IOException {
        this(file, w, h, fps, quality, 0, 0, 0);
    }

    /** Video plus a PCM audio stream; a zero channel count, rate or bit depth means no audio. */
    AviMjpegWriter(File file, int w, int h, int fps, float quality, int channels, int sampleRate, int bits)
            throws IOException {
        if (w <= 0 || h <= 0 || fps <= 0) throw new IOException("bad video format " + w + "x" + h + " @ " + fps);
        this.w = w; this.h = h; this.fps = fps;
        this.hasAudio = channels > 0 && sampleRate > 0 && bits > 0;
        this.channels = channels; this.sampleRate = sampleRate; this.bits = bits;
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
        if (!it.hasNext()) throw new IOException("no JPEG encoder available");
        jpeg = it.next();
        param = jpeg.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
        raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        // Placeholder sizes; finish() rewrites the whole header in place.
        byte[] head = header(0, 4);
        raf.write(head);
        moviPos = head.length - 4;
    }

    /** JPEG-encodes one frame and appends it as a keyframe. */
    void addFrame(BufferedImage img) throws IOException {
        if (finished) throw new IOException("AVI already finished");
        jpegBuf.reset();
        // Memory-backed stream: ImageIO's default stream may spill to a temp file.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(jpegBuf)) {
            jpeg.setOutput(out);
            jpeg.write(null, new IIOImage(img, null, null), param);
        } finally {
            jpeg.setOutput(null);
        }
        byte[] data = jpegBuf.toByteArray();
        writeChunk("00dc", data, data.length);
        frames++;
    }

    /** Copies the PCM data of a 16-bit WAV into the movi list in chunks of about one second. */
    void attachAudio(File wav) throws IOException {
        if (finished || !hasAudio) return;
        AudioCapture.PcmInfo pi = AudioCapture.parseWav(wav);
        if (pi == null) return;
        // The WAV's own format wins; finish() writes it into the header.
        channels = pi.channels(); sampleRate = pi.sampleRate(); bits = pi.bits();
        int align = blockAlign();
        byte[] buf = new byte[sampleRate * align];
        long left = pi.dataLength() - pi.dataLength() % align; // whole sample frames only
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.seek(pi.dataOffset());
            while (left > 0) {
                int n = (int) Math.min(buf.length, left);
                in.readFully(buf, 0, n);
                writeChunk("01wb", buf, n);
                audioBytes += n;
                left -= n;
            }
        }
    }

    /** Writes idx1, fills in every size and count, and closes the file. */
    void finish() throws IOException {
        if (finished) return;
        finished = true;
        try {
            long idxPos = raf.getFilePointer();
            byte[] idx = index.toByteArray();
            raf.write(le(8).put(ascii("idx1")).putInt(idx.length).array());
            raf.write(idx);
            raf.seek(0);
            raf.write(header(raf.length() - 8, idxPos - moviPos));
        } finally {
            jpeg.dispose();
            raf.close();
        }
    }

    // ---- internals ----

    /** Appends one chunk (padded to even size) and its idx1 entry. */
    private void writeChunk(String id, byte[] data, int len) throws IOException {
        long pos = raf.getFilePointer();
        raf.write(le(8).put(ascii(id)).putInt(len).array());
        raf.write(data, 0, len);
        if ((len & 1) != 0) raf.write(0);
        index.write(le(16).put(ascii(id)).putInt(AVIIF_KEYFRAME).putInt((int) (pos - moviPos)).putInt(len).array());
        maxChunk = Math.max(maxChunk, len);
    }

    /** Everything from 'RIFF' up to and including the 'movi' fourcc; its length never changes. */
    private byte[] header(long riffSize, long moviSize) {
        int align = blockAlign();
        ByteBuffer b = le(512);
        b.put(ascii("RIFF")).putInt((int) riffSize).put(ascii("AVI "));
        b.put(ascii("LIST")).putInt(0).put(ascii("hdrl")); // size patched below
        b.put(ascii("avih")).putInt(56);
        b.putInt(1000000 / fps);
        b.putInt(maxChunk * fps + (hasAudio ? sampleRate * align : 0)); // dwMaxBytesPerSec
        b.putInt(0);                                  // dwPaddingGranularity
        b.putInt(AVIF_HASINDEX);
        b.putInt(frames);                             // dwTotalFrames
        b.putInt(0);                                  // dwInitialFrames
        b.putInt(hasAudio ? 2 : 1);                   // dwStreams
        b.putInt(maxChunk);                           // dwSuggestedBufferSize
        b.putInt(w).putInt(h);
        b.put(new byte[16]);                          // dwReserved

        // Video stream: one JPEG per frame at fps frames per second.
        int strl = b.position();
        b.put(ascii("LIST")).putInt(0).put(ascii("strl"));
        b.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("MJPG"));
        b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0); // flags, priority, language, initial frames
        b.putInt(1).putInt(fps).putInt(0).putInt(frames);              // scale, rate, start, length
        b.putInt(maxChunk).putInt(-1).putInt(0);                       // buffer size, quality, sample size
        b.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h); // rcFrame
        b.put(ascii("strf")).putInt(40);                               // BITMAPINFOHEADER
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        b.put(ascii("MJPG")).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        b.putInt(strl + 4, b.position() - strl - 8);

        if (hasAudio) {
            // Audio stream in sample frames: scale/rate = blockAlign/byte rate = 1/sampleRate.
            strl = b.position();
            b.put(ascii("LIST")).putInt(0).put(ascii("strl"));
            b.put(ascii("strh")).putInt(56).put(ascii("auds")).putInt(0);
            b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0);
            b.putInt(align).putInt(sampleRate * align).putInt(0).putInt((int) (audioBytes / align));
            b.putInt(sampleRate * align).putInt(-1).putInt(align);
            b.putLong(0);                                              // rcFrame
            b.put(ascii("strf")).putInt(18);                           // WAVEFORMATEX
            b.putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(sampleRate * align);
            b.putShort((short) align).putShort((short) bits).putShort((short) 0);
            b.putInt(strl + 4, b.position() - strl - 8);
        }
        b.putInt(16, b.position() - 20);                               // hdrl LIST size
        b.put(ascii("LIST")).putInt((int) moviSize).put(ascii("movi"));
        return Arrays.copyOf(b.array(), b.position());
    }

    private int blockAlign() {
        return Math.max(1, channels * bits / 8);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
