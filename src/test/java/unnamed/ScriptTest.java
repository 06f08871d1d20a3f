/*
 * Level 0's scripted event is run by moving the hero to the NPC's x, then stepping frames and
 * pressing keys until the wanted screen is showing. Each frame, tick appends the screen id to a
 * log whenever it differs from the last one logged, so tests can check the whole order of screens.
 * In that log, screen 16 appears between one command's screen and the next. The until helper
 * answers dialogs (15) and choices (18) with FIRE and leaves quest lists (14) with the right soft
 * key, so the event keeps going to the screen a test is waiting for. The NPC is taken to be the
 * last actor in the level's table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's event: the NPC beside the hero's start waves (timed animation), speaks (dialog), asks (choice), sets a
 * variable on the answer, marks its second quest done, opens its quest list, moves the camera, walks (script move)
 * and flies off (group run).
 */
public class ScriptTest extends GameTest {
    /**
     * A pixel x; meet shifts it left by 8 into the hero's fixed-point posX.
     */
    private static final int NPC_X = 100;
    private int npc;
    /**
     * A space-separated log such as " 16 4 16 15"; each entry starts with a space, so a check for
     * " 4" does not match the end of " 14".
     */
    private final StringBuffer screens = new StringBuffer();

    private void enterLevel() throws Exception {
        startGame();
        framesUntilScreen(2, 100);
        GameCanvas.loadMode = 0;
        GameCanvas.loadLevelAt(0);
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        frames(5);
        // The NPC is the last record in the actor table.
        npc = ActorTable.actorCount - 1;
    }

    private Actor npc() {
        // Returns the active actor for the id, or null once it has gone, as the group-run test
        // expects.
        return ScriptState.findActor(npc);
    }

    // a frame, noting each screen change
    private void tick() {
        frame();
        // Only the screen at the end of each frame is logged, so a screen entered and left within
        // one frame never appears.
        if (!screens.toString().endsWith(" " + GameCanvas.screenId)) screens.append(" " + GameCanvas.screenId);
    }

    private void key(int key) {
        // A press and its release each run a frame, so every key takes two frames.
        canvas.keyPressed(key);
        tick();
        canvas.keyReleased(key);
        tick();
    }

    // runs the event until the screen shows: closes dialogs and choices with fire, quest lists with back
    private void until(int id) {
        // Capped at 400 passes; any other screen just gets a plain frame.
        for (int i = 0; i < 400 && GameCanvas.screenId != id; i++) {
            int s = GameCanvas.screenId;
            if (s == 15 || s == 18) key(FIRE);
            else if (s == 14) key(SOFT_RIGHT);
            else tick();
        }
        assertEquals(id, GameCanvas.screenId);
    }

    // the screen's windows have opened (a window still closing keeps windowsDirty false)
    private void windowsOpen() {
        frame();
        // Up to 30 frames are given for windowsDirty to turn true.
        for (int i = 0; i < 30 && !EffectManager.windowsDirty; i++) frame();
        assertTrue(EffectManager.windowsDirty);
    }

    private void meet() {
        GameCanvas.hero.posX = NPC_X << 8;
    }

    @Test
    public void dialogTurnsPagesThenCloses() throws Exception {
        enterLevel();
        meet();
        until(15);
        assertEquals(npc, GameCanvas.dialogId);
        assertSame(npc(), GameCanvas.dialogActor);
        assertEquals(0, GameCanvas.dialogIndex);
        assertTrue(GameCanvas.dialogPortrait != null);
        windowsOpen();
        // a dialog with its flag set draws its page icon
        GameCanvas.dialogFlag = 1;
        frame();
        GameCanvas.dialogFlag = 0;
        int pages = 0;
        // FIRE is pressed while the dialog stays open, at most 10 times.
        for (; pages < 10 && GameCanvas.screenId == 15; pages++) key(FIRE);
        assertTrue("pages " + pages, pages >= 2);
        assertEquals(" 16 4 16 15 16 18", screens.toString());
    }

    @Test
    public void choiceMovesUpAndDownAndKeepsTheAnswer() throws Exception {
        enterLevel();
        meet();
        until(18);
        windowsOpen();
        // Down, down, up ends on index 1, and FIRE then stores that answer in choiceResults[0].
        key(DOWN);
        key(DOWN);
        key(UP);
        assertEquals(1, GameCanvas.choiceIndex);
        key(FIRE);
        assertEquals(1, ActorTable.choiceResults[0]);
        until(14);
        assertEquals("answer 1 skips the set", 0, ScriptState.variables[0]);
    }

    @Test
    public void questListAcceptsAndGoesBack() throws Exception {
        enterLevel();
        meet();
        until(14);
        assertSame(Chapter.chapters[0], GameCanvas.currentQuest);
        windowsOpen();
        key(FIRE);
        assertTrue(GameCanvas.questPrompt);
        key(FIRE);
        assertEquals(1, QuestEntry.entries[0].state);
        key(FIRE);
        assertFalse(GameCanvas.questRewardShown);
        key(SOFT_RIGHT);
        assertTrue(screens.toString().endsWith(" 14 16 17"));
    }

    @Test
    public void cameraMovesToTheTargetAndReturns() throws Exception {
        enterLevel();
        meet();
        until(17);
        assertEquals(260 << 8, GameCanvas.targetX);
        assertEquals(420 << 8, GameCanvas.targetY);
        for (int i = 0; i < 200 && GameCanvas.screenId == 17; i++) tick();
        assertEquals(16, GameCanvas.screenId);
        // The view is 128 by 160, so cameraX + 64 and cameraY + 80 give the view's centre, which
        // must end within 8 px of the target.
        assertTrue(Math.abs(Camera.cameraX + 64 - 260) <= 8 && Math.abs(Camera.cameraY + 80 - 420) <= 8);
    }

    @Test
    public void actorRunPlaysTheGroupAndEndsTheEvent() throws Exception {
        enterLevel();
        meet();
        until(19);
        assertEquals(0, GameCanvas.activeGroupIndex);
        assertSame(npc(), GameCanvas.focusActor);
        Actor runner = npc();
        int highest = runner.posY;
        for (int i = 0; i < 100 && GameCanvas.screenId == 19; i++) {
            tick();
            highest = Math.min(highest, runner.posY);
        }
        // posY is fixed point; the NPC must have risen at least 40 px above y 479 at some point
        // during the run.
        assertTrue("flew up the track", highest >> 8 <= 479 - 40);
        assertEquals(16, GameCanvas.screenId);
        assertEquals(-1, GameCanvas.activeGroupIndex);
        assertNull("gone after its run", npc());
        tick();
        assertEquals(4, GameCanvas.screenId);
        assertFalse(ScriptState.busy);
    }

    // faults the engine rests on: the meeting, waits on the level screen, each command's effect, the returns
    @Test
    public void eventStartsOnMeetingAndRunsOnceThroughScreen16() throws Exception {
        enterLevel();
        frames(20);
        assertEquals("not met yet", 4, GameCanvas.screenId);
        assertFalse(npc().done);
        meet();
        tick();
        until(4);
        assertEquals(" 16 4", screens.toString());
        // While the timed animation runs, lockCount is 1; it is back to 0 by the time the dialog
        // shows.
        assertEquals("timed animation", 1, ScriptState.lockCount);
        assertTrue(npc().timerActive);
        tick();
        assertEquals(1, npc().actionIndex);
        int heroX = GameCanvas.hero.posX;
        until(15);
        assertEquals(0, ScriptState.lockCount);
        assertEquals("back to its action", 0, npc().actionIndex);
        assertEquals("hero held", heroX, GameCanvas.hero.posX);
        until(18);
        windowsOpen();
        key(FIRE);
        until(14);
        assertEquals("answer 0 sets the variable", 1, ScriptState.variables[0]);
        until(17);
        // Runs up to 200 frames for the script move to start back on the level screen.
        for (int i = 0; i < 200 && GameCanvas.screenId != 4; i++) tick();
        assertEquals("script move", 1, ScriptState.autoMoveCount);
        assertTrue(npc().autoMoving && npc().velX > 0);
        int npcX = npc().posX;
        until(19);
        assertEquals(0, ScriptState.autoMoveCount);
        // 24 << 8 is the script's 24 px in fixed point.
        assertEquals("the script's 24 px", npcX + (24 << 8), npc().posX);
        until(4);
        assertEquals(" 16 4 16 15 16 18 16 14 16 17 16 4 16 19 16 4", screens.toString());
        assertTrue(ScriptState.state[0] == 1 && ScriptState.scriptActor == null && !ScriptState.busy);
        // A fresh category-0 actor enrolled after the event ends is marked done at once.
        Actor shell = new Actor();
        shell.category = 0;
        ScriptState.enroll(shell);
        assertTrue("the event does not start again", shell.done);
    }

    @Test
    public void submittedQuestAddsItsRewardToTheHero() throws Exception {
        enterLevel();
        // The reward is checked as a rise of 20 in attribute 14 from this starting value.
        int gold = GameCanvas.hero.attributes[14];
        meet();
        until(14);
        assertEquals("the event marks the second quest done", 99, QuestEntry.entries[1].state);
        windowsOpen();
        key(DOWN);
        key(FIRE);
        assertEquals(100, QuestEntry.entries[1].state);
        assertTrue("finish text", GameCanvas.questSubmitted);
        key(FIRE);
        key(FIRE);
        assertEquals(gold + 20, GameCanvas.hero.attributes[14]);
        key(UP);
        assertEquals(0, GameCanvas.questSub);
        key(SOFT_RIGHT);
        assertTrue(screens.toString().endsWith(" 14 16 17"));
    }
}
