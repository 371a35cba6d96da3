// Stand-in for Brigadier's command tree builders: a literal (no argument type) or an argument node,
// with its requirement, its command and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that takes this word for the source, a literal before an argument, or null. An
     * argument's parsed value is put under its name.
     */
    public ArgumentBuilder<S> child(String word, S source, Map<String, Object> arguments) {
        return match(children, word, source, arguments);
    }

    public static <S> ArgumentBuilder<S> match(List<ArgumentBuilder<S>> nodes, String word, S source,
                                               Map<String, Object> arguments) {
        for (ArgumentBuilder<S> node : nodes) {
            if (node.type == null && node.name.equals(word) && node.requirement.test(source)) {
                return node;
            }
        }
        for (ArgumentBuilder<S> node : nodes) {
            if (node.type != null && node.requirement.test(source)) {
                arguments.put(node.name, node.type.parse(word));
                return node;
            }
        }
        return null;
    }
}
