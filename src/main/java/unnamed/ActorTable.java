package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The class tables of the actors, the actor table of the current level and its actor groups, and the texts.
 */
public final class ActorTable {
    private static ActorTable instance;
    // classes
    public static short animationCount;
    public static short[] behaviorTypes;
    public static short[] classAnimIds;
    public static short[] classFlags;
    public static short[] motionIndexes;
    public static short[] classKinds;
    // animation ids each level needs
    public static short[][] animIdsByLevel;
    public static short portraitAnimId;
    public static short publicAnimIdA;
    public static short publicAnimIdB;
    public static short publicAnimIdC;
    public static short publicAnimIdD;
    public static Animation[] animations;
    public static Frame[] frameImages;
    // the current level
    public static byte flags;
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int groupCount;
    public static short[] groupLengths;
    public static short[] groupSizes;
    public static short[][] groupMembers;
    public static byte[][][] groupTracks;
    // texts
    public static short[][] textStyles;
    public static String[] choicePrompts;
    public static short[][] choicePromptSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;

    public static final ActorTable getInstance() {
        if (instance == null) {
            instance = new ActorTable();
        }
        return instance;
    }

    /**
     * A missing resource gives a null stream, and the first read then throws NullPointerException,
     * which the IOException handlers below do not catch.
     */
    private static DataInputStream open(String path) {
        return new DataInputStream(ActorTable.class.getResourceAsStream(path));
    }

    /**
     * /bin/actor.bin: short animation count, short frame count, short class count, per class its behaviour type,
     * animation id, class flags, draw layer and kind; short level count, per level a short array of the animation
     * ids it needs; then the portrait and the four public animation ids.
     */
    public final void loadActors() {
        try {
            DataInputStream in = open("/bin/actor.bin");
            animationCount = in.readShort();
            // Only the arrays are sized here; their entries are left null.
            animations = new Animation[animationCount];
            frameImages = new Frame[in.readShort()];
            int classCount = in.readShort();
            behaviorTypes = new short[classCount];
            classAnimIds = new short[classCount];
            classFlags = new short[classCount];
            motionIndexes = new short[classCount];
            classKinds = new short[classCount];
            for (int i = 0; i < classCount; i++) {
                behaviorTypes[i] = in.readShort();
                classAnimIds[i] = in.readShort();
                classFlags[i] = in.readShort();
                motionIndexes[i] = in.readShort();
                classKinds[i] = in.readShort();
            }
            // Each level's list is a short count followed by that many animation ids.
            animIdsByLevel = new short[in.readShort()][];
            for (int i = 0; i < animIdsByLevel.length; i++) {
                animIdsByLevel[i] = Collision.readShortArray(in);
            }
            portraitAnimId = in.readShort();
            publicAnimIdA = in.readShort();
            publicAnimIdB = in.readShort();
            publicAnimIdC = in.readShort();
            publicAnimIdD = in.readShort();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/data.bin: short style count, per text style its colour index (Fonts.palette) and font type.
     */
    public final void loadData() {
        try {
            DataInputStream in = open("/bin/data.bin");
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                // Index 0 is the colour index, index 1 the font type.
                textStyles[i] = new short[] {in.readShort(), in.readShort()};
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/text.bin: short choice count, per choice its prompt (UTF), the prompt's style signs (short array) and
     * byte option count with the options (UTF).
     */
    public final void loadTexts() {
        try {
            DataInputStream in = open("/bin/text.bin");
            int count = in.readShort();
            choicePrompts = new String[count];
            choicePromptSigns = new short[count][];
            choiceOptions = new String[count][];
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                choicePrompts[i] = in.readUTF();
                choicePromptSigns[i] = Collision.readShortArray(in);
                // The option count is a single byte.
                choiceOptions[i] = new String[in.readByte()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
                // -1 means not answered yet; choice command 2 resets it too, and if-command 9
                // compares against it.
                choiceResults[i] = -1;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/level.bin: short level count, then per level an int byte length and the level: byte flags, short actor
     * count, short record length, the records (shorts; 0 class, 2 flags, 3 state, 5 script, 7 action, 8 x, 9 y,
     * 10-13 activation box, 15 on the class's own values), short group count, per group its short length in
     * steps, short member count, the member actor ids and per member its track (short byte count, 9 bytes a
     * keyframe: short step, action, unused, short x, short y, flags).
     */
    public final void loadLevel(int level) {
        try {
            DataInputStream in = open("/bin/level.bin");
            // The level count is not needed, because a level is found by skipping the byte lengths
            // of the levels before it.
            in.readShort();
            for (int i = 0; i < level; i++) {
                // Every level starts with its int byte length, so levels 0 to level-1 are passed
                // over without being parsed.
                in.skipBytes(in.readInt());
            }
            // The chosen level's own length is read and dropped, so reading starts at its flags
            // byte.
            in.readInt();
            flags = in.readByte();
            actorCount = in.readShort();
            int recordLength = in.readShort();
            // All records sit back to back, recordLength shorts each; with 16 shorts a record,
            // actor 3 starts at 48.
            actorData = new short[actorCount * recordLength];
            actorOffsets = new int[actorCount];
            for (int i = 0; i < actorData.length; i++) {
                actorData[i] = in.readShort();
            }
            for (int i = 0; i < actorCount; i++) {
                actorOffsets[i] = i * recordLength;
            }
            groupCount = in.readShort();
            groupLengths = new short[groupCount];
            groupSizes = new short[groupCount];
            groupMembers = new short[groupCount][];
            groupTracks = new byte[groupCount][][];
            for (int i = 0; i < groupCount; i++) {
                groupLengths[i] = in.readShort();
                groupSizes[i] = in.readShort();
                groupMembers[i] = new short[groupSizes[i]];
                groupTracks[i] = new byte[groupSizes[i]][];
                for (int j = 0; j < groupSizes[i]; j++) {
                    groupMembers[i][j] = in.readShort();
                }
                for (int j = 0; j < groupSizes[i]; j++) {
                    // A track is raw bytes, 9 per keyframe, so a count of 27 holds three
                    // keyframes.
                    groupTracks[i][j] = new byte[in.readShort()];
                    in.readFully(groupTracks[i][j]);
                }
            }
            in.close();
            // These are sized to the new level only after the whole file has been read without
            // error.
            GameCanvas.actorSlotOf = new short[actorCount];
            GameCanvas.actorMask = new long[actorCount];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
