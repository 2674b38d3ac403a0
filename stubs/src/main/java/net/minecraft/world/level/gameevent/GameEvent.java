// Stand-in for Minecraft's GameEvent, not the real one: a kind of in-world event.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public class GameEvent {
    public static final Holder<GameEvent> SWIM = Holder.direct(new GameEvent());
}
