// Stand-in for Mine Mine no Mi's OneFruitWorldData: the one-fruit-per-world registry, saved with the overworld.
package xyz.pixelatedw.mineminenomi.data.world;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;
import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;

public class OneFruitWorldData extends SavedData {
    private static final String DATA_NAME = "mineminenomi-onefruit";
    private static OneFruitWorldData detached;

    private final Map<ResourceLocation, OneFruitEntry> entries = new LinkedHashMap<>();

    public static OneFruitWorldData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            synchronized (OneFruitWorldData.class) {
                if (detached == null) {
                    detached = new OneFruitWorldData();
                }
                return detached;
            }
        }
        return server.m_129783_().m_8895_().m_164861_(OneFruitWorldData::load, OneFruitWorldData::new, DATA_NAME);
    }

    public static OneFruitWorldData load(CompoundTag tag) {
        OneFruitWorldData data = new OneFruitWorldData();
        ListTag list = tag.m_128437_("fruits", 10);
        for (int i = 0; i < list.size(); i++) {
            OneFruitEntry entry = OneFruitEntry.load(list.m_128728_(i));
            data.entries.put(entry.getKey(), entry);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (OneFruitEntry entry : this.entries.values()) {
            list.add(entry.save());
        }
        tag.m_128365_("fruits", list);
        return tag;
    }

    public List<OneFruitEntry> getOneFruitEntries() {
        return new ArrayList<>(this.entries.values());
    }

    public OneFruitEntry getOneFruitEntry(ResourceLocation fruit) {
        return this.entries.get(fruit);
    }

    public void updateOneFruit(ResourceLocation fruit, UUID owner, OneFruitEntry.Status status, String reason) {
        OneFruitEntry entry = this.entries.get(fruit);
        if (entry == null) {
            this.entries.put(fruit, new OneFruitEntry(fruit, owner, status, new Date(), reason));
        } else {
            entry.update(owner, status, reason);
        }
        this.m_77762_();
    }

    public void lostOneFruit(ResourceLocation fruit, LivingEntity lastOwner, String reason) {
        this.updateOneFruit(fruit, null, OneFruitEntry.Status.LOST, reason);
    }

    public boolean isFruitInUse(ResourceLocation fruit) {
        OneFruitEntry entry = this.entries.get(fruit);
        return entry != null && entry.getStatus() == OneFruitEntry.Status.IN_USE;
    }
}
