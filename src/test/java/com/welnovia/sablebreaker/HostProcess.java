package com.welnovia.sablebreaker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the host as the README's start command does, in a fresh working directory, and feeds it console lines. */
final class HostProcess {
    private HostProcess() {
    }

    static String run(String... lines) throws IOException, InterruptedException {
        return run(Map.of(), lines);
    }

    /** configFiles maps a file name under config/ to its text. Returns standard output and error together. */
    static String run(Map<String, String> configFiles, String... lines) throws IOException, InterruptedException {
        Path workDir = Files.createTempDirectory("sablebreaker-host");
        Files.createDirectories(workDir.resolve("config"));
        for (Map.Entry<String, String> file : configFiles.entrySet()) {
            Files.writeString(workDir.resolve("config").resolve(file.getKey()), file.getValue());
        }
        String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).trim();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "launcher.Launcher")
                .directory(workDir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output;
    }

    /** The UUID that the host printed when it spawned the sub-level of that name. */
    static String spawnedId(String output, String name) {
        Matcher matcher = Pattern.compile("spawned " + name + " (\\S+)").matcher(output);
        if (!matcher.find()) {
            throw new AssertionError("no sub-level " + name + " spawned in:\n" + output);
        }
        return matcher.group(1);
    }

    /** The output that follows the echo of the n-th (from 1) occurrence of a console line. */
    static String after(String output, String line, int occurrence) {
        int at = -1;
        for (int i = 0; i < occurrence; i++) {
            at = output.indexOf("> " + line + "\n", at + 1);
            if (at < 0) {
                throw new AssertionError("no echo of " + line + " in:\n" + output);
            }
        }
        String rest = output.substring(at + line.length() + 3);
        int next = rest.indexOf("\n> ");
        return next < 0 ? rest : rest.substring(0, next + 1);
    }
}
