package com.welnovia.sablebreaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host started as the README's start command does, in a fresh working directory, fed console lines.
 * Its standard output and error are read together.
 */
final class HostProcess {
    static final String SHIP = "spawn ship 0 64 10 4 3 6";
    static final String BUOY = "spawn buoy 20 64 30 1 1 1";

    private final Process process;
    private final OutputStream input;
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    /** configFiles maps a file name under config/ to its text. */
    HostProcess(Map<String, String> configFiles) throws IOException {
        Path workDir = Files.createTempDirectory("sablebreaker-host");
        Files.createDirectories(workDir.resolve("config"));
        for (Map.Entry<String, String> file : configFiles.entrySet()) {
            Files.writeString(workDir.resolve("config").resolve(file.getKey()), file.getValue());
        }
        String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).trim();
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "launcher.Launcher")
                .directory(workDir.toFile()).redirectErrorStream(true).start();
        input = process.getOutputStream();
        reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // The host has gone; what it printed is kept.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static String run(String... lines) throws IOException, InterruptedException {
        return run(Map.of(), lines);
    }

    static String run(Map<String, String> configFiles, String... lines) throws IOException, InterruptedException {
        HostProcess host = new HostProcess(configFiles);
        host.send(lines);
        return host.finish();
    }

    void send(String... lines) throws IOException {
        input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Waits for the host to print something that the pattern finds, and returns its first group. */
    String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int waited = 0; waited < 30000; waited += 20) {
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                return matcher.group(1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the host printed nothing that " + regex + " finds:\n" + output);
    }

    /** Sends quit and returns all that the host printed. */
    String finish() throws IOException, InterruptedException {
        send("quit");
        input.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        reader.join(10000);
        return output.toString();
    }

    /** The output that follows the echo of the n-th (from 1) occurrence of a console line, up to the next echo. */
    static String after(String output, String line, int occurrence) {
        int at = -1;
        for (int i = 0; i < occurrence; i++) {
            at = output.indexOf("> " + line + "\n", at + 1);
            if (at < 0) {
                throw new AssertionError("no echo of " + line + " in:\n" + output);
            }
        }
        String rest = output.substring(at + line.length() + 3);
        int next = ("\n" + rest).indexOf("\n> ");
        return next < 0 ? rest : rest.substring(0, next);
    }

    /** A value of the line that show printed for the named sub-level, on the server or, with "client", on the client. */
    static String shown(String show, String side, String name, String key) {
        String prefix = side.equals("client") ? "  client " + name + ":" : "sub-level " + name + " ";
        for (String line : show.split("\n")) {
            Matcher matcher = Pattern.compile(" " + key + "=(\\[[^]]*]|[^ ]+)").matcher(line);
            if (line.startsWith(prefix) && matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new AssertionError("show printed no " + key + " for " + side + " " + name + " in:\n" + show);
    }
}
