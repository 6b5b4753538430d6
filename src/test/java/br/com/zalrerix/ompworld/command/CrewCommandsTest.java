/*
 * Runs /crew commands on an in-process server whose overworld uses the One Piece chunk generator.
 * Each outcome is checked both in Mine Mine no Mi's live crews, read through the bridge, and in
 * the crew backup store. start activates default options and builds the generator from their JSON.
 * It then registers the crew commands, and it can be called a second time on the same directory to
 * act as a restart. join gives each name a fixed UUID, so a player who rejoins after a restart is
 * the same member. refused expects a result of 0 and a failure message as the first feedback line.
 */
package br.com.zalrerix.ompworld.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.claim.IslandClaim;
import br.com.zalrerix.ompworld.claim.IslandClaimsData;
import br.com.zalrerix.ompworld.claim.ScoreTarget;
import br.com.zalrerix.ompworld.crew.CrewPersistenceStore;
import br.com.zalrerix.ompworld.integration.MineMineNoMiBridge;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;
import br.com.zalrerix.ompworld.worldgen.UniqueIslandCatalog;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.resources.RegistryOps;
import net.minecraft.data.registries.VanillaRegistries;
import com.mojang.serialization.JsonOps;

class CrewCommandsTest {
    @TempDir
    Path dir;
    private MinecraftServer server;

    /**
     * Options must be active before the generator is parsed, because the codec is fed the JSON of
     * these same options, and getOrThrow raises an error if that parse fails.
     */
    private void start() {
        WorldOptions options = WorldOptions.defaults();
        WorldOptions.activate(options);
        server = new MinecraftServer(dir, dir.resolve("world"), 1L, true);
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(new ServerLevel(server, Level.f_46428_, OnePieceChunkGenerator.CODEC
                .parse(RegistryOps.m_255058_(JsonOps.INSTANCE, VanillaRegistries.m_255371_()), options.toJson()).getOrThrow(false, message -> { })));
        CrewCommands.register(server.m_129892_().m_82094_());
    }

    /**
     * Only the global server reference and the active options are cleared here. Each test builds
     * its own server through start.
     */
    @AfterEach
    void stop() {
        ServerLifecycleHooks.setCurrentServer(null);
        WorldOptions.resetActive();
    }

    /**
     * nameUUIDFromBytes always maps the same name to the same UUID, so "Luffy" after the restart
     * in backupRestoresCrewsTheHostLost matches the captain saved before it.
     */
    private ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_6846_().placeNewPlayer(player);
        return player;
    }

    private int run(ServerPlayer player, String command) {
        return server.m_129892_().m_230957_(CommandSourceStack.forPlayer(player), command);
    }

    /**
     * The first feedback entry has to be the "[failure] " line, so a refusal that also sends other
     * feedback ahead of it would fail this check.
     */
    private void refused(ServerPlayer player, String command, String reason) {
        CommandSourceStack source = CommandSourceStack.forPlayer(player);
        assertEquals(0, server.m_129892_().m_230957_(source, command));
        assertEquals("[failure] " + reason, source.feedback().get(0).toString());
    }

    /**
     * Returns null when the player has no live crew, which the assertions after kick and leave
     * depend on.
     */
    private String crewOf(ServerPlayer player) {
        return MineMineNoMiBridge.crewOf(player).map(crew -> crew.name()).orElse(null);
    }

    @Test
    void membershipChangesAreLiveAndBackedUpAtOnce() {
        start();
        ServerPlayer luffy = join("Luffy");
        ServerPlayer zoro = join("Zoro");
        ServerPlayer nami = join("Nami");

        // A command that succeeds returns 1. The creator becomes the crew's captain in the live
        // data.
        assertEquals(1, run(luffy, "/crew create Straw Hats"));
        assertEquals(luffy.m_20148_(), MineMineNoMiBridge.crewOf(luffy).orElseThrow().captain());
        assertEquals(1, run(luffy, "/crew add Zoro"));
        assertEquals("Straw Hats", crewOf(zoro));
        assertEquals("Straw Hats", CrewPersistenceStore.crewForMember(zoro.m_20148_()).orElseThrow().name());

        refused(luffy, "/crew create Red Hats", "You are already in a crew.");
        // The names differ only in letter case, yet the command is refused, so crew names clash
        // without regard to case.
        refused(nami, "/crew create straw hats", "A crew named straw hats already exists.");
        refused(luffy, "/crew add Zoro", "Zoro is already in a crew.");
        refused(zoro, "/crew kick Luffy", "Only the crew captain can do that.");
        refused(luffy, "/crew kick Nami", "Nami is not in your crew.");
        refused(zoro, "/crew disband", "Only the crew captain can do that.");
        assertEquals("Straw Hats", crewOf(luffy));

        assertEquals(1, run(luffy, "/crew kick Zoro"));
        // Restoring brings back nothing after the kick, because the backup already dropped Zoro
        // when the kick ran, so he stays out of the crew.
        assertEquals(0, CrewPersistenceStore.restoreMissingCrews());
        assertEquals(null, crewOf(zoro));
        assertEquals(1, run(luffy, "/crew add Nami"));
        assertEquals(1, run(nami, "/crew leave"));
        assertEquals(0, CrewPersistenceStore.restoreMissingCrews());
        assertEquals(null, crewOf(nami));

        assertEquals(1, run(luffy, "/crew disband"));
        assertTrue(MineMineNoMiBridge.crews().isEmpty());
        assertTrue(CrewPersistenceStore.crewForMember(luffy.m_20148_()).isEmpty());
        // Disbanding removes the crew from both the live data and the backup, so its name is free
        // to use again.
        assertEquals(1, run(zoro, "/crew create Straw Hats"));
    }

    @Test
    void renameMovesTheCrewsClaims() {
        start();
        ServerPlayer luffy = join("Luffy");
        run(luffy, "/crew create Straw Hats");
        IslandClaimsData claims = IslandClaimsData.get(server.m_129783_());
        IslandClaim claim = claims.getOrCreate(UniqueIslandCatalog.byId("alabasta").orElseThrow());
        claim.setOwner(ScoreTarget.crew("Straw Hats", luffy.m_20148_()));

        assertEquals(1, run(luffy, "/crew rename Red Hats"));
        assertEquals("Red Hats", crewOf(luffy));
        assertTrue(claim.isOwnerCrew("Red Hats"));
        assertFalse(claim.isOwnerCrew("Straw Hats"));
        // The backup is looked up by "red_hats" yet returns the display name "Red Hats", so its
        // name key is lower case with spaces as underscores.
        assertEquals("Red Hats", CrewPersistenceStore.crewByName("red_hats").orElseThrow().name());
    }

    @Test
    void backupRestoresCrewsTheHostLost() throws Exception {
        start();
        ServerPlayer luffy = join("Luffy");
        run(luffy, "/crew create Straw Hats");
        join("Zoro");
        run(luffy, "/crew add Zoro");
        server.m_129783_().m_8895_().m_78151_();
        // Deleting the factions data file makes the next server start with no live crews, while
        // the backup store keeps Straw Hats with two members.
        Files.delete(server.m_129783_().m_8895_().dataFile("mineminenomi-factions").toPath());

        // start on the same directory plays the part of a server restart.
        start();
        luffy = join("Luffy");
        assertTrue(MineMineNoMiBridge.crews().isEmpty());
        // One crew is missing from the live data, so one is restored, with its captain and both
        // members as the backup recorded them.
        assertEquals(1, CrewPersistenceStore.restoreMissingCrews());
        assertEquals(luffy.m_20148_(), MineMineNoMiBridge.crewOf(luffy).orElseThrow().captain());
        assertEquals(2, MineMineNoMiBridge.crewByName("straw_hats").orElseThrow().members());
    }
}
