/*
 * Dispatches a command line to a method of a command object. The constructor scans the object's
 * public methods once and indexes each one annotated with Command by its name. execute looks up
 * args[0] in that index and reflectively invokes the method, passing the rest of the arguments as
 * a single String array. No arguments or an unknown name gives an ArgumentValidationException
 * whose single error carries the usage text, built from the same sorted index.
 */
package com.elverel.commandline;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException.ValidationError;

/**
 * A command line whose first argument names one of the public {@link Command} methods of a command object;
 * the remaining arguments are passed to that method.
 */
public final class SwitchCommand {
    private final String m_name;
    private final String m_description;
    private final Object m_commands;
    /**
     * Sorted by name, so the usage lists commands alphabetically; annotated overloads sharing a
     * name collapse to whichever one getMethods returns last, since put replaces the earlier
     * entry.
     */
    private final Map<String, Method> m_methods = new TreeMap<>();

    private SwitchCommand(String name, String description, Object commands) {
        m_name = name;
        m_description = description;
        m_commands = commands;
        // getMethods yields only public methods, inherited ones included, so a non-public
        // annotated method is never indexed.
        for (Method method : commands.getClass().getMethods()) {
            if (method.isAnnotationPresent(Command.class)) {
                m_methods.put(method.getName(), method);
            }
        }
    }

    public static SwitchCommand fromCommandObject(String name, String description, Object commands) {
        return new SwitchCommand(name, description, commands);
    }

    /**
     * Runs the command named by args[0] with the remaining arguments.
     *
     * @return an empty string on success
     * @throws ArgumentValidationException if no command, or an unknown one, is named; its message is the usage
     */
    public String execute(String... args) throws ArgumentValidationException {
        final Method method = args.length == 0 ? null : m_methods.get(args[0]);
        if (method == null) {
            throw new ArgumentValidationException(new UsageError(getUsage()));
        }
        try {
            // The cast passes the copied tail as one argument, so a command method must take a
            // single array parameter; for args {"start", "-v"} it receives {"-v"}, and for
            // {"start"} an empty array.
            method.invoke(m_commands, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            // Unchecked exceptions thrown by the command pass through unchanged, and checked ones
            // are wrapped, so execute need not declare them.
            Throwables.throwIfUnchecked(e.getCause());
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    private String getUsage() {
        final StringBuilder usage = new StringBuilder();
        usage.append("Usage: ").append(m_name).append(" <command> [args]");
        if (m_description != null) {
            usage.append(System.lineSeparator()).append(m_description);
        }
        usage.append(System.lineSeparator()).append("Commands:");
        for (Map.Entry<String, Method> entry : m_methods.entrySet()) {
            usage.append(System.lineSeparator()).append(String.format("  %-12s %s", entry.getKey(),
                    entry.getValue().getAnnotation(Command.class).description()));
        }
        return usage.toString();
    }

    private static final class UsageError implements ValidationError {
        private final String m_message;

        UsageError(String message) {
            m_message = message;
        }

        @Override
        public String getMessage() {
            return m_message;
        }

        @Override
        public ErrorType getErrorType() {
            return ErrorType.UnexpectedValue;
        }

        @Override
        public String toString() {
            return m_message;
        }
    }
}
