// The stand-in game's mod loading: finds the mods on the classpath, constructs them once per JVM, fires their mod-bus events, reads their lang and loot tables.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterPresetEditorsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

final class ModLoader {
    record LoadedMod(String id, Path root, Object instance, IEventBus bus) {
    }

    private record Root(Path path, Path tree, Map<String, String> declared) {
    }

    private static final byte[] MARKER = "net/minecraftforge/fml/common/Mod".getBytes(StandardCharsets.ISO_8859_1);
    private static final List<Root> ROOTS = new ArrayList<>();
    static final List<LoadedMod> MODS = new ArrayList<>();
    static final Map<String, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();
    static final Map<ResourceKey<WorldPreset>, PresetEditor> PRESET_EDITORS = new LinkedHashMap<>();
    private static Dist loadedFor;

    private ModLoader() {
    }

    static synchronized void load(boolean client) throws IOException {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        if (loadedFor != null) {
            if (loadedFor != dist) throw new IllegalStateException("Mods were already loaded for " + loadedFor + " in this JVM");
            return;
        }
        FMLEnvironment.dist = dist;
        Blocks.bootstrap();
        touch(Items.f_41852_, EntityType.f_20532_, MobEffects.f_19597_);
        ClassLoader loader = loader();
        Path host = Path.of(toUri(ModLoader.class.getProtectionDomain().getCodeSource().getLocation()));
        ROOTS.add(new Root(host, tree(host), Map.of()));
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            String text = url.toString();
            Path path = text.startsWith("jar:") ? Path.of(URI.create(text.substring(4, text.indexOf("!/"))))
                    : Path.of(toUri(url)).getParent().getParent();
            if (ROOTS.stream().noneMatch(root -> root.path().equals(path))) {
                Path tree = tree(path);
                ROOTS.add(new Root(path, tree, readModsToml(tree, Files.readString(tree.resolve("META-INF/mods.toml")))));
            }
        }
        List<Class<?>> subscribers = new ArrayList<>();
        Map<Class<?>, Root> rootOf = new LinkedHashMap<>();
        // Forge lists every mod before it constructs the first one.
        for (Root root : ROOTS) {
            for (Class<?> type : annotatedClasses(root.tree(), loader)) {
                rootOf.put(type, root);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) ModList.get().addMod(mod.value(), root.declared().getOrDefault(mod.value(), hostVersion(root.tree())), root.path());
            }
            root.declared().forEach((id, version) -> {
                if (!ModList.get().isLoaded(id)) ModList.get().addMod(id, version, root.path());
            });
        }
        rootOf.forEach((type, root) -> {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) construct(mod.value(), type, root);
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) subscribers.add(type);
        });
        for (Class<?> type : subscribers) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                MinecraftForge.EVENT_BUS.register(type);
                continue;
            }
            String id = subscriber.modid();
            MODS.stream().filter(mod -> id.isEmpty() ? mod.root().equals(rootOf.get(type).path()) : mod.id().equals(id)).findFirst()
                    .ifPresentOrElse(mod -> mod.bus().register(type), () -> System.err.println("[start] no @Mod for the mod bus of " + type.getName()));
        }
        for (LoadedMod mod : MODS) RegistryManager.fireRegistration(mod.bus());
        // Forge also fires FMLCommonSetupEvent on both sides and FMLLoadCompleteEvent after setup.
        // This load posts neither: on the client it posts only FMLClientSetupEvent and the two
        // register events, and on a dedicated server it posts no lifecycle event to the mod buses
        // after registration.
        if (client) {
            postToMods(new FMLClientSetupEvent());
            RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
            postToMods(overlays);
            OVERLAYS.putAll(overlays.getOverlays());
            RegisterPresetEditorsEvent editors = new RegisterPresetEditorsEvent();
            postToMods(editors);
            PRESET_EDITORS.putAll(editors.getEditors());
        }
        loadLanguage();
        loadedFor = dist;
    }

    static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ModLoader.class.getClassLoader();
    }

    private static void touch(Object... values) {
    }

    private static URI toUri(URL url) {
        try {
            return url.toURI();
        } catch (Exception e) {
            throw new IllegalStateException("Bad classpath entry " + url, e);
        }
    }

    private static Path tree(Path path) throws IOException {
        return Files.isDirectory(path) ? path : FileSystems.newFileSystem(path).getPath("/");
    }

    private static void construct(String id, Class<?> type, Root root) {
        IEventBus bus = new EventBus();
        Object instance;
        try {
            try {
                instance = type.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(bus));
            } catch (NoSuchMethodException e) {
                instance = type.getConstructor().newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + id + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + id + " cannot be constructed", e);
        }
        MODS.add(new LoadedMod(id, root.path(), instance, bus));
    }

    private static void postToMods(Event event) {
        for (LoadedMod mod : MODS) mod.bus().post(event);
    }

    /**
     * Forge parses mods.toml as TOML. This is a line scanner instead. It keeps only modId and
     * version lines inside a [[mods]] section and strips one pair of surrounding double quotes. It
     * skips ''' multi-line strings by counting the quotes on each line, so a line with one '''
     * starts or ends a skip. It reads ${file.jarVersion} from the manifest's
     * Implementation-Version and uses 0.0.0 when that is absent.
     */
    static Map<String, String> readModsToml(Path tree, String toml) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        String section = "";
        String id = null;
        boolean multiline = false;
        for (String raw : toml.split("\n")) {
            String line = raw.trim();
            boolean inside = multiline;
            if ((line.split("'''", -1).length - 1) % 2 == 1) multiline = !multiline;
            if (inside || multiline || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                section = line;
                id = null;
                continue;
            }
            int eq = line.indexOf('=');
            if (!section.equals("[[mods]]") || eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
            if (key.equals("modId")) mods.put(id = value, "0.0.0");
            if (key.equals("version") && id != null) {
                mods.put(id, value.equals("${file.jarVersion}") ? manifestVersion(tree, "0.0.0") : value);
            }
        }
        return mods;
    }

    private static String manifestVersion(Path tree, String fallback) throws IOException {
        Path file = tree.resolve("META-INF/MANIFEST.MF");
        if (!Files.isRegularFile(file)) return fallback;
        try (InputStream in = Files.newInputStream(file)) {
            String version = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
            return version != null ? version : fallback;
        }
    }

    private static String hostVersion(Path tree) {
        Path maven = tree.resolve("META-INF/maven");
        if (!Files.isDirectory(maven)) return "0.0.0";
        try (Stream<Path> files = Files.walk(maven)) {
            for (Path file : files.filter(f -> f.getFileName().toString().equals("pom.properties")).toList()) {
                Properties properties = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                }
                return properties.getProperty("version", "0.0.0");
            }
        } catch (IOException e) {
            return "0.0.0";
        }
        return "0.0.0";
    }

    private static List<Class<?>> annotatedClasses(Path tree, ClassLoader loader) throws IOException {
        List<Class<?>> found = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(tree)) {
            files = walk.filter(f -> f.toString().endsWith(".class") && !tree.relativize(f).toString().startsWith("META-INF")).sorted().toList();
        }
        for (Path file : files) {
            String name = tree.relativize(file).toString().replace('\\', '/');
            if (name.endsWith("module-info.class") || name.endsWith("package-info.class") || !contains(Files.readAllBytes(file))) continue;
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(Mod.EventBusSubscriber.class)) found.add(type);
            } catch (LinkageError | ClassNotFoundException e) {
                System.err.println("[start] skipped " + name + ": " + e);
            }
        }
        return found;
    }

    private static boolean contains(byte[] bytes) {
        outer:
        for (int i = 0; i <= bytes.length - MARKER.length; i++) {
            for (int j = 0; j < MARKER.length; j++) if (bytes[i + j] != MARKER[j]) continue outer;
            return true;
        }
        return false;
    }

    /**
     * Only en_us.json is read, whatever language a client reports, whereas the game layers the
     * selected language over en_us. When two roots share a key, the later root in ROOTS wins.
     */
    private static void loadLanguage() throws IOException {
        Map<String, String> translations = new HashMap<>();
        for (Root root : ROOTS) {
            Path assets = root.tree().resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(assets, 3)) {
                files = walk.filter(f -> f.toString().replace('\\', '/').endsWith("/lang/en_us.json")).sorted().toList();
            }
            for (Path file : files) {
                try (InputStream in = Files.newInputStream(file)) {
                    Language.loadFromJson(in, translations::put);
                }
            }
        }
        Language.inject(new Language(translations));
    }

    static int loadLootTables(LootDataManager manager) throws IOException {
        ForgeRegistry<LootItemConditionType> conditions = RegistryManager.getOrCreate(Registries.f_256976_);
        int count = 0;
        for (Root root : ROOTS) {
            Path data = root.tree().resolve("data");
            if (!Files.isDirectory(data)) continue;
            List<Path> namespaces;
            try (Stream<Path> list = Files.list(data)) {
                namespaces = list.filter(Files::isDirectory).sorted().toList();
            }
            for (Path namespace : namespaces) {
                Path tables = namespace.resolve("loot_tables");
                if (!Files.isDirectory(tables)) continue;
                List<Path> files;
                try (Stream<Path> walk = Files.walk(tables)) {
                    files = walk.filter(f -> f.toString().endsWith(".json")).sorted().toList();
                }
                for (Path file : files) {
                    String path = tables.relativize(file).toString().replace('\\', '/');
                    ResourceLocation id = new ResourceLocation(namespace.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5));
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        LootTable table = LootDataManager.parseTable(JsonParser.parseReader(reader).getAsJsonObject(),
                                ForgeRegistries.ITEMS::getValue, conditions::getValue);
                        LootTableLoadEvent event = new LootTableLoadEvent(id, table);
                        manager.put(id, MinecraftForge.EVENT_BUS.post(event) ? LootTable.f_79105_ : event.getTable());
                        count++;
                    } catch (RuntimeException e) {
                        System.err.println("[start] loot table " + id + " not loaded: " + e.getMessage());
                    }
                }
            }
        }
        return count;
    }
}
