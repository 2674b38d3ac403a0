/*
 * Starts the server launcher host.Main in a child JVM on this test's class path and drives it
 * through its console, judging it by the text it prints. The Server helper gathers the child's
 * output on a daemon thread into a shared buffer and keeps a mark, so each await or run only looks
 * at output printed after the previous one. The scenarios load and edit cubes, restart on the same
 * directory to show that saved cubes are read back rather than generated again, join a client, run
 * a smoke scenario, and check that a normal overworld is not cubic.
 */
package dev.galvimex.bettercubicchunks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The stand-in dedicated server started as the README starts it (host.Main), driven through its console. */
class ServerStartTest {

    /** A running server: its console input, and all it has printed. */
    private static final class Server implements AutoCloseable {
        private final Process process;
        private final PrintWriter console;
        /**
         * A StringBuffer, because the reader thread appends to it while the test thread searches
         * it.
         */
        private final StringBuffer out = new StringBuffer();
        /**
         * Start of the output that no await has consumed yet.
         */
        private int mark;

        Server(String loader, Path game, String... more) throws Exception {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path")));
            // Arguments starting with -D go before the main class so the child JVM takes them as
            // system properties; the rest follow the loader and game directory as program
            // arguments. For more = {"-Dbcc.smoke=cubes", "client"} the command is java -cp <path>
            // -Dbcc.smoke=cubes host.Main fabric <dir> client.
            command.addAll(Stream.of(more).filter(arg -> arg.startsWith("-D")).toList());
            command.addAll(List.of("host.Main", loader, game.toString()));
            command.addAll(Stream.of(more).filter(arg -> !arg.startsWith("-D")).toList());
            // Standard error is merged into standard output so crash traces land in the same
            // buffer the assertions print.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true).start();
            // Autoflush is on, so each println reaches the child as soon as it is written.
            console = new PrintWriter(process.outputWriter(StandardCharsets.UTF_8), true);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).lines().forEach(line -> out.append(line).append('\n')));
            // A daemon thread, so the reader never keeps the test JVM running after the tests end.
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only once the server has printed Done, so every command
            // afterwards goes to a started server.
            await("Done");
        }

        /** Waits until the output since the last mark holds {@code text}; returns that output. */
        String await(String text) throws InterruptedException {
            // Polls every 50 ms for up to 90 seconds, looking only past the mark.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90); out.indexOf(text, mark) < 0; Thread.sleep(50)) {
                // Fails once time is up or the child has died, unless the text arrived in the
                // meantime; the message carries all output so far.
                assertTrue(System.nanoTime() < end && process.isAlive() || out.indexOf(text, mark) >= 0, "waited for " + text + " in:\n" + out);
            }
            // Returns everything from the mark to the end, then moves the mark there so the next
            // wait ignores it.
            String seen = out.substring(mark);
            mark = out.length();
            return seen;
        }

        /** Sends a command and returns what it printed up to {@code until}. */
        String run(String command, String until) throws InterruptedException {
            // Marking before the command is sent keeps earlier output from satisfying the until
            // text.
            mark = out.length();
            console.println(command);
            return await(until);
        }

        @Override
        public void close() throws Exception {
            console.println("stop");
            // The server must exit within 60 seconds of stop, or the test fails with the output so
            // far.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "stop ends the server:\n" + out);
        }
    }

    private static void playsTheCubeWorld(String loader, String platform) throws Exception {
        Path game = Files.createTempDirectory("bcc-" + loader);
        try (Server server = new Server(loader, game)) {
            String start = server.out.toString();
            // The start banner names the loader's platform and reports the TALL position packing.
            assertTrue(start.contains("loading on " + platform) && start.contains("Position packing: TALL"), start);
            // The first start writes the mod's config file into the game directory.
            assertTrue(Files.exists(game.resolve("config/bettercubicchunks.json")));
            assertTrue(server.run("bcc status", "totals:").contains("minecraft:overworld:"));
            assertTrue(server.run("bcc column 3 3", "not loaded").contains("Column [3, 3] is not loaded"));
            // A load radius of 9 is refused with a limit of 8; the next command shows that the
            // fourth argument is the radius and the fifth the seconds.
            assertTrue(server.run("bcc load 0 64 0 9", "found 9").contains("must not be more than 8"));
            server.run("bcc load 0 19650 0 1 60", "Loading cubes within 1 of [0, 19650, 0] for 60 seconds");
            // Asks for the cube every 500 ms until its report contains FULL.
            for (String cube = ""; !cube.contains("FULL"); Thread.sleep(500)) {
                cube = server.run("bcc cube 0 19650 0", "light@centre");
            }
            String column = server.run("bcc column 0 0", "heightmaps@");
            assertTrue(column.contains("column [0, 0]: status=minecraft:full"), column);
            // A block inside the loaded cube can be set, while setting one at y 100 fails, and bcc
            // status then counts that one write as dropped.
            server.run("setblock 8 19656 8 minecraft:ice", "Changed the block at 8, 19656, 8");
            server.run("setblock 8 100 8 minecraft:ice", "Could not set the block");
            assertTrue(server.run("bcc status", "totals:").contains("droppedWrites=1"));
        }
        // After the first server stops, its cubes are found as .mcr3d files under world/cubes.
        assertTrue(Files.list(game.resolve("world/cubes")).anyMatch(file -> file.toString().endsWith(".mcr3d")));
        // A second server on the same game directory must find the saved cubes.
        try (Server again = new Server(loader, game)) {
            again.run("bcc load 0 19650 0 1 60", "Loading cubes");
            String totals = "";
            // Up to 100 polls, 100 ms apart, until loaded is non-zero; (?s) lets .* span the
            // multi-line status.
            for (int i = 0; i < 100 && !totals.matches("(?s).*loaded=[1-9].*"); i++, Thread.sleep(100)) {
                totals = again.run("bcc status", "totals:");
            }
            // generated=0 with cubes loaded means every loaded cube came from disk.
            assertTrue(totals.contains("generated=0") && totals.matches("(?s).*loaded=[1-9].*"), "read back, not made again: " + totals);
            // The ice set in the first run is still in the cube after the restart.
            assertTrue(again.run("bcc cube 0 19650 0", "light@centre").contains("block=minecraft:ice"));
        }
    }

    @Test
    void fabricStartsTheCubeWorldAndKeepsItsCubes() throws Exception {
        playsTheCubeWorld("fabric", "Fabric");
    }

    @Test
    void neoforgeStartsTheCubeWorldAndKeepsItsCubes() throws Exception {
        playsTheCubeWorld("neoforge", "NeoForge");
    }

    @Test
    void aClientJoinsAndItsCubesArrive() throws Exception {
        // The extra program argument client starts the server with a client joining it.
        try (Server server = new Server("fabric", Files.createTempDirectory("bcc-client"), "client")) {
            String client = "";
            // Up to 120 polls, 500 ms apart, until the client reports a count of full cubes that
            // starts with a digit 1 to 9, so zero never matches.
            for (int i = 0; i < 120 && !client.matches("(?s).*[1-9][0-9]* full cubes.*"); i++, Thread.sleep(500)) {
                client = server.run("client", "Server:");
            }
            assertTrue(client.contains("Handshake: received") && client.matches("(?s).*[1-9][0-9]* full cubes.*"), client);
            assertTrue(server.out.toString().contains("Sent bettercubicchunks:client_settings to the server"));
            // After the player is killed, the client and server both report it at 0.5, 19661.0,
            // 0.5.
            server.run("kill", "Killed Player");
            assertTrue(server.run("client", "Server:").contains("at 0.5, 19661.0, 0.5 (server side at 0.5, 19661.0, 0.5)"));
        }
    }

    @Test
    void aSmokeScenarioMovesTheSingleplayerPlayerAndItsStopStepEndsTheRun() throws Exception {
        // The smoke property reaches the child JVM as a system property, since -D arguments go
        // before the main class.
        try (Server server = new Server("fabric", Files.createTempDirectory("bcc-smoke"), "-Dbcc.smoke=cubes", "client")) {
            server.await("[smoke] server: Player is now at 0, 200, 0");
            // The scenario's own stop step must end the process within 90 seconds, without the
            // stop that close sends.
            assertTrue(server.process.waitFor(90, TimeUnit.SECONDS), "the stop step ends the run:\n" + server.out);
            Matcher report = Pattern.compile("report surface: player at 0, 200, 0 .* missingWithin4=(\\d+)").matcher(server.out);
            // Reads the number after missingWithin4= from the report and requires it to be below 9
            // * 9 * 9 = 729.
            assertTrue(report.find() && Integer.parseInt(report.group(1)) < 9 * 9 * 9, "cubes arrive around the new position:\n" + server.out);
            // The run saved every dimension before it ended.
            assertTrue(server.out.indexOf("All dimensions are saved") > 0);
        }
    }

    @Test
    void aVanillaOverworldIsNotCubic() throws Exception {
        Path game = Files.createTempDirectory("bcc-normal");
        // The backslash escapes the colon as the properties format allows, so the value read is
        // minecraft:normal.
        Files.writeString(game.resolve("server.properties"), "level-type=minecraft\\:normal\n");
        try (Server server = new Server("fabric", game)) {
            assertTrue(server.run("bcc column 0 0", "cubic dimension").contains("minecraft:overworld is not a cubic dimension"));
            assertTrue(server.run("bcc status", "totals:").contains("No cubic dimensions are loaded."));
        }
    }
}
