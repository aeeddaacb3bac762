// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.logging;

/** Loggers writing errors to stderr (info too when -Dkd.log=debug). */
public final class LogFactory {
    private static final boolean VERBOSE = "debug".equalsIgnoreCase(System.getProperty("kd.log"));

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String msg, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object a : args) {
                    int at = msg.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(msg, from, at).append(a);
                    from = at + 2;
                }
                sb.append(msg.substring(from));
                System.err.println("[" + level + "] " + name + ": " + sb + (t == null ? "" : " (" + t + ")"));
            }

            @Override
            public void info(String msg, Object... args) {
                if (VERBOSE) {
                    print("INFO", msg, args, null);
                }
            }

            @Override
            public void error(String msg, Throwable t) {
                // Errors print even without kd.log=debug, but only as the throwable's toString, so
                // no stack trace appears.
                print("ERROR", msg, new Object[0], t);
            }
        };
    }
}
