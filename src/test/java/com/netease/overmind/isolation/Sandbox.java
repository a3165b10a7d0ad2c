package com.netease.overmind.isolation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A target main run in a child JVM with the stubs/ launcher and the packaged module jar, as a service is started.
 */
public final class Sandbox {

    private final Process process;
    private final File out;

    private Sandbox(Process process, File out) {
        this.process = process;
        this.out = out;
    }

    /** Starts the child; options are -D settings or JVM flags. */
    public static Sandbox start(Class<?> main, List<String> options, String... args) throws Exception {
        // All paths here are relative to the working directory, so the tests must run from the
        // project root.
        File dir = new File("target/sandbox-logs");
        dir.mkdirs();
        // nanoTime keeps the files of repeated runs of the same main apart.
        String name = main.getSimpleName() + "-" + System.nanoTime();
        File out = new File(dir, name + ".out");
        // The launcher agent loads the module from target/module, so the module has to be packaged
        // before these tests run.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:stubs/target/sandbox-launcher.jar=user_module=target/module;unsafe.enable=true",
                "-Dsandbox.log=" + new File(dir, name + ".log"), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "--add-opens", "java.base/java.math=ALL-UNNAMED",
                "-cp", serviceClassPath()));
        // Options go before the main class so the JVM takes them as its own; the args after it go
        // to main.
        command.addAll(options);
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // stdout and stderr both go to the .out file that await and output read.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        // Kills a child that is still running when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        return new Sandbox(process, out);
    }

    /** Runs the child to its end and returns what it printed. */
    public static String run(Class<?> main, List<String> options, String... args) throws Exception {
        return start(main, options, args).await();
    }

    /** Waits for the child to end well and returns what it printed. */
    public String await() throws Exception {
        // After 120 seconds the child is killed; its exit value is then nonzero, so the assert
        // fails with the child's output as message.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        assertEquals(output(), 0, process.exitValue());
        return output();
    }

    /** Waits up to 30 seconds for the condition to hold, or fails. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 300 tries 100 ms apart make 30 seconds; an exception counts as not yet.
        for (int tries = 0; tries < 300; tries++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(100);
        }
        // One last call, whose false result or exception fails the test.
        assertTrue(condition.call());
    }

    public String output() throws Exception {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    public void stop() throws Exception {
        process.destroy();
        // Waits at most 30 seconds and does not check the exit status.
        process.waitFor(30, TimeUnit.SECONDS);
    }

    /** The test class path less the modules themselves, which a service never sees. */
    private static String serviceClassPath() {
        List<String> entries = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            // Leaves out the test classes and the module jars, so the service reaches the module
            // only through the agent.
            boolean module = name.equals("classes") || name.startsWith("overmind-isolation")
                    || name.startsWith("sandbox-api");
            if (!module) {
                entries.add(entry);
            }
        }
        return String.join(File.pathSeparator, entries);
    }
}
