// Stand-in for Minecraft's PalettedContainer: the 16x16x16 values of a chunk section, saved as a palette plus packed indices.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class PalettedContainer<T> {
    /**
     * Keeps one object per cell with no palette in memory; the game's container holds a palette
     * with packed indices and resizes them as new values arrive.
     */
    private final Object[] values;

    public PalettedContainer(Strategy strategy, T initial) {
        this.values = new Object[strategy.size];
        Arrays.fill(values, initial);
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T m_156470_(int x, int y, int z, T value) {
        T previous = (T) values[index(x, y, z)];
        values[index(x, y, z)] = value;
        return previous;
    }

    /**
     * The ids and defaultValue arguments are never read; the game's codec uses the ids for its
     * global palette and turns an unreadable palette entry into defaultValue, which here fails the
     * whole parse.
     */
    public static <T> Codec<PalettedContainer<T>> m_238371_(List<T> ids, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                List<Object> palette = new ArrayList<>();
                Map<Object, Integer> paletteIndex = new LinkedHashMap<>();
                int[] indices = new int[container.values.length];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = paletteIndex.computeIfAbsent(container.values[i], value -> {
                        palette.add(value);
                        return palette.size() - 1;
                    });
                }
                List<O> encodedPalette = new ArrayList<>();
                for (Object value : palette) {
                    @SuppressWarnings("unchecked")
                    DataResult<O> encoded = codec.encodeStart(ops, (T) value);
                    if (encoded.result().isEmpty()) return DataResult.error(() -> "Cannot encode palette entry " + value);
                    encodedPalette.add(encoded.result().get());
                }
                Map<O, O> map = new LinkedHashMap<>();
                map.put(ops.createString("palette"), ops.createList(encodedPalette.stream()));
                if (palette.size() > 1) {
                    int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                    int perLong = 64 / bits;
                    long[] data = new long[(indices.length + perLong - 1) / perLong];
                    for (int i = 0; i < indices.length; i++) {
                        data[i / perLong] |= (long) indices[i] << (i % perLong) * bits;
                    }
                    map.put(ops.createString("data"), ops.createList(Arrays.stream(data).mapToObj(ops::createLong)));
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                Optional<Stream<Map.Entry<O, O>>> entries = ops.getMapValues(input).result();
                if (entries.isEmpty()) return DataResult.error(() -> "Not a map: " + input);
                Map<String, O> fields = new LinkedHashMap<>();
                entries.get().forEach(entry -> ops.getStringValue(entry.getKey()).result()
                        .ifPresent(key -> fields.put(key, entry.getValue())));
                if (!fields.containsKey("palette")) return DataResult.error(() -> "Missing palette");
                Optional<Stream<O>> paletteStream = ops.getStream(fields.get("palette")).result();
                if (paletteStream.isEmpty()) return DataResult.error(() -> "Palette is not a list");
                List<T> palette = new ArrayList<>();
                for (O entry : (Iterable<O>) paletteStream.get()::iterator) {
                    Optional<T> value = codec.parse(ops, entry).result();
                    if (value.isEmpty()) return DataResult.error(() -> "Unknown palette entry " + entry);
                    palette.add(value.get());
                }
                if (palette.isEmpty()) return DataResult.error(() -> "Empty palette");
                PalettedContainer<T> container = new PalettedContainer<>(strategy, palette.get(0));
                if (palette.size() == 1) return DataResult.success(container);
                Optional<Stream<O>> dataStream = fields.containsKey("data") ? ops.getStream(fields.get("data")).result() : Optional.empty();
                if (dataStream.isEmpty()) return DataResult.error(() -> "Missing packed data");
                long[] data = dataStream.get().mapToLong(value -> ops.getNumberValue(value).result().orElse(0L).longValue()).toArray();
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                int perLong = 64 / bits;
                if (data.length < (container.values.length + perLong - 1) / perLong) return DataResult.error(() -> "Packed data too short");
                long mask = (1L << bits) - 1;
                for (int i = 0; i < container.values.length; i++) {
                    int index = (int) (data[i / perLong] >>> (i % perLong) * bits & mask);
                    if (index >= palette.size()) return DataResult.error(() -> "Palette index out of range");
                    container.values[i] = palette.get(index);
                }
                return DataResult.success(container);
            }
        };
    }

    public static final class Strategy {
        public static final Strategy f_188137_ = new Strategy(4096);

        private final int size;

        private Strategy(int size) {
            this.size = size;
        }
    }
}
