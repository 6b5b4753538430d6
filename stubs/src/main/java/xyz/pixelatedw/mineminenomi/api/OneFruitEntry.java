// Stand-in for Mine Mine no Mi's OneFruitEntry: the one-fruit-per-world record of a single fruit.
package xyz.pixelatedw.mineminenomi.api;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class OneFruitEntry {
    private final ResourceLocation key;
    private UUID owner;
    private Status status;
    private Date lastUpdate;
    private String lastReason;

    public OneFruitEntry(ResourceLocation key, UUID owner, Status status, Date lastUpdate, String lastReason) {
        this.key = key;
        this.owner = owner;
        this.status = status;
        this.lastUpdate = lastUpdate;
        this.lastReason = lastReason;
    }

    public ResourceLocation getKey() {
        return this.key;
    }

    public Optional<UUID> getOwner() {
        return Optional.ofNullable(this.owner);
    }

    public Status getStatus() {
        return this.status;
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public void update(UUID owner, Status status, String reason) {
        this.owner = owner;
        this.status = status;
        this.lastUpdate = new Date();
        this.lastReason = reason;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("key", this.key.toString());
        if (this.owner != null) {
            tag.m_128362_("owner", this.owner);
        }
        tag.m_128359_("status", this.status.name());
        tag.m_128356_("lastUpdate", this.lastUpdate == null ? 0L : this.lastUpdate.getTime());
        tag.m_128359_("lastReason", this.lastReason == null ? "" : this.lastReason);
        return tag;
    }

    public static OneFruitEntry load(CompoundTag tag) {
        Status status;
        try {
            status = Status.valueOf(tag.m_128461_("status"));
        } catch (IllegalArgumentException unknown) {
            status = Status.LOST;
        }
        long lastUpdate = tag.m_128454_("lastUpdate");
        return new OneFruitEntry(new ResourceLocation(tag.m_128461_("key")), tag.m_128403_("owner") ? tag.m_128342_("owner") : null,
                status, lastUpdate > 0L ? new Date(lastUpdate) : null, tag.m_128461_("lastReason"));
    }

    public enum Status {
        IN_USE,
        INVENTORY,
        LOST
    }
}
