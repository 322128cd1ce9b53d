/*
 * Starts the console as its own JVM with a JDWP agent listening on a loopback port, sends it two
 * security calls on standard input, and checks that both the native score and the full check
 * report the debugger.
 */
package com.calmerex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The native library's score under a JDWP agent, in the console as its own JVM (a plain run scores 0: SecurityTest). */
public class NativeScoreTest {
    @Test
    public void aListeningDebuggerSetsTheDebuggerBitAndFailsTheFullCheck() throws Exception {
        // The child reuses this JVM's java binary, library path and class path, so it loads the
        // same classes and native library. With suspend=n it runs without waiting for a debugger
        // to attach.
        Process console = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                "com.calmerex.app.console.Console").redirectErrorStream(true).start();
        // Closing stdin after the two command lines ends the input. readAllBytes below then blocks
        // until the child closes its output.
        try (OutputStream in = console.getOutputStream()) {
            in.write(("com.calmerex.app/security nativeComputeSecurityScore\n"
                    + "com.calmerex.app/security runFullSecurityCheck\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(console.waitFor(120, TimeUnit.SECONDS));
        // 32 is the score with only the debugger bit set. The full check still stops first at the
        // signature, as it does for this unsigned build.
        assertTrue(out, out.contains("reply com.calmerex.app/security nativeComputeSecurityScore success 32"));
        assertTrue(out, out.contains("nativeScore=32[debugger] | signature_fail:actual=no_sig"));
    }
}
