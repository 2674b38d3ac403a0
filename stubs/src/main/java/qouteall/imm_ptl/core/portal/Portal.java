// Stand-in for Immersive Portals' Portal, not the real one: a portal entity that keeps its placement and destination.
package qouteall.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Portal extends Entity {
    public static final EntityType<Portal> ENTITY_TYPE = new EntityType<>(Portal::new);
    public ResourceKey<Level> dimensionTo;
    public Vec3 destination = Vec3.ZERO;
    public Vec3 axisW;
    public Vec3 axisH;
    public double width;
    public double height;
    public boolean isGlobalPortal;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setOriginPos(Vec3 origin) {
        setPos(origin.x, origin.y, origin.z);
    }

    public void setDestinationDimension(ResourceKey<Level> dimension) {
        this.dimensionTo = dimension;
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
    }

    public boolean getIsGlobal() {
        return isGlobalPortal;
    }

    public Vec3 getDestPos() {
        return destination;
    }

    /**
     * Here the point is only shifted by the offset from the portal's position to its destination,
     * with no rotation or scaling, unlike Immersive Portals, whose transform also applies them.
     */
    public Vec3 transformPoint(Vec3 pos) {
        return pos.subtract(position()).add(destination);
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW;
        this.axisH = axisH;
        this.width = width;
        this.height = height;
    }
}
