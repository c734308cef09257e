/*
 * Runs a client main class in a child JVM using this JVM's java binary and class path, and feeds
 * it commands on standard input. A daemon thread copies each line of the child's standard output
 * into a queue. run writes a batch plus a marker line, then drains the queue until a line
 * containing the marker arrives, so each call returns what that batch printed. close asks the
 * child to quit and kills it if it has not ended within 5 seconds.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stand-in launcher in a JVM of its own, fed lines on its input; its output is read back. */
final class Game implements AutoCloseable {
    /**
     * Any output line containing this text ends a run early, so expected output must never contain
     * it.
     */
    private static final String MARK = "end-of-step";
    final Path dir;
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    Game(Path dir, String username) throws IOException {
        this.dir = dir;
        // Standard error is discarded so only standard output lines reach the queue.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", dir.toString(), "--username", username)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Autoflush is on so each println reaches the child at once instead of waiting in the
        // buffer.
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The queue is unbounded, so the reader never blocks; it stops when the child
                // closes its output.
                for (String line; (line = lines.readLine()) != null; ) output.add(line);
            } catch (IOException ignored) {
                // The launcher ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes the settings file that the mod reads, before the launcher needs it. */
    static void config(Path dir, String json) throws IOException {
        // Creating an existing directory is not an error; the settings file is overwritten on each
        // call.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tunnelyp2p.json"), json);
    }

    /** Sends the lines and returns everything printed while they ran. */
    String run(String... lines) throws InterruptedException {
        for (String line : lines) input.println(line);
        input.println(MARK);
        StringBuilder printed = new StringBuilder();
        // One 30-second deadline covers the whole batch; once it has passed, poll gets a
        // non-positive wait, returns null, and the loop ends in fail.
        long end = System.currentTimeMillis() + 30_000;
        for (String line; (line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(MARK)) return printed.toString();
            printed.append(line).append('\n');
        }
        // fail throws, so this return only gives the method its String type.
        return fail("the launcher did not finish " + String.join(", ", lines) + "; printed:\n" + printed);
    }

    @Override
    public void close() throws InterruptedException {
        input.println("quit");
        // If the child ignores quit, it is killed and then awaited so no process outlives the
        // test.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
