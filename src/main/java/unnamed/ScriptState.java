package unnamed;

/**
 * The level script engine.
 */
public final class ScriptState {
    public static boolean active;
    public static boolean busy;
    public static int autoMoveCount;
    public static int lockCount;
    public static Actor scriptActor;
    public static short[] state = new short[0];
    public static short[] variables = new short[0];
    public static byte[] variableTypes = new byte[0];
    public static String[] dialogTexts;
    public static short[][] dialogTextSigns;
    public static byte[][] scriptData;
    public static short[] eventData;

    public static final void init() {
    }

    public static final void loadLevel(int level) {
    }

    public static final void enroll(Actor actor) {
    }

    public static final void submit(Actor actor) {
    }

    public static final void update() {
        GameCanvas.switchScreen(4);
    }

    public static final Actor findActor(int id) {
        return null;
    }

    public static final boolean moveScriptDone() {
        return autoMoveCount <= 0;
    }

    public static final boolean actionScriptDone() {
        return lockCount <= 0;
    }

    public static final void rewardQuest(int quest) {
    }
}
