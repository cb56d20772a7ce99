/*
 * Keeps pending commands in a static map under increasing long ids, so a dialog holds only the id
 * and fetches the command with get. Callers register a command, look it up, and finally remove it,
 * all under the class lock.
 */
package com.manager.smart.command;

import com.manager.smart.task.FileTask;

import java.util.HashMap;
import java.util.Map;

/** Pending commands under an id, so a dialog can take the id in its arguments. */
public class CommandRegistry {

    public interface Command {
        FileTask createTask();
    }

    private static final Map<Long, Command> commands = new HashMap<>();
    private static long nextId = 1;

    public static synchronized long register(Command command) {
        commands.put(nextId, command);
        // Returns the id just stored and then advances the counter, so the first command gets 1
        // and the next 2. Ids are never reused, and an entry stays until remove; get gives null
        // for a removed or unknown id.
        return nextId++;
    }

    public static synchronized Command get(long id) {
        return commands.get(id);
    }

    public static synchronized void remove(long id) {
        commands.remove(id);
    }
}
