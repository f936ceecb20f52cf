// Stand-in for Mojang's DataFixerUpper MapCodec: here it only keeps how to make the value from
// its parameters (a block from its properties).
package com.mojang.serialization;

import java.util.function.Function;

public class MapCodec<A> {
    private final Function<?, A> factory;

    private MapCodec(Function<?, A> factory) { this.factory = factory; }

    public static <P, A> MapCodec<A> of(Function<P, A> factory) { return new MapCodec<>(factory); }
}
