/*
 * Runs real recordings and checks the output with the ffprobe command-line tool. Auto-recording of
 * a battle must give an H.264 MP4 with AAC audio and delete stale temporary files, F9 must give an
 * MJPEG AVI with 16-bit PCM audio, and PaceMath must turn time into whole frame slots. saved()
 * waits for the worker's action-bar message to learn the file name, and probe() reads stream
 * fields as key=value pairs.
 */
package dev.melneto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.melneto.GameTest;
import dev.melneto.config.MCConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RecordingTest extends GameTest {

    @Test
    void battleIsRecordedToMp4WithAudioAndStaleTempFilesGo() throws Exception {
        set(MCConfig.AUTO_RECORD, true);
        set(MCConfig.RECORD_AUDIO, true);
        set(MCConfig.RECORD_SCALE, 0.5);
        set(MCConfig.RECORD_FPS, 30);
        Files.createDirectories(dir());
        // Two files are two hours old and one is fresh; the recording run must delete only the old
        // ones.
        File dump = temp("old_dump", 2), wav = temp("old_audio.wav", 2), recent = temp("new_dump", 0);
        fight(mob("A", 2, 0), mob("B", -2, 0));
        tick(1);
        long t0 = mc.level.getGameTime();
        play(60);
        long ticks = mc.level.getGameTime() - t0;
        command("melneto stop");
        File mp4 = saved("battle_", "mp4");
        assertFalse(dump.exists() || wav.exists());
        assertTrue(recent.exists());
        recent.delete();
        Map<String, String> v = probe(mp4, "v");
        assertEquals("h264", v.get("codec_name"));
        // A scale of 0.5 on the 640 by 360 window gives 320x180.
        assertEquals("320x180", v.get("width") + "x" + v.get("height"));
        assertEquals("30/1", v.get("r_frame_rate"));
        // At 20 ticks per second and 30 fps, 60 ticks should give about 90 frames, within 2, and
        // about 3.0 seconds of audio, within 0.1.
        assertEquals(ticks * 30 / 20.0, Double.parseDouble(v.get("nb_read_frames")), 2, v.toString());
        Map<String, String> a = probe(mp4, "a");
        assertEquals("aac", a.get("codec_name"));
        assertEquals(ticks / 20.0, Double.parseDouble(a.get("duration")), 0.1, a.toString());
    }

    @Test
    void f9RecordsAviClipWithPcmAudio() throws Exception {
        set(MCConfig.RECORD_ENCODER, "avi");
        set(MCConfig.RECORD_AUDIO, true);
        set(MCConfig.RECORD_FPS, 20);
        mc.pressKey(GLFW.GLFW_KEY_F9);
        tick(1);
        long t0 = mc.level.getGameTime(), w0 = System.nanoTime();
        for (int i = 0; i < 40; i++) {
            play(1);
            // Sleeping 100 ms after each tick stretches wall time past game time. The audio length
            // must fall between 0.2 seconds and the measured wall time, while video frames track
            // ticks at 20 fps.
            Thread.sleep(100);
        }
        long ticks = mc.level.getGameTime() - t0;
        mc.pressKey(GLFW.GLFW_KEY_F9);
        tick(1);
        double wall = (System.nanoTime() - w0) / 1e9;
        File avi = saved("clip_", "avi");
        Map<String, String> v = probe(avi, "v"), a = probe(avi, "a");
        assertEquals("mjpeg", v.get("codec_name"));
        assertEquals("20/1", v.get("r_frame_rate"));
        assertEquals(ticks, Double.parseDouble(v.get("nb_read_frames")), 2, v.toString());
        assertEquals("pcm_s16le", a.get("codec_name"));
        // PCM audio length in seconds is the sample frame count divided by the sample rate.
        double seconds = Double.parseDouble(a.get("nb_frames")) / Double.parseDouble(a.get("sample_rate"));
        assertTrue(seconds > 0.2 && seconds <= wall, a + " wall " + wall);
    }

    @Test
    void paceSlotsAreWholeIntervalsUpToHalfASecond() {
        double t30 = 20.0 / 30;
        // Whole intervals of the first argument over the second: 0.5 / 0.667 = 0.75 gives 0 and
        // 2.1 / 0.667 = 3.15 gives 3. The cap is half a second, 15 slots at 30 fps, yet at 1 fps
        // the expected result is still 1 slot.
        assertEquals(0, PaceMath.slotsFor(0.5, t30, 30));
        assertEquals(1, PaceMath.slotsFor(1, 1, 20));
        assertEquals(3, PaceMath.slotsFor(2.1, t30, 30));
        assertEquals(15, PaceMath.slotsFor(100, t30, 30));
        assertEquals(1, PaceMath.slotsFor(100, 20, 1));
    }

    private static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("melneto/recordings");
    }

    private static File temp(String name, int hoursOld) throws Exception {
        // An eight-byte file in the recordings folder, backdated hoursOld hours.
        File f = Files.write(dir().resolve(name), new byte[8]).toFile();
        f.setLastModified(System.currentTimeMillis() - hoursOld * 3_600_000L);
        return f;
    }

    /** Ticks until the worker's "Saved <name> (<size>)" message shows, and returns that file. */
    private static File saved(String prefix, String ext) throws Exception {
        // Matches e.g. "Saved battle_" plus eight digits, "_", six digits, ".mp4 (1.2 MB)", and
        // captures the file name. The loop fails after 60 seconds without it.
        Pattern p = Pattern.compile("Saved (" + prefix + "\\d{8}_\\d{6}\\." + ext + ") \\(\\d+\\.\\d MB\\)");
        long end = System.currentTimeMillis() + 60_000;
        Matcher m;
        while (!(m = p.matcher(String.valueOf(actionBar()))).matches()) {
            assertTrue(System.currentTimeMillis() < end, "not saved: " + actionBar());
            tick(1);
            Thread.sleep(20);
        }
        File f = dir().resolve(m.group(1)).toFile();
        assertTrue(f.length() > 0);
        return f;
    }

    private static Map<String, String> probe(File f, String stream) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", stream,
            "-show_entries", "stream=codec_name,width,height,r_frame_rate,nb_read_frames,nb_frames,sample_rate,duration",
            "-of", "default=nw=1", f.getPath()).start();
        Map<String, String> m = new HashMap<>();
        // Splits each line at the first '=' only, so a value containing '=' is kept whole. Stdout
        // is read to the end before waitFor.
        for (String l : new String(p.getInputStream().readAllBytes()).split("\n")) {
            String[] kv = l.split("=", 2);
            if (kv.length == 2) m.put(kv[0], kv[1]);
        }
        p.waitFor();
        return m;
    }
}
