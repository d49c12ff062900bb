// A plain stand-in for a Minecraft dedicated server (Paper/Fabric/Vanilla/Spigot/Forge),
// which can't be had here. Written from what Zyntra's ServerInstance expects: run as
// `java -jar server.jar nogui` in the server folder, log lines on stdout, a `Done (N.NNNs)!`
// line once started, console commands read line by line from stdin, `stop` to stop.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;

public class StandInServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static void log(String level, String msg) {
        System.out.println("[" + LocalTime.now().format(TIME) + "] [Server thread/" + level + "]: " + msg);
        System.out.flush();
    }

    private static int intProp(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void main(String[] args) throws IOException {
        Path eula = Path.of("eula.txt");
        boolean agreed = Files.isRegularFile(eula)
                && Files.readAllLines(eula).stream().anyMatch(l -> l.trim().equals("eula=true"));
        if (!agreed) {
            log("WARN", "You need to agree to the EULA in order to run the server. Set eula=true in eula.txt.");
            System.exit(1);
        }
        Properties props = new Properties();
        Path propsFile = Path.of("server.properties");
        if (Files.isRegularFile(propsFile)) {
            try (Reader r = Files.newBufferedReader(propsFile)) {
                props.load(r);
            }
        }
        int port = intProp(props, "server-port", 25565);
        int maxPlayers = intProp(props, "max-players", 20);

        log("INFO", "Starting minecraft server version 1.21.1");
        // The port is only logged; no socket is opened, unlike a real server, which listens on it
        // for players.
        log("INFO", "Starting Minecraft server on *:" + port);
        log("INFO", "Preparing level \"world\"");
        double secs = (System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime()) / 1000.0;
        log("INFO", String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", secs));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.trim();
            if (cmd.isEmpty()) continue;
            if (cmd.equals("stop")) {
                break;
            } else if (cmd.equals("list")) {
                // This always reports 0 players, while a real server lists the players who are
                // online.
                log("INFO", "There are 0 of a max of " + maxPlayers + " players online: ");
            } else if (cmd.startsWith("say ")) {
                log("INFO", "[Server] " + cmd.substring(4).trim());
            } else {
                log("INFO", "Unknown or incomplete command, see below for error");
                log("INFO", cmd + "<--[HERE]");
            }
        }
        // Stopping here only logs and exits, with no world or player data saved as a real server
        // does.
        log("INFO", "Stopping the server");
        log("INFO", "Stopping server");
        System.exit(0);
    }
}
