// Stand-in for Mine Mine no Mi's IEntityStats: an entity's Doriki, bounty, loyalty, Haki experience, faction and race.
package xyz.pixelatedw.mineminenomi.data.entity.stats;

import net.minecraft.nbt.CompoundTag;
import xyz.pixelatedw.mineminenomi.api.enums.HakiType;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;

public interface IEntityStats {
    double getDoriki();

    void setDoriki(double doriki);

    boolean alterDoriki(double value, StatChangeSource source);

    void alterBelly(long value, StatChangeSource source);

    long getBounty();

    void setBounty(long bounty);

    double getLoyalty();

    void setLoyalty(double loyalty);

    float getHakiExp(HakiType type);

    void setHakiExp(HakiType type, float exp);

    String getFaction();

    void setFaction(String faction);

    boolean isMarine();

    String getRace();

    void setRace(String race);

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag nbt);
}
