// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag from the boxed type; Minecraft's NbtOps always returns a DoubleTag here.
        if (value instanceof Byte v) return ByteTag.of(v);
        if (value instanceof Short v) return ShortTag.of(v);
        if (value instanceof Integer v) return IntTag.of(v);
        if (value instanceof Long v) return LongTag.of(v);
        if (value instanceof Float v) return FloatTag.of(v);
        return DoubleTag.of(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.of((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> tags = input.collect(Collectors.toList());
        if (!tags.isEmpty() && tags.stream().allMatch(tag -> tag instanceof ByteTag)) {
            byte[] values = new byte[tags.size()];
            for (int i = 0; i < values.length; i++) values[i] = ((ByteTag) tags.get(i)).value;
            return new ByteArrayTag(values);
        }
        if (!tags.isEmpty() && tags.stream().allMatch(tag -> tag instanceof IntTag)) {
            return new IntArrayTag(tags.stream().mapToInt(tag -> ((IntTag) tag).value).toArray());
        }
        if (!tags.isEmpty() && tags.stream().allMatch(tag -> tag instanceof LongTag)) {
            return new LongArrayTag(tags.stream().mapToLong(tag -> ((LongTag) tag).value).toArray());
        }
        boolean mixed = tags.stream().map(Tag::m_7060_).distinct().count() > 1;
        ListTag list = new ListTag();
        for (Tag tag : tags) {
            if (mixed && !(tag instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.m_128365_("", tag);
                list.add(wrapper);
            } else {
                list.add(tag);
            }
        }
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach((key, value) -> {
            if (!(key instanceof StringTag name)) throw new IllegalArgumentException("Key is not a string: " + key);
            if (!(value instanceof EndTag)) compound.m_128365_(name.value, value);
        });
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.number())
                : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value)
                : DataResult.error(() -> "Not a string");
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(new ArrayList<>(list).stream());
        if (input instanceof ByteArrayTag array) {
            return DataResult.success(IntStream.range(0, array.value.length).mapToObj(i -> ByteTag.of(array.value[i])));
        }
        if (input instanceof IntArrayTag array) {
            return DataResult.success(IntStream.of(array.value).mapToObj(IntTag::of));
        }
        if (input instanceof LongArrayTag array) {
            return DataResult.success(java.util.stream.LongStream.of(array.value).mapToObj(LongTag::of));
        }
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public DataResult<Stream<Map.Entry<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            return DataResult.success(compound.tags.entrySet().stream()
                    .map(entry -> Map.entry(StringTag.m_129297_(entry.getKey()), entry.getValue())));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.m_7060_()) {
            case 0 -> outOps.empty();
            case 1 -> outOps.createByte(((ByteTag) input).value);
            case 2 -> outOps.createShort(((ShortTag) input).value);
            case 3 -> outOps.createInt(((IntTag) input).value);
            case 4 -> outOps.createLong(((LongTag) input).value);
            case 5 -> outOps.createFloat(((FloatTag) input).value);
            case 6 -> outOps.createDouble(((DoubleTag) input).value);
            case 8 -> outOps.createString(((StringTag) input).value);
            case 10 -> {
                Map<U, U> map = new LinkedHashMap<>();
                ((CompoundTag) input).tags.forEach((key, value) -> map.put(outOps.createString(key), convertTo(outOps, value)));
                yield outOps.createMap(map);
            }
            // Byte, int and long arrays go through createList here; Minecraft calls
            // createByteList, createIntList or createLongList on the target ops.
            default -> outOps.createList(getStream(input).result().orElseThrow().map(tag -> convertTo(outOps, tag)));
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
