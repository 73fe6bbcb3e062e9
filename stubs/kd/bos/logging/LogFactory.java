/*
 * Host platform stand-in: loggers that write to the console (standard error, so that the
 * runner's JSON output on standard output stays apart); -Dkd.log.quiet=true silences them.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable error) {
                // Writes only String.valueOf of the throwable, so no stack trace is printed,
                // unlike the platform's logger.
                write("ERROR", String.valueOf(error));
            }

            private void write(String level, String message, Object... args) {
                if (Boolean.getBoolean("kd.log.quiet")) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int next = 0;
                String rest = String.valueOf(message);
                int at;
                while ((at = rest.indexOf("{}")) >= 0 && next < args.length) {
                    text.append(rest, 0, at).append(args[next++]);
                    rest = rest.substring(at + 2);
                }
                text.append(rest);
                if (args.length > next && args[args.length - 1] instanceof Throwable) {
                    text.append(' ').append(args[args.length - 1]);
                }
                System.err.println(level + " [" + name + "] " + text);
            }
        };
    }
}
