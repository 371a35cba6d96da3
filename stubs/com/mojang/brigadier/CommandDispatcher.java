// Stand-in for Brigadier's CommandDispatcher: the registered command trees, and the running of one
// line of space-separated words (a quoted phrase counts as one word).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandDispatcher<S> {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the line for the source; an unknown, incomplete or forbidden line throws. */
    public int execute(String line, S source) {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = null;
        Matcher words = WORD.matcher(line);
        while (words.find()) {
            String word = words.group(1) != null ? words.group(1) : words.group(2);
            node = node == null ? ArgumentBuilder.match(roots, word, source, arguments)
                    : node.child(word, source, arguments);
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incomplete command at '" + word + "': " + line);
            }
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
