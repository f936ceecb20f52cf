// Stand-in for Minecraft's StateDefinition: the states of a block, one canonical instance per
// combination of property values, so states compare with ==.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends BlockState> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public List<Property<?>> getProperties() { return properties; }

    /** The state with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        return (S) state(values);
    }

    /** How many states the block has. */
    public int size() {
        int count = 1;
        for (Property<?> property : properties) count *= property.getPossibleValues().size();
        return count;
    }

    /** The state's position in the order of all value combinations (first property slowest). */
    public int indexOf(BlockState state) {
        int index = 0;
        for (Property<?> property : properties) {
            index = index * property.getPossibleValues().size() + property.getPossibleValues().indexOf(stateValue(state, property));
        }
        return index;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object stateValue(BlockState state, Property property) { return state.getValue(property); }

    synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        // States are made on first request here; Minecraft builds all of them when the definition
        // is created.
        return states.computeIfAbsent(Map.copyOf(values),
                key -> new BlockState((net.minecraft.world.level.block.Block) owner, key, this));
    }

    public static class Builder<O, S extends BlockState> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            // Minecraft rejects a repeated property name; this stub just adds it again.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
