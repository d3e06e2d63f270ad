/*
 * Keeps the JVM alive for the number of milliseconds in its first argument, then exits.
 */
package example.apps;

/**
 * An application that only waits for the milliseconds given as argument.
 */
public class Idle {
    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(Long.parseLong(args[0]));
    }
}
