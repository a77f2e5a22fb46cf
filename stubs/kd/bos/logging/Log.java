// Stand-in for the host platform's logger (kd.bos); writes to stderr, for running this plug-in outside its host.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A logger writing one line per message to stderr. Each {@code {}} in the message takes the next
 * argument; a Throwable left over as the last argument has its stack trace appended.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(" [").append(Thread.currentThread().getName())
                .append("] ").append(name).append(" - ");
        String text = String.valueOf(message);
        int used = 0;
        int from = 0;
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            StringWriter trace = new StringWriter();
            ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(trace));
            sb.append(System.lineSeparator()).append(trace.toString().trim());
        }
        System.err.println(sb);
    }
}
