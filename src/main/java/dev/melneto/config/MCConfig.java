/*
 * Defines two NeoForge config specs, each built once in its own static initializer. The common
 * spec covers battle detection, and the client spec covers the HUD, camera, battle selection and
 * recording. Every setting is a public static handle that the builder fills in before the spec is
 * built, so other code reads current values through these handles rather than from fixed
 * constants. Numeric settings are declared with a default and an inclusive min and max. The push
 * and pop calls nest keys into sections such as detection, client.hud or client.recording.
 */
package dev.melneto.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state and cannot be instantiated, since the private constructor is its only
 * constructor.
 */
public final class MCConfig {
	private MCConfig() {
	}

	/**
	 * Built at the end of the first static block, after all detection values are defined, so it
	 * and those handles are set together when the class is initialised.
	 */
	public static ModConfigSpec COMMON_SPEC;

	// detection
	public static ModConfigSpec.BooleanValue DETECT_ENABLED;
	public static ModConfigSpec.BooleanValue DETECT_ALLOW_PLAYERS;
	public static ModConfigSpec.DoubleValue DETECT_ANNOUNCE_RADIUS;
	public static ModConfigSpec.DoubleValue DETECT_MAX_FIGHT_DISTANCE;
	public static ModConfigSpec.DoubleValue DETECT_MAX_FIGHTER_GAP;
	public static ModConfigSpec.IntValue DETECT_PAIR_COOLDOWN_SECONDS;
	public static ModConfigSpec.IntValue DETECT_ACTIVITY_TIMEOUT_SECONDS;
	public static ModConfigSpec.BooleanValue FOLLOW_PLAYERS;

	static {
		// Each spec uses its own builder, so the detection section never mixes with the client
		// sections.
		ModConfigSpec.Builder c = new ModConfigSpec.Builder();
		c.comment("Mob Cinema battle detection (server side)").push("detection");
		DETECT_ENABLED = c.comment("Master switch for automatic battle detection.")
			.define("enabled", true);
		DETECT_ALLOW_PLAYERS = c.comment("Count players as valid fighters in detected battles.")
			.define("allowPlayers", true);
		DETECT_ANNOUNCE_RADIUS = c.comment("Players within this radius (blocks) of a battle get the cinematic.")
			.defineInRange("announceRadius", 96.0, 16.0, 256.0);
		DETECT_MAX_FIGHT_DISTANCE = c.comment("Fighters farther apart than this end the battle camera.")
			.defineInRange("maxFightDistance", 96.0, 16.0, 256.0);
		// Stored under the key pairRange rather than a name matching the field. With the default
		// 20.0 a pair must be within 20 blocks, and a file may choose any value from 2.0 to 128.0.
		DETECT_MAX_FIGHTER_GAP = c.comment("Two entities must be within this distance to register as a battle pair.")
			.defineInRange("pairRange", 20.0, 2.0, 128.0);
		DETECT_PAIR_COOLDOWN_SECONDS = c.comment("Seconds before the same pair can trigger a new cinematic.")
			.defineInRange("pairCooldownSeconds", 25, 0, 600);
		DETECT_ACTIVITY_TIMEOUT_SECONDS = c.comment("Battle is considered over after this many seconds without hits or targeting.")
			.defineInRange("activityTimeoutSeconds", 10, 3, 120);
		FOLLOW_PLAYERS = c.comment("Automatically move the watching player closer when the fight drifts away, so the movie can keep following it (the move is invisible while the camera is rolling).")
			.define("followWatchingPlayers", true);
		// Closes the detection section before build, so the spec has no section left open.
		c.pop();
		COMMON_SPEC = c.build();
	}

	public static ModConfigSpec CLIENT_SPEC;

	public static ModConfigSpec.BooleanValue AUTO_CINEMA;
	public static ModConfigSpec.BooleanValue HUD_LETTERBOX;
	public static ModConfigSpec.BooleanValue HUD_HEALTH_BARS;
	public static ModConfigSpec.BooleanValue HUD_VS_TITLE;
	public static ModConfigSpec.BooleanValue HUD_GRAIN;
	public static ModConfigSpec.BooleanValue HUD_KILLCAM;
	public static ModConfigSpec.BooleanValue HUD_HINTS;

	public static ModConfigSpec.DoubleValue CAMERA_ORBIT_SPEED;
	public static ModConfigSpec.DoubleValue SHOT_MIN_SECONDS;
	public static ModConfigSpec.DoubleValue SHOT_MAX_SECONDS;
	public static ModConfigSpec.DoubleValue KILLCAM_SECONDS;
	public static ModConfigSpec.BooleanValue HIDE_PLAYER_MODEL;
	public static ModConfigSpec.BooleanValue HIDE_BLOCKING_MOBS;
	public static ModConfigSpec.DoubleValue CAMERA_MAX_SPREAD;
	public static ModConfigSpec.IntValue SELECT_RANGE;

	public static ModConfigSpec.BooleanValue AUTO_RECORD;
	public static ModConfigSpec.IntValue RECORD_FPS;
	public static ModConfigSpec.DoubleValue RECORD_SCALE;
	public static ModConfigSpec.IntValue RECORD_QUALITY;
	public static ModConfigSpec.ConfigValue<String> RECORD_ENCODER;
	public static ModConfigSpec.BooleanValue RECORD_AUDIO;
	public static ModConfigSpec.ConfigValue<String> FFMPEG_PATH;

	static {
		ModConfigSpec.Builder c = new ModConfigSpec.Builder();
		c.comment("Mob Cinema client experience").push("client");

		// Sits directly under client, outside the hud and camera sections, so its path is
		// client.autoCinema.
		AUTO_CINEMA = c.comment("Automatically roll camera when a nearby battle is detected (toggle in game with G).")
			.define("autoCinema", true);

		c.push("hud");
		HUD_LETTERBOX = c.comment("Movie letterbox bars.").define("letterbox", true);
		HUD_HEALTH_BARS = c.comment("Fighting-game dual health bars with names.").define("healthBars", true);
		HUD_VS_TITLE = c.comment("Opening 'A VS B' title card.").define("vsTitle", true);
		HUD_GRAIN = c.comment("Vignette and film grain.").define("vignetteGrain", true);
		HUD_KILLCAM = c.comment("Dramatic zoom hold when a fighter is defeated.").define("killcam", true);
		HUD_HINTS = c.comment("Small key hint text during the cinematic.").define("hints", true);
		c.pop();

		// The hud section was popped on the line above, so camera is a sibling of hud under
		// client, not nested inside it.
		c.push("camera");
		CAMERA_ORBIT_SPEED = c.comment("Orbit speed in radians per second.")
			.defineInRange("orbitSpeed", 0.32, 0.0, 3.0);
		SHOT_MIN_SECONDS = c.comment("Shortest director shot length.")
			.defineInRange("shotMinSeconds", 2.6, 1.0, 20.0);
		// Its range of 1 to 30 is checked on its own, separately from shotMinSeconds, whose range
		// stops at 20.
		SHOT_MAX_SECONDS = c.comment("Longest director shot length.")
			.defineInRange("shotMaxSeconds", 5.6, 1.0, 30.0);
		KILLCAM_SECONDS = c.comment("Length of the kill-cam hold.")
			.defineInRange("killcamSeconds", 4.0, 1.0, 15.0);
		HIDE_PLAYER_MODEL = c.comment("Hide the local player's own model during cinematic battles so it never blocks the shot.")
			.define("hidePlayerModel", true);
		HIDE_BLOCKING_MOBS = c.comment("Hide mobs whose bodies get between the camera and the fight.")
			.define("hideBlockingMobs", true);
		CAMERA_MAX_SPREAD = c.comment("End the camera when the fighters drift farther apart than this (blocks).")
			.defineInRange("maxFighterSpread", 112.0, 24.0, 256.0);
		c.pop();

		// Defined after the camera pop and before the recording push, so it lives at
		// client.selectRange.
		SELECT_RANGE = c.comment("Range of the manual battle selection screen (blocks).")
			.defineInRange("selectRange", 48, 8, 128);

		c.push("recording");
		AUTO_RECORD = c.comment("Automatically record every cinematic battle to a video file (saved in .minecraft/melneto/recordings).")
			.define("recordBattlesAutomatically", true);
		RECORD_FPS = c.comment("Video frames per second.")
			.defineInRange("recordFps", 30, 10, 60);
		RECORD_SCALE = c.comment("Recording resolution as a fraction of the game window (0.5 = half size, smaller files).")
			.defineInRange("recordScale", 1.0, 0.25, 1.0);
		RECORD_QUALITY = c.comment("Recording quality 0-100 (higher = better looking, bigger files).")
			.defineInRange("recordQuality", 75, 10, 100);
		// A plain string setting with no range applied by the builder; only the three choices
		// named in the comment are documented.
		RECORD_ENCODER = c.comment("Video encoder: auto (FFmpeg MP4 when ffmpeg is installed, else built-in AVI), ffmpeg, or avi.")
			.define("encoder", "auto");
		RECORD_AUDIO = c.comment("Record game/system audio into the video via the OS loopback, auto-detected at recording start (Linux: PulseAudio/PipeWire monitor; Windows: Stereo Mix or an installed DirectShow loopback like virtual-audio-capturer; macOS: BlackHole/SoundFlower). The microphone is never recorded. Videos are silent when no loopback is available.")
			.define("recordAudio", true);
		// Defaults to an empty string, which per the comment means a search of the system PATH.
		FFMPEG_PATH = c.comment("Path to the ffmpeg executable; leave empty to search the system PATH.")
			.define("ffmpegPath", "");
		c.pop();

		// Closes the outer client section opened at the top of this block.
		c.pop();
		CLIENT_SPEC = c.build();
	}
}
