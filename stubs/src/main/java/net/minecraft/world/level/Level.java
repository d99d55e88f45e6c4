// Stand-in of the host (Minecraft 1.21.1): a flat world, solid ground at GROUND_Y and air above, holding entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final int GROUND_Y = 64;

    private final boolean clientSide;
    protected long gameTime;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }

    public long getGameTime() { return gameTime; }

    public Entity getEntity(int id) { return entities.get(id); }

    public Collection<Entity> entities() { return entities.values(); }

    public boolean addFreshEntity(Entity entity) {
        // No join event is posted and an entity with the same id replaces the old one; the game's
        // level posts EntityJoinLevelEvent and refuses duplicate UUIDs.
        entities.put(entity.getId(), entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    /** The ground is the only solid thing: a ray hits it where it goes below GROUND_Y. */
    public HitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.y < GROUND_Y) return new HitResult(HitResult.Type.BLOCK, from);
        if (to.y >= GROUND_Y) return new HitResult(HitResult.Type.MISS, to);
        return new HitResult(HitResult.Type.BLOCK, from.lerp(to, (from.y - GROUND_Y) / (from.y - to.y)));
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return GROUND_Y; }

    /**
     * Every chunk counts as loaded here, unlike in the game.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean noCollision(AABB box) { return box.minY >= GROUND_Y; }
}
