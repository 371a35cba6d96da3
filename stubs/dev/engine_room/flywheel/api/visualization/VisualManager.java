// Stand-in for Flywheel's VisualManager: the things of one kind that have visuals.
package dev.engine_room.flywheel.api.visualization;

import java.util.LinkedHashSet;
import java.util.Set;

public class VisualManager<T> {
    private final Set<T> visuals = new LinkedHashSet<>();

    public void queueAdd(T thing) {
        visuals.add(thing);
    }

    public void queueRemove(T thing) {
        visuals.remove(thing);
    }

    public boolean has(T thing) {
        return visuals.contains(thing);
    }
}
