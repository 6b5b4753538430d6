// Stand-in for Mine Mine no Mi's FactionsWorldData: the crews of the running server, saved with the overworld.
package xyz.pixelatedw.mineminenomi.data.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;
import xyz.pixelatedw.mineminenomi.api.crew.Crew;

public class FactionsWorldData extends SavedData {
    private static final String DATA_NAME = "mineminenomi-factions";
    private static FactionsWorldData detached;

    private final List<Crew> crews = new ArrayList<>();

    public static FactionsWorldData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            synchronized (FactionsWorldData.class) {
                if (detached == null) {
                    detached = new FactionsWorldData();
                }
                return detached;
            }
        }
        return server.m_129783_().m_8895_().m_164861_(FactionsWorldData::load, FactionsWorldData::new, DATA_NAME);
    }

    public static FactionsWorldData load(CompoundTag tag) {
        FactionsWorldData data = new FactionsWorldData();
        ListTag list = tag.m_128437_("crews", 10);
        for (int i = 0; i < list.size(); i++) {
            Crew crew = Crew.load(list.m_128728_(i));
            if (crew != null) {
                data.crews.add(crew);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Crew crew : this.crews) {
            list.add(crew.save());
        }
        tag.m_128365_("crews", list);
        return tag;
    }

    public List<Crew> getCrews() {
        return this.crews;
    }

    public Crew getCrewWithMember(UUID id) {
        for (Crew crew : this.crews) {
            if (crew.hasMember(id)) {
                return crew;
            }
        }
        return null;
    }

    public Crew getCrewByName(String name) {
        for (Crew crew : this.crews) {
            if (crew.getName().equals(name)) {
                return crew;
            }
        }
        return null;
    }

    public Crew getCrewWithCaptain(UUID id) {
        for (Crew crew : this.crews) {
            Crew.Member captain = crew.getCaptain();
            if (captain != null && captain.getUUID().equals(id)) {
                return crew;
            }
        }
        return null;
    }

    public void addCrew(Crew crew) {
        if (!this.crews.contains(crew)) {
            this.crews.add(crew);
        }
        this.setDirty();
    }

    public void removeCrew(Crew crew) {
        this.crews.remove(crew);
        this.setDirty();
    }

    public void addCrewMember(Crew crew, LivingEntity entity, boolean markDirty) {
        crew.addMember(entity);
        if (markDirty) {
            this.setDirty();
        }
    }

    public void removeCrewMember(Level level, Crew crew, UUID id) {
        crew.removeMember(id);
        if (crew.getCaptain() == null) {
            this.crews.remove(crew);
        }
        this.setDirty();
    }

    public void setDirty() {
        this.m_77762_();
    }
}
