/*
 * Launches a main class in a child JVM with the packaged agent attached and collects what the
 * child writes to standard error. run builds the class path and command, waits for the exit and
 * reads the captured lines, and assertLine checks them.
 */
package com.zendeno.agent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts an application in a new JVM with the built agent jar, as a user would, and returns the
 * lines on its standard error, the agent's without their "ZendeNo> " prefix.
 */
public final class AgentRun {
    private AgentRun() {
    }

    public static List<String> run(String options, Class<?> main, String... args) throws Exception {
        // Drops main-class directories (an entry ending in "classes" but not "test-classes") and
        // any agent jar, so the agent's classes reach the child only through -javaagent.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("classes") || entry.endsWith("test-classes"))
                .filter(entry -> !entry.endsWith("zendeno-agent.jar"))
                .collect(Collectors.joining(File.pathSeparator));
        // The jar path is absolute so it resolves whatever directory the child starts in; options
        // follow "=" only when non-empty.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + Path.of("target", "zendeno-agent.jar").toAbsolutePath() + (options.isEmpty() ? "" : "=" + options),
                "-cp", classPath, main.getName()));
        command.addAll(List.of(args));
        Path err = Files.createTempFile("agent", ".err");
        // Standard error goes to a temp file that is read after exit; standard output is discarded
        // so an unread pipe cannot stall the child.
        Process process = new ProcessBuilder(command).redirectError(err.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Fails the test if the child runs longer than 120 seconds.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "application did not exit");
        List<String> lines = Files.readAllLines(err);
        Files.delete(err);
        // Strips the nine-character agent prefix from the agent's own lines; application lines
        // pass through unchanged.
        return lines.stream().map(line -> line.startsWith("ZendeNo> ") ? line.substring(9) : line).collect(Collectors.toList());
    }

    /**
     * Asserts that some line contains the expected text, and shows all lines when none does.
     */
    public static void assertLine(List<String> lines, String expected) {
        assertTrue(lines.stream().anyMatch(line -> line.contains(expected)), () -> "no line with <" + expected + "> in\n" + String.join("\n", lines));
    }
}
