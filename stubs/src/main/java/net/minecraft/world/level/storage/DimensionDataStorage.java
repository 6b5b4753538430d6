// Stand-in for Minecraft's DimensionDataStorage: the SavedData of a dimension, kept as <folder>/<name>.dat gzip NBT.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public File dataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T created = create.get();
        cache.put(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = dataFile(name);
        // A missing file is not cached, so every later call checks the disk again; the game caches
        // the miss.
        if (!file.isFile()) return null;
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            root = NbtIo.m_128934_(in, new NbtAccounter(Long.MAX_VALUE));
        } catch (IOException exception) {
            // Throws on a read failure, where the game logs it and returns null; the game also
            // upgrades the tag with its data fixer first.
            throw new UncheckedIOException("Could not read saved data " + file, exception);
        }
        T data = load.apply(root.m_128469_("data"));
        cache.put(name, data);
        return data;
    }

    public void m_78151_() {
        List<Map.Entry<String, SavedData>> entries;
        synchronized (this) {
            entries = new ArrayList<>(cache.entrySet());
        }
        for (Map.Entry<String, SavedData> entry : entries) entry.getValue().m_77757_(dataFile(entry.getKey()));
    }
}
