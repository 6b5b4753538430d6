// Stand-in for Minecraft's SavedData: world data kept as a gzip NBT file with a dirty flag.
package net.minecraft.world.level.saveddata;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedData.class);
    private volatile boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }

    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(root);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            NbtIo.m_128941_(root, out);
        } catch (IOException exception) {
            LOGGER.error("Could not save data {}", this, exception);
            // Returning keeps the flag set, so the next save tries again; the game's class clears
            // it even after a failed write.
            return;
        }
        m_77760_(false);
    }
}
