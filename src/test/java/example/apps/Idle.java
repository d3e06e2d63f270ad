package example.apps;

/**
 * An application that does nothing.
 */
public class Idle {
    public static void main(String[] args) {
    }
}
