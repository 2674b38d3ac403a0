// Stand-in for Minecraft's Player, not the real one: a player entity; while flying its travel keeps (and slows) its vertical motion instead of falling.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    protected Player(Level level) {
        super(null, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (abilities.flying) {
            double y = getDeltaMovement().y;
            super.travel(travelVector);
            Vec3 movement = getDeltaMovement();
            setDeltaMovement(movement.x, y * 0.6, movement.z);
            resetFallDistance();
        } else {
            super.travel(travelVector);
        }
    }

    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 vec, MoverType mover) {
        return vec;
    }
}
