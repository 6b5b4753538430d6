// Stand-in for Minecraft's SynchedEntityData: an entity's values kept in step with clients, by id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SynchedEntityData {
    private final Object entity;
    private final Map<Integer, Object[]> items = new TreeMap<>();

    public SynchedEntityData(Object entity) {
        this.entity = entity;
    }

    public Object entity() {
        return entity;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int id) {
        Object[] item = items.get(id);
        if (item == null) throw new IllegalArgumentException("Unknown data id " + id);
        return (T) item[1];
    }

    /**
     * Values are keyed by int here; in Minecraft they are set through accessor objects, and a
     * change is flagged for the next sync.
     */
    public <T> void set(int id, T value) {
        Object[] item = items.get(id);
        if (item == null) throw new IllegalArgumentException("Unknown data id " + id);
        item[1] = value;
    }

    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> values = null;
        for (Map.Entry<Integer, Object[]> entry : items.entrySet()) {
            if (Objects.equals(entry.getValue()[0], entry.getValue()[1])) continue;
            if (values == null) values = new ArrayList<>();
            values.add(new DataValue<>(entry.getKey(), entry.getValue()[1]));
        }
        return values;
    }

    public record DataValue<T>(int id, T value) {
    }
}
