// Stand-in for Fabric Loader's FabricLoader: the game dir is the directory the start runs in, the side is the
// client, and the mods are those whose fabric.mod.json is on the class path, plus minecraft, java and fabricloader.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private List<JsonObject> modJsons;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return Path.of("").toAbsolutePath(); }

    /**
     * The side is always the client here, unlike Fabric Loader, which reports the side the game
     * was actually launched as.
     */
    public EnvType getEnvironmentType() { return EnvType.CLIENT; }

    /**
     * Always false here, unlike Fabric Loader, which reports whether the game runs in a
     * development environment.
     */
    public boolean isDevelopmentEnvironment() { return false; }

    public Collection<ModContainer> getAllMods() {
        List<ModContainer> mods = new ArrayList<>();
        for (JsonObject json : modJsons()) mods.add(new Mod(json.get("id").getAsString(), json.get("version").getAsString()));
        // The minecraft and fabricloader versions are fixed strings here, while Fabric Loader
        // reports the installed versions.
        mods.add(new Mod("minecraft", "1.21.1"));
        mods.add(new Mod("java", System.getProperty("java.specification.version")));
        mods.add(new Mod("fabricloader", "0.16.5"));
        return Collections.unmodifiableList(mods);
    }

    /** Every fabric.mod.json on the class path. */
    public synchronized List<JsonObject> modJsons() {
        if (modJsons == null) {
            modJsons = new ArrayList<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        modJsons.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return modJsons;
    }

    private record Mod(String getId, String getFriendlyString) implements ModContainer, ModMetadata, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public Version getVersion() { return this; }
    }
}
