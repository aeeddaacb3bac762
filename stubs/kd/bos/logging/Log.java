// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.logging;

/** A logger; "{}" in a message is replaced by the next argument. */
public interface Log {
    void info(String msg, Object... args);

    void error(String msg, Throwable t);
}
