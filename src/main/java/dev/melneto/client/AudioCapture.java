/*
 * Records system (loopback) audio for a recording into a WAV file next to the recording's other
 * output. begin asks probe for a source: on Linux PulseAudio and on Windows DirectShow through an
 * FFmpeg child process when FFmpeg is available, otherwise a javax.sound line on a mixer with a
 * loopback-like name. It then starts either the FFmpeg process or a background thread that streams
 * raw PCM to a side file. stop ends whichever path is active, wraps the PCM into a WAV when
 * needed, and returns the file only if parseWav finds enough 16-bit PCM in it. Calls are expected
 * in the order begin, then stop or discard; the volatile mode and capturing fields are the state
 * shared with the capture thread, and a static memo of the DirectShow device listing is shared
 * with warmup.
 */
package dev.melneto.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures system audio (a loopback source, never a microphone) during a recording.
 *
 * Two capture paths:
 *
 *   FFMPEG_DEVICE : Linux (PulseAudio monitor) and Windows (DirectShow loopback).
 *                   FFmpeg records straight to a proper WAV.
 *
 *   JAVA_LINE     : javax.sound capture from a mixer whose name looks like a loopback
 *                   device. Raw PCM is accumulated on a background thread and wrapped
 *                   into a WAV on stop.
 */
final class AudioCapture {

    /**
     * NONE is both the idle state before begin and the state stop and cleanupPartial leave behind,
     * so a second stop returns null.
     */
    enum Mode { NONE, FFMPEG_DEVICE, JAVA_LINE }

    /**
     * Both suffixes are appended to the caller's base name, so each recording gets its own audio
     * file pair.
     */
    static final String AUDIO_WAV_SUFFIX = "_audio.wav";
    static final String AUDIO_PCM_SUFFIX = "_audio.pcm";

    /**
     * Volatile because stop and hasFormat may run on a different thread from the one that set the
     * mode in begin.
     */
    private volatile Mode mode = Mode.NONE;
    private Process ffProc;            // FFMPEG_DEVICE: records WAV directly
    private TargetDataLine line;       // JAVA_LINE: live capture
    private Thread javaThread;         // JAVA_LINE: accumulates PCM
    /**
     * Written by stop and read by the readLoop thread; volatile so the loop sees the change and
     * exits.
     */
    private volatile boolean capturing;

    private File wavFile;              // final output
    private File pcmFile;              // JAVA_LINE intermediate
    private String sourceName;
    private long openedWallMs;
    /**
     * These values stay set after stop; only cleanupPartial resets channels to 0, which is what
     * hasFormat checks.
     */
    private int channels, sampleRate, bits;

    /**
     * Lower-case substrings matched against lower-cased mixer names; looksLikeLoopback rejects any
     * name containing "mic" before this list is consulted.
     */
    private static final String[] LOOPBACK_NAMES = {
            "stereo mix", "what u hear", "wave out", "loopback", "monitor", "blackhole", "soundflower"
    };
    // Preference order among ffmpeg dshow audio device names (lower index = preferred).
    private static final String[] DSHOW_PRIORITY = {
            "virtual-audio-capturer", "stereo mix", "loopback", "what u hear", "wasapi" };
    /**
     * A null listing is memoised too, so a failed device listing is not retried for the rest of
     * the JVM's life.
     */
    private static volatile String dshowListing;  // memoised once per JVM
    private static volatile boolean dshowProbed;

    /** Prepares capture. Returns true if system audio will be recorded. */
    boolean begin(File dir, String baseName, boolean want, boolean ffmpegAvailable, String ffmpegCmd) {
        // Paths are set even when audio is not wanted, so discard and cleanupPartial can always
        // delete by name.
        wavFile = new File(dir, baseName + AUDIO_WAV_SUFFIX);
        pcmFile = new File(dir, baseName + AUDIO_PCM_SUFFIX);
        if (!want) {
            return false;
        }
        try {
            // Null means no loopback source was found, and nothing has been started yet.
            Probe p = probe(ffmpegAvailable, ffmpegCmd);
            if (p == null) {
                return false;
            }
            // The format is copied before capture starts because readLoop sizes its buffer from it
            // and stop uses it for the minimum-length check.
            sourceName = p.label;
            channels = p.channels;
            sampleRate = p.sampleRate;
            bits = p.bits;

            if (p.mode == Mode.FFMPEG_DEVICE) {
                // For a PulseAudio monitor this builds, for example, ffmpeg -y -loglevel error -f
                // pulse -i <monitor> -ar 48000 -ac 2 -c:a pcm_s16le -f wav <path>; -y overwrites a
                // leftover file.
                List<String> cmd = new ArrayList<>();
                cmd.add(ffmpegCmd);
                cmd.add("-y");
                cmd.add("-loglevel");
                cmd.add("error");
                cmd.addAll(p.ffArgs);
                cmd.add("-ar");
                cmd.add(Integer.toString(sampleRate));
                cmd.add("-ac");
                cmd.add(Integer.toString(channels));
                cmd.add("-c:a");
                cmd.add("pcm_s16le");
                cmd.add("-f");
                cmd.add("wav");
                cmd.add(wavFile.getAbsolutePath());
                // stderr is merged into stdout so one reader thread can drain everything the
                // process prints.
                ffProc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // Draining the merged output keeps a full pipe from blocking FFmpeg mid-recording;
                // the bytes are discarded.
                Thread log = new Thread(() -> {
                    try {
                        ffProc.getInputStream().readAllBytes();
                    } catch (IOException ignored) {
                    }
                }, "MelneTo-audio-log");
                log.setDaemon(true);
                log.start();
                mode = Mode.FFMPEG_DEVICE;
            } else {
                line = p.line;
                // javaProbe returns the line already opened, so only start is needed here to begin
                // delivering data.
                line.start();
                // Set before the thread starts, otherwise readLoop could see false and exit at
                // once.
                capturing = true;
                javaThread = new Thread(this::readLoop, "MelneTo-audio-capture");
                javaThread.setDaemon(true);
                javaThread.setPriority(Thread.MIN_PRIORITY);
                javaThread.start();
                mode = Mode.JAVA_LINE;
            }
            // Taken after capture has started, so it marks when audio began rather than when
            // probing began.
            openedWallMs = System.currentTimeMillis();
            return true;
        } catch (Throwable t) {
            // Any failure, including a process that cannot be launched, undoes the partial setup
            // and reports that no audio will be recorded.
            cleanupPartial();
            return false;
        }
    }

    /** Stops capture and returns the WAV file, or null if no audio was recorded. */
    File stop() {
        // The mode is read and reset before anything else, so concurrent or repeated calls after
        // the first return null.
        Mode m = mode;
        if (m == Mode.NONE) {
            return null;
        }
        mode = Mode.NONE;
        try {
            if (m == Mode.FFMPEG_DEVICE) {
                try {
                    // Sending q on stdin asks FFmpeg to stop cleanly so it finalises the WAV
                    // header; closing stdin follows as a further end-of-input signal.
                    ffProc.getOutputStream().write('q');
                    ffProc.getOutputStream().flush();
                } catch (IOException ignored) {
                }
                try {
                    ffProc.getOutputStream().close();
                } catch (IOException ignored) {
                }
                try {
                    // If FFmpeg has not exited within 5 seconds it is killed; parseWav below then
                    // decides whether the file it left is usable.
                    if (!ffProc.waitFor(5, TimeUnit.SECONDS)) {
                        ffProc.destroyForcibly();
                    }
                } catch (InterruptedException e) {
                    // The interrupt status is restored after killing the process so callers still
                    // see the interruption.
                    ffProc.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
                ffProc = null;
            } else {
                // Clearing the flag ends readLoop after its current read, and stopping the line
                // lets a read that is waiting return.
                capturing = false;
                try {
                    line.stop();
                } catch (Throwable ignored) {
                }
                try {
                    // The 3-second join lets readLoop flush and close the PCM file before writeWav
                    // reads it.
                    javaThread.join(3000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                line = null;
                javaThread = null;
            }
        } catch (Throwable ignored) {
        }

        // Only the javax.sound path produces raw PCM that needs a WAV header; if wrapping fails
        // both files are removed and no audio is reported.
        if (m == Mode.JAVA_LINE) {
            try {
                writeWav(pcmFile, wavFile, channels, sampleRate, bits);
            } catch (IOException ioe) {
                wavFile.delete();
                pcmFile.delete();
                return null;
            }
            pcmFile.delete();
        }

        PcmInfo info = parseWav(wavFile);
        // Require at least ~200 ms of 16-bit audio; anything less is treated as a failed capture.
        long min = (long) sampleRate * channels * 2L * 200L / 1000L;
        // For 48000 Hz stereo the minimum is 48000 * 2 * 2 * 200 / 1000 = 38400 bytes; a missing,
        // non-PCM or shorter file is deleted.
        if (info == null || info.dataLength < min) {
            wavFile.delete();
            return null;
        }
        return wavFile;
    }

    /** Stops and deletes everything (used on cancel). */
    void discard() {
        // stop already deletes too-short files, so only a returned, valid WAV needs deleting here.
        File w = stop();
        if (w != null) {
            w.delete();
        }
        // Deletes the intermediate PCM file as well, which stop only removes on the javax.sound
        // path.
        if (pcmFile != null) {
            pcmFile.delete();
        }
    }

    boolean hasFormat() {
        // True while capturing, and also after a successful capture has stopped, because channels
        // keeps its value until cleanupPartial.
        return mode != Mode.NONE || channels > 0;
    }

    int channels() {
        return channels;
    }

    int sampleRate() {
        return sampleRate;
    }

    int bits() {
        return bits;
    }

    String sourceName() {
        return sourceName;
    }

    long openedWallMs() {
        return openedWallMs;
    }

    // ===================================================================== probe

    // ffArgs is used by FFMPEG_DEVICE, line by JAVA_LINE.
    private record Probe(Mode mode, List<String> ffArgs, String label, int channels, int sampleRate, int bits,
            TargetDataLine line) {
    }

    /**
     * The OS name is lower-cased once and matched by substring to choose the FFmpeg backend.
     */
    private Probe probe(boolean ffmpegAvailable, String ffmpegCmd) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        // Prefer FFmpeg loopback capture before JavaSound device selection.
        if (ffmpegAvailable) {
            // FFmpeg backends are tried first; if they find nothing the javax.sound fallback below
            // still runs.
            if (os.contains("linux")) {
                Probe p = pulseProbe();
                if (p != null) {
                    return p;
                }
            } else if (os.contains("win")) {
                Probe p = dshowProbe(ffmpegCmd);
                if (p != null) {
                    return p;
                }
            }
        }

        // Fallback: only capture devices whose name is a known loopback, never a mic.
        return javaProbe();
    }

    /** Linux: ffmpeg pulse capture of the default sink's monitor source. */
    private static Probe pulseProbe() {
        // Both pactl calls are bounded to 3 seconds, and a null or blank answer means no
        // PulseAudio source can be chosen.
        String sink = runForOutput(List.of("pactl", "get-default-sink"), 3000);
        if (sink == null || (sink = sink.trim()).isEmpty()) {
            return null;
        }
        // Each line of the short source listing is tab-separated, with the source name in the
        // second field.
        String out = runForOutput(List.of("pactl", "list", "short", "sources"), 3000);
        if (out == null) {
            return null;
        }
        String monitor = null;
        String fallback = null;
        // \R splits on any line terminator, so both LF and CRLF output are handled.
        for (String ln : out.split("\\R")) {
            String[] f = ln.split("\\t");
            if (f.length >= 2) {
                String name = f[1].trim();
                // The default sink's own monitor wins and ends the scan; for sink alsa_output.x
                // that is alsa_output.x.monitor.
                if (name.equals(sink + ".monitor")) {
                    monitor = name;
                    break;
                }
                // Otherwise the first monitor source seen is kept as a fallback.
                if (name.endsWith(".monitor") && fallback == null) {
                    fallback = name;
                }
            }
        }
        String mon = monitor != null ? monitor : fallback;
        if (mon == null) {
            return null;
        }
        // The format is fixed at stereo, 48000 Hz, 16 bits, and begin passes it to FFmpeg with -ar
        // and -ac, so FFmpeg converts whatever the source delivers.
        return new Probe(Mode.FFMPEG_DEVICE, List.of("-f", "pulse", "-i", mon),
                "System audio (PulseAudio)", 2, 48000, 16, null);
    }

    /** Windows: ffmpeg dshow loopback device. */
    private static Probe dshowProbe(String ffmpegCmd) {
        // The device listing is computed once per JVM (possibly already by warmup). The flag is read
        // before the listing, so a listing that warmup stores meanwhile is not missed.
        boolean probed = dshowProbed;
        String listing = dshowListing;
        if (!probed) {
            // FFmpeg prints the device list as log output and is given a dummy input; runForOutput
            // ignores the exit status and returns the text either way, bounded to 8 seconds.
            listing = runForOutput(List.of(ffmpegCmd, "-hide_banner", "-nostats",
                    "-list_devices", "true", "-f", "dshow", "-i", "dummy"), 8000);
            dshowListing = listing;
            dshowProbed = true;
        }
        // Null only when the listing command could not be run at all.
        if (listing == null) {
            return null;
        }
        // Only text after the audio-devices heading is searched, so names printed before it are
        // not considered.
        int start = listing.indexOf("DirectShow audio devices");
        if (start < 0) {
            return null;
        }
        // Every double-quoted string after that point becomes a candidate device name.
        Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(listing.substring(start));
        List<String> names = new ArrayList<>();
        while (m.find()) {
            names.add(m.group(1));
        }
        String chosen = null;
        // The priority list is the outer loop, so the first keyword any device matches wins
        // regardless of listing order; a "Stereo Mix" device beats a "loopback" one.
        outer:
        for (String prio : DSHOW_PRIORITY) {
            for (String n : names) {
                if (n.toLowerCase(Locale.ROOT).contains(prio)) {
                    chosen = n;
                    break outer;
                }
            }
        }
        if (chosen == null) {
            return null; // do NOT guess a mic
        }
        // The chosen name is passed to FFmpeg as audio=<name> to select that DirectShow device.
        return new Probe(Mode.FFMPEG_DEVICE, List.of("-f", "dshow", "-i", "audio=" + chosen),
                "System audio (" + chosen + ")", 2, 48000, 16, null);
    }

    private static Probe javaProbe() {
        // Mixers are tried in the order AudioSystem reports them, and the first loopback-named one
        // that opens wins.
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            String n = mi.getName().toLowerCase(Locale.ROOT);
            if (!looksLikeLoopback(n)) {
                continue;
            }
            // Each mixer is tried at 48000 Hz and then 44100 Hz, always as 16-bit signed
            // little-endian stereo.
            for (float rate : new float[]{48000f, 44100f}) {
                AudioFormat fmt = new AudioFormat(rate, 16, 2, true, false);
                try {
                    TargetDataLine l = (TargetDataLine) AudioSystem.getMixer(mi).getLine(
                            new DataLine.Info(TargetDataLine.class, fmt));
                    // Any failure to get or open the line, such as an unsupported format or a busy
                    // device, is swallowed and the next option is tried.
                    l.open(fmt);
                    return new Probe(Mode.JAVA_LINE, null, "System audio (" + mi.getName().trim() + ")",
                            2, (int) rate, 16, l);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static boolean looksLikeLoopback(String mixerName) {
        // A "mic" substring disqualifies the mixer even if it also contains a loopback keyword.
        if (mixerName.contains("mic")) {
            return false;
        }
        for (String key : LOOPBACK_NAMES) {
            if (mixerName.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** Runs a command (destroying it past the timeout), returning its stdout+stderr. */
    private static String runForOutput(List<String> cmd, long timeoutMs) {
        try {
            // stdout and stderr are merged, so the result contains both streams interleaved.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Drain on a separate thread so a full pipe buffer can't stall the child and turn
            // a valid probe into a false timeout.
            Thread reader = new Thread(() -> {
                try {
                    p.getInputStream().transferTo(buf);
                } catch (IOException ignored) {
                }
            }, "MelneTo-audio-probe");
            reader.setDaemon(true);
            reader.start();
            // On timeout the process is killed, but whatever output was collected so far is still
            // returned.
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
            }
            // Up to one more second is given for the reader to copy the last output after the
            // process ends.
            reader.join(1000);
            return buf.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Null is returned only when the command cannot be started or waiting is interrupted,
            // not for a non-zero exit.
            return null;
        }
    }

    /** Warms the slowest part of the first probe (the Windows dshow device listing) on a background thread. */
    static void warmup(boolean ffmpegAvailable, String ffmpegCmd) {
        // The thread only fills the static device-listing memo; the probe result is discarded.
        Thread t = new Thread(() -> {
            try {
                String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
                // Only Windows with FFmpeg has the slow listing step; on other systems the thread
                // does nothing.
                if (ffmpegAvailable && os.contains("win")) {
                    dshowProbe(ffmpegCmd);
                }
            } catch (Throwable ignored) {
            }
        }, "MelneTo-audio-warmup");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // ================================================================= JAVA_LINE

    private void readLoop() {
        // An IOException while writing ends capture quietly; stop still wraps whatever PCM reached
        // the file.
        try (OutputStream pcm = new FileOutputStream(pcmFile)) {
            // The buffer holds about 100 ms of 16-bit audio, for example 48000 * 2 * 2 / 10 =
            // 19200 bytes.
            byte[] buf = new byte[sampleRate * channels * 2 / 10]; // ~100 ms
            while (capturing) {
                // A negative count ends the loop early; zero bytes just loops and checks the flag
                // again.
                int n = line.read(buf, 0, buf.length);
                if (n > 0) {
                    pcm.write(buf, 0, n);
                } else if (n < 0) {
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            // The capture thread releases the line itself, so it is stopped and closed even when
            // the loop ends on an error.
            try {
                line.stop();
            } catch (Throwable ignored) {
            }
            try {
                line.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void cleanupPartial() {
        // Undoes whatever begin had set up: closes an opened line, kills a started process and
        // removes any output files.
        try {
            if (line != null) {
                line.close();
            }
        } catch (Throwable ignored) {
        }
        line = null;
        if (ffProc != null) {
            ffProc.destroyForcibly();
            ffProc = null;
        }
        mode = Mode.NONE;
        // Zeroing channels makes hasFormat report false after a failed begin.
        channels = 0;
        if (wavFile != null) {
            wavFile.delete();
        }
        if (pcmFile != null) {
            pcmFile.delete();
        }
    }

    // ===================================================================== WAV

    static void writeWav(File pcm, File wav, int channels, int sampleRate, int bits) throws IOException {
        // The data length is capped so that 36 + dataLen still fits the signed 32-bit RIFF size
        // field written by wavHeader.
        long dataLen = Math.min(pcm.length(), (long) Integer.MAX_VALUE - 64);
        try (InputStream in = new FileInputStream(pcm);
             OutputStream out = new FileOutputStream(wav)) {
            out.write(wavHeader(dataLen, channels, sampleRate, bits));
            byte[] buf = new byte[65536];
            long left = dataLen;
            int n;
            // Copying stops at the capped length or at end of file, whichever comes first.
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** 44-byte PCM WAV header for the given data length. */
    static byte[] wavHeader(long dataLen, int channels, int sampleRate, int bits) {
        // For stereo 16-bit, blockAlign is 2 * 16 / 8 = 4 bytes per frame.
        int blockAlign = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8-byte prefix: the 36 remaining header
        // bytes plus the data.
        b.putInt((int) (36 + dataLen));
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16);
        b.putShort((short) 1); // PCM
        b.putShort((short) channels);
        b.putInt(sampleRate);
        // The byte rate is the sample rate times the frame size, for example 48000 * 4 = 192000.
        b.putInt(sampleRate * blockAlign);
        b.putShort((short) blockAlign);
        b.putShort((short) bits);
        b.put("data".getBytes(StandardCharsets.US_ASCII));
        b.putInt((int) dataLen);
        return b.array();
    }

    /** Parsed 16-bit PCM WAV layout. */
    record PcmInfo(long dataOffset, long dataLength, int channels, int sampleRate, int bits) {
    }

    /** Parses a WAV file into its PCM data offset/length, or null if it is not usable PCM. */
    static PcmInfo parseWav(File f) {
        // Any read error, including a missing file, makes the result null.
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // 44 bytes is the size of the smallest canonical PCM WAV header, so anything shorter
            // cannot hold audio.
            if (len < 44) {
                return null;
            }
            byte[] four = new byte[4];
            raf.readFully(four);
            if (!"RIFF".contentEquals(new String(four, StandardCharsets.US_ASCII))) {
                return null;
            }
            raf.seek(8);
            raf.readFully(four);
            if (!"WAVE".contentEquals(new String(four, StandardCharsets.US_ASCII))) {
                return null;
            }
            int channels = -1;
            int rate = -1;
            int bits = -1;
            long dataOff = -1;
            long dataLen = -1;
            // Chunk scanning starts after the 12-byte RIFF/size/WAVE prefix; each chunk has a
            // 4-byte id and a 4-byte little-endian size.
            long pos = 12;
            while (pos + 8 <= len) {
                raf.seek(pos);
                raf.readFully(four);
                String id = new String(four, StandardCharsets.US_ASCII);
                long size = readLeUInt(raf);
                long body = pos + 8;
                // A size that runs past the end of the file is clamped to the bytes left, so a
                // truncated file still yields its available data.
                if (size < 0 || body + size > len) {
                    size = len - body;
                }
                // Only the first 16 bytes of the fmt chunk are read; any extension bytes are
                // skipped by the chunk step below.
                if ("fmt ".equals(id) && size >= 16) {
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    ByteBuffer bb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int tag = bb.getShort() & 0xFFFF;
                    channels = bb.getShort() & 0xFFFF;
                    rate = bb.getInt();
                    bb.getInt(); // byte rate
                    bb.getShort(); // block align
                    bits = bb.getShort() & 0xFFFF;
                    // The format tag is checked after all fields are read, and any tag other than
                    // 1 (integer PCM) rejects the file.
                    if (tag != 1) {
                        return null; // non-PCM (e.g. float/ALaw)
                    }
                } else if ("data".equals(id)) {
                    dataOff = body;
                    dataLen = size;
                    // A data chunk seen before fmt does not stop the scan, so a later fmt chunk
                    // can still supply the format.
                    if (channels > 0) {
                        break;
                    }
                }
                // Odd-sized chunks are followed by one pad byte; a 3-byte chunk moves pos to body
                // + 4.
                pos = body + size + (size & 1); // chunks are word-aligned
            }
            // Only 16-bit PCM with a positive rate, channel count and data length is accepted.
            if (dataOff < 0 || dataLen <= 0 || channels <= 0 || bits != 16 || rate <= 0) {
                return null;
            }
            return new PcmInfo(dataOff, dataLen, channels, rate, bits);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Assembles the four bytes little-endian into a non-negative long, so sizes up to 4294967295
     * do not turn negative.
     */
    private static long readLeUInt(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4];
        raf.readFully(b);
        return (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8) | ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24);
    }
}
