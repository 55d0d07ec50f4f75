// Stand-in for the host platform's logger: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
    }

    public void error(String msg, Object... args) {
        System.err.println("ERROR " + name + ": " + msg + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + ": " + e);
    }
}
