package dev.melneto.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.melneto.config.MCConfig;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Captures the viewport and encodes it to a video file:
 *  - H.264 MP4 via {@code ffmpeg} when available,
 *  - otherwise a Motion-JPEG AVI.
 *
 * Recording auto-starts on battle start and auto-finishes on battle end, but only when the
 * "Auto-record battles" config is on. It can always be started/stopped manually.
 *
 * Capture is paced by game time: a frame is only taken when the game clock crossed the next
 * video-frame slot; a stall is covered by repeating the captured frame for the missed slots.
 *
 * Encoding runs on a background thread. Raw frames wait in a bounded queue; if the encoder can't
 * keep up, frames are dropped and their slots are folded into the next frame via the repeat count,
 * so the video's duration stays correct.
 */
public final class RecordingManager {

    private record Frame(byte[] rgba, int w, int h, int repeat) {}

    private RecordingManager() {}

    private static final class Session {
        final boolean manual;
        final File file;
        final int w, h, fps, quality;
        final boolean useFfmpeg;
        final String encoderName;
        final AudioCapture audio = new AudioCapture();
        final long startWallMs = System.currentTimeMillis();
        double lastCaptureTicks = Double.NaN; // game-tick position of the last captured slot
        volatile long framesCaptured;         // frames actually encoded = the video's duration
        double videoTicks;                    // encoded media time in ticks (ffmpeg is cut to this)
        int dropped;                          // frames dropped because the encoder couldn't keep up
        int droppedSlots;                     // slots whose repeat still has to be carried forward
        final BlockingQueue<Frame> queue = new ArrayBlockingQueue<>(64);
        final AtomicLong pendingBytes = new AtomicLong(); // raw bytes awaiting the worker -> bounds memory
        volatile boolean eof;
        Session(boolean manual, File file, int w, int h, int fps, int quality, boolean useFfmpeg, String encoderName) {
            this.manual = manual; this.file = file;
            this.w = w; this.h = h; this.fps = fps; this.quality = quality;
            this.useFfmpeg = useFfmpeg; this.encoderName = encoderName;
        }
    }

    private static volatile Session session;
    private static Boolean ffmpegAvailable;

    /** Max raw-frame bytes held in memory awaiting the encoder; frames beyond it are dropped. */
    private static final long PENDING_BYTE_CAP = 256L * 1024 * 1024;

    /** Suffixes of temporary files left beside recordings, reclaimed by {@link #cleanupStaleTemp}. */
    private static final String TMP_SUFFIX = "_dump";
    private static final String P2_SUFFIX = "_p2.mp4";
    private static final String MUX_SUFFIX = "_mux.mp4";

    // ---- public API ----

    public static boolean isRecording() {
        Session s = session;
        return s != null && !s.eof;
    }

    public static long elapsedSeconds() {
        Session s = session;
        // Encoded media time in seconds: 600 ticks give 30.
        return s == null ? 0 : (long) (s.videoTicks / 20.0);
    }

    /** Auto-record: start when a battle begins (only if the config is on and nothing is already recording). */
    public static void onBattleStart() {
        if (MCConfig.AUTO_RECORD.get() && !isRecording()) start(false);
    }

    /** Auto-finish: stop when the active battle ends. Silent unless a recording was actually running.
     *  Manual recordings are never auto-stopped. */
    public static void onBattleStop() {
        Session s = session;
        if (s != null && !s.eof && !s.manual) {
            toast(Component.translatable("msg.melneto.rec_saving"));
            stop();
        }
    }

    /** Manual start/stop: start if idle, stop-and-save if recording. */
    public static void toggleManual() {
        if (isRecording()) {
            toast(Component.translatable("msg.melneto.rec_saving"));
            stop();
        } else {
            start(true);
        }
    }

    /** Battle frames, game-tick paced. While the cinematic camera is active, frames are only
     *  captured with the GUI hidden. */
    public static void onWorldFrame(Minecraft mc, float pt) {
        Session s = session;
        if (s == null || s.eof || mc.isPaused()) return;
        if (CinematicCamera.active() && !mc.options.hideGui) return;
        int repeat = pace(s, mc, pt);
        if (repeat != 0) capture(s, mc, repeat);
    }

    /**
     * Movie frames: the game tick keeps counting during timeline playback, so the cadence is the same
     * as battles.
     */
    public static void onMovieFrame(Minecraft mc, float pt) {
        Session s = session;
        if (s == null || s.eof || mc.isPaused()) return;
        int repeat = pace(s, mc, pt);
        if (repeat != 0) capture(s, mc, repeat);
    }

    /** Shared pacing for the battle and movie sources. Returns the slot count
     *  to repeat this frame for, or 0 to skip the render. */
    private static int pace(Session s, Minecraft mc, float pt) {
        if (mc.level == null) return 0;
        double now = mc.level.getGameTime() + pt;
        // Re-anchors without backfill, so a clock that moved backwards never yields a negative
        // elapsed time.
        if (Double.isNaN(s.lastCaptureTicks) || now < s.lastCaptureTicks) { // first frame or clock went back: re-anchor
            s.lastCaptureTicks = now;
            return 1;
        }
        // 20 game ticks per second, so 30 fps gives 0.667 ticks per slot.
        double interval = 20.0 / s.fps;
        double elapsed = now - s.lastCaptureTicks;
        int backfill = PaceMath.slotsFor(elapsed, interval, s.fps);
        if (backfill == 0) return 0; // game clock hasn't crossed the next slot yet
        int slots = (int) (elapsed / interval);
        // If fewer slots were reported than actually elapsed, the anchor jumps to now and the
        // excess slots are dropped from the timeline. Otherwise it advances by whole intervals, so
        // the fractional remainder carries into the next slot and the cadence doesn't drift. At 30
        // fps the interval is 0.667 ticks; 1.5 elapsed ticks give 2 slots, so the anchor moves
        // 1.333 and 0.167 carries over.
        s.lastCaptureTicks = slots > backfill ? now : s.lastCaptureTicks + backfill * interval;
        return backfill;
    }

    private static void capture(Session s, Minecraft mc, int repeat) {
        byte[] rgba = FrameGrabber.grab();
        if (rgba == null) return;
        // Fold in slots from earlier dropped frames, so this frame also covers their time.
        if (s.droppedSlots > 0) { repeat += s.droppedSlots; s.droppedSlots = 0; }
        RenderTarget fbo = mc.getMainRenderTarget(); // true framebuffer dimensions
        // A captured frame always occupies at least one slot.
        repeat = Math.max(1, repeat);
        s.framesCaptured += repeat;
        s.videoTicks += repeat * (20.0 / s.fps);
        Frame fr = new Frame(rgba, fbo.width, fbo.height, repeat);
        // A frame is queued only if it fits under both bounds: 64 queued frames and
        // PENDING_BYTE_CAP raw bytes.
        if (s.pendingBytes.get() + rgba.length <= PENDING_BYTE_CAP && s.queue.offer(fr)) {
            s.pendingBytes.addAndGet(rgba.length);
        } else {
            s.dropped++;
            s.droppedSlots += repeat;
            // Undo the counters bumped above, since this frame's slots are not encoded now. Its
            // repeat is carried in droppedSlots and added to the next frame that is captured, so
            // the total duration is kept.
            s.framesCaptured -= repeat; // never reached the encoder -> excluded from the duration
            s.videoTicks -= repeat * (20.0 / s.fps);
        }
    }

    private static void start(boolean manual) {
        if (isRecording()) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget fbo = mc.getMainRenderTarget();
        // A framebuffer under 16 px on either side is rejected, and nothing starts.
        if (fbo.width < 16 || fbo.height < 16) return; // no valid viewport (minimized)
        double scale = Mth.clamp(MCConfig.RECORD_SCALE.get(), 0.25, 1.00);
        // A scale of 0.5 on a 1920x1080 target gives 960x540.
        int w = even((int) Math.round(fbo.width * scale));
        int h = even((int) Math.round(fbo.height * scale));
        int fps = Mth.clamp(MCConfig.RECORD_FPS.get(), 10, 60);
        int quality = Mth.clamp(MCConfig.RECORD_QUALITY.get(), 10, 100);
        String mode = MCConfig.RECORD_ENCODER.get().trim().toLowerCase(Locale.ROOT);
        // Any other mode value falls back to autodetection.
        boolean useFfmpeg = switch (mode) {
            case "ffmpeg" -> true;
            case "avi" -> false;
            default -> ffmpegAvailable();
        };
        File dir = FMLPaths.GAMEDIR.get().resolve("melneto").resolve("recordings").toFile();
        try {
            Files.createDirectories(dir.toPath());
            cleanupStaleTemp(dir); // reclaim crash leftovers
        } catch (IOException e) {
            toast(Component.translatable("msg.melneto.rec_error", e.getMessage()));
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(dir, (manual ? "clip_" : "battle_") + stamp + (useFfmpeg ? ".mp4" : ".avi"));
        String encoderName = useFfmpeg ? "FFmpeg H.264 MP4" : "Motion-JPEG AVI";

        Session s = new Session(manual, file, w, h, fps, quality, useFfmpeg, encoderName);
        // Capture can start queuing frames before the worker has opened the sink; the queue holds
        // them until then.
        session = s;
        Thread t = new Thread(() -> runWorker(s), "MelneTo-Recorder");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        if (manual) toast(Component.translatable("msg.melneto.rec_start", encoderName, w + "x" + h, fps));
    }

    private static void stop() {
        Session s = session;
        if (s == null) return;
        // Set eof before clearing the session. The worker then drains the queue and exits, and
        // capture stops at once because session is null.
        s.eof = true;
        session = null;
    }

    /** Delete orphaned temporary files older than an hour. */
    private static void cleanupStaleTemp(File dir) {
        // Entries with "_dump" may be directories, which is why deletion recurses.
        File[] stale = dir.listFiles((d, n) -> n.endsWith(TMP_SUFFIX) || n.endsWith(MUX_SUFFIX) || n.endsWith(P2_SUFFIX)
                || n.endsWith("_audio.wav") || n.endsWith("_audio.pcm"));
        // listFiles returns null when the directory can't be listed.
        if (stale == null) return;
        long cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        // The one-hour cutoff keeps files that a recording in progress may still be writing.
        for (File f : stale) if (f.lastModified() < cutoff) deleteRecursive(f);
    }

    private static void deleteRecursive(File f) {
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }

    private static void runWorker(Session s) {
        String error = null;
        AudioCapture audio = s.audio;
        try {
            boolean audioEnabled = MCConfig.RECORD_AUDIO.get();
            audio.begin(s.file.getParentFile(), baseNameOf(s.file), audioEnabled, ffmpegAvailable(), ffmpegCommand());
            if (s.manual && audioEnabled) {
                String src = audio.sourceName();
                Minecraft.getInstance().execute(() -> {
                    if (src != null) toast(Component.translatable("msg.melneto.rec_audio", src));
                    else toast(Component.translatable("msg.melneto.rec_audio_none"));
                });
            }
            Sink sink = openSink(s);
            try {
                Frame fr;
                // Keeps polling until the queue is empty and eof is set, so frames queued before
                // stop() are still encoded. The 50 ms poll timeout bounds how long eof goes
                // unnoticed.
                while ((fr = s.queue.poll(50, TimeUnit.MILLISECONDS)) != null || !s.eof) {
                    if (fr == null) continue;
                    // Release the frame's bytes before the slow encode, so capture can queue again
                    // while this frame is written.
                    s.pendingBytes.addAndGet(-fr.rgba().length);
                    sink.write(fr);
                }
            } finally {
                sink.close();
            }
            // With AVI output, AviSink.close has already stopped the audio and attached it. The
            // value here is used only on the ffmpeg path.
            File audioWav = audio.stop();
            if (s.useFfmpeg && audioWav != null) {
                // Any remux failure is swallowed inside, so the saved MP4 always stays at least
                // video-only.
                remuxWithAudio(s, audioWav);
            }
        } catch (Exception e) {
            error = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString();
            // On failure the output is deleted, so no partial file is reported as saved.
            s.file.delete();
            audio.discard(); // drop any captured audio
            // The session ends, so capture stops and a new recording can start.
            if (session == s) session = null;
            s.eof = true;
        }
        final long totalFrames = s.framesCaptured;
        final File saved = s.file;
        final String err = error;
        // Toasts are posted to the client thread; this method runs on the recorder thread.
        Minecraft.getInstance().execute(() -> {
            if (err != null) toast(Component.translatable("msg.melneto.rec_error", err));
            else if (saved != null && saved.exists() && totalFrames > 0)
                toast(Component.translatable("msg.melneto.rec_saved", saved.getName(), humanSize(saved.length())));
        });
    }

    /** Drain ffmpeg's merged output on its own thread so the pipe never fills. */
    private static void drainQuietly(Process proc) {
        Thread t = new Thread(() -> {
            // With the pipe left unread, ffmpeg would block once it filled, and waitFor would run
            // into the timeout.
            try { proc.getInputStream().readAllBytes(); } catch (IOException ignored) {}
        }, "MelneTo-ffmpeg-log");
        t.setDaemon(true);
        t.start();
    }

    /** Mux the recorded audio into the finished MP4 (video stream copy + AAC audio), bounded by a
     *  timeout. On any failure the silent video-only MP4 is kept whole. */
    private static void remuxWithAudio(Session s, File audioWav) {
        File tmp = new File(s.file.getParentFile(), s.file.getName() + MUX_SUFFIX);
        try {
            List<String> c = new ArrayList<>();
            c.add(ffmpegCommand());
            c.add("-y"); c.add("-loglevel"); c.add("error");
            c.add("-i"); c.add(s.file.getAbsolutePath());
            // Gap in seconds between session start and audio open, never negative. Because "-ss"
            // precedes the audio "-i", it applies to that input only. A 250 ms gap gives "-ss
            // 0.250"; gaps of 5 ms or less add no flag.
            double ss = Math.max(0, (s.audio.openedWallMs() - s.startWallMs) / 1000.0);
            if (ss > 0.005) { c.add("-ss"); c.add(String.format(Locale.ROOT, "%.3f", ss)); }
            c.add("-i"); c.add(audioWav.getAbsolutePath());
            c.add("-map"); c.add("0:v:0");
            c.add("-map"); c.add("1:a:0");
            c.add("-c:v"); c.add("copy");
            c.add("-c:a"); c.add("aac");
            c.add("-b:a"); c.add("160k");
            c.add("-af"); c.add("apad"); // pad with silence if the audio ends before the video

            // Output length in seconds from encoded media time: 600 ticks give "-t 30.000".
            c.add("-t"); c.add(String.format(Locale.ROOT, "%.3f", s.videoTicks / 20.0)); // Hard stop: the audio never outruns the video.

            c.add(tmp.getAbsolutePath());
            Process proc = new ProcessBuilder(c).redirectErrorStream(true).start();
            drainQuietly(proc);
            // Bounded by 300 s; a hung remux is killed and treated as a failure.
            if (!proc.waitFor(300, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                throw new IOException("audio remux timed out");
            }
            if (proc.exitValue() != 0) throw new IOException("audio remux exited with code " + proc.exitValue());
            // The original is replaced only after ffmpeg exits with 0, so a failed remux never
            // touches it.
            Files.move(tmp.toPath(), s.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            tmp.delete(); // keep the silent video-only MP4
        }
    }

    // ---- sinks: same Frame in, different container out. Both live on the worker thread. ----

    private interface Sink extends AutoCloseable {
        void write(Frame frame) throws Exception;
    }

    /** H.264 MP4 through an ffmpeg process fed raw rgb24 frames on stdin. */
    private static final class FfmpegSink implements Sink {
        // Liveness: recent progress output or a growing output file resets the stall clock;
        // the hard cap bounds the whole finalization.
        private static final long STALL_MS = TimeUnit.SECONDS.toMillis(90);
        private static final long HARD_CAP_MS = TimeUnit.MINUTES.toMillis(45); // backstop
        private final Process proc;
        private final OutputStream stdin;
        private final int w, h;
        private final Session s;
        private volatile long lastOutputMs;
        private volatile long lastFrame;    // last frame number from `-progress`, drives the % toast
        private volatile boolean sawEnd;    // encoder reported end-of-stream

        FfmpegSink(Process proc, OutputStream stdin, Session s) {
            this.proc = proc;
            this.stdin = stdin;
            this.w = s.w;
            this.h = s.h;
            this.s = s;
            this.lastOutputMs = System.currentTimeMillis();
        }

        /** Read `-progress pipe:1` key=value lines on their own thread: `frame`/`progress=end` drive
         *  the saving-progress toast, and any output at all is the liveness heartbeat the close
         *  watchdog keys off. */
        void startProgressReader() {
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        lastOutputMs = System.currentTimeMillis();
                        if (ln.startsWith("frame=")) {
                            try { lastFrame = Long.parseLong(ln.substring(6).trim()); } catch (NumberFormatException ignored) {}
                        } else if (ln.startsWith("progress=") && ln.trim().endsWith("end")) {
                            sawEnd = true;
                        }
                    }
                } catch (IOException ignored) {}
            }, "MelneTo-ffmpeg-progress");
            t.setDaemon(true);
            t.start();
        }

        @Override public void write(Frame frame) throws Exception {
            frame = normalized(w, h, frame);
            byte[] rgb = rgbaToRgb24(frame.rgba());
            int r = frame.repeat();
            // Writing the same frame r times keeps the constant-rate stream aligned with game
            // time.
            for (int i = 0; i < r; i++) stdin.write(rgb);
        }
        // Waits for ffmpeg to finish under a watchdog and toasts the encode percentage, read off
        // ffmpeg's `-progress` frame counter over the captured frame count.
        @Override public void close() throws Exception {
            // Closing the buffered stream flushes its remaining bytes before the EOF.
            stdin.close(); // signal EOF -> ffmpeg starts finalizing
            long hardDeadline = System.currentTimeMillis() + HARD_CAP_MS;
            long lastActivity = System.currentTimeMillis();
            long lastSize = -1;
            int lastPct = -1;
            while (proc.isAlive()) {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                // The hard cap applies even while ffmpeg still reports progress.
                if (now > hardDeadline) { proc.destroyForcibly(); throw new IOException("ffmpeg did not finish (45 min cap)"); }
                // Activity = the end marker, a progress line within the last 2s, or a growing output file.
                if (sawEnd || now - lastOutputMs <= 2000) lastActivity = now;
                long size = s.file.length();
                // A growing output file also counts as activity, even when no progress lines
                // arrive.
                if (size > lastSize) { lastSize = size; lastActivity = now; }
                if (now - lastActivity > STALL_MS) { proc.destroyForcibly(); throw new IOException("ffmpeg stalled while saving (no progress for 90s)"); }
                long total = s.framesCaptured;
                if (total > 0 && lastFrame > 0) {
                    // Both counts include repeats, since every repeat is written to stdin as its
                    // own frame. 450 of 900 frames gives 50%. The result is capped at 100, and a
                    // toast is sent only after a rise of at least 2 points.
                    int pct = (int) Math.min(100, lastFrame * 100 / total);
                    if (pct >= lastPct + 2) {
                        lastPct = pct;
                        Minecraft.getInstance().execute(() -> toast(
                                Component.translatable("msg.melneto.rec_saving_progress", pct)));
                    }
                }
            }
            if (proc.exitValue() != 0)
                throw new IOException("ffmpeg exited with code " + proc.exitValue() + " (is libx264 available?)");
        }
    }

    /** Map the 10-100 quality slider onto x264 CRF: ~32 (smaller) down to 14 (bigger), clamped to 10-33. */
    public static int crfFor(int quality) {
        // Quality 10 gives CRF 32, 50 gives 24, and 100 gives 14. The 10-33 clamp only binds
        // outside the 10-100 range.
        return Mth.clamp((int) Math.round(34 - 0.20 * quality), 10, 33);
    }

    private static Sink openSink(Session s) throws Exception {
        if (s.useFfmpeg) {
            int crf = crfFor(s.quality);
            List<String> c = new ArrayList<>();
            c.add(ffmpegCommand());
            c.add("-y");
            c.add("-loglevel"); c.add("error");
            // Progress output on stdout only if the installed build accepts the flag pair.
            if (progressFlagsSupported()) {
                c.add("-progress"); c.add("pipe:1");
                c.add("-nostats");
            }
            c.add("-f"); c.add("rawvideo");
            c.add("-pix_fmt"); c.add("rgb24");
            c.add("-s"); c.add(s.w + "x" + s.h);
            // "-r" before "-i" sets the raw input rate, so each frame written to stdin lasts 1/fps
            // seconds.
            c.add("-r"); c.add(Integer.toString(s.fps));
            c.add("-i"); c.add("pipe:0");
            c.add("-pix_fmt"); c.add("yuv420p");
            c.add("-c:v"); c.add("libx264");
            c.add("-preset"); c.add("veryfast");
            c.add("-crf"); c.add(Integer.toString(crf));
            c.add(s.file.getAbsolutePath());
            Process proc = new ProcessBuilder(c).redirectErrorStream(true).start();
            // A 1 MiB buffer batches the frame writes to the pipe.
            OutputStream stdin = new BufferedOutputStream(proc.getOutputStream(), 1 << 20);
            FfmpegSink sink = new FfmpegSink(proc, stdin, s);
            sink.startProgressReader();
            return sink;

        }
        // When the audio format is known, the writer is built with an audio stream.
        AviMjpegWriter avi = s.audio.hasFormat()
                ? new AviMjpegWriter(s.file, s.w, s.h, s.fps, s.quality / 100f,
                        s.audio.channels(), s.audio.sampleRate(), s.audio.bits())
                : new AviMjpegWriter(s.file, s.w, s.h, s.fps, s.quality / 100f);
        return new AviSink(avi, s.w, s.h, s.audio);
    }

    private record AviSink(AviMjpegWriter avi, int w, int h, AudioCapture audio) implements Sink {
        @Override public void write(Frame frame) throws Exception {
            frame = normalized(w, h, frame);
            int r = frame.repeat();
            BufferedImage cur = toImage(frame.rgba(), frame.w(), frame.h());
            // Each repeat adds the same image again, so the AVI's duration matches the slot count.
            for (int i = 0; i < r; i++) avi.addFrame(cur);
        }
        @Override public void close() throws Exception {
            try {
                File wav = audio.stop();
                if (wav != null) avi.attachAudio(wav);
            } catch (Exception ignored) {} // audio failure -> keep the video without audio
            avi.finish();
        }
    }

    // ---- frame conversion between packed RGBA bytes and BufferedImage ----

    private static BufferedImage toImage(byte[] rgba, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int i = 0;
        for (int p = 0; p < px.length; p++) {
            // Packs R, G and B into one int and skips alpha, stepping 4 bytes per pixel. rgba must
            // hold at least w*h*4 bytes.
            px[p] = (rgba[i] & 0xFF) << 16 | (rgba[i + 1] & 0xFF) << 8 | rgba[i + 2] & 0xFF;
            i += 4;
        }
        return img;
    }

    private static BufferedImage scaleTo(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] toRgba(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        byte[] out = new byte[w * h * 4];
        int i = 0;
        for (int v : px) {
            // Alpha is always written as opaque.
            out[i++] = (byte) (v >> 16); out[i++] = (byte) (v >> 8); out[i++] = (byte) v; out[i++] = (byte) 0xFF;
        }
        return out;
    }

    /** Strip the alpha channel: packed RGBA -> packed RGB for ffmpeg's rgb24 input. */
    private static byte[] rgbaToRgb24(byte[] rgba) {
        // A 1920x1080 frame shrinks from 8,294,400 to 6,220,800 bytes.
        int px = rgba.length / 4;
        byte[] out = new byte[px * 3];
        int j = 0;
        for (int i = 0; i < px; i++) {
            out[j++] = rgba[i * 4];
            out[j++] = rgba[i * 4 + 1];
            out[j++] = rgba[i * 4 + 2];
        }
        return out;
    }

    /** If this frame's size doesn't match the configured output (encoder pipes are sized once), rescale
     *  it via an image round-trip. The steady-state path returns the frame untouched (no copies). */
    private static Frame normalized(int targetW, int targetH, Frame frame) {
        // A frame whose size differs from the target, such as after a window resize, goes through
        // a full image round-trip.
        if (frame.w() == targetW && frame.h() == targetH) return frame;
        BufferedImage scaled = scaleTo(toImage(frame.rgba(), frame.w(), frame.h()), targetW, targetH);
        return new Frame(toRgba(scaled), targetW, targetH, frame.repeat());
    }

    /** Does the installed build accept `-progress pipe:1 -nostats`? Probed once by encoding a tiny
     *  test clip with the flags; any failure answers "no". */
    private static volatile Boolean progressFlagOk;

    private static boolean progressFlagsSupported() {
        Boolean ok = progressFlagOk;
        if (ok == null) {
            try {
                // Exercise the real flag pair on a short generated lavfi source.
                Process p = new ProcessBuilder(ffmpegCommand(),
                        "-nostats", "-progress", "pipe:1", "-loglevel", "error",
                        "-f", "lavfi", "-i", "color=c=black:s=64x64:r=5:d=0.2",
                        "-f", "null", "-").redirectErrorStream(true).start();
                // Reads until ffmpeg closes its output, so this also waits for the tiny clip to
                // finish encoding.
                String out = new String(p.getInputStream().readAllBytes());
                p.waitFor(5, TimeUnit.SECONDS);
                p.destroyForcibly();
                // exitValue() throws if the process hasn't terminated yet; the catch below then
                // records false. Exit 0 alone is not enough: a progress line must also have
                // appeared.
                ok = p.exitValue() == 0 && out.contains("progress=");
            } catch (Exception e) {
                ok = false;
            }
            progressFlagOk = ok;
        }
        return ok;
    }

    private static boolean ffmpegAvailable() {
        if (ffmpegAvailable == null) {
            String cmd = ffmpegCommand();
            try {
                Process p = new ProcessBuilder(cmd, "-version").redirectErrorStream(true).start();
                // Bounded wait: a process that doesn't answer in time counts as "no".
                boolean done = p.waitFor(4, TimeUnit.SECONDS);
                // exitValue() is only evaluated when the process finished within the wait.
                ffmpegAvailable = done && p.exitValue() == 0;
                p.destroyForcibly();
            } catch (Exception e) {
                ffmpegAvailable = false;
            }
        }
        return ffmpegAvailable;
    }

    private static String ffmpegCommand() {
        String path = MCConfig.FFMPEG_PATH.get().trim();
        // An empty path falls back to "ffmpeg" looked up on the PATH.
        return path.isEmpty() ? "ffmpeg" : path;
    }

    private static String baseNameOf(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // Only the last extension is cut: "battle_x.mp4" gives "battle_x"; a name with no dot is
        // returned whole.
        return dot < 0 ? n : n.substring(0, dot);
    }

    /** Re-detect the ffmpeg binary and the flag probe (e.g. after the encoder mode or ffmpeg path changed). */
    public static void invalidateEncoderProbe() { ffmpegAvailable = null; progressFlagOk = null; }

    /**
     * Clearing the low bit rounds odd sizes down (853 becomes 852), with a floor of 2.
     */
    private static int even(int v) { return Math.max(2, v & ~1); } // H.264 chroma needs even dimensions

    private static String humanSize(long bytes) {
        double mb = bytes / 1048576.0;
        // Binary units: 1536 MB is shown as "1.50 GB".
        return mb >= 1024 ? String.format(Locale.ROOT, "%.2f GB", mb / 1024.0) : String.format(Locale.ROOT, "%.1f MB", mb);
    }

    private static void toast(Component msg) {
        Minecraft mc = Minecraft.getInstance();
        // During a battle, messages go to the battle toast; otherwise they go to the action bar,
        // and only when a player exists.
        if (ClientBattle.active()) ClientBattle.showToast(msg);
        else if (mc.player != null) mc.player.displayClientMessage(msg, true);
    }
}
