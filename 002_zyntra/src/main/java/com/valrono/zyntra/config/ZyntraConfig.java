/*
 * Holds the mod-wide settings in one shared instance and mirrors them to config.json under
 * ZyntraMod.DATA_DIR as pretty-printed Gson JSON. load() writes the in-memory defaults when the
 * file is absent; otherwise it copies each field from a freshly parsed object into the shared
 * instance, so references already taken from getInstance() stay valid. Setters change only memory
 * until save() is called, and save() serializes the shared instance itself. Read, parse and write
 * failures are only logged, and the values already in memory are kept.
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

/**
 * Global mod configuration, persisted to config.json in the mod data directory.
 */
public class ZyntraConfig {
    /**
     * Created eagerly, so every caller of getInstance() shares this one object; Gson skips static
     * fields by default, so neither constant ends up in the JSON.
     */
    private static final ZyntraConfig INSTANCE = new ZyntraConfig();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---- Config Fields ----
    private String playitToken     = "";
    private boolean autoTunnel     = false;
    private String  defaultVersion = "1.21.1";
    private int     defaultPort    = 25565;
    private int     defaultRam     = 2048; // MB

    private ZyntraConfig() {}

    public static ZyntraConfig getInstance() { return INSTANCE; }

    // ------------------------------------------------------------------
    // I/O
    // ------------------------------------------------------------------

    public void load() {
        Path path = ZyntraMod.DATA_DIR.resolve("config.json");
        if (!Files.exists(path)) {
            // The first run therefore produces a file holding the field initializer values below.
            save(); // write defaults
            return;
        }
        try (Reader r = Files.newBufferedReader(path)) {
            // Gson builds this throwaway object through the no-argument constructor, so a key
            // missing from the file keeps its initializer value; an empty file makes fromJson
            // return null, which the check below ignores.
            ZyntraConfig loaded = GSON.fromJson(r, ZyntraConfig.class);
            if (loaded != null) {
                playitToken     = loaded.playitToken;
                autoTunnel      = loaded.autoTunnel;
                defaultVersion  = loaded.defaultVersion;
                defaultPort     = loaded.defaultPort;
                defaultRam      = loaded.defaultRam;
            }
        } catch (IOException | JsonParseException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to load config: {}", e.getMessage());
        }
    }

    public void save() {
        Path path = ZyntraMod.DATA_DIR.resolve("config.json");
        try {
            // The result of mkdirs is ignored; if the directory still cannot be created,
            // newBufferedWriter throws and the error is logged below.
            ZyntraMod.DATA_DIR.toFile().mkdirs();
            try (Writer w = Files.newBufferedWriter(path)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            ZyntraMod.LOGGER.error("[Zyntra] Failed to save config: {}", e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Getters / Setters
    // ------------------------------------------------------------------

    public String getPlayitToken()              { return playitToken; }
    public void   setPlayitToken(String t)      { this.playitToken = t; }

    public boolean isAutoTunnel()               { return autoTunnel; }
    public void    setAutoTunnel(boolean a)     { this.autoTunnel = a; }

    public String getDefaultVersion()           { return defaultVersion; }
    public void   setDefaultVersion(String v)   { this.defaultVersion = v; }

    public int  getDefaultPort()                { return defaultPort; }
    public void setDefaultPort(int p)           { this.defaultPort = p; }

    public int  getDefaultRam()                 { return defaultRam; }
    public void setDefaultRam(int r)            { this.defaultRam = r; }
}
