package com.calmerex.app.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The program's start: runs {@link ConsoleSession} under Robolectric, reading standard input. */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleSession.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
