// Stand-in for Minecraft's CommandSourceStack, not the real one: who runs a command, where, with what permission, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> feedback;

    public CommandSourceStack(ServerLevel level, Vec3 position, int permissionLevel, Consumer<Component> feedback) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(level, position, permissionLevel, message -> {
        });
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcastToAdmins is ignored here; the real stack can also relay the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        feedback.accept(message.get());
    }

    public void sendFailure(Component message) {
        feedback.accept(message);
    }
}
