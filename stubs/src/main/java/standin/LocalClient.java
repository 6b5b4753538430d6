// The stand-in game's one local client: mirrors the local player, prints the open screen and HUD as text, clicks widgets, types into text fields, presses keys and shows the held item's tooltip and model.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class LocalClient {
    private record Target(String label, Supplier<Boolean> click, AbstractWidget widget) {
    }

    private final Minecraft minecraft = Minecraft.m_91087_();
    private final Function<ChunkGenerator, String> generatorJson;
    private UUID playerId;
    private ServerPlayer mirrored;

    LocalClient(Function<ChunkGenerator, String> generatorJson) {
        this.generatorJson = generatorJson;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    void follow(ServerPlayer player) {
        if (playerId == null) playerId = player.m_20148_();
    }

    void sync(MinecraftServer server) {
        ServerPlayer player = playerId == null ? null : server.m_6846_().m_11259_(playerId);
        if (player == null) {
            leaveWorld();
            return;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91073_.m_46472_() != player.m_284548_().m_46472_() || player != mirrored) {
            minecraft.f_91073_ = new ClientLevel(player.m_284548_().m_46472_());
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player.m_20183_(), player.m_36316_());
            minecraft.f_91073_.m_7967_(minecraft.f_91074_);
            mirrored = player;
        }
        CompoundTag data = player.m_20240_(new CompoundTag());
        // ForgeData and the scoreboard Tags are dropped because the game never sends them to the
        // client; the rest of the player's saved data is copied on every tick.
        data.m_128473_("ForgeData");
        data.m_128473_("Tags");
        minecraft.f_91074_.m_20258_(data);
        minecraft.f_91074_.f_19797_ = player.f_19797_;
    }

    void leaveWorld() {
        if (minecraft.f_91074_ != null && minecraft.f_91080_ != null) minecraft.m_91152_(null);
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        playerId = null;
        mirrored = null;
    }

    void tick(MinecraftServer server) {
        sync(server);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    String handle(String[] words) {
        switch (words[0]) {
            case "screen":
                return screen();
            case "hover":
                return hover();
            case "key":
                if (words.length < 2) throw new IllegalArgumentException("key <code>");
                if (minecraft.f_91080_ == null) return "no screen open";
                // Keys reach only the open screen, with scan code and modifiers both 0, so Shift,
                // Control or Alt combinations cannot be pressed.
                boolean taken = minecraft.f_91080_.m_7933_(Integer.parseInt(words[1]), 0, 0);
                return "key " + words[1] + (taken ? " taken" : " not taken") + "; screen: " + title();
            case "click": {
                if (words.length < 2) throw new IllegalArgumentException("click <n>");
                List<Target> targets = targets(new ArrayList<>());
                int n = Integer.parseInt(words[1]);
                if (n < 0 || n >= targets.size()) return "no widget " + n + " (see screen)";
                boolean clicked = targets.get(n).click().get();
                return (clicked ? "clicked " : "click not taken by ") + targets.get(n).label() + "; screen: " + title();
            }
            default: {
                if (words.length < 3) throw new IllegalArgumentException("type <n> <text>");
                List<Target> targets = targets(new ArrayList<>());
                int n = Integer.parseInt(words[1]);
                if (n < 0 || n >= targets.size() || !(targets.get(n).widget() instanceof EditBox box)) return "no text field " + n + " (see screen)";
                targets.get(n).click().get();
                // The whole text is set at once rather than typed key by key, so the screen's
                // charTyped handling never runs.
                box.m_94144_(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                return "typed into " + box + "; screen: " + title();
            }
        }
    }

    // The held item's tooltip, and the model its overrides pick from the item's model properties.
    private String hover() {
        if (minecraft.f_91074_ == null) return "not in a world";
        ItemStack stack = minecraft.f_91074_.m_21205_();
        if (stack.m_41619_()) return "holds nothing";
        // Only the name and the item's own hover text are listed; the game's tooltip also adds
        // enchantments, attribute modifiers and the like and fires Forge's ItemTooltipEvent, none
        // of which happens here.
        List<Component> lines = new ArrayList<>(List.of(stack.m_41786_()));
        stack.m_41720_().m_7373_(stack, minecraft.f_91073_, lines, new TooltipFlag() { });
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String model = id.m_135827_() + ":item/" + id.m_135815_();
        // The model file is read from the class path, so resource packs that would replace it in
        // the game have no effect.
        URL url = ModLoader.loader().getResource("assets/" + id.m_135827_() + "/models/item/" + id.m_135815_() + ".json");
        JsonArray overrides = new JsonArray();
        if (url != null) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("overrides")) overrides = json.getAsJsonArray("overrides");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (int i = overrides.size() - 1; i >= 0; i--) {
            JsonObject override = overrides.get(i).getAsJsonObject();
            boolean matches = true;
            for (Map.Entry<String, JsonElement> predicate : override.getAsJsonObject("predicate").entrySet()) {
                ClampedItemPropertyFunction property = ItemProperties.get(stack.m_41720_(), new ResourceLocation(predicate.getKey()));
                float value = property == null ? 0.0F : Math.max(0.0F, Math.min(1.0F, property.unclampedCall(stack, minecraft.f_91073_, minecraft.f_91074_, 0)));
                matches &= value >= predicate.getValue().getAsFloat();
            }
            if (matches) {
                model = override.get("model").getAsString();
                break;
            }
        }
        return lines.stream().map(line -> "  " + line.getString()).collect(Collectors.joining("\n", "tooltip:\n", "\n  model " + model));
    }

    String customize(String levelType, WorldDimensions dimensions, RegistryAccess.Frozen registries) {
        PresetEditor editor = ModLoader.PRESET_EDITORS.get(ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation(levelType)));
        if (editor == null) return "no preset editor for " + levelType;
        CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationUiState(new WorldCreationContext(dimensions, registries), true));
        minecraft.m_91152_(parent);
        minecraft.m_91152_(editor.createEditScreen(parent, parent.m_267748_().m_267573_()));
        return "opened " + title();
    }

    private String title() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "none";
        String type = screen.getClass().getSimpleName().isEmpty() ? screen.getClass().getName() : screen.getClass().getSimpleName();
        return type + " \"" + screen.title().getString() + "\"";
    }

    private String screen() {
        List<String> lines = new ArrayList<>();
        Screen screen = minecraft.f_91080_;
        lines.add("screen: " + title());
        if (screen != null) {
            List<String> drawn = new ArrayList<>();
            List<Target> targets = targets(drawn);
            for (int i = 0; i < targets.size(); i++) lines.add("  [" + i + "] " + targets.get(i).label());
            lines.addAll(drawn);
            if (screen instanceof CreateWorldScreen create) {
                lines.add("  generator: " + generatorJson.apply(create.m_267748_().m_267573_().f_243796_().m_246737_()));
            }
        }
        if (minecraft.f_91074_ != null && !minecraft.f_91066_.f_92062_) {
            ModLoader.OVERLAYS.forEach((id, overlay) -> {
                // Each overlay draws into a fresh GuiGraphics with partial tick 0, whereas the
                // game renders all overlays into one per frame.
                GuiGraphics graphics = new GuiGraphics(minecraft.guiWidth, minecraft.guiHeight);
                overlay.render(new ForgeGui(), graphics, 0.0F, minecraft.guiWidth, minecraft.guiHeight);
                graphics.lines().forEach(text -> lines.add("  hud " + id + ": " + text));
            });
        }
        return String.join("\n", lines);
    }

    private List<Target> targets(List<String> drawn) {
        Screen screen = minecraft.f_91080_;
        List<Target> targets = new ArrayList<>();
        if (screen == null) return targets;
        GuiGraphics graphics = screen.draw(-1, -1);
        graphics.lines().forEach(text -> drawn.add("  drawn " + text));
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                targets.add(widgetTarget(screen, widget, widget.toString()));
            } else if (child instanceof AbstractSelectionList<?> list) {
                for (int j = 0; j < list.m_6702_().size(); j++) {
                    Object entry = list.m_6702_().get(j);
                    String label = "entry " + j + (entry == list.m_93511_() ? " (selected)" : "");
                    if (entry instanceof ContainerObjectSelectionList.Entry<?> box) {
                        for (GuiEventListener inner : box.m_6702_()) {
                            if (inner instanceof AbstractWidget widget) targets.add(widgetTarget(screen, widget, label + ": " + widget));
                        }
                    } else {
                        int index = j;
                        String text = entry instanceof ObjectSelectionList.Entry<?> named ? named.m_142172_().getString() : entry.toString();
                        targets.add(new Target(label + ": " + text, () -> {
                            boolean taken = list.clickEntry(index);
                            if (taken) screen.m_7522_(list);
                            return taken;
                        }, null));
                    }
                }
            }
        }
        return targets;
    }

    private static Target widgetTarget(Screen screen, AbstractWidget widget, String label) {
        // A click is one left-button mouseClicked at the widget's centre with no mouseReleased
        // after it, unlike real mouse input.
        return new Target(label, () -> screen.m_6375_(widget.x() + widget.width() / 2.0, widget.y() + widget.height() / 2.0, 0), widget);
    }
}
