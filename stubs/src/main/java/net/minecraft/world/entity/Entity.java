// Stand-in for Minecraft's Entity: identity, level, position, motion, riding and Forge persistent data of one entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("bypasses_invulnerability"));
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    protected final RandomSource random;
    private final SynchedEntityData entityData = new SynchedEntityData(this);
    private CompoundTag persistentData;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private int remainingFireTicks;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    public int f_19797_;
    public float f_19789_;
    public boolean f_19864_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.random = RandomSource.m_216327_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public void m_284535_(Level level) {
        this.level = level;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public SynchedEntityData m_20088_() {
        return entityData;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * Only the tick count and fire timer advance, while Minecraft's base tick also handles water
     * contact, air, fire damage and portals.
     */
    public void m_8119_() {
        f_19797_++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public int m_146903_() {
        return (int) Math.floor(position.f_82479_);
    }

    public int m_146904_() {
        return (int) Math.floor(position.f_82480_);
    }

    public int m_146907_() {
        return (int) Math.floor(position.f_82481_);
    }

    public BlockPos m_20183_() {
        return new BlockPos(m_146903_(), m_146904_(), m_146907_());
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        for (Entity passenger : passengers) passenger.m_6021_(x, y, z);
    }

    /**
     * Changing level moves this same object, while Minecraft creates a copy in the destination and
     * removes this entity.
     */
    public boolean m_264318_(ServerLevel destination, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double tx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float ty2 = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float tx2 = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        if (destination != level) {
            m_8127_();
            m_20153_();
            level.removeEntity(this);
            level = destination;
            m_7678_(tx, ty, tz, ty2, tx2);
            destination.m_7967_(this);
        } else {
            m_7678_(tx, ty, tz, ty2, tx2);
        }
        return true;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z);
    }

    public float m_20205_() {
        return type.m_20678_();
    }

    public float m_20206_() {
        return type.m_20679_();
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + m_20206_(), position.f_82481_ + half);
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /**
     * Checks only the fluid in the block at the feet, while Minecraft reads a flag refreshed each
     * tick from the whole bounding box.
     */
    public boolean m_20069_() {
        return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Rain and bubble columns do not count here, unlike in Minecraft.
     */
    public boolean m_20072_() {
        return m_20069_();
    }

    /**
     * Recognizes only water in the block that holds the eye, while Forge tracks any fluid type and
     * its height there.
     */
    public boolean isEyeInFluidType(FluidType fluidType) {
        BlockPos eye = new BlockPos(m_146903_(), (int) Math.floor(position.f_82480_ + m_20192_()), m_146907_());
        return fluidType == ForgeMod.WATER_TYPE.get() && level.m_6425_(eye).m_205070_(FluidTags.f_13131_);
    }

    public void m_20301_(int airSupply) {
        this.airSupply = airSupply;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    /**
     * Counts only removal and the invulnerable flag, while Minecraft also lets creative-player
     * sources through and blocks fire for fire-immune types and fall damage for fall-immune ones.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(BYPASSES_INVULNERABILITY);
    }

    /**
     * Returns true whenever the source is not blocked, while Minecraft's base Entity marks itself
     * hurt and returns false either way.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        return !m_6673_(source);
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /**
     * Unlike Minecraft, this does not refuse a vehicle that already rides this entity, nor ask
     * whether the vehicle can take passengers.
     */
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == this || vehicle.m_213877_()) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_());
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.m_8127_();
    }

    public Component m_7755_() {
        if (customName != null) return customName;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return Component.m_237115_(key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_());
    }

    public Component m_5446_() {
        return m_7755_();
    }

    /**
     * The keys differ from Minecraft's, which keeps Pos, Motion and Rotation as lists and Tags as
     * a string list, so this is not a real entity save.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128347_("PosX", position.f_82479_);
        tag.m_128347_("PosY", position.f_82480_);
        tag.m_128347_("PosZ", position.f_82481_);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128347_("Yaw", yRot);
        tag.m_128347_("Pitch", xRot);
        tag.m_128347_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag tagSet = new CompoundTag();
        for (String entry : tags) tagSet.m_128379_(entry, true);
        tag.m_128365_("Tags", tagSet);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        yRot = (float) tag.m_128459_("Yaw");
        xRot = (float) tag.m_128459_("Pitch");
        f_19789_ = (float) tag.m_128459_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        tags.clear();
        tags.addAll(tag.m_128469_("Tags").m_128431_());
    }

    @Override
    public String toString() {
        return type + "[" + m_7755_().getString() + ", uuid=" + uuid + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }
}
