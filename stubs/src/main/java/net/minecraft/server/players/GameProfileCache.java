// Stand-in for Minecraft's GameProfileCache: names and ids of players seen, kept in usercache.json.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonArray entries = GSON.fromJson(reader, JsonArray.class);
                if (entries != null) {
                    for (JsonElement element : entries) {
                        JsonObject entry = element.getAsJsonObject();
                        put(new GameProfile(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString()));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                byName.clear();
                byId.clear();
            }
        }
    }

    public void add(GameProfile profile) {
        put(profile);
        save();
    }

    /**
     * A name missing from the map gives an empty Optional here, while Minecraft's cache may look
     * it up through the profile repository.
     */
    public Optional<GameProfile> m_10996_(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    private void put(GameProfile profile) {
        GameProfile previous = byId.put(profile.getId(), profile);
        if (previous != null) byName.remove(previous.getName().toLowerCase(Locale.ROOT));
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public void save() {
        if (file == null) return;
        JsonArray entries = new JsonArray();
        for (GameProfile profile : byId.values()) {
            JsonObject entry = new JsonObject();
            // Only name and uuid are written, while Minecraft also stores an expiresOn value for
            // each entry and drops expired entries.
            entry.addProperty("name", profile.getName());
            entry.addProperty("uuid", profile.getId().toString());
            entries.add(entry);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(entries, writer);
            }
        } catch (IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
    }
}
