// Stand-in of the host (NeoForge 21.1): NeoForge's part of loading: finds each mod on the classpath by its META-INF/neoforge.mods.toml,
// constructs its @Mod class with a mod bus and a ModContainer, registers its @EventBusSubscriber classes,
// then posts the registration and setup events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ModLoader() {}

    public static List<ModContainer> loadMods(Dist dist) throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<ModContainer> mods = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources(MODS_TOML))) {
            String modId;
            try (var in = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                List<Config> entries = TomlFormat.instance().createParser().parse(in).get("mods");
                // Only the first mods entry is read, so a second mod listed in the same file is
                // never loaded, unlike NeoForge.
                modId = entries.get(0).get("modId");
            }
            Language.addNamespace(modId);
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId);
            List<Class<?>> classes = classesBeside(toml, loader);
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) construct(c, modBus, container, dist);
            }
            for (Class<?> c : classes) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                // The subscriber's modid is not checked here.
                if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
            modBus.post(new RegisterPayloadHandlersEvent());
            if (dist.isClient()) {
                Minecraft mc = Minecraft.getInstance();
                modBus.post(new RegisterKeyMappingsEvent(mc.keyMappings));
                modBus.post(new RegisterGuiLayersEvent(mc.guiLayers));
                modBus.post(new FMLClientSetupEvent());
            }
            mods.add(container);
        }
        // Posted once after all mods load; NeoForge posts it when the client's commands are
        // rebuilt, such as on joining a world.
        if (dist.isClient()) NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(Minecraft.getInstance().commands));
        return mods;
    }

    private static void construct(Class<?> c, IEventBus modBus, ModContainer container, Dist dist) throws Exception {
        // Takes the first public constructor and passes null for other parameter types, where
        // NeoForge rejects such a constructor.
        Constructor<?> ctor = c.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes())
            .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : t == Dist.class ? dist : null)
            .toArray();
        ctor.newInstance(args);
    }

    /** Every class in the classpath entry (folder or jar) that holds the mods.toml. */
    private static List<Class<?>> classesBeside(URL toml, ClassLoader loader) throws Exception {
        String url = toml.toString();
        Path root = url.startsWith("jar:")
            ? FileSystems.newFileSystem(Path.of(new URL(url.substring(4, url.indexOf("!/"))).toURI())).getPath("/")
            : Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String rel = root.relativize(p).toString();
                if (rel.equals("module-info.class")) continue;
                out.add(Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return out;
    }
}
