/*
 * Unpacks the battle start and end packets and passes their ids straight to ClientBattle's server
 * start and end handlers; nothing is stored here.
 */
package dev.melneto.client;

import dev.melneto.network.BattleEndPacket;
import dev.melneto.network.BattleStartPacket;

/** Client-side handlers for the battle start/end packets. */
public final class ClientPackets {

    private ClientPackets() {}

    public static void handleBattleStart(BattleStartPacket msg) {
        ClientBattle.handleServerStart(msg.battleId(), msg.aId(), msg.bId());
    }

    public static void handleBattleEnd(BattleEndPacket msg) {
        ClientBattle.handleServerEnd(msg.battleId(), msg.winnerId());
    }
}
