package com.manager.smart.command;

import com.manager.smart.task.FileTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds pending commands under an id, so a dialog can take the id in its arguments instead of the
 * command itself (DeleteConfirmDialog looks its DeleteCommand up here).
 */
public class CommandRegistry {

    /** A pending operation that becomes a FileTask once confirmed. */
    public interface Command {
        FileTask createTask();
    }

    private static final Map<Long, Command> commands = new HashMap<>();
    private static long nextId = 1;

    public static synchronized long register(Command command) {
        long id = nextId++;
        commands.put(id, command);
        return id;
    }

    /** The command registered under id, or null if the id is unknown. */
    public static synchronized Command get(long id) {
        return commands.get(id);
    }

    public static synchronized void remove(long id) {
        commands.remove(id);
    }
}
