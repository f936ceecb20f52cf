// Stand-in for Mojang's DataFixerUpper Type (the data-fixing schema of a block entity; never given here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
