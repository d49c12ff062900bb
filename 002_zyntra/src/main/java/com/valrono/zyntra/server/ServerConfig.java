/*
 * Describes one managed server (name, game version, server type, port, memory and launch options)
 * as a plain mutable bean. ServerManager stores a list of these in servers.json, and
 * ServerInstance reads them to pick the download source, write setup files and build the java
 * command. Apart from Gson loading, create() is the only code that assigns id or sets the optional
 * flags; there is no setter for id, so it stays fixed and names the server's folder.
 */
package com.valrono.zyntra.server;

import java.util.UUID;

/**
 * Holds the configuration for a single Zyntra-managed Minecraft server.
 */
public class ServerConfig {

    /**
     * Chooses which download route ServerInstance.buildDownloadUrl takes.
     */
    public enum ServerType {
        PAPER, FABRIC, VANILLA
    }

    /**
     * Eight lowercase hex characters, also used as the folder name under servers/ and in thread
     * names.
     */
    private String id;           // UUID (short)
    private String name;
    private String mcVersion;
    private ServerType type;
    private int port;
    private int ramMb;
    private boolean autoTunnel;
    /**
     * Only when true does ServerInstance write eula=true into eula.txt before each launch.
     */
    private boolean acceptEula;
    /**
     * Split on whitespace into separate JVM arguments; an empty or blank string adds none.
     */
    private String extraJvmArgs;

    // ------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------

    public static ServerConfig create(String name, String mcVersion, ServerType type, int port, int ramMb) {
        ServerConfig cfg = new ServerConfig();
        // A random UUID such as 3f2a9c1b-7d4e-... loses its dashes (32 hex characters) and keeps
        // the first 8, giving "3f2a9c1b".
        cfg.id           = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        cfg.name         = name;
        cfg.mcVersion    = mcVersion;
        cfg.type         = type;
        cfg.port         = port;
        cfg.ramMb        = ramMb;
        // New servers start with the tunnel and EULA off and no extra arguments; these settings
        // have to be turned on through the setters.
        cfg.autoTunnel   = false;
        cfg.acceptEula   = false;
        cfg.extraJvmArgs = "";
        return cfg;
    }

    // ------------------------------------------------------------------
    // Getters / Setters
    // ------------------------------------------------------------------

    public String getId()              { return id; }
    public String getName()            { return name; }
    public void   setName(String n)    { this.name = n; }

    public String getMcVersion()           { return mcVersion; }
    public void   setMcVersion(String v)   { this.mcVersion = v; }

    public ServerType getType()        { return type; }
    public void       setType(ServerType t) { this.type = t; }

    public int  getPort()              { return port; }
    public void setPort(int p)         { this.port = p; }

    public int  getRamMb()             { return ramMb; }
    public void setRamMb(int r)        { this.ramMb = r; }

    public boolean isAutoTunnel()      { return autoTunnel; }
    public void    setAutoTunnel(boolean a) { this.autoTunnel = a; }

    public boolean isAcceptEula()      { return acceptEula; }
    public void    setAcceptEula(boolean a) { this.acceptEula = a; }

    public String  getExtraJvmArgs()   { return extraJvmArgs; }
    public void    setExtraJvmArgs(String a) { this.extraJvmArgs = a; }

    @Override
    public String toString() {
        return String.format("ServerConfig{id='%s', name='%s', version='%s', type=%s, port=%d, ram=%dMB}",
                id, name, mcVersion, type, port, ramMb);
    }
}
