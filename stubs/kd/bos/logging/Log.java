/*
 * Host platform stand-in: a logger; "{}" in a message is filled by the next argument, and a
 * trailing Throwable argument is written after the message.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);
}
