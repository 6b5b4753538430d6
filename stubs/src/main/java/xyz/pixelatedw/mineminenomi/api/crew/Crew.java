// Stand-in for Mine Mine no Mi's Crew: a named pirate crew with its captain and members.
package xyz.pixelatedw.mineminenomi.api.crew;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Crew {
    private String name;
    private long creationDate;
    private boolean created;
    private final List<Member> members = new ArrayList<>();

    public Crew(String name, LivingEntity captain) {
        this(name, captain.m_20148_(), nameOf(captain), System.currentTimeMillis() / 1000L);
    }

    public Crew(String name, UUID captainId, String captainName, long creationDate) {
        this.name = name;
        this.creationDate = creationDate;
        this.addMember(captainId, captainName).setIsCaptain(true);
    }

    private static String nameOf(LivingEntity entity) {
        return entity instanceof Player player ? player.m_36316_().getName() : entity.m_20148_().toString();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreationDate() {
        return this.creationDate;
    }

    public void create(Level level) {
        this.created = true;
    }

    public List<Member> getMembers() {
        return this.members;
    }

    public Member getCaptain() {
        for (Member member : this.members) {
            if (member.isCaptain() && !member.markedForDeletion) {
                return member;
            }
        }
        return null;
    }

    public Member getMember(UUID id) {
        for (Member member : this.members) {
            if (member.getUUID().equals(id)) {
                return member;
            }
        }
        return null;
    }

    public boolean hasMember(UUID id) {
        Member member = this.getMember(id);
        return member != null && !member.markedForDeletion;
    }

    public Member addMember(UUID id, String username) {
        Member existing = this.getMember(id);
        if (existing != null) {
            existing.markedForDeletion = false;
            return existing;
        }
        Member member = new Member(id, username);
        this.members.add(member);
        return member;
    }

    public Member addMember(LivingEntity entity) {
        return this.addMember(entity.m_20148_(), nameOf(entity));
    }

    public boolean removeMember(UUID id) {
        Member member = this.getMember(id);
        if (member == null) {
            return false;
        }
        this.members.remove(member);
        if (member.isCaptain() && this.getCaptain() == null) {
            for (Member next : this.members) {
                if (!next.markedForDeletion) {
                    next.setIsCaptain(true);
                    break;
                }
            }
        }
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("name", this.name);
        tag.m_128356_("creationDate", this.creationDate);
        tag.m_128379_("created", this.created);
        ListTag list = new ListTag();
        for (Member member : this.members) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("id", member.getUUID());
            entry.m_128359_("username", member.getUsername());
            entry.m_128379_("captain", member.isCaptain());
            entry.m_128379_("markedForDeletion", member.markedForDeletion);
            list.add(entry);
        }
        tag.m_128365_("members", list);
        return tag;
    }

    public static Crew load(CompoundTag tag) {
        ListTag list = tag.m_128437_("members", 10);
        Crew crew = null;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            UUID id = entry.m_128342_("id");
            String username = entry.m_128461_("username");
            Member member;
            if (crew == null) {
                crew = new Crew(tag.m_128461_("name"), id, username, tag.m_128454_("creationDate"));
                member = crew.getMember(id);
            } else {
                member = crew.addMember(id, username);
            }
            member.setIsCaptain(entry.m_128471_("captain"));
            member.markedForDeletion = entry.m_128471_("markedForDeletion");
        }
        if (crew != null) {
            crew.created = tag.m_128471_("created");
        }
        return crew;
    }

    public static class Member {
        private final UUID id;
        private String username;
        private boolean isCaptain;
        private boolean markedForDeletion;

        public Member(UUID id, String username) {
            this.id = id;
            this.username = username;
        }

        public UUID getUUID() {
            return this.id;
        }

        public String getUsername() {
            return this.username;
        }

        public boolean isCaptain() {
            return this.isCaptain;
        }

        public void setIsCaptain(boolean captain) {
            this.isCaptain = captain;
        }
    }
}
