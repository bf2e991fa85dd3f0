/*
 * Key handlers for three battle sub-modes: choosing the targets of a skill, picking an item and
 * choosing that item's targets. Each finds the acting member through BattleScreen's
 * playerTurnOrder and currentPlayer. It then writes that member's targetQueue or actState, or the
 * battle's chosenItems. Finally it either sets menuMode to step back or calls nextMember to commit
 * the command.
 */
import javax.microedition.lcdui.Canvas;

/* Battle key handlers for skill targets (menuMode 3), the item list (4) and item targets (5). */
public final class BattleInput {

    // next target code after `code` in direction `dir` (-1/1): living enemies (>= 10) or living players (< 10)
    private static byte nextTarget(BattleScreen battle, int code, int dir, boolean deadPlayers) {
        // Steps at most count times around the ring with wraparound, so the starting slot is
        // checked last. With 3 enemies, code 11 and dir 1, it checks enemies 2, 0 and then 1; it
        // returns code unchanged when nobody qualifies.
        int count = code >= 10 ? battle.enemyCount : battle.players.length;
        int i = code >= 10 ? code - 10 : code;
        for (int k = 0; k < count; k++) {
            i = (i + dir + count) % count;
            // Enemies count as alive by role.stats[0] and party members by stats[3]; deadPlayers
            // lets item targeting land on fallen members.
            if (code >= 10 ? battle.fighters[i].role.stats[0] > 0 : (deadPlayers || battle.players[i].stats[3] > 0))
                return (byte) (code >= 10 ? 10 + i : i);
        }
        return (byte) code;
    }

    public static void handleTargetKey(int key) {
        BattleScreen battle = GameCanvas.instance.world.battle;
        Role role = battle.players[battle.playerTurnOrder[battle.currentPlayer]];
        // Confirming marks the member's action as a skill (actState 1) and moves on to the next
        // member.
        if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
            role.actState = 1;
            battle.nextMember();
        } else if (key == KeyMapper.keySoftRight) {
            battle.menuMode = 2;
        } else if ((key == Canvas.UP || key == Canvas.DOWN) && role.targetQueue.length == 1) {
            role.targetQueue[0] = nextTarget(battle, role.targetQueue[0], key == Canvas.UP ? -1 : 1, false);
        }
    }

    public static void handleItemKey(int key) {
        BattleScreen battle = GameCanvas.instance.world.battle;
        int count = battle.itemIds == null ? 0 : battle.itemIds.length;
        if (key == Canvas.UP && count > 0) {
            // Adding count - 1 instead of subtracting 1 keeps the modulo non-negative, so the
            // cursor wraps from 0 to the last item.
            battle.itemCursor = (byte) ((battle.itemCursor + count - 1) % count);
        } else if (key == Canvas.DOWN && count > 0) {
            battle.itemCursor = (byte) ((battle.itemCursor + 1) % count);
        } else if (key == KeyMapper.keySoftRight) {
            battle.menuMode = 0;
        } else if ((key == KeyMapper.keySoftLeft || key == Canvas.FIRE) && count > 0) {
            byte actor = battle.playerTurnOrder[battle.currentPlayer];
            Role role = battle.players[actor];
            short id = battle.itemIds[battle.itemCursor];
            battle.chosenItems[actor] = id;
            // Items with flag 1 target only the user; any other flag queues every party member by
            // index.
            if (GameState.itemFlags[GameState.indexOfItemId(id)] == 1) {
                role.targetQueue = new byte[] { actor };
            } else {
                role.targetQueue = new byte[battle.players.length];
                for (int i = 0; i < battle.players.length; i++)
                    role.targetQueue[i] = (byte) i;
            }
            battle.menuMode = 5;
        }
    }

    public static void handleExtraKey(int key) {
        BattleScreen battle = GameCanvas.instance.world.battle;
        Role role = battle.players[battle.playerTurnOrder[battle.currentPlayer]];
        if (key == KeyMapper.keySoftLeft || key == Canvas.FIRE) {
            Role[] targets = new Role[role.targetQueue.length];
            for (int i = 0; i < targets.length; i++)
                targets[i] = battle.players[role.targetQueue[i]];
            // useItemCheck returns a message when the item can't be used on these targets; the
            // message is shown and the member stays in this mode.
            String msg = GameState.useItemCheck(targets, battle.chosenItems[battle.playerTurnOrder[battle.currentPlayer]]);
            if (msg != null) {
                GameCanvas.instance.showText(msg, true);
            } else {
                role.actState = 2;
                battle.nextMember();
            }
        } else if (key == KeyMapper.keySoftRight) {
            battle.menuMode = 4;
        } else if ((key == Canvas.UP || key == Canvas.DOWN) && role.targetQueue.length == 1) {
            role.targetQueue[0] = nextTarget(battle, role.targetQueue[0], key == Canvas.UP ? -1 : 1, true);
        }
    }
}
