/*
 * A single process-wide mutable boolean, false until set, which callers read and write directly.
 */
package debug;

/**
 * The one runtime debug switch: five taps on the settings test button turn it on, the game's
 * lives tap turns it off, and the debug views and checks read it.
 */
public final class DebugFlags {
    public static boolean enabled;

    private DebugFlags() {
    }
}
