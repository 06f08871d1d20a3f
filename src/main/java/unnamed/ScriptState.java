package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level script engine. An actor whose record names an event (its category) starts the event's script when the
 * hero meets it; screen 16 runs the commands one by one. Each command sets what its screen reads and switches to
 * it, the screen comes back to 16 when it closes; at the script's end the level goes on (screen 4).
 * Commands (opcode byte, then the operands; shorts are big-endian):
 * 1 dialog: byte type, short speaker actor id, byte flag, byte portrait action (-1 none), short text index;
 * 2 choice: byte choice set;
 * 3 quest list: byte chapter number (1 on);
 * 4 camera move: short x, short y, the point in the level the view centre moves to;
 * 5 actor-group run: short actor id of the group member that leads it (Actor.claimCamera);
 * 6 move: short actor id, short dx, short dy, byte speed in pixels a frame;
 * 7 timed animation: short actor id, byte action, byte delay, byte repeats, byte 1 to return to the action before;
 * 8 set: byte variable, short value;
 * 9 if: byte kind (0 a variable, 1 a choice answer), byte index, short value, short target: when the value differs
 * the script goes on at byte target;
 * 10 quest state: short quest id, byte state (QuestEntry.state, 99 done).
 * Moves and timed animations run on the level screen (4); GameCanvas.updateActors comes back to 16 when they end.
 */
public final class ScriptState {
    // screen 16 runs commands; leaving 16 ends the frame's run
    public static boolean active;
    // a script is running
    public static boolean busy;
    // actors still moving / playing a timed animation for the script
    public static int autoMoveCount;
    public static int lockCount;
    // the actor whose script runs
    public static Actor scriptActor;
    // per event of the game: 1 once its script has run (saved with the game)
    public static short[] state = new short[0];
    /**
     * One value per variable type; all start at 0.
     */
    public static short[] variables = new short[0];
    // per variable: 2 for one level (cleared when a level starts)
    public static byte[] variableTypes = new byte[0];
    // the level's texts and their style signs (triples: char index, sign type, value)
    public static String[] dialogTexts;
    public static short[][] dialogTextSigns;
    // the level's scripts, per event of the level
    public static byte[][] scriptData;
    // per event of the level: its number in state
    public static short[] eventNumbers;
    private static byte[] script;
    private static int pc;

    private static DataInputStream open(String path) {
        return new DataInputStream(ScriptState.class.getResourceAsStream(path));
    }

    /**
     * /bin/quest.bin: short quest count, per quest its byte type (0 storyline, 1 subline), UTF name, description,
     * accept text and finish text, shorts rewardType1-4 and rewardValue1-2; short chapter count, per chapter its
     * quest ids (short array). The variables and events come from the head of /bin/script.bin (see loadLevel).
     */
    public static final void init() {
        try {
            DataInputStream in = open("/bin/quest.bin");
            QuestEntry.entries = new QuestEntry[in.readShort()];
            for (int i = 0; i < QuestEntry.entries.length; i++) {
                QuestEntry quest = new QuestEntry();
                quest.type = in.readByte();
                quest.name = in.readUTF();
                quest.description = in.readUTF();
                quest.acceptText = in.readUTF();
                quest.finishText = in.readUTF();
                quest.rewardType1 = in.readShort();
                quest.rewardType2 = in.readShort();
                quest.rewardType3 = in.readShort();
                quest.rewardType4 = in.readShort();
                quest.rewardValue1 = in.readShort();
                quest.rewardValue2 = in.readShort();
                QuestEntry.entries[i] = quest;
            }
            Chapter.chapters = new Chapter[in.readShort()];
            for (int i = 0; i < Chapter.chapters.length; i++) {
                Chapter chapter = new Chapter();
                chapter.questIds = Collision.readShortArray(in);
                chapter.questCount = chapter.questIds.length;
                Chapter.chapters[i] = chapter;
            }
            in.close();
            in = open("/bin/script.bin");
            // The variable count is also the number of type bytes.
            variableTypes = new byte[in.readShort()];
            in.readFully(variableTypes);
            variables = new short[variableTypes.length];
            // One entry per event of the game; 0 means its script has not run.
            state = new short[in.readShort()];
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/script.bin: short variable count, per variable its byte type; short event count of the game; short
     * level count, then per level an int byte length and the level: short event count, per event its short
     * number in the game and its script (short byte length, the commands); short text count, per text its UTF
     * text and its style signs (short array).
     */
    public static final void loadLevel(int level) {
        // A script still running when the level changes is dropped.
        busy = false;
        scriptActor = null;
        script = null;
        try {
            DataInputStream in = open("/bin/script.bin");
            // This skips the variable type bytes (their count is their length), then the game's
            // event count and the level count.
            in.skipBytes(in.readShort());
            in.readShort();
            in.readShort();
            for (int i = 0; i < level; i++) {
                in.skipBytes(in.readInt());
            }
            // The chosen level's own length is read and dropped.
            in.readInt();
            eventNumbers = new short[in.readShort()];
            scriptData = new byte[eventNumbers.length][];
            for (int i = 0; i < eventNumbers.length; i++) {
                eventNumbers[i] = in.readShort();
                scriptData[i] = new byte[in.readShort()];
                in.readFully(scriptData[i]);
            }
            dialogTexts = new String[in.readShort()];
            dialogTextSigns = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = in.readUTF();
                dialogTextSigns[i] = Collision.readShortArray(in);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // an actor comes into play: it is done when its event has run
    public static final void enroll(Actor actor) {
        int event = actor.category;
        // A negative category or an event number beyond state leaves the actor not done.
        actor.done = eventNumbers != null && event > -1 && event < eventNumbers.length
                && eventNumbers[event] < state.length && state[eventNumbers[event]] != 0;
    }

    // the actor's event starts when the hero meets it (its activation box)
    public static final void startEvent(Actor actor) {
        // Only one script runs at a time, and actors without an id or without an event in this
        // level never start one.
        if (busy || scriptData == null || actor.category >= scriptData.length || actor.actorId < 0
                || !actor.overlapsActor(GameCanvas.hero)) {
            return;
        }
        // The event is marked as run before its first command, so it does not start again if the
        // script is cut short.
        actor.done = true;
        if (eventNumbers[actor.category] < state.length) state[eventNumbers[actor.category]] = 1;
        scriptActor = actor;
        script = scriptData[actor.category];
        pc = 0;
        busy = true;
        GameCanvas.switchScreen(16);
    }

    // screen 16: runs commands until one opens a screen, waits on actors or the script ends
    public static final void update() {
        // While script moves or timed animations are pending, control goes back to the level
        // screen until they end.
        if (busy && (autoMoveCount > 0 || lockCount > 0)) {
            GameCanvas.switchScreen(4);
            return;
        }
        // A command that switches the screen ends this loop; commands 8, 9, 10 and a 5 that starts
        // no group carry on in the same frame.
        active = true;
        while (active) {
            if (!busy || script == null || pc >= script.length) {
                busy = false;
                scriptActor = null;
                script = null;
                GameCanvas.switchScreen(4);
                return;
            }
            // The opcode byte is consumed before run reads its operands.
            run(script[pc++]);
        }
    }

    private static int readByte() {
        return script[pc++];
    }

    private static int readShort() {
        pc += 2;
        // Big-endian: the byte at the old pc is the high byte, and pc then points past both bytes.
        return Collision.readShort(script[pc - 2], script[pc - 1]);
    }

    private static void run(int command) {
        Actor actor;
        switch (command) {
            case 1:
                // Operands must be read in the order of the layout, because each read moves pc.
                GameCanvas.dialogType = (short) readByte();
                GameCanvas.dialogId = (short) readShort();
                GameCanvas.dialogFlag = (short) readByte();
                GameCanvas.dialogPortraitId = (short) readByte();
                GameCanvas.dialogIndex = (short) readShort();
                GameCanvas.switchScreen(15);
                break;
            case 2:
                GameCanvas.choiceSet = (byte) readByte();
                // The old answer is cleared so an earlier answer to the same set is not used.
                ActorTable.choiceResults[GameCanvas.choiceSet] = -1;
                GameCanvas.switchScreen(18);
                break;
            case 3:
                GameCanvas.chapterNumber = readByte();
                GameCanvas.switchScreen(14);
                break;
            case 4:
                // Targets are in 8.8 fixed point, so x 100 becomes 25600.
                GameCanvas.targetX = readShort() << 8;
                GameCanvas.targetY = readShort() << 8;
                GameCanvas.switchScreen(17);
                break;
            case 5:
                actor = findActor(readShort());
                if (actor != null) {
                    actor.claimCamera();
                    // Screen 19 opens only when claimCamera left a group active; otherwise the
                    // script goes on at once.
                    if (GameCanvas.activeGroupIndex >= 0) GameCanvas.switchScreen(19);
                }
                break;
            case 6:
                actor = findActor(readShort());
                int dx = readShort();
                int dy = readShort();
                // Speed also goes to 8.8 fixed point, so 2 becomes 512.
                int speed = readByte() << 8;
                // The operands are read even when the move is skipped, which keeps pc on the next
                // command.
                if (actor != null && (dx != 0 || dy != 0)) {
                    actor.setFacing(dx);
                    // Each axis moves at the full speed, so diagonal moves use speed on both axes.
                    actor.velX = dx < 0 ? -speed : dx > 0 ? speed : 0;
                    actor.velY = dy < 0 ? -speed : dy > 0 ? speed : 0;
                    // The distance in 8.8 plus one frame's step: dx 32 at speed 2 gives 8192 +
                    // 512.
                    actor.pushTimerX = (Math.abs(dx) << 8) + speed;
                    actor.pushTimerY = (Math.abs(dy) << 8) + speed;
                    actor.autoMoving = true;
                    autoMoveCount++;
                    GameCanvas.switchScreen(4);
                }
                break;
            case 7:
                actor = findActor(readShort());
                int action = readByte();
                int delay = readByte();
                int repeats = readByte();
                boolean back = readByte() != 0;
                // As with moves, the operands are read even when the actor is not in play.
                if (actor != null) {
                    // The current action is saved so returnAfter can go back to it.
                    actor.pendingAnim = actor.actionIndex;
                    actor.queuedAnim = action;
                    actor.delayTimer = delay;
                    actor.repeatCount = repeats;
                    actor.returnAfter = back;
                    actor.timerActive = true;
                    lockCount++;
                    GameCanvas.switchScreen(4);
                }
                break;
            case 8:
                int variable = readByte();
                variables[variable] = (short) readShort();
                break;
            case 9:
                int kind = readByte();
                int index = readByte();
                int value = readShort();
                int target = readShort();
                // For a choice answer, -1 stands for not answered.
                int current = kind == 0 ? variables[index] : ActorTable.choiceResults[index];
                // target is a byte offset into this event's script; equal values fall through to
                // the next command.
                if (current != value) pc = target;
                break;
            case 10:
                // Java evaluates the array index before the right-hand side, so the quest id is
                // read before the state, as the layout requires.
                QuestEntry.entries[readShort()].state = readByte();
                break;
            default:
                System.out.println("ScriptState: unknown command " + command + " at " + (pc - 1));
                // An unknown opcode ends the script, since its operand length, and so the next
                // command, cannot be known.
                pc = script.length;
        }
    }

    // the active actor of that id in the level's table, null when it is not in play
    public static final Actor findActor(int id) {
        // A negative slot marks an actor that is not in play.
        if (id < 0 || id >= ActorTable.actorCount || GameCanvas.actorSlotOf[id] < 0) return null;
        return GameCanvas.actorSlots[GameCanvas.actorSlotOf[id]];
    }

    public static final boolean moveScriptDone() {
        return autoMoveCount <= 0;
    }

    public static final boolean actionScriptDone() {
        return lockCount <= 0;
    }

    // adds the quest's rewards to the hero's attributes of their numbers
    public static final void rewardQuest(int quest) {
        QuestEntry entry = QuestEntry.entries[quest];
        // Short.MIN_VALUE marks an empty reward slot.
        if (entry.rewardType1 != Short.MIN_VALUE) GameCanvas.hero.attributes[entry.rewardType1] += entry.rewardValue1;
        if (entry.rewardType2 != Short.MIN_VALUE) GameCanvas.hero.attributes[entry.rewardType2] += entry.rewardValue2;
    }
}
