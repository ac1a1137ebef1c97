// Stand-in for Minecraft's net.minecraft.world.level.Level: block states by position, entities, game time,
// game rules and no rain. Entities joining and leaving post EntityJoinLevelEvent and
// EntityLeaveLevelEvent, and each entity tick is followed by EntityTickEvent.Post, as in the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public abstract class Level implements LevelAccessor {
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    protected Level(boolean isClientSide, RegistryAccess registryAccess) {
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() { return isClientSide; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public long getGameTime() { return gameTime; }
    public GameRules getGameRules() { return gameRules; }
    /**
     * Always false here, so weather never matters; the game reports rain from its current rain
     * level.
     */
    public boolean isRaining() { return false; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Places the state; false when the position already held it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, block entity handling or client sync happen
        // here, while the game acts on them.
        if (getBlockState(pos).equals(state)) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    /**
     * The moving flag is ignored and the block always becomes air, where the game leaves a
     * waterlogged block's water behind.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Called by Entity.discard(). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity));
    }

    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(UUID id) {
        for (var entity : entities) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    /** Entities of the type inside the box that pass the filter, up to max in the output list. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
            List<? super T> output, int max) {
        for (var entity : entities) {
            if (output.size() >= max) return;
            T cast = test.tryCast(entity);
            if (cast != null && cast.getBoundingBox().intersects(box) && filter.test(cast)) output.add(cast);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        var found = new ArrayList<T>();
        getEntities(EntityTypeTest.forClass(type), box, filter, found, Integer.MAX_VALUE);
        return found;
    }

    /** One game tick: the clock advances, then every entity ticks. */
    public void tick() {
        gameTime++;
        for (var entity : List.copyOf(entities)) {
            if (entity.isRemoved()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }
}
