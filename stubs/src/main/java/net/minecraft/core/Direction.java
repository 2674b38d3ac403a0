// Stand-in for Minecraft's Direction, not the real one: the six unit directions and their axes.
package net.minecraft.core;

public enum Direction {
    DOWN(1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(0, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(3, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(2, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(5, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(4, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final int opposite;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int opposite, Axis axis, AxisDirection axisDirection, int x, int y, int z) {
        this.opposite = opposite;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public Direction getOpposite() {
        return values()[opposite];
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public static Direction fromDelta(int x, int y, int z) {
        for (Direction d : values()) {
            if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        }
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection axisDirection) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == axisDirection) return d;
        }
        throw new IllegalArgumentException("No such direction: " + axis + " " + axisDirection);
    }

    public enum Axis {
        X,
        Y,
        Z
    }

    public enum AxisDirection {
        POSITIVE(1),
        NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }
}
