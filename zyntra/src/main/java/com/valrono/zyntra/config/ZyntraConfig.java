/*
 * Holds the mod's user settings in one shared instance, stored as pretty-printed JSON under the
 * game directory. When no file exists, load writes the defaults; otherwise it reads the file into
 * a temporary object and copies each field into the shared instance. save writes every field back.
 * Setters change only memory, so a caller must call save to keep a change.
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
 * Zyntra
 * Environment Type: Common (server + client)
 *
 * Config — loaded from config/zyntra/config.json inside the game dir.
 * Holds: playit.gg token, auto-tunnel flag, default server version, default port, default RAM.
 *
 */

public class ZyntraConfig {

    /**
     * Built during class initialisation through the private constructor; getInstance always
     * returns this same object.
     */
    private static final ZyntraConfig INSTANCE = new ZyntraConfig();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Field names are the JSON keys Gson writes and reads, so renaming one makes existing files
     * stop supplying that value.
     */
    private String playitToken = "";
    private boolean autoTunnel = true;
    private String defaultVersion = "1.21.1";
    private int defaultPort = 25565;
    private int defaultRam = 2048; // MB

    /**
     * Saved and loaded with the other settings; stays false until a caller sets it and calls save.
     */
    private boolean acceptedTerms = false;

    public boolean isAcceptedTerms() { return acceptedTerms; }
    public void setAcceptedTerms(boolean b) { this.acceptedTerms = b; }

    /**
     * Gson uses this no-argument constructor when parsing, so keys missing from the file keep the
     * defaults declared above.
     */
    private ZyntraConfig() {}

    public static ZyntraConfig getInstance() { return INSTANCE; }

    private static Path getConfigDir() {
        return FabricLoader.getInstance().getGameDir().resolve("config").resolve("zyntra");
    }

    public void load() {
        Path configFile = getConfigDir().resolve("config.json");
        if (!Files.exists(configFile)) {
            // No file yet: the defaults are written out and nothing is read.
            save(); // write defaults
            return;
        }
        try (Reader reader = Files.newBufferedReader(configFile)) {
            // Parsed into a separate object because INSTANCE is final; an empty file yields null
            // and leaves the current values untouched.
            ZyntraConfig loaded = GSON.fromJson(reader, ZyntraConfig.class);
            if (loaded != null) {
                playitToken = loaded.playitToken;
                autoTunnel = loaded.autoTunnel;
                defaultVersion = loaded.defaultVersion;
                defaultPort = loaded.defaultPort;
                defaultRam = loaded.defaultRam;
                acceptedTerms = loaded.acceptedTerms;
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse error the in-memory values stay as they were, and the file is not
            // rewritten.
            ZyntraMod.LOGGER.error("[Zyntra] Failed to load config: {}", e.getMessage());
        }
    }

    public void save() {
        Path configDir = getConfigDir();
        Path configFile = configDir.resolve("config.json");
        try {
            // Creates the config/zyntra folders when absent; errors are only logged, so a caller
            // gets no signal that saving failed.
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to save config: {}", e.getMessage());
        }
    }

    // --- Getters / Setters ---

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
