package com.valrono.zyntra.server;

import java.util.UUID;

/**
 * Persisted configuration for a single Minecraft server instance.
 * Serialized as JSON to the servers.json file.
 */
public class ServerConfig {

    /**
     * Selects the download source in ServerInstance; FORGE also runs an installer step.
     */
    public enum ServerType {
        PAPER, FABRIC, VANILLA, SPIGOT, FORGE
    }

    private String id;           // Unique hex short ID
    private String name;         // Display name
    private String mcVersion;    // e.g. "1.21.1"
    private ServerType type;
    private int port;            // Local port
    private int ramMb;           // RAM allocation in MB
    private boolean autoTunnel;  // Auto-open tunnel on start
    private boolean acceptEula;  // EULA acceptance status
    private String extraJvmArgs; // Custom JVM arguments

    /**
     * The empty default, never null from create, lets toString call isEmpty.
     */
    private String serverIp = "";     // IP/domain for players to connect; empty means 0.0.0.0
    /**
     * Not included in toString.
     */
    private String playitSecretKey = ""; // playit.gg agent secret key; empty until the agent is claimed

    /** Factory: creates a new config with a random ID. */
    public static ServerConfig create(String name, String mcVersion, ServerType type, int port, int ramMb) {
        ServerConfig cfg = new ServerConfig();
        // The first 8 hex characters of a random UUID. The ID also names the server's data folder,
        // so it must stay stable once saved. Collisions are not checked here.
        cfg.id          = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        cfg.name        = name;
        cfg.mcVersion   = mcVersion;
        cfg.type        = type;
        cfg.port        = port;
        cfg.ramMb       = ramMb;
        cfg.autoTunnel  = false;
        cfg.acceptEula  = false;
        cfg.extraJvmArgs = "";
        cfg.serverIp    = "";
        return cfg;
    }

    // ━━━━━ Getters/Setters ━━━━━
    public String     getId()           { return id; }
    public String     getName()         { return name; }
    public void       setName(String n) { name = n; }
    public String     getMcVersion()    { return mcVersion; }
    public void       setMcVersion(String v) { mcVersion = v; }
    public ServerType getType()         { return type; }
    public void       setType(ServerType t) { type = t; }
    public int        getPort()         { return port; }
    public void       setPort(int p)    { port = p; }
    public int        getRamMb()        { return ramMb; }
    public void       setRamMb(int r)   { ramMb = r; }
    public boolean    isAutoTunnel()    { return autoTunnel; }
    public void       setAutoTunnel(boolean a) { autoTunnel = a; }
    public boolean    isAcceptEula()    { return acceptEula; }
    public void       setAcceptEula(boolean a) { acceptEula = a; }
    public String     getExtraJvmArgs() { return extraJvmArgs; }
    public void       setExtraJvmArgs(String a) { extraJvmArgs = a; }
    
    // Server IP getters/setters
    public String     getServerIp()     { return serverIp; }
    public void       setServerIp(String ip) { serverIp = ip; }

    // Playit.gg secret key getters/setters
    public String     getPlayitSecretKey() { return playitSecretKey; }
    public void       setPlayitSecretKey(String k) { playitSecretKey = k; }

    @Override
    public String toString() {
        // An empty IP is shown as 0.0.0.0.
        return String.format("ServerConfig{id='%s', name='%s', version='%s', type=%s, port=%d, ram=%dMB, ip='%s'}", 
            id, name, mcVersion, type, port, ramMb, serverIp.isEmpty() ? "0.0.0.0" : serverIp);
    }
}
