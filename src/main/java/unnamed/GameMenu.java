/*
 * Runs a static, stack-based menu state machine for the pause, results, end, level select, chapter
 * select and slot screens. navigateTo either pushes a state or pops back to an earlier copy of it,
 * then calls onEnter to reset that screen's cursor. runPendingAction sends currentState to the
 * matching update handler, and render draws whatever is on top of stateStack. Each screen keeps
 * its cursor in static fields shared by its update and render methods, and screens are left
 * through navigateTo or GameCanvas.switchScreen. A chosen level starts through loadLevelAt when
 * GameCanvas.startPressed is set and through jumpToLevel otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * fsm screen launcher
 */
public final class GameMenu {
    
    //-----------------------------------------------------
    // VARIABLES
    //-----------------------------------------------------
    public static int currentState;
    
    // Navigation of menus
    private static int[] stateStack       = new int[15];
    /**
     * Index of the top entry, where -1 means empty; render reads stateStack[stackTop], so
     * navigateTo must run at least once first.
     */
    private static int stackTop       = -1;

    // Result screen sprites
    public static AnimPlayer playerSprite;
    /**
     * Created once from the hero's table value 16401 and kept across frames; it only supplies the
     * animation for doorSprite.
     */
    public static Actor targetEntity;
    /**
     * Built once from targetEntity's animation, starting at action 0 when the bonus total reaches
     * the level goal and at action 2 otherwise.
     */
    public static AnimPlayer doorSprite;
    
    // Result menu
    private static short  panelY        = 200;

    /**
     * Order matters: updateEndMenu treats index 0 as next level, 1 as retry and 2 as the quit
     * prompt.
     */
    private static String[] endMenuLabels   = { "Next Level", "Try Again", "Main menu" };
    /**
     * End-menu cursor, clamped to 0..2.
     */
    private static int    endMenuIndex  = 0;
    
    /**
     * These two modal flags are checked before the menu list; while either is set, only the
     * confirm and back keys act.
     */
    private static boolean showingResult   = false;
    private static boolean showingPrompt   = false;
    
    // Level select menu
    private static int  levelCol      = 0;  // Column
    /**
     * The selected level is levelPage * 4 + levelCol, with four levels per page.
     */
    private static int  levelPage     = 0;
    /**
     * While set, the locked message covers the grid and only confirm clears it.
     */
    private static boolean levelLocked  = false;  
    
    /**
     * The chapter grid uses five entries per row, with index chapterRow * 5 + chapterCol.
     */
    private static int  chapterCol;
    private static int  chapterRow;
    
    // Slot select menu
    private static int  slotX         = 0;  // Current slot
    /**
     * The slot index is slotsPerPage * slotPage + slotY * slotsPerRow + slotX.
     */
    private static int  slotY         = 0;  
    private static int  slotPage      = 0;
    
    private static int  slotsPerRow   = 3;
    /**
     * Twelve slots per page at three per row gives four rows per page.
     */
    private static int  slotsPerPage  = 12;
    
    // Menu background image
    private static Image backgroundImage   = null;
    
    // Pause menu
    private static final String[] pauseMenuLabels   = { "Resume", "Help", "Menu" };
    /**
     * Public and never reset when the pause screen is entered, so the pause cursor stays where it
     * was left.
     */
    public static int    menuSelection  = 0;
    
    /**
     * While set, the pause screen shows the return prompt instead of its list.
     */
    private static boolean quitPromptOpen  = false;
    
    private static String returnMessage     = "Return to main menu";
    
    /**
     * Y of the first menu item; each following item sits 30 lower.
     */
    private static int    menuTop       = 40;
    
    //-----------------------------------------------------
    // PROCEDURES
    //-----------------------------------------------------
    
    /**
     * Load memory for current state
     */
    public static final void runPendingAction() {
        // Handles input for currentState only, which navigateTo keeps equal to the stack top.
        update(GameMenu.currentState);   
    }
    
    /**
     * Renders the menu system user interface
     *
     * @param g the graphics context
     */
    public static final void render(Graphics g) {
        // Draws in a fixed order: clear, then the tile map only when startPressed is false, then
        // the clip to 128 by 160, then the current screen on top.
        GameCanvas.fillBackground(g, 0);
        
        // Apply animation & charmap to items
        Animation.setFrameTable(ActorTable.frameImages);
        
        // Render map
        if (!GameCanvas.startPressed) {
            GameCanvas.tileMap.paint(g, Camera.cameraX, Camera.cameraY);
        }
        
        // Create Clip
        g.setClip(0, 0, 128, 160);
        g.setFont(Fonts.normal);
        renderState(g, stateStack[stackTop]);
    }
    
    /**
     * Navigate between states.
     * @param destIndex Stack's entry associated to
     * the desired state to be shown.
     */
    public static final void navigateTo(int destIndex) {
        boolean found = false;
        
        // Searches from the bottom for an existing entry, and a match truncates the stack there.
        // With [3, 4, 5], navigateTo(4) leaves [3, 4], while navigateTo(10) gives [3, 4, 5, 10].
        // Entries stay distinct, so the 15-slot array fills only after 15 different states.
        for (int i = 0; i <= stackTop; i++){
            if (stateStack[i] != destIndex) {
                continue;
            }
            // Last entry on stack
            found       = true;
            stackTop    = i;
            currentState = stateStack[stackTop];
            if (stackTop > 0){
                
            }
            break;
        }
        if (!found){
            currentState = destIndex;
            
            stateStack[++stackTop] = currentState;
        }
        // onEnter runs for both cases, so returning to a screen also resets its cursor.
        onEnter(currentState);
    }
    
    /**
     * Handle enter state
     * @param destIndex state number
     */
    private static void onEnter(int destIndex) {
        // States 0 and 2 keep their fields; 3, 4, 5 and 10 reset their cursors, and 10 also loads
        // its background image.
        switch (destIndex) {
            case 0 /* GS0 Menu  */:
                break;
            case 2 /* Next    */:
                break;
            case 3 /* Ending  */:
                resetEndMenu();
                break;
            case 4 /* Level   */:
                resetLevelGrid();
                break;
            case 5 /* Chapter */:
                resetChapterGrid();
                break;
            case 10 /* Slot */:
                resetSlots();
                break;
        }
    }
    
    //-----------------------------------------------------
    // On current state operations
    //-----------------------------------------------------
    
    /**
     * Update menu
     * @param destIndex state number 
     */
    private static void update(int destIndex) {
        // A state with no handler here does nothing on input.
        switch (destIndex) {
            case 0 /* Pause   */:
                updatePauseMenu();
                break;
            case 2 /* Next    */:
                updateNextLevel();
                break;
            case 3 /* Ending  */:
                updateEndMenu();
                break;
            case 4 /* Level   */:
                updateLevelGrid();
                break;
            case 5 /* Chapter */:
                updateChapterGrid();
                break;
            case 10 /* Slot */:
                selectSlot();
                break;
        }
        
        // Keys are being used.
        if (KeyInput.hasPressedKey()) {
            // Any pressed key restarts scrolled text from offset 0.
            TextRenderer.scrollOffset = 0;
        }
    }
    
    /**
     * Render menu
     * @param g
     * @param destIndex state number
     */
    private static void renderState(Graphics g, int destIndex) {
        switch (destIndex) {
            case 0 /* Pause   */:
                renderPauseMenu(g);
                return;
            case 2 /* Next    */:
                renderNextLevel(g);
                return;
            case 3 /* Ending  */:
                renderEndMenu(g);
                return;
            case 4 /* Level   */:
                renderLevelGrid(g);
                return;
            case 5 /* Chapter */:
                renderChapterGrid(g);
                return;
            case 10 /* Slot */:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the image is loaded by resetSlots,
                // which onEnter runs when state 10 is entered.
                g.drawImage(backgroundImage, 0, 0, 20);
                return;
        }
    }
    
    //-----------------------------------------------------
    // UTILITIES
    //-----------------------------------------------------
    
    public static final void drawLayoutGroup(Graphics g, int tilegroup) {
        // Draws every item in the layout group, in index order.
        for (int j = 0; j < TextRenderer.layoutData[tilegroup].length; j++) {
            TextRenderer.drawItem(g, tilegroup, j);
        }
    }
    
    /**
     * Draws soft key text.
     *
     * @param g the graphics context
     * @param left String for left softkey
     * @param right String for right softkey
     */
    public static final void drawSoftKeys(Graphics g, String left, String right) {
        int srcColor = 0x00ff00;
        
        // Null or empty labels are skipped. The left label starts 3 from the left edge and the
        // right label ends at 126, both green with their bottom at 157, inside the 128 by 160
        // clip.
        if (left != null && left != "") {
            Collision.drawOutlinedString(g, left, 3, 157, Graphics.BOTTOM | Graphics.LEFT,
                    srcColor, -1);            
        }
        
        if (right != null && right != "") {
            Collision.drawOutlinedString(g, right, 126, 157,
                    Graphics.RIGHT | Graphics.BOTTOM, srcColor, -1);
        }
    }
    
    //-----------------------------------------------------
    // GS2 - Next level
    // Level transition screen
    //-----------------------------------------------------
    private static void updateNextLevel() {
        // Left softkey
        if (KeyInput.isKeyPressed(0x00005000)) {
            // Confirming on the results screen goes to the end menu, state 3.
            GameMenu.navigateTo(3);//endmenu
        }
    }
    
    private static void renderNextLevel(Graphics g) {
        // Data items to render
        drawLayoutGroup(g, 6);
        
        // Results: distance, bonuses and scores
        TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(Hero.totalDistance).append(" ").toString(),
                6, 16, 17, 0, -1, 16);
        TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(Hero.bonusCount).append(" ").toString(),
                6, 17, 17, 0, -1, 17);
        TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(Hero.bonusTotal).append("").toString(),
                6, 31, 17, 0, -1, 31);
        // Score and goal are looked up by GameCanvas.chapter and currentLevel, so both must be in
        // range for these tables.
        TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(GameCanvas.levelScores[GameCanvas.chapter][GameCanvas.currentLevel]).append("").toString(), 6, 32, 17, 0, -1, 32);
        
        TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(GameCanvas.levelGoalScores[GameCanvas.currentLevel]).append("").toString(), 6, 33, 17, 0, -1, 33);
        
        // Display an avatar for each loaded slot
        int i = 0;
        // Only slots not equal to -1 are shown. i counts the shown slots, so their texts and
        // avatars fill items 18 + i and 35 + i without gaps.
        for (int slotIndex = 0; slotIndex < Chaser.loadedSlots.length; slotIndex++) {
            if (Chaser.loadedSlots[slotIndex] != -1) {
                TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(Chaser.loadedSlots[slotIndex]).append("").toString(), 6, 18 + i, 33, 0, -1, 18 + i);
                short[] rect = TextRenderer.getBounds(6, 35 + i);
                
                // The avatar is centred on item 35 + i: x is rect[0] + rect[2] / 2 minus the
                // scroll offset, so a rect at 10 with width 30 gives 25 - offsetX.
                int px = rect[0] + (rect[2] / 2) - TextRenderer.offsetX;
                int py = rect[1] + (rect[3] / 2) - TextRenderer.offsetY;
                
                // Create avatar
                Actor avatar = Actor.createFromLink(1, Camera.targetX << 8, Camera.targetY << 8, false);
                
                // A temporary actor from link 1 supplies only its animation id, and the player
                // takes the slot index as its fourth argument. The actor is despawned again in the
                // same frame, on every frame.
                AnimPlayer player = new AnimPlayer(ActorTable.animations[avatar.animationId],
                        64, 80, slotIndex);
                player.x  = px;
                player.y  = py;
                Animation.setFrameTable(ActorTable.frameImages);
                player.advance();
                player.draw(g);
                
                avatar.despawn(false);
                i++;
            }
        }
        
        // targetEntity and doorSprite are built once and kept in static fields, so later frames
        // reuse them.
        if (GameCanvas.hero.getTableValue(16401) >= 0 && targetEntity == null) {
            targetEntity = Actor.createFromLink(GameCanvas.hero.getTableValue(16401),
                    Camera.targetX << 8, Camera.targetY << 8, false);
        }
        
        if (doorSprite == null && targetEntity != null) {
            
            // Placed at x 134 and y panelY, starting at action 0 if the goal is met and at action
            // 2 otherwise.
            if (Hero.bonusTotal >= GameCanvas.levelGoalScores[GameCanvas.currentLevel]) {
                doorSprite = new AnimPlayer(ActorTable.animations[targetEntity.animationId],
                        134, panelY, 0);
            } else {
                doorSprite = new AnimPlayer(ActorTable.animations[targetEntity.animationId],
                        134, panelY, 2);
            }
        }
        
        Animation.setFrameTable(ActorTable.frameImages);
        
        if (doorSprite != null) {
            doorSprite.draw(g);
            // When an even action reports flag 4, it advances to the next odd one (0 to 1, 2 to
            // 3); odd actions stay as they are.
            if (doorSprite.hasFlag(4)) {
                if (doorSprite.actionId % 2 == 0) {
                    doorSprite.setAction(doorSprite.actionId + 1);
                }
            }
            
            doorSprite.advance();
        }
    }
    
    
    //-----------------------------------------------------
    // GS3 - Ending screen
    // Game Screen
    //-----------------------------------------------------
    
    private static void resetEndMenu() {
        // Only the cursor is reset; the modal flags keep their values.
        endMenuIndex = 0;
    }
    
    private static void updateEndMenu() {
        // Result message shown; dismiss on OK
        if (showingResult) {
            // The result message is dismissed only by confirm, and no other input acts while it is
            // shown.
            if (KeyInput.isKeyPressed(0x00005000)) {
                showingResult = false;
            }
            
            return;
        }
        
        if (showingPrompt) {
            // Left softkey
            if (KeyInput.isKeyPressed(0x00005000)) {
                showingPrompt = false;
                // Confirming the quit prompt leaves through screen 2, while back just closes the
                // prompt.
                GameCanvas.switchScreen(2);
            } else if (KeyInput.isKeyPressed(0x00002000)) {
                showingPrompt = false;
            }
            
            return;
        }
        
        // Down and up clamp the cursor to 0..2 without wrapping, unlike the pause menu.
        if (KeyInput.isKeyPressed(2)) {
            endMenuIndex++;
            
            if (endMenuIndex > endMenuLabels.length - 1) {
                endMenuIndex = endMenuLabels.length - 1;
            }
        } else if (KeyInput.isKeyPressed(1)) {
            endMenuIndex--;
            
            if (endMenuIndex < 0) {
                endMenuIndex = 0;
            }
        } else if (KeyInput.isKeyPressed(0x00005000)) {
            switch (endMenuIndex) {
                case -2:
                    navigateTo(10);//slots
                    
                    break;
                case -1:
                    navigateTo(5);//Chapter
                    break;
                case 0://Next
                    // Go to next level
                    if (GameCanvas.currentLevel + 1 < GameCanvas.levelNames.length && GameCanvas.levelUnlocks[GameCanvas.currentLevel + 1] == 1) {
                        GameCanvas.jumpToLevel(GameCanvas.currentLevel + 1, GameCanvas.levelRanges[GameCanvas.currentLevel + 1][0] * 16
                                + 8, GameCanvas.levelRanges[GameCanvas.currentLevel + 1][1] * 16 + 8, 1, false);
                    } else {
                        showingResult = true;
                    }
                    break;
                case 1://retry
                    // Retry restarts the current level with the same coordinate formula.
                    GameCanvas.jumpToLevel(GameCanvas.currentLevel, GameCanvas.levelRanges[GameCanvas.currentLevel][0] * 16 + 8,
                            GameCanvas.levelRanges[GameCanvas.currentLevel][1] * 16 + 8, 1, false);
                    break;
                case 2:// Return to menu
                    showingPrompt = true;
                    break;
            }
        }
    }
    
    
    private static void renderEndMenu(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        
        // Drawing priority is the quit prompt first, then the result message, then the menu list.
        if (showingPrompt) {
            
            Collision.drawOutlinedString(g, returnMessage, 64, 80, Graphics.BOTTOM | Graphics.HCENTER,
                    0xff0000, -1);
            drawSoftKeys(g, "OK", "Back");
            
            return;
        }
        
        if (showingResult) {
            
            // The message depends on whether a next level exists: if none is left it shows the win
            // text, otherwise the next level was locked.
            if (GameCanvas.currentLevel + 1 >= GameCanvas.levelNames.length) {
                Collision.drawOutlinedString(g, "You win all of the levels", 64, 80, Graphics.BOTTOM | Graphics.HCENTER,
                        0xff0000, -1);
                drawSoftKeys(g, "OK", null);
            } else {
                Collision.drawOutlinedString(g, "You lose!", 64, 80, Graphics.BOTTOM | Graphics.HCENTER,
                        0xff0000, -1);
                drawSoftKeys(g, "OK", null);
            }
            
            return;
        }
        
        // Items are drawn at y 40, 70 and 100, the selected one in red and the rest in green.
        for (int i = 0; i < endMenuLabels.length; i++) {
            if (endMenuIndex == i) {
                Collision.drawOutlinedString(g, endMenuLabels[i], 64, menuTop + (i * 30), Graphics.BOTTOM | Graphics.HCENTER,
                        0xff0000, 0xffffff);
            } else {
                Collision.drawOutlinedString(g, endMenuLabels[i], 64, menuTop + (i * 30), Graphics.BOTTOM | Graphics.HCENTER,
                        0x00ff00, 0xffffff);
            }
        }
        
        drawSoftKeys(g, "OK", null);
    }
    
    
    //-----------------------------------------------------
    // GS4 - Level select
    // Game Screen
    //-----------------------------------------------------
    private static void resetLevelGrid() {
        // Only the cursor is reset; levelLocked keeps its value.
        levelCol      = 0;
        levelPage     = 0;
    }
    
    private static void updateLevelGrid() {
        if (levelLocked) {
            
            if (KeyInput.isKeyPressed(0x00005000)) {
                levelLocked = false;
            }
            
            return;
        }
        
        if (KeyInput.isKeyPressed(2)) {
            // Right moves only while the index is below the last level, and column 4 rolls over to
            // column 0 of the next page. With 6 levels, page 1 column 1 (index 5) stops there.
            if (levelPage * 4 + levelCol < GameCanvas.levelNames.length - 1) {
                levelCol++;
                
                if (levelCol >= 4) {
                    levelCol = 0;
                    levelPage++;
                }
            }
        } else if (KeyInput.isKeyPressed(1)) {
            // Left from column 0 goes to column 3 of the previous page, or stays at 0 on page 0.
            levelCol--;
            
            if (levelCol < 0) {
                if (levelPage > 0) {
                    levelPage--;
                    levelCol = 3;
                } else {
                    levelCol = 0;
                }
            }
        } else if (KeyInput.isKeyPressed(0x00002000)) {
            // Not opened from the main menu
            if (!GameCanvas.startPressed) {
                GameMenu.navigateTo(3);//endmenu
            } else {
                GameCanvas.switchScreen(2);//NextMenu
            }
        } else if (KeyInput.isKeyPressed(0x00005000)) {
            // Selecting needs an index inside levelNames and an unlock flag of 1; any other choice
            // opens the locked message.
            if (levelCol + levelPage * 4 < GameCanvas.levelNames.length && GameCanvas.levelUnlocks[levelCol + levelPage * 4] == 1) {
                if (GameCanvas.startPressed) {
                    // From the start screen, progress is zeroed and the save key CL_GAME_RL is
                    // written as 1 before the level loads.
                    GameCanvas.loadProgress        = 0;
                    
                    // Activate reload on entry
                    Storage.saveGame("CL_GAME_RL", 1);
                    
                    GameCanvas.loadLevelAt(levelCol + levelPage * 4);
                    
                } else {
                    // Start level
                    GameCanvas.jumpToLevel(levelCol + levelPage * 4, GameCanvas.levelRanges[levelCol + levelPage * 4][0] * 16 + 8,
                            GameCanvas.levelRanges[levelCol + levelPage * 4][1] * 16 + 8, 1, false);
                }
            } else {
                levelLocked = true;
            }
        }
    }
    
    private static void renderLevelGrid(Graphics g) {
        // Background
        drawLayoutGroup(g, 4);
        
        // The cursor highlight is item 11 + levelCol of group 4.
        TextRenderer.drawAnimatedItem(g, 4, 11 + levelCol, null);
        
        // Display all levels
        for (int colIndx = 0; colIndx < 4; colIndx++) {
            if (colIndx + levelPage * 4 < GameCanvas.levelNames.length) {
                // Names fill items 16 to 19 for the current page; slots past the last level stay
                // empty.
                TextRenderer.drawItemTextScrolled(g, GameCanvas.levelNames[colIndx + levelPage * 4], 4, 16 + colIndx, 17, 0, -1, 16 + colIndx);
            }
        }
        
        // The goal text uses the same level index, so levelGoals must be at least as long as
        // levelNames.
        TextRenderer.drawItemTextScrolled(g, GameCanvas.levelGoals[levelCol + levelPage * 4], 4, 20, 17, 0, -1, 20);
        
        // Scroll indicator for the selected level
        short[] rect = TextRenderer.getBounds(4, 21);
        
        g.setColor(255, 0, 0);
        // The red bar inside item 21 sits at rect[1] + index * rect[3] / levelNames.length. Index
        // 3 of 8 in a 40-high rect gives 15 below the top; an empty levelNames would divide by
        // zero.
        g.fillRect(rect[0] - TextRenderer.offsetX, rect[1] + (((levelPage * 4) + levelCol) * rect[3]) / GameCanvas.levelNames.length - TextRenderer.offsetY, rect[2],
                4);
        
        if (levelLocked) {
            // The locked overlay is drawn last, over the grid.
            drawLayoutGroup(g, 8);
            TextRenderer.drawItemTextScrolled(g, "This level is locked!", 8, 3, 17, 0, -1, 3);
        }
    }
    
    
    //-----------------------------------------------------
    // GS5 - Chapter select
    // Game Screen
    //-----------------------------------------------------
    private static void resetChapterGrid() {
        chapterCol      = 0;
        chapterRow      = 0;
    }
    
    private static void updateChapterGrid() {
        if (KeyInput.isKeyPressed(2)) {
            // Rows of five are bounded by levelNames length, and this screen handles no confirm
            // key.
            if (chapterRow * 5 + chapterCol < GameCanvas.levelNames.length - 1) {
                chapterCol++;
                
                if (chapterCol >= 5) {
                    chapterCol = 0;
                    chapterRow++;
                }
            }
        } else if (KeyInput.isKeyPressed(1)) {
            // Left from column 0 goes to column 4 of the previous row, or stays at 0 on row 0.
            chapterCol--;
            
            if (chapterCol < 0) {
                if (chapterRow > 0) {
                    chapterRow--;
                    chapterCol = 4;
                } else {
                    chapterCol = 0;
                }
            }
        } else if (KeyInput.isKeyPressed(0x00002000)) {
            // Not opened from the main menu
            if (!GameCanvas.startPressed) {
                GameMenu.navigateTo(3);//endmenu
            } else {
                GameCanvas.switchScreen(2);//NextMenu
            }
        }
    }
    
    private static void renderChapterGrid(Graphics g) {
        // Background
        drawLayoutGroup(g, 5);
        
        // The cursor is item 20 + chapterCol, names fill items 9 to 13, and scores from
        // levelScores[chapter] fill items 15 to 19.
        TextRenderer.drawAnimatedItem(g, 5, 20 + chapterCol, null);
        
        // Display all levels
        for (int colIndx = 0; colIndx < 5; colIndx++) {
            if (colIndx + chapterRow * 5 < GameCanvas.levelNames.length) {
                TextRenderer.drawItemTextScrolled(g, GameCanvas.levelNames[colIndx + chapterRow * 5], 5, 9 + colIndx, 17, 0, -1, 9 + colIndx);
                // Chapter scores
                TextRenderer.drawItemTextScrolled(g, new StringBuffer().append(GameCanvas.levelScores[GameCanvas.chapter][colIndx + chapterRow * 5]).append("").toString(),
                        5, 15 + colIndx, 17, 0, -1, 15 + colIndx);
            }
        }
        
        // Scroll indicator for the selected level
        short[] rect = TextRenderer.getBounds(5, 25);
        
        g.setColor(255, 0, 0);
        
        // Same bar formula as the level grid, drawn inside item 25.
        g.fillRect(rect[0] - TextRenderer.offsetX, rect[1] + ((((chapterRow * 5) + chapterCol) * rect[3]) / GameCanvas.levelNames.length) - TextRenderer.offsetY, rect[2],
                4);
    }
    
    
    //-----------------------------------------------------
    // GS10 - Slot select
    // Game Screen
    //-----------------------------------------------------
    private static void resetSlots() {
        slotX         = 0;
        slotY         = 0;
        slotPage      = 0;

        // Load image when necessary
        if (backgroundImage == null) {
            // The image is loaded once and kept for later visits.
            backgroundImage = Collision.loadImage("gksz");
        }
    }
    
    private static void selectSlot() {
        
        // Only confirm is handled. The index is slotsPerPage * slotPage + slotY * slotsPerRow +
        // slotX, so page 1, row 2, column 1 gives 12 + 6 + 1 = 19, and it must be a valid,
        // unlocked level.
        if (KeyInput.isKeyPressed(0x00005000) && slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX < GameCanvas.levelNames.length
                && GameCanvas.levelUnlocks[slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX] == 1)
        {
            // Starts the level the same way as the level grid: from the start screen through
            // loadLevelAt, otherwise through jumpToLevel.
            if (GameCanvas.startPressed) {
                GameCanvas.loadProgress        = 0;
                
                // Activate reload on entry
                Storage.saveGame("CL_GAME_RL", 1);
                
                GameCanvas.loadLevelAt(slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX);
            } else {
                // Start level
                GameCanvas.jumpToLevel(slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX,
                        GameCanvas.levelRanges[slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX][0] * 16 + 8,
                        GameCanvas.levelRanges[slotsPerPage * slotPage + (slotY * slotsPerRow) + slotX][1] * 16 + 8, 1, false);
            }
        }
    }
    
    //-----------------------------------------------------
    // GS0 - Pause menu
    // Game Screen
    //-----------------------------------------------------
    private static void updatePauseMenu() {
        // Up and down wrap around the three pause items.
        if (KeyInput.isKeyPressed(1)) {
            menuSelection--;
            if (menuSelection < 0){
                
                menuSelection = pauseMenuLabels.length - 1;
            }
        } else if (KeyInput.isKeyPressed(2)) {
            menuSelection++;
            if (menuSelection > pauseMenuLabels.length - 1){
                
                menuSelection = 0;
            }
        } else if (KeyInput.isKeyPressed(0x00005000)) {
            
            // With the quit prompt open, confirm releases the level and goes to screen 2.
            // Otherwise confirm acts on the selection, with Resume leaving through screen 4 and
            // Help through screen 9.
            if (quitPromptOpen){
                
                quitPromptOpen = false;
                
                GameCanvas.releaseLevel(true);
                
                GameCanvas.switchScreen(2);
                
                return;
            }
            
            switch (menuSelection) {
                case 0://Continue
                    GameCanvas.switchScreen(4);
                    break;
                case 1://Help
                    GameCanvas.switchScreen(9);
                    break;
                case 2:// Return to menu
                    quitPromptOpen = true;
                    
                    break;
            }
        } else if (KeyInput.isKeyPressed(0x00002000)) {
            // Back closes the prompt first if it is open; otherwise it resumes through screen 4.
            if (quitPromptOpen) {
                quitPromptOpen = false;
                return;
            }
    
            GameCanvas.switchScreen(4);
        }
    }
    
    /**
     * Renders the pause menu user interface
     *
     * @param g the graphics context
     */
    private static void renderPauseMenu(Graphics g) {
        GameCanvas.fillBackground(g, 0);
        
        // The quit prompt replaces the list along with its own soft keys.
        if (quitPromptOpen) {
            Collision.drawOutlinedString(g, returnMessage, 64, 80, Graphics.BOTTOM | Graphics.HCENTER,
                    0xff0000, -1);
            drawSoftKeys(g, "OK", "Back");
            
            return;
        }
        
        for (int i = 0; i < pauseMenuLabels.length; i++) {
            if (menuSelection == i) {
                Collision.drawOutlinedString(g, pauseMenuLabels[i], 64, menuTop + (i * 30), Graphics.BOTTOM | Graphics.HCENTER,
                        0xff0000, 0xffffff);
            } else {
                Collision.drawOutlinedString(g, pauseMenuLabels[i], 64, menuTop + (i * 30), Graphics.BOTTOM | Graphics.HCENTER,
                        0x00ff00, 0xffffff);
            }
        }
        
        drawSoftKeys(g, "OK", "Back");
    }
}
