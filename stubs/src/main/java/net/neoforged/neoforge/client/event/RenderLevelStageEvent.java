// Stand-in of the host (NeoForge 21.1): posted at a stage of the level's rendering.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    public enum Stage { AFTER_LEVEL }

    private final Stage stage;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, DeltaTracker partialTick) {
        this.stage = stage;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }

    public DeltaTracker getPartialTick() { return partialTick; }
}
