// Stand-in for Minecraft's TeleportCommand, not the real one: `tp <x> <y> <z>` teleports the server's players (in the game, the player who types it) to the given place.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Coordinates are plain doubles here, so the relative (~) and local (^) forms are
        // rejected. The game's tp reads a position argument that accepts both.
        dispatcher.register(Commands.literal("tp").requires(source -> source.hasPermission(2))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(context -> {
                                    double x = DoubleArgumentType.getDouble(context, "x");
                                    double y = DoubleArgumentType.getDouble(context, "y");
                                    double z = DoubleArgumentType.getDouble(context, "z");
                                    List<ServerPlayer> players = context.getSource().getServer().getPlayerList().getPlayers();
                                    if (players.isEmpty()) {
                                        context.getSource().sendFailure(Component.literal("No player was found"));
                                        return 0;
                                    }
                                    for (ServerPlayer player : List.copyOf(players)) {
                                        player.teleportTo(player.serverLevel(), x, y, z, player.getYRot(), player.getXRot());
                                        context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                                                "Teleported %s to %f, %f, %f", player.getScoreboardName(), x, y, z)), true);
                                    }
                                    return players.size();
                                })))));
    }
}
