/*
 * Sets up and tears down the game shared by every test class that extends it. The game is held in
 * static fields, so it starts at most once per test run, while the world is rejoined whenever a
 * test left it. Before each test the action bar is cleared and auto-record and audio recording are
 * turned off; after each test resetWorld closes any screen, stops the battle, removes every
 * non-player entity, restores the player and puts back each changed config value. Tests drive the
 * game only through tick or play, which advance it one game tick at a time.
 */
package dev.melneto;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.melneto.client.ClientBattle;
import dev.melneto.config.MCConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests: starts the stand-in game once per test run and loads the mod as the host does,
 * then puts the world back after each test. Each test starts with an empty action bar, and recording
 * is off unless it turns it on.
 */
public abstract class GameTest {
    protected static Minecraft mc;
    protected static List<ModContainer> mods;
    /**
     * The value each config had before a test first changed it. It is keyed by the config itself,
     * so it holds one entry per config however often the test sets it.
     */
    private static final Map<ModConfigSpec.ConfigValue<Object>, Object> CHANGED = new HashMap<>();

    @BeforeAll
    static void startGame() throws Exception {
        // Each subclass runs this once, but the game is started only for the first, because mc is
        // static.
        if (mc == null) {
            mc = Minecraft.start();
            mods = ModLoader.loadMods(Dist.CLIENT);
        }
        // A test may have left the world, so the next class rejoins it before using mc.player.
        if (mc.player == null) mc.joinWorld();
    }

    @BeforeEach
    void quietDefaults() {
        // Empties the action bar so that actionBar() in a test sees only messages that test
        // caused.
        mc.player.displayClientMessage(Component.empty(), true);
        set(MCConfig.AUTO_RECORD, false);
        set(MCConfig.RECORD_AUDIO, false);
    }

    @AfterEach
    void resetWorld() {
        // Rejoins first, because the steps below need both the player and the server world.
        if (mc.player == null) mc.joinWorld();
        mc.setScreen(null);
        ClientBattle.stop(false, false);
        // Players are kept, so serverPlayer() still finds the local player below.
        for (Entity e : world().entities()) if (!(e instanceof Player)) e.discard();
        ServerPlayer p = serverPlayer();
        p.setPos(0, Level.GROUND_Y, 0);
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SURVIVAL);
        // Restores each value recorded by set, then forgets them so the next test starts with no
        // entries.
        CHANGED.forEach(ModConfigSpec.ConfigValue::set);
        CHANGED.clear();
        // Runs a second of game time at 20 ticks each, so the reset takes effect before the next
        // test.
        tick(20);
    }

    /** Sets a config value for this test only. */
    @SuppressWarnings("unchecked")
    protected static <T> void set(ModConfigSpec.ConfigValue<T> cfg, T value) {
        // putIfAbsent keeps the first value: setting AUTO_RECORD to false and then to true records
        // only what it was before the first call.
        CHANGED.putIfAbsent((ModConfigSpec.ConfigValue<Object>) cfg, cfg.get());
        cfg.set(value);
    }

    protected static ServerLevel world() {
        return mc.getSingleplayerServer().overworld();
    }

    protected static ServerPlayer serverPlayer() {
        // Takes the first entry of the server's player list as the local player.
        return mc.getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    protected static <T extends Entity> T spawn(T entity, double x, double z) {
        entity.setPos(x, Level.GROUND_Y, z);
        world().addFreshEntity(entity);
        return entity;
    }

    protected static Mob mob(String name, double x, double z) {
        Mob m = spawn(new Mob(world()), x, z);
        m.setCustomName(Component.literal(name));
        return m;
    }

    /** Two mobs that target each other, which the tracker sees as a fight. */
    protected static void fight(Mob a, Mob b) {
        a.setTarget(b);
        b.setTarget(a);
    }

    protected static void hit(LivingEntity attacker, LivingEntity victim, float damage) {
        victim.hurt(new DamageSource(attacker), damage);
    }

    /** The client's copy of a server entity. */
    @SuppressWarnings("unchecked")
    protected static <T extends Entity> T client(T server) {
        // Matches by entity id, so it returns the client level's own object; tests compare it with
        // assertSame.
        return (T) mc.level.getEntity(server.getId());
    }

    protected static void tick(int ticks) {
        // Game logic only; nothing is rendered.
        for (int i = 0; i < ticks; i++) mc.runTick();
    }

    /** Game ticks with two rendered frames each. */
    protected static void play(int ticks) {
        // Renders at partial ticks 0 and 0.5 after each tick, so the HUD and camera code run as
        // they would in play.
        for (int i = 0; i < ticks; i++) {
            mc.runTick();
            mc.render(0F);
            mc.render(0.5F);
        }
    }

    protected static void command(String line) throws CommandSyntaxException {
        mc.runCommand(line);
    }

    protected static String toast() {
        Component t = ClientBattle.toast();
        // Converts to plain text for assertions; no toast gives null.
        return t == null ? null : t.getString();
    }

    protected static String actionBar() {
        Component t = mc.player.getActionBar();
        return t == null ? null : t.getString();
    }
}
