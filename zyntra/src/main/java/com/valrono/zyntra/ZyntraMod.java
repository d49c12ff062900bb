/*
 * Common entry point the mod loader runs on both client and server. onInitialize records the
 * instance, then logs a banner and warnings chosen from the version string and the loader
 * environment. It creates the data folders under the user's home directory, then loads the config,
 * initialises ServerManager and registers networking, in that order. A JVM shutdown hook calls
 * ServerManager.stopAll when the process exits normally.
 */
package com.valrono.zyntra;

import com.valrono.zyntra.config.ZyntraConfig;
import com.valrono.zyntra.networking.ZyntraNetworking;
import com.valrono.zyntra.server.ServerManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zyntra
 * Environment Type: Common (server + client)
 */

public class ZyntraMod implements ModInitializer {
    public static final String MOD_ID = "zyntra";
    public static final String MOD_NAME = "Zyntra";
    public static final String VERSION = "1.1.2-release";
    public static final String DEVELOPER = "Northwind Labs";
    public static final String WEBSITE = "https://mod-site.example/";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Resolved from the user's home directory, not the game directory, so every game instance run
     * by that user shares it.
     */
    public static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".zyntra");
    /**
     * volatile so a value written on one thread is visible to readers on other threads; starts as
     * null.
     */
    public static volatile String lastCrashReason = null;

    /**
     * Set in onInitialize; getInstance returns null before that runs.
     */
    private static ZyntraMod INSTANCE;

    @Override
    public void onInitialize() {
        INSTANCE = this;
        LOGGER.info(" {} v{} by {} ", MOD_NAME, VERSION, DEVELOPER);

        // These are independent substring tests, so more than one message can fire; with VERSION
        // "1.1.2-release" only the release-mode line is logged.
        if (VERSION.contains("dev")) {
            LOGGER.warn("[Zyntra] This is a development version of Zyntra.");
            LOGGER.warn("[Zyntra] It is not recommended to use this version in a production environment.");
            LOGGER.warn("[Zyntra] Please use the latest stable release.");
        }

        // Additional check for development environment
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            LOGGER.warn("[Zyntra] You are running in a development environment.");
            LOGGER.warn("[Zyntra] This version is not recommended for production.");
            LOGGER.warn("[Zyntra] Please use the latest stable release.");
        }

        if (FabricLoader.getInstance().getEnvironmentType() == net.fabricmc.api.EnvType.SERVER) {
            LOGGER.error("[Zyntra] You are running on a server.");
            LOGGER.error("[Zyntra] This version is not recommended for production.");
            LOGGER.error("[Zyntra] Please use the latest stable release.");
        }

        if (VERSION.contains("alpha")) {
            LOGGER.info("[Zyntra] You are running in alpha mode.");
        }

        if (VERSION.contains("release")) {
            LOGGER.info("[Zyntra] You are running in release mode.");
        }

        if (VERSION.contains("lts")) {
            LOGGER.info("[Zyntra] You are running in lts mode.");
        }

        // mkdirs also creates DATA_DIR itself when it is missing and leaves existing folders as
        // they are; these folders exist before config loading and ServerManager.init run.
        DATA_DIR.resolve("servers").toFile().mkdirs();
        DATA_DIR.resolve("binaries").toFile().mkdirs();
        DATA_DIR.resolve("tunnels").toFile().mkdirs();
        DATA_DIR.resolve("networking").toFile().mkdirs();
        DATA_DIR.resolve("utils").toFile().mkdirs();

        ZyntraConfig.getInstance().load();
        ServerManager.getInstance().init();
        ZyntraNetworking.registerCommon();
        ZyntraNetworking.registerServer();

        // Gracefully Stopping All Servers
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs only on a normal JVM shutdown; Runtime.halt, used by the pre-launch and
            // error-dialog paths, skips shutdown hooks, so stopAll is not called there.
            LOGGER.info("[Zyntra] Shutting down all managed servers...");
            ServerManager.getInstance().stopAll();
            LOGGER.info("[Zyntra] Bye bye! :)");
        }, "zyntra-shutdown"));

        LOGGER.info("[Zyntra] Initialized successfully.");
    }

    public static ZyntraMod getInstance() {
        return INSTANCE;
    }
}
