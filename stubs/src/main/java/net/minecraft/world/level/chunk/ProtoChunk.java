// Stand-in for Minecraft's ProtoChunk: a chunk being generated that belongs to no level yet, with the entities made for it.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class ProtoChunk extends ChunkAccess {
    private final List<Entity> entities = new ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos, height);
    }

    @Override
    public ChunkStatus getStatus() {
        return ChunkStatus.f_62314_;
    }

    public void m_6286_(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> entities() {
        return List.copyOf(entities);
    }
}
