/*
 * Holds the mod's settings in one shared instance and stores them as pretty-printed JSON in
 * config/zyntra/config.json under the game directory, using Gson. load reads the file into a
 * temporary instance and copies each instance field onto the shared one, or writes the current
 * defaults when the file is absent; save creates the folder if needed and overwrites the file.
 * Setters only change memory, so a value survives a restart only if save runs afterwards. Read and
 * write failures are logged and leave the in-memory values as they were.
 */
package com.valrono.zyntra.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.valrono.zyntra.ZyntraMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists Zyntra configuration to JSON in the Minecraft config folder.
 */
public class ZyntraConfig {

    /**
     * Gson skips static fields by default, so only the instance fields below appear in the JSON.
     */
    private static final ZyntraConfig INSTANCE = new ZyntraConfig();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String playitToken = "";
    private boolean autoTunnel = false;
    private String defaultVersion = "1.21.1";
    private int defaultPort = 25565;
    private int defaultRam = 2048;

    private boolean acceptedTerms = false;
    public boolean isAcceptedTerms() { return acceptedTerms; }
    public void setAcceptedTerms(boolean val) { this.acceptedTerms = val; }

    private ZyntraConfig() {
    }

    public static ZyntraConfig getInstance() {
        return INSTANCE;
    }

    private static Path getConfigDir() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("config")
                .resolve("zyntra");
    }

    public void load() {
        Path file = getConfigDir().resolve("config.json");
        if (!Files.exists(file)) {
            // No parse has happened yet, so the file receives the field initializers, such as port
            // 25565 and 2048 for RAM.
            save(); // write defaults
            return;
        }
        try (Reader r = Files.newBufferedReader(file)) {
            ZyntraConfig loaded = GSON.fromJson(r, ZyntraConfig.class);
            // Gson returns null for an empty file; then nothing is copied and the current values
            // stay. Keys missing from the file keep the initializer values of the temporary
            // instance.
            if (loaded != null) {
                this.playitToken = loaded.playitToken;
                this.autoTunnel = loaded.autoTunnel;
                this.defaultVersion = loaded.defaultVersion;
                this.defaultPort = loaded.defaultPort;
                this.defaultRam = loaded.defaultRam;
                this.acceptedTerms = loaded.acceptedTerms;
            }
        } catch (IOException | JsonParseException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to load config: {}", e.getMessage());
        }
    }

    public void save() {
        Path dir = getConfigDir();
        Path file = dir.resolve("config.json");
        try {
            Files.createDirectories(dir);
            try (Writer w = Files.newBufferedWriter(file)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to save config: {}", e.getMessage());
        }
    }

    public String getPlayitToken() { return playitToken; }
    public void setPlayitToken(String t) { this.playitToken = t; }

    public boolean isAutoTunnel() { return autoTunnel; }
    public void setAutoTunnel(boolean a) { this.autoTunnel = a; }

    public String getDefaultVersion() { return defaultVersion; }
    public void setDefaultVersion(String v) { this.defaultVersion = v; }

    public int getDefaultPort() { return defaultPort; }
    public void setDefaultPort(int p) { this.defaultPort = p; }

    public int getDefaultRam() { return defaultRam; }
    public void setDefaultRam(int r) { this.defaultRam = r; }
}
