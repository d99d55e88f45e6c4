package example;

import dev.melneto.client.ClientBattle;
import dev.melneto.client.RecordingManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The example: plays the host's part. It starts the stand-in game, loads the mod as NeoForge would,
 * puts the player beside a zombie and a skeleton that fight to the death, and runs the game until the
 * battle has been filmed, finished with the kill-cam and its recording saved. It prints what the
 * player saw and saves a screenshot of the HUD mid-battle.
 */
public final class BattleExample {

    public static void main(String[] args) throws Exception {
        Path game = FMLPaths.GAMEDIR.get();
        System.out.println("Game folder: " + game);
        Minecraft mc = Minecraft.start();
        ModLoader.loadMods(Dist.CLIENT);
        mc.joinWorld();

        ServerLevel world = mc.getSingleplayerServer().overworld();
        Mob zombie = spawn(world, "Zombie", 5, 0);
        Mob skeleton = spawn(world, "Skeleton", 8, 3);
        zombie.setTarget(skeleton);
        skeleton.setTarget(zombie);

        boolean wasActive = false;
        String toast = null;
        Component actionBar = null;
        File screenshot = game.resolve("screenshots").resolve("battle.png").toFile();
        // Two rendered frames per game tick; at most two minutes of game time.
        for (int tick = 0; tick < 20 * 120; tick++) {
            // The fight itself: no AI here, so the example swings for them.
            if (zombie.isAlive() && skeleton.isAlive()) {
                if (tick % 15 == 0) hit(zombie, skeleton, 4F);
                if (tick % 20 == 10) hit(skeleton, zombie, 2F);
            }
            mc.runTick();
            mc.render(0F);
            mc.render(0.5F);

            if (ClientBattle.active() != wasActive) {
                wasActive = ClientBattle.active();
                System.out.println(wasActive ? "== battle cinema started (battle " + ClientBattle.battleId() + ")"
                    : "== battle cinema ended");
            }
            Component t = ClientBattle.toast();
            if (t != null && !t.getString().equals(toast)) System.out.println("[HUD toast] " + t.getString());
            toast = t != null ? t.getString() : null;
            if (wasActive && ClientBattle.ageTicks() == 30 && !screenshot.exists()) {
                Files.createDirectories(screenshot.toPath().getParent());
                ImageIO.write(mc.screenshot(), "png", screenshot);
                System.out.println("Screenshot of the HUD: " + screenshot);
            }
            // The recorder reports the saved file on the action bar once the cinema is over.
            if (mc.player.getActionBar() != actionBar) {
                actionBar = mc.player.getActionBar();
                if (actionBar.getString().startsWith("Saved ")) break;
            }
            if (!ClientBattle.active() && !RecordingManager.isRecording() && tick > 20 * 30) break;
            // Saving waits for ffmpeg in real time, so the game runs on while it does.
            if (!wasActive && tick > 40) Thread.sleep(20);
        }

        File[] saved = game.resolve("melneto").resolve("recordings").toFile().listFiles((d, n) -> n.endsWith(".mp4") || n.endsWith(".avi"));
        if (saved != null) {
            for (File f : saved) System.out.println("Recording: " + f + " (" + f.length() + " bytes)");
        }
        mc.leaveWorld();
        System.exit(0);
    }

    private static Mob spawn(ServerLevel world, String name, double x, double z) {
        Mob mob = new Mob(world);
        mob.setCustomName(Component.literal(name));
        mob.setPos(x, Level.GROUND_Y, z);
        world.addFreshEntity(mob);
        return mob;
    }

    private static void hit(Mob attacker, Mob victim, float damage) {
        attacker.swing();
        victim.hurt(new DamageSource(attacker), damage);
    }
}
