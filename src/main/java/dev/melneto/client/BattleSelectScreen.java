package dev.melneto.client;

import dev.melneto.config.MCConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Manual battle selection (key B). Lists the living entities within the select range, nearest
 * first. The first pick marks one fighter; the second closes the screen and starts a manual cinema
 * on the two.
 */
public final class BattleSelectScreen extends Screen {

    private static final int GOLD = 0xFFFFD86B;
    private static final int MUTED = 0xFFB9C7D6;
    private static final int ROW_W = 240;
    private static final int ROW_H = 22;

    private LivingEntity first;

    public BattleSelectScreen() {
        super(Component.translatable("gui.melneto.select.title"));
    }

    @Override
    protected void init() {
        LocalPlayer player = minecraft.player;
        List<LivingEntity> candidates = new ArrayList<>();
        if (player != null && minecraft.level != null) {
            // The same filter as /melneto start, but over the full select range.
            candidates.addAll(minecraft.level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(MCConfig.SELECT_RANGE.get()),
                e -> e != player && e.isAlive() && !e.isRemoved() && !(e instanceof ArmorStand)));
            candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
            if (candidates.size() < 2) {
                player.displayClientMessage(Component.translatable("msg.melneto.missing"), true);
            }
        }

        // Only as many rows as fit between the title and the Done button.
        int rows = Math.min(candidates.size(), (height - 84) / ROW_H);
        for (int i = 0; i < rows; i++) {
            LivingEntity e = candidates.get(i);
            String dist = String.format(Locale.ROOT, "%.0f", e.distanceTo(player));
            addRenderableWidget(Button.builder(Component.translatable("gui.melneto.select.entry", e.getDisplayName(), dist),
                b -> pick(e, b)).bounds((width - ROW_W) / 2, 44 + i * ROW_H, ROW_W, 20).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    private void pick(LivingEntity e, Button button) {
        if (first == null) {
            first = e;
            button.active = false; // picked: greyed out, so it can't be picked twice
            return;
        }
        LivingEntity a = first;
        onClose();
        ClientBattle.startManual(a, e);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 14, GOLD);
        Component hint = first == null ? Component.translatable("gui.melneto.select.pick_first")
            : Component.translatable("gui.melneto.select.pick_second", first.getDisplayName());
        g.drawCenteredString(font, hint, width / 2, 28, MUTED);
    }

    @Override
    public boolean isPauseScreen() {
        // The fight goes on while the player picks.
        return false;
    }
}
