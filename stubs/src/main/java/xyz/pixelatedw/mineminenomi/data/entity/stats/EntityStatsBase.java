// Stand-in for Mine Mine no Mi's EntityStatsBase: the per-entity stats, capped by the config and announced through stat events.
package xyz.pixelatedw.mineminenomi.data.entity.stats;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.events.stats.DorikiEvent;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;

public class EntityStatsBase implements IEntityStats {
    private LivingEntity owner;
    private double doriki;
    private long bounty;
    private long belly;
    private double loyalty;
    private final Map<HakiType, Float> hakiExp = new EnumMap<>(HakiType.class);
    private String faction = "";
    private String race = "";

    public EntityStatsBase(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return this.owner;
    }

    @Override
    public double getDoriki() {
        return this.doriki;
    }

    @Override
    public void setDoriki(double doriki) {
        this.doriki = Math.max(0.0D, Math.min(ServerConfig.getDorikiLimit(), doriki));
    }

    @Override
    public boolean alterDoriki(double value, StatChangeSource source) {
        Player player = this.owner instanceof Player p ? p : null;
        if (player != null) {
            DorikiEvent.Pre pre = new DorikiEvent.Pre(player, value, source);
            if (MinecraftForge.EVENT_BUS.post(pre)) {
                return false;
            }
            value = pre.getDoriki();
        }
        double updated = Math.max(0.0D, Math.min(ServerConfig.getDorikiLimit(), this.doriki + value));
        if (updated == this.doriki) {
            return false;
        }
        this.doriki = updated;
        if (player != null) {
            MinecraftForge.EVENT_BUS.post(new DorikiEvent.Post(player));
        }
        return true;
    }

    @Override
    public void alterBelly(long value, StatChangeSource source) {
        this.belly = Math.max(0L, this.belly + value);
    }

    @Override
    public long getBounty() {
        return this.bounty;
    }

    @Override
    public void setBounty(long bounty) {
        this.bounty = Math.max(0L, bounty);
    }

    @Override
    public double getLoyalty() {
        return this.loyalty;
    }

    @Override
    public void setLoyalty(double loyalty) {
        this.loyalty = loyalty;
    }

    @Override
    public float getHakiExp(HakiType type) {
        return this.hakiExp.getOrDefault(type, 0.0F);
    }

    @Override
    public void setHakiExp(HakiType type, float exp) {
        this.hakiExp.put(type, Math.max(0.0F, Math.min(ServerConfig.getHakiExpLimit(), exp)));
    }

    @Override
    public String getFaction() {
        return this.faction;
    }

    @Override
    public void setFaction(String faction) {
        this.faction = faction == null ? "" : faction;
    }

    @Override
    public boolean isMarine() {
        return "marine".equals(this.faction);
    }

    @Override
    public String getRace() {
        return this.race;
    }

    @Override
    public void setRace(String race) {
        this.race = race == null ? "" : race;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128347_("doriki", this.doriki);
        nbt.m_128356_("bounty", this.bounty);
        nbt.m_128356_("belly", this.belly);
        nbt.m_128347_("loyalty", this.loyalty);
        for (HakiType type : HakiType.values()) {
            nbt.m_128347_("hakiExp_" + type.name(), this.getHakiExp(type));
        }
        nbt.m_128359_("faction", this.faction);
        nbt.m_128359_("race", this.race);
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        this.setDoriki(nbt.m_128459_("doriki"));
        this.setBounty(nbt.m_128454_("bounty"));
        this.belly = Math.max(0L, nbt.m_128454_("belly"));
        this.setLoyalty(nbt.m_128459_("loyalty"));
        for (HakiType type : HakiType.values()) {
            this.setHakiExp(type, (float) nbt.m_128459_("hakiExp_" + type.name()));
        }
        this.setFaction(nbt.m_128461_("faction"));
        this.setRace(nbt.m_128461_("race"));
    }
}
