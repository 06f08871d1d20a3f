/*
 * Runs the whole game as one full-screen MIDP canvas whose state is entirely static and shared by
 * every screen. A thread started in the constructor wakes every 50 ms, polls keys and repaints,
 * and paint calls the update and then the draw routine for the current screenId, drawing only when
 * the update did not switch screens. switchScreen is the one place screens change: it runs
 * teardown for the old id before setup for the new one. Level loading runs on a second thread that
 * counts loadStage up to 100 while the loading screen counts its own progress, after which
 * finishLevel resets actors and places the hero according to loadMode. Actors live in 80 slots
 * threaded into an active list and a free list through index arrays, and updateActors switches
 * them on or off each frame by comparing map-cell bitmasks and rectangles with the camera view.
 */
package unnamed;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Everything is static so helpers and other classes reach shared state without the instance; the
 * instance field is used here only by pointerDragged to route synthetic presses through
 * keyPressed.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Hero hero; //主角
    /**
     * Ids handled in paint: 0 logo, 2 title, 3 loading, 4 play, 7 pause menu, 8 quit prompt, 9
     * help, 10 about, 14 quest, 15 dialog, 16 script, 17 camera move, 18 choice, 19 group run, 20
     * game menu, 21 options, 22 sound prompt, 23 die, 24 idle, 30 buy, 31 demo, 33 rebirth prompt.
     */
    public static int screenId; //当前屏幕
    /**
     * Set by switchScreen just before each change, so it holds only one step of history; the back
     * keys on help, about, options and the quit prompt all return to it.
     */
    public static int previousScreenId; //先前屏幕
    /**
     * Replaced at the start of every paint; initTextDialog reads its font, so the choice dialog
     * can only be opened after at least one paint has run.
     */
    public static Graphics currentGraphics; //当前绘图对象
    public static boolean ready = false;
    /**
     * switchScreen zeroes it on every change; only the logo screen counts with it.
     */
    public static int screenFrame; //屏幕帧数
    public static RegionDrawer regionDrawer = RegionDrawer.getInstance(); //范围绘图对象
    public static ActorTable actorTable = ActorTable.getInstance(); //角色表格管理类对象
    /**
     * Created at load stage 15 from the loaded LevelMap; releaseLevel tests it for null before
     * releasing the map, which covers the first load.
     */
    public static MapRenderer tileMap; //地图显示对象
    public static GameCanvas instance; //实例
    //关卡时间=========
    public static int elapsedTime = 0;
    public static boolean showTimer = false; //是否显示时间
    public static boolean timerStopped = false; //时间是否停止
    //游戏开始界面=========
    private static Image currentImage; //当前显示的图象
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    /**
     * Sampled from Storage when the title screen opens; decides whether Play shows the delete
     * warning first.
     */
    private static boolean hasSaveData = false; //是否有保存数据
    //游戏开始信息=========
    public static String[] menuItems = {"Play", "Resume", null, null, "Help", "About", "Quit"};
    /**
     * Positions 0, 1 and 2 map to resume, help (screen 9) and options (screen 21) in
     * updatePauseMenu.
     */
    public static final String[] pauseMenuItems = {"Resume", "Help", "Options"};
    public static int menuIndex; //标题选择编号
    /**
     * Title-screen modal flags, checked by handleMenuSelection in the order resetPending,
     * showingNoData, showingDeletePrompt, so a pending reset wins over any message box.
     */
    private static boolean showingNoData; //选择继续却没有存档的标记
    private static String noDataText = "No game data";
    private static boolean showingDeletePrompt; //提示是否删除存档
    private static String deleteWarningText = "New game will delete your game data";
    /**
     * Set one frame ahead of starting a new game; the next title update sees it, resets progress
     * and loads level 0.
     */
    private static boolean resetPending = false; //创建新存档的标记
    //功能变量
    public static boolean startPressed = false;
    /**
     * Written by the loading thread in loadStep and read by the paint thread; loading completes
     * only when this and loadProgress both reach 100.
     */
    private static int loadStage; //加载阶段
    /**
     * Raised by one per frame on the paint thread and capped at 100, so the loading screen stays
     * up for at least 100 frames, about 5 s at 50 ms each.
     */
    static int loadProgress; //加载进度量
    //摄影机变量
    public static int cameraSpeed = 1280; //镜头移动速度
    public static int cameraStepX; //镜头 X 轴方向位移大小
    public static int cameraStepY; //镜头 Y 轴方向位移大小
    public static int targetX; //镜头 X 轴到达目标
    public static int targetY; //镜头 Y 轴到达目标
    /**
     * Screen-centre position in world space, stored as pixels << 8 so fractional per-frame steps
     * accumulate without loss.
     */
    public static int cameraFixedX; //镜头当前 X
    public static int cameraFixedY; //镜头当前 Y
    /**
     * Frames left in the scripted camera pan; at zero updateCameraMove hands over to the script
     * screen.
     */
    public static int cameraSteps; //移动次数
    //关卡信息
    public static byte loadMode; //载入模式
    /**
     * Activated first by resetLevel; because clearActorLists leaves slot 0 at the free head, this
     * id lands in slot 0, where resetActors stored the hero object.
     */
    private static int heroActorId = 0;
    public static boolean hideHud = false; //是否隐藏HUD
    private static Image levelImage; //关卡开始图片
    public static String[] helpLines; //帮助文本内容
    /**
     * Recomputed by drawHelpPage from the wrapped text, so updateHelpScreen pages against the
     * count from the previous draw.
     */
    private static int helpPageCount; //帮助文本总页数
    public static int helpPage = 0; //帮助文本页数
    private static int menuX;
    private static int menuY;
    private static Image dieImage = null;
    public static Image soundImage;
    public static Image yesImage;
    public static Image noImage;
    private static Image tishiImage = null;
    private static boolean startPrompt = false;
    public static boolean confirmed = false;
    //会话变量
    public static short dialogType; //对话框类型
    public static short dialogId;
    /**
     * Value 1 moves the portrait to x 96, mirrors it and adds the bobbing icon in the corner.
     */
    public static short dialogFlag;
    public static short dialogPortraitId;
    /**
     * Index into ScriptState.dialogTexts and dialogTextSigns for the current line of dialog.
     */
    public static short dialogIndex;
    public static Actor dialogActor;
    private static String dialogText;
    private static short[] dialogSigns;
    /**
     * The text colour a page starts with; on a page turn it takes the colour left in
     * dialogPrevColor so a style change carries across the break.
     */
    private static int dialogColor;
    private static int dialogPrevColor;
    /**
     * dialogStart and dialogEnd bound the characters of the page being drawn; the draw pass lowers
     * dialogEnd when the line limit is hit, and the next page starts there.
     */
    private static int dialogStart;
    private static int dialogEnd;
    /**
     * Layout {0, x, y, width, height}, the same as choiceBox and the quest boxes; index 0 is not
     * read by the drawing code in this class.
     */
    private static int[] dialogBox;
    public static int[] choiceBox;
    /**
     * Frames since the last confirm press, used by dialog type 2 to press confirm itself.
     */
    private static int typeTimer; //自动翻页计时
    public static int choiceMark;
    public static int choiceIndex; //选择编号
    private static String[] choices;
    private static String choiceText;
    /**
     * Row into ActorTable's choice tables; the chosen index is written back to
     * ActorTable.choiceResults at this row.
     */
    public static byte choiceSet;
    private static short[] choiceSigns;
    /**
     * After setChoiceRange, choiceStart holds the number of visible rows (2 or 3) and choiceEnd
     * the number of options.
     */
    private static byte choiceStart;
    private static byte choiceEnd;
    /**
     * Index of the option drawn in the top visible row.
     */
    public static byte choiceScroll; //滚动编号
    public static AnimPlayer dialogPortrait; //对话头象
    /**
     * When set, both key callbacks drop their events.
     */
    public static boolean exiting;
    /**
     * Clearing it ends the run loop, which then calls exitGame; paint also stops drawing.
     */
    public static boolean running = true; //是否运行中
    //角色列表管理===========
    private static int[] levelAnimIds; //关卡所需动画编号列表
    /**
     * Animation ids of the previous level, looked up and released at load stage 1.
     */
    private static int[] loadedAnimIds;
    /**
     * -1 means no level was loaded before, so load stage 1 skips releasing animations.
     */
    public static int previousLevel = -1;
    public static int currentLevel = 0; //当前关卡编号
    /**
     * Next links for two doubly linked lists threaded through the 80 slots, the active list from
     * activeHead and the free list from freeHead; -1 ends a list, and every slot sits in one of
     * the two.
     */
    public static int[] actorNextIndex;
    public static int[] actorPrevIndex;
    public static int activeHead; //_active_actor_head
    public static int freeHead; //_zombi_head
    /**
     * Scratch next-links rebuilt by drawActors each frame to hold the active actors sorted by
     * motionIndex.
     */
    public static int[] drawOrder; //画图顺序
    /**
     * Shared walk cursor for stepAllActors, updateActors and drawActors; each reads the next slot
     * before working on the current one, so a slot may leave the list mid-walk without breaking
     * the loop.
     */
    public static int nextActive; //_actor_active_next
    /**
     * Maps an actor table id to its slot, or -1 when inactive; rebuilt for each level by
     * resetLevel and dropped by releaseLevel.
     */
    public static short[] actorSlotOf;
    /**
     * Per table id, the map-cell bitmask of the actor's stored bounds from cellMaskOf, compared
     * against the camera's mask each frame in updateActors.
     */
    public static long[] actorMask;
    /**
     * Slot 0 holds the hero after resetActors; other slots are refilled by createActorShell on
     * activation.
     */
    public static Actor[] actorSlots = new Actor[80];
    /**
     * Class used by createActorShell when an actor is activated with a negative id; set by
     * setActorClass and cleared back to -1 after each shell is built.
     */
    public static int pendingClassId; //等待创建类标识 ( - 1为无效值)
    public static boolean fadeActive; //关卡名显示标志
    public static int fadeTicks;
    public static int fadeState; //渐进状态(0 上升,1 维持,2 下降)
    public static int fadeHold;
    public static int resetFlag;
    public static int[][] levelScores;
    public static int[] levelUnlocks;
    /**
     * One score per level, indexed by currentLevel in the loading hint and the HUD; its 14 entries
     * line up with levelNames.
     */
    public static int[] levelGoalScores; //关卡目标分数
    public static int[][] levelRanges;
    //关卡列表
    public static String[] levelNames;
    /**
     * Prefix of the loading-screen hint for each level, placed before the goal score.
     */
    public static String[] levelGoals;

    /**
     * Passed to tileMap.scrollTo and cleared after the first scroll, so only the first scroll
     * after a level reset sees true.
     */
    public static boolean firstRun;
    //数据表变量====================
    public static int activeGroupIndex;
    /**
     * -1 until the first advanceActorRun call rebuilds the group, then counts run steps up to the
     * group's length.
     */
    public static int activeRunIndex;
    /**
     * Finer counter under activeRunIndex; slow mode lets the run index rise only on every third
     * sub-step.
     */
    public static int activeSubIndex;
    /**
     * Table id of the actor despawned when a group run ends.
     */
    public static int scriptOwnerId;
    /**
     * Actor the camera follows during a group run; its table value under key 16399 picks how the
     * camera moves.
     */
    public static Actor focusActor; //摄影机看的角色
    /**
     * Spawn point and facing stored by jumpToLevel for finishLevel's loadMode 2 branch.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnFacing;
    /**
     * Chooses whether finishLevel after a level jump goes to the script screen (16) or the play
     * screen (4).
     */
    public static boolean resumeScript;
    /**
     * Keys are decimal strings of packSaveKey values; values are short arrays laid out by
     * Actor.defaultFrameData, persisting actor state across level changes.
     */
    public static Hashtable savedRecords;
    public static Image[] hudImages;
    public static Image[] numImages;
    private static Image smallNumImage;
    private static Image gImage;
    private static Image kuangImage;
    private static Image pauseIcon;
    private static Image mbImage;
    /**
     * Set by hideNotify; while set, paint shows only the pause image until 8192 is pressed.
     */
    public static boolean paused;
    public static Image pauseImage;
    /**
     * Anchor of the current drag; -1 in both means no anchor has been taken yet.
     */
    private static int pointerX;
    private static int pointerY;
    public static String[] helpAboutLines;
    public static String[] aboutLines;
    public static String helpAboutPath;
    //任务*************************************************
    public static int chapterNumber;
    public static Chapter currentQuest;
    /**
     * questOffset is the first quest shown in the list and questSub the highlighted row 0 to 2, so
     * the selected quest is questIds[questOffset + questSub].
     */
    public static int questOffset;
    public static int questSub;
    /**
     * Quest-screen modes; updateQuestScreen tests them in the order reward text, submitted,
     * awarded, accepted, finished, prompt, and acts only on the first one set.
     */
    public static boolean questPrompt;
    public static int questChoice;
    public static boolean questAccepted;
    public static boolean questFinished;
    public static boolean questRewardShown;
    public static boolean questSubmitted;
    public static boolean questAwarded;
    public static int[] questPromptBox;
    public static int[] questInfoBox;
    public static int[] questListBox;
    /**
     * Vertical offset of the quest description; starts at the info box height so the text scrolls
     * up from below, falling by 2 each frame.
     */
    public static int questScroll;
    public static String acceptQuestText;
    private static Font aboutFont;
    /**
     * Cleared by readSwitchFile when the switch file's first byte is 57; while set, Play does
     * nothing if hasEmulator reports true.
     */
    public static boolean checkEmulator;
    public static String[] buyMenuItems;
    public static int buyMenuIndex;
    public static int[][] demoData = new int[1][1];
    public static int[] buyFlags = new int[4];
    public static int chapter;
    public static boolean fastLoad;

    static {
        actorNextIndex = new int[80];
        actorPrevIndex = new int[80];
        drawOrder = new int[80];
        MapRenderer.initBuffer();
        pendingClassId = -1;
        resetFlag = 0;
        levelScores = new int[][]{
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        };
        levelUnlocks = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelGoalScores = new int[]{3000, 4000, 5000, 6000, 7000, 8000, 10000, 10000, 10000, 18000, 30000, 10000, 11000, 12000};
        levelRanges = new int[][]{{2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}, {2, 29}};
        levelNames = new String[]{
                "First Attqact",
                "Hit the Birds",
                "Lightning",
                "Helicopters",
                "The Balloon",
                "Whirl Wind",
                "Fire Balloons",
                "Free Bird",
                "Need Support",
                "Break Out",
                "Check Flight",
                "Further Step",
                "Star Sky",
                "Final Mission"
        };
        levelGoals = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        firstRun = true;
        savedRecords = new Hashtable();
        smallNumImage = null;
        gImage = null;
        kuangImage = null;
        pauseIcon = null;
        mbImage = null;
        paused = false;
        pauseImage = null;
        pointerX = -1;
        pointerY = -1;
        helpAboutPath = "/bin/help_about.bin";
        // x -11 with width 150 runs 11 pixels past each side of the 128-pixel screen.
        questPromptBox = new int[]{0, -11, 45, 150, 70};
        questInfoBox = new int[]{0, 4, 116, 120, 40};
        // Width of 12 characters centred in 128 pixels: if Fonts.charWidth were 8, x = (128 - 96)
        // / 2 = 16 and width = 128 - 32 = 96; height is three lines plus 8 but at least 32,
        // centred on y 80.
        questListBox = new int[]{0, (128 - 12 * Fonts.charWidth) / 2, 80 - Math.max(Fonts.lineHeight * 3 + 8, 32) / 2, 128 - (128 - 12 * Fonts.charWidth), Math.max(Fonts.lineHeight * 3 + 8, 32)};
        acceptQuestText = "Will you accept the quest?";
        checkEmulator = true;
        buyMenuItems = new String[]{"Buy Money", "Blessing Suit", "Buy Level", "Double EXP"};
        buyMenuIndex = 0;
    }

    //构建器
    public GameCanvas() {
        // Order matters here: actor data loads before switchScreen(0), and the loop thread starts
        // before readHelpAboutFile, whose arrays are read only when help or about is opened.
        setFullScreenMode(true);
        actorTable.loadActors(); //载入所有角色
        // screenId is still 0, so switchScreen first runs clearLogoScreen, which reads the switch
        // file, and then initLogoScreen loads the logos.
        switchScreen(0); //进入游戏开始屏幕
        ScriptState.init();
        actorTable.loadData();
        actorTable.loadTexts();
        new TextRenderer();
        AttrTable.init();
        instance = this;
        new Thread(this).start(); //开始执行 run()
        readHelpAboutFile();
    }

    //屏幕切换
    public static final void switchScreen(int nextScreen) {
        // Captured before screenId changes, so the teardown below still sees the outgoing id
        // through screenId.
        previousScreenId = screenId;
        screenFrame = 0;
        switch (previousScreenId) { //清出数据
            case 0:
                clearLogoScreen();
                break;
            case 2:
                clearTitleScreen();
                break;
            case 3:
                clearLoadingScreen();
                break;
            case 7:
                closePauseMenu();
                break;
            case 10:
                clearHelpText();
                break;
            case 14:
                closeQuestMenu();
                break;
            case 15:
                clearDialogStateData();
                break;
            case 16:
                clearScriptScreen();
                break;
            case 18:
                clearTextDialog();
                break;
            case 20:
            case 24:
                runGc();
                break;
            case 33:
                resetAnimSelection();
                break;
        }
        // screenId changes only after teardown, and setup runs against the new id.
        screenId = nextScreen;
        switch (nextScreen) { //初始化
            case 0:
                initLogoScreen();
                break;
            case 2:
                initTitleScreen();
                break;
            case 3:
                initLoadingScreen();
                break;
            case 4:
                initPlayScreen();
                break;
            case 7:
                initPauseMenu();
                break;
            case 9:
                initHelpScreen();
                break;
            case 10:
                loadAboutText();
                break;
            case 14:
                openQuestMenu();
                break;
            case 15:
                initDialogContent();
                break;
            case 17:
                initCameraMove();
                break;
            case 18:
                initTextDialog();
                break;
            case 33:
                resetLevelData();
                break;
        }
        // Makes the map repaint in full after any screen change.
        MapRenderer.dirty = true;
    }

    //启动Logo初始化
    private static void initLogoScreen() {
        logoImage1 = Collision.loadImage("logo_1");
        logoImage2 = Collision.loadImage("logo_2");
        logoImage3 = Collision.loadImage("logo_3");
        // The first logo is shown from the first frame; updateLogoScreen then picks by frame
        // count.
        currentImage = logoImage1;
    }

    //清出启动Logo画面
    private static void clearLogoScreen() {
        // Reads the switch file each time the logo screen is left, including the constructor's
        // first switch.
        readSwitchFile();
        logoImage3 = (logoImage1 = (logoImage2 = null));
        currentImage = null;
    }

    //执行启动Logo画面
    private static void updateLogoScreen() {
        // Each logo gets 20 frames, one second at 50 ms. A logo that failed to load is skipped
        // because the next range's check takes over early; after frame 60 the title screen opens.
        screenFrame++;
        if(screenFrame<20&&logoImage1!=null){
            currentImage= logoImage1;
        }else if(screenFrame<40&&logoImage2!=null){
            currentImage= logoImage2;
        }else if(screenFrame<60&&logoImage3!=null){
            currentImage= logoImage3;
        }
        else{
            switchScreen(2);
            // initTitleScreen has already chosen the index; this repeats the choice of Play when
            // no save exists.
            if(!Storage.hasSavedGame()) menuIndex=0;
        }
    }

    //画启动Logo
    private static void drawLogo(Graphics graphics) {
        // 16777215 is 0xFFFFFF; anchor 3 is HCENTER|VCENTER, so the logo is centred on the 128x160
        // screen.
        fillBackground(graphics, 16777215);
        if (currentImage != null) graphics.drawImage(currentImage, 64, 80, 3);
    }

    //游戏主画面初始化
    private static void initTitleScreen() {
        hasSaveData = Storage.hasSavedGame();
        elapsedTime = 0;
        timerStopped = false;
        showTimer = false;
        helpLines = null;
        resetPending = false;
        currentImage = Collision.loadImage("fengmian");
        // Resume (index 1) is preselected when a save exists, otherwise Play (index 0).
        menuIndex = hasSaveData?1:0;
    }
    private static void clearTitleScreen() {
        elapsedTime=0;
        currentImage= null;
    }
    //游戏主画面
    private static void updateMenuScreen() {
        elapsedTime++;
        // A handled selection or an open message box consumes the frame, so arrow keys do nothing
        // on that frame.
        if(handleMenuSelection(menuIndex)==true){
            return;
        }
        if(menuIndex!=nextValidIndex(menuItems,menuIndex)) menuIndex=nextValidIndex(menuItems,menuIndex);
    }
    private static void drawMenuScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(currentImage, 64, 80, 3);
        graphics.setFont(Fonts.normal);
        Collision.drawOutlinedString(graphics, "<<", 24, 148, 40, 16777215, 0);
        Collision.drawOutlinedString(graphics, " >>", 104, 148, 36, 16777215, 0);
        Collision.drawOutlinedString(graphics, menuItems[menuIndex], 64, 148, 33, 16777215, 0);
        // Both message boxes are drawn over the menu; handleMenuSelection decides which one takes
        // input.
        if (showingNoData) Collision.drawMessageBox(graphics, noDataText, null, null, 13686171, 0);
        if(showingDeletePrompt) Collision.drawMessageBox(graphics, deleteWarningText, "OK", "Back", 13686171, 0);

    }
    //下一个可用选项
    public static final int nextValidIndex(String[] items, int index) {
        if(KeyInput.isKeyPressed(10)) {
            index++;
            index %= items.length;
            while (items[index] == null) {
                index++;
                index %= items.length;
            }
        }else if(KeyInput.isKeyPressed(5)){
            // Adding the length before subtracting keeps the remainder non-negative when index is
            // 0: 0 + 7 - 1 = 6.
            index+=items.length;
            index--;
            index%=items.length;
            while (items[index] == null) {
                index--;
                index%=items.length;
            }
        }
        return index;
    }
    //处理主菜单选择
    public static final boolean handleMenuSelection(int selected) {
        // resetPending was set on an earlier frame, after the fade began or the delete was
        // confirmed, so the new game starts one frame later at level 0 with fresh progress.
        if (resetPending) {
            //新游戏
            resetProgress();
            loadMode = 0;
            loadLevelAt(0);
            resetPending = false;
            return true;
        }
        if (showingNoData) {
            // Any key dismisses the no-data message.
            if (KeyInput.hasPressedKey()) showingNoData = false;
            return true;
        }
        if (showingDeletePrompt) {
            //删除数据提示
            if (KeyInput.isKeyPressed(20480)) {
                try {
                    // Removes the two record stores that saveProgress writes; a failure here is
                    // ignored, so the new game still starts.
                    RecordStore.deleteRecordStore("CL_GAME_TL");
                    RecordStore.deleteRecordStore("CL_GAME_RL");
                } catch (Exception e) {
                }
                showingDeletePrompt = false;
                resetPending = true;
                elapsedTime = 0;
            } else if (KeyInput.isKeyPressed(8192)) {
                showingDeletePrompt = false;
            }
            return true;
        }
        if (KeyInput.isKeyPressed(20480)) {
            switch (selected) {
                case 0:
                	// With the check on and an emulator detected, Play does nothing but still
                	// consumes the key.
                	if (isNotEmulator()) {
                		if (hasSaveData) {
                			showingDeletePrompt=true;
                		} else {
                			elapsedTime=0;
                            resetPending=true;
                            EffectManager.startFade((byte)1, 0, 1000);
                        }
                    }
                    return true;
                case 1:
                    // The second store loads only after the first succeeds; the level then opens
                    // with loadMode 0 at the currentLevel that Storage.loadGame left.
                    if (Storage.loadGame("CL_GAME_TL", 1)) {
                        Storage.loadGame("CL_GAME_RL", 1);
                        loadMode = 0;
                        loadLevelAt(currentLevel);
                    } else showingNoData=true;
                    return true;
                case 2:
                    startPressed = true;
                    switchScreen(20);
                    GameMenu.navigateTo(5);
                    break;
                case 3:
                    switchScreen(21);
                    break;
                case 4:
                	switchScreen(9);
                    break;
                case 5:
                	 switchScreen(10);
                    break;
                case 6:
                	 switchScreen(8);
                    break;
            }
            return true;
        }
        return false;
    }

    //"是否退出"画面
    private static void updateCancelScreen() {
        // Quitting from the pause menu releases level data first; clearing running makes the loop
        // thread leave and call exitGame.
        if (KeyInput.isKeyPressed(20480)) {
            if (previousScreenId == 7) {
                releaseLevel(true); //释放内存
            }
            running=false;
        }else if (KeyInput.isKeyPressed(8192)) {
            // Back returns to whatever screen opened the prompt.
            switchScreen(previousScreenId);
        }
    }
    private static void drawCancelScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setClip(0, 0, 128, 160);
        Collision.drawOutlinedString(graphics, "Are you sure to quit?", 64, 80, 33, 16764023, -1);
        drawSoftKeys(graphics, "OK", "Back", 16764023, 0);
    }

    //画软键
    public static final void drawSoftKeys(Graphics graphics, String left, String right, int color, int shadow) {
        // Both labels sit one line height above the bottom edge; a null label omits that side.
        graphics.setClip(0, 0, 128, 160);
        if (left != null) Collision.drawOutlinedString(graphics, left, 0, 160 - Fonts.lineHeight, 20, color, shadow);
        if (right != null) Collision.drawOutlinedString(graphics, right, 128, 160 - Fonts.lineHeight, 24, color, shadow);
    }

    //加载线程
    private static void startLoadThread() {
        // Runs loadStep until it reports 100; an exception stops loading at that stage, and since
        // loadStage stays below 100 the loading screen keeps waiting.
        new Thread() { //创建新加载线程
            public final void run() {
                try {
                    while (getLoadStage() < 100) {
                        loadStep();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //初始化摄影机数据
    private static void initCameraMove() {
        // + binds tighter than <<, so this is (cameraX + 64) << 8, the screen centre in 8-bit
        // fixed point; targetX and targetY must already be set in the same units.
        cameraFixedX = Camera.cameraX + 64 << 8;
        cameraFixedY = Camera.cameraY + 80 << 8;
        int angle = Collision.angle(targetX - cameraFixedX, targetY - cameraFixedY);
        // The per-frame step vector is cameraSpeed split along the angle towards the target.
        cameraStepX = Collision.scaledCos(cameraSpeed, angle);
        cameraStepY = Collision.scaledSin(cameraSpeed, angle);
        // This reset comes after the step vector is taken, so it affects only the step count below
        // and later pans.
        if (cameraSpeed <= 0) {
            cameraSpeed = 1280;
        }
        // Distance is taken in whole pixels. Example: 100 pixels at the default speed gives 100 /
        // (1280 >> 8) = 20 steps.
        int distance = Collision.distance(Math.abs(cameraFixedX - targetX) >> 8, Math.abs(cameraFixedY - targetY) >> 8);
        cameraSteps = distance / (cameraSpeed >> 8);
    }

    //摄影机移动画面
    private void updateCameraMove() {
        // After the last step control passes to the script screen; each earlier frame moves one
        // step and runs the level logic.
        if (cameraSteps == 0) {
            switchScreen(16);
            return;
        }
        cameraSteps--;
        cameraFixedX += cameraStepX;
        cameraFixedY += cameraStepY;
        // Shifts back to whole pixels for the camera target.
        Camera.setTarget(cameraFixedX >> 8, cameraFixedY >> 8);
        updateLevelCamera();
    }

    //画执行关卡
    private void drawLevel(Graphics graphics) {
        drawGameView(graphics);
    }

    //重加载关卡
    public static final void resetLevel() {
        // resetActors must run before clearActorLists, which writes birthState on every slot and
        // needs all 80 filled.
        resetActors();
        clearActorLists();
        // For every table id: marks it inactive and stores the cell mask of its saved bounds. The
        // map must already be loaded, since cellMaskOf reads its size.
        for (int id = 0; id < ActorTable.actorCount; id++) {
            actorSlotOf[id] = -1;
            readActorBounds(id, Actor.boxA);
            actorMask[id] = cellMaskOf(Actor.boxA);
        }
        Actor.cameraMode = 0;
        Camera.clamped = false;
        EffectManager.clearSlots();
        // With the free list just rebuilt, slot 0 is at its head, so the hero id lands in slot 0,
        // where createActorShell keeps the existing hero object.
        activateActor(heroActorId, true);
        hero.reset();
        ScriptState.active = false;
        hero.updateCamera();
        Camera.moveCamera(false);
        ScriptState.lockCount = 0;
        ScriptState.autoMoveCount = 0;
        // firstRun is set again so the scroll below and the next camera update treat this as the
        // first frame of the level.
        firstRun= true;
        EffectManager.fadeStep = 0;
        EffectManager.shakeTimer = 0;
        KeyInput.resetKeys();
        tileMap.scrollTo(Camera.cameraX, Camera.cameraY, firstRun);
        System.gc();
        // Activates the actors whose bounds meet the view, or that carry flag 4, before the first
        // frame.
        updateActors();
    }

    //关卡加载完成,进入关卡
    public static final void finishLevel() {
        // Starts the level-name banner drawn by drawLevelInfo.
        beginLevelFade();
        switch (loadMode) {
            // Fresh start: the switch to the play screen comes before the reset, and the inventory
            // is emptied.
            case 0:
                switchScreen(4);
                resetLevel();
                hero.clearInventory();
                break;
            // Restore: hero stats and position come from Storage.savedHero, and per-actor saves
            // are applied only after updateActors, because applyActorSaves skips actors that are
            // not active.
            case 1:
                resetLevel();
                hero.copyFrom(Storage.savedHero);
                hero.posX = Storage.savedHero.posX;
                hero.posY = Storage.savedHero.posY;
                hero.updateCamera();
                Camera.moveCamera(false);
                updateActors();
                applyActorSaves(currentLevel);
                switchScreen(4);
                break;
            // Jump: the hero is placed at the stored spawn point and facing, with attribute 0 set
            // equal to attribute 1, the pair the HUD bar draws as current over maximum.
            case 2:
                resetLevel();
                hero.setPosition(spawnX,spawnY);
                hero.setFacing(hero.directionOf(spawnFacing));
                hero.attributes[0] = hero.attributes[1];
                hero.setAction(0,-1,true);
                updateActors();
                applyActorSaves(currentLevel);
                hero.updateCamera();
                Camera.moveCamera(false);
                if (resumeScript) {
                    switchScreen(16);
                } else {
                    switchScreen(4);
                }
                break;
        }
        // Script variables of type 2 are cleared on every level entry; other types keep their
        // values.
        for (int i = 0; i < ScriptState.variables.length; i++) {
            if (ScriptState.variableTypes[i] == 2) ScriptState.variables[i] = 0;
        }
        KeyInput.resetKeys();
        Camera.moveCamera(false);
        Chaser.resetSlots();
        hero.resetRun();
        GameMenu.targetEntity = null;
        GameMenu.doorSprite = null;
        // Progress is saved on every level entry.
        saveProgress();
    }

    //关卡开始介绍 初始时
    private static void initLoadingScreen() {
        // The hint text is the level goal, a '|' and the goal score, wrapped to 98 pixels; for
        // level 0 the goal is empty, so it reads "|Level Goal:3000".
        helpLines = Collision.splitLines(levelGoals[currentLevel] + "|" + "Level Goal" + ":" + "" + levelGoalScores[currentLevel], Fonts.normal, 98);
        loadLevelImages();
        // Both counters are reset before the loader thread starts, since it runs until loadStage
        // reaches 100.
        loadStage = 0;
        loadProgress = 0;
        if (levelImage==null) {
        	levelImage = Collision.loadImage("z1");
        	Collision.loadImage("z2");
        	Collision.loadImage("z3");
        }
 
        startLoadThread();
    }
    private static void clearLoadingScreen() {
    	helpLines = null;
        levelImage = null;
        // Windows opened while loading are removed when the screen is left.
        EffectManager.clearWindows();
    }
    //加载进度画面
    private static void updateLoadingScreen() {
        // Progress caps at 100; finishLevel waits until the loader thread has also reached stage
        // 100, so the slower of the two decides when the level starts.
        loadProgress++;
        loadProgress = Math.min(100, loadProgress);
        if (loadProgress >= 100 && loadStage >= 100) {
            loadProgress = 0;
            finishLevel();
        }
    }
    private static void drawHintScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        // Shows 99 at most: a frame can draw with progress at 100 while the loader is still
        // working.
        Collision.drawImageNumber(graphics, smallNumImage, (loadProgress==100?99:loadProgress) + "", 118, 160, 33, 16);
        graphics.setColor(10180602);
        int dx = 0;
        graphics.drawString("Game Hint", 64, 20, 33);
        Collision.drawLines(helpLines, 64, 20+Fonts.lineHeight, 4252415, -1, 33);
    }

    private static void drawLoadingScreen(Graphics graphics) {
        drawHintScreen(graphics);
    }

    //帮助画面
    public static final void initHelpScreen() {
        helpPage = 0;
        // Only the first string read from the help file is shown, wrapped to 108 pixels.
        helpLines = Collision.splitLines(helpAboutLines[0], Fonts.normal, 108);
    }
    public static final void updateHelpScreen() {
        // 8192 returns to the previous screen; mask 8 pages forward and 4 back, held within 0 and
        // the last page.
        if (KeyInput.isKeyPressed(8192)) {
            switchScreen(previousScreenId);
        }
        if (KeyInput.isKeyPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
        } else if (KeyInput.isKeyPressed(4)) {
            if (helpPage > 0) {
                helpPage--;
            }
        }
    }
    public static final void drawHelpScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        drawHelpPage(graphics);
        drawSoftKeys(graphics, "", Fonts.softKeyLabels[1], 16764672, 0);
    }
    private static void drawHelpPage(Graphics graphics) {
        // Six lines per page: 14 lines give (14 - 1) / 6 + 1 = 3 pages, and an empty array still
        // gives one page.
        int maxLines = (helpLines.length - 1) / 6 + 1;
        helpPageCount = maxLines;
        // Brings a page outside the range back into it by wrapping.
        if (helpPage >= maxLines || helpPage < 0) {
            helpPage = (helpPage + maxLines) % maxLines;
        }
        int start = helpPage * 6;
        for (int i = 0; i < 6; i++) {
            if (start + i < helpLines.length) {
                // Rows start at y 30 and step by line height plus 3; the last page may hold fewer
                // than six.
                Collision.drawOutlinedString(graphics, helpLines[start + i], 64, 30 + (Fonts.lineHeight + 3) * i, 33, 16764672, -1);
            }
        }
        // The arrows appear only when there is a page in that direction.
        if (helpPage != 0) Collision.drawOutlinedString(graphics, "<<", 49, 135, 17, 16764672, -1);
        if (helpPage != helpPageCount - 1) Collision.drawOutlinedString(graphics, ">>", 79, 135, 17, 16764672, -1);
    }

    //关于画面
    public static final void loadAboutText() {
        helpPage = 0;
        // Same layout as help, using the first about string.
        helpLines = Collision.splitLines(aboutLines[0], Fonts.normal, 108);
    }
    public static final void clearHelpText() {
        // Only the about screen (id 10) runs this teardown.
        helpLines = null;
    }
    public static final void updateAboutScreen() {
        if (KeyInput.isKeyPressed(8192)) {
            switchScreen(previousScreenId);
        }
        if (KeyInput.isKeyPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
         } else if (KeyInput.isKeyPressed(4)) {
            if (helpPage > 0) {
                helpPage--;
            }
        }
    }
    public static final void drawAboutScreen(Graphics graphics) {
        fillBackground(graphics, 0);
		drawHelpPage(graphics);
        drawSoftKeys(graphics, "", Fonts.softKeyLabels[1], 16764672, 0);
    }

    //***************************主菜单(menu)******************************************************************
    public static final void initPauseMenu() {
        // Centres the menu: with lineHeight 12, three items take 3 * 17 = 51 pixels, so menuY =
        // (160 - 51 - 20) / 2 = 44, and the window is 61 high.
        menuIndex=0;
        menuX=4;
        menuY=(160 - pauseMenuItems.length * (Fonts.lineHeight + 5) - 20) / 2;
        EffectManager.mainWindow = EffectManager.addWindow(menuX, menuY, 120, (pauseMenuItems.length) * (Fonts.lineHeight + 5) + 10, 1, -1879048192, 3);

    }
    public static final void closePauseMenu() {
        // Hands the window back to EffectManager when the pause menu closes.
        EffectManager.resumeWindow(EffectManager.mainWindow);
    }
    public static final void updatePauseMenu() {
        menuIndex = nextValidIndex(pauseMenuItems, menuIndex);
        if (KeyInput.isKeyPressed(20480)) {
            switch (menuIndex) {
                case 0:
                    // Resume returns to the play or script screen that opened the menu, otherwise
                    // to the play screen.
                    if (previousScreenId != 4&&previousScreenId!=16) {
                        switchScreen(4);
                    }else{
                        switchScreen(previousScreenId);
                    }
                    break;
                case 1:
                    switchScreen(9);
                    break;
                case 2:
                    switchScreen(21);
                    break;
                case 3:
                    releaseLevel(true);
                    switchScreen(2);
                    break;
             }
        } else if (KeyInput.isKeyPressed(8192)) {
            switchScreen(4);
        }
    }
    public static final void drawPauseMenu(Graphics graphics) {
        drawGameView(graphics);
        graphics.setClip(0, 0, 128, 160);
    	// The menu labels are drawn only while EffectManager.windowsDirty is set; the game view
    	// behind is drawn every frame.
    	if(!EffectManager.windowsDirty) return;
        for (int i = 0; i < pauseMenuItems.length; i++) {
            int color;
            if (menuIndex == i)
                color = 16711692;
            else
                color = 16764672;
            // The selected row uses 0xFF000C and the others 0xFFCC00.
            Collision.drawOutlinedString(graphics, pauseMenuItems[i], 64, menuY+6+(Fonts.lineHeight+5)*i, 17, color, 9262607);
        }
    }
    //***************************************************************************************************

    //死亡画面,按任意键返回首页
    private static void updateDieScreen() {
        // Any key frees the level and returns to the title; keys are cleared so the press does not
        // carry into the title screen.
        if (KeyInput.hasPressedKey()) {
            KeyInput.resetKeys();
            releaseLevel(true);
            switchScreen(2);
        }
    }

    private static void drawDieScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        // Loaded on the first draw and kept in the field afterwards.
        if (dieImage == null) {
            dieImage = Collision.loadImage("die");
        }
        graphics.drawImage(dieImage, 64, 80, 3);
        Collision.drawOutlinedString(graphics, "Press any key", 64, 140, 33, 16764672, 9262607);
    }

    private static void updateOptionsScreen() {
        // Moves the index through the level names; confirm is consumed without action and 8192
        // returns to the previous screen.
        menuIndex = nextValidIndex(levelNames, menuIndex);
        if (KeyInput.isKeyPressed(20480)) return;
         else if (KeyInput.isKeyPressed(8192)) {
            switchScreen(previousScreenId);
        }
    }

    private static void drawOptionsScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        drawSoftKeys(graphics, "OK", "Back", 16764672, -1);
    }

    //声音控制(声音屏幕)
    private static void updateSoundScreen() {
        // Both keys drop the three images and go to the title; drawSoundScreen reloads them if the
        // screen is opened again.
        if (KeyInput.isKeyPressed(20480)) {
        	 soundImage = null;
        	 yesImage = null;
        	 noImage = null;
             switchScreen(2);
        } else if (KeyInput.isKeyPressed(8192)) {
        	soundImage = null;
       	 	yesImage = null;
       	 	noImage = null;
            switchScreen(2);
        }
    }
    private static void drawSoundScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        // Images load on the first draw of this screen.
        if (soundImage == null) {
            soundImage = Collision.loadImage("needSound");
            yesImage = Collision.loadImage("yes");
            noImage = Collision.loadImage("no");
        }
        graphics.drawImage(soundImage, 64, 50, 3);
        graphics.drawImage(yesImage, 0, 160, 36);
        graphics.drawImage(noImage, 128, 160, 40);
    }
    private static void initPlayScreen() {
    	// Points Animation at this level's frame images and loads the hint image once.
    	Animation.setFrameTable(ActorTable.frameImages);
    	if (tishiImage == null) tishiImage = Collision.loadImage("tishi");
    }

    private static void updateLevelInput() {
        // Taken before updateLevelCamera, which may end the group run, so the skip check sees the
        // state at the start of the frame.
        boolean scriptRunning = activeGroupIndex >= 0;
        updateLevelCamera();
        // On a hero restart, levels past index 4 get the rebirth prompt (screen 33); earlier ones
        // release the level and show the die screen.
        if (Hero.restartFlag) {
            if (currentLevel > 4) {
                switchScreen(33);
            } else {
                releaseLevel(true);
                switchScreen(23);
            }
            KeyInput.resetKeys();
            return;
        }
        checkSkipScript(scriptRunning);
    }

    //''''''''''''''游戏中控制'''''''''''''''''''''''''''''''''''''''
    private static void updatePlayScreen() {
        if (startPressed == true) {
            startPressed = false;
        }
        // 8192 toggles a frozen state: the view is still drawn but no level logic runs until it is
        // pressed again.
        if (KeyInput.isKeyPressed(8192)) {
            startPrompt = !startPrompt;
        }
        if (startPrompt) {
            return;
        }
        // 4096 opens the game menu at page 0, but the level logic still runs once more this frame.
        if (KeyInput.isKeyPressed(4096)) {
            switchScreen(20);
            GameMenu.navigateTo(0);
        }
        updateLevelInput();
    }
    private static void drawPlayScreen(Graphics graphics) {
        drawGameView(graphics);
        if (startPrompt) {
            drawStartPrompt(graphics);
        }
    }
    private static void drawStartPrompt(Graphics graphics) {
        graphics.setColor(0xffffff);
        Collision.drawOutlinedString(graphics, "Start", 126, 158, 40, 16777215, 0);
    }
    //'''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''
    private static String formatTime(long millis){
 		// Builds hours, minutes and seconds from milliseconds, leaving out zero hours and minutes.
 		// Example: 3725000 ms is 3725 s, giving "1Hr", then 125 s giving "2Min", then "5Sec":
 		// "1Hr2Min5Sec"; zero gives "0Sec".
 		String timeText="";
 		long seconds=millis/1000;
 		if(seconds/3600>0) {
 			timeText=timeText+(seconds/3600)+"Hr";
 			seconds=seconds%3600;
 		}
 		if(seconds/60>0) {
 			timeText=timeText+(seconds/60)+"Min";
 			seconds=seconds%60;
 		}
 		timeText=timeText+seconds+"Sec";
 		return timeText;
 	}
 	/**
 	 * Draw order is background, screen shake, map and actors with HUD, effects, windows, then the
 	 * timer on top.
 	 */
 	public static final void drawGameView(Graphics graphics) {
        fillBackground(graphics, 0);
        EffectManager.updateShake();
        drawWorld(graphics);
        EffectManager.drawEffects(graphics);
        Effects.draw(graphics);
        EffectManager.drawWindows(graphics);
        //画计时器
 		if (showTimer) {
 			graphics.setClip(0,0,128,160);
 			graphics.setColor(0xffffff);
 			graphics.drawString(formatTime(elapsedTime), 123, 10, 24);
 			// 1000 / (1000 / 50) is 50, one frame of the 50 ms loop, so the shown time falls in
 			// step with real time unless timerStopped is set.
 			if (!timerStopped) elapsedTime -= 1000/(1000/50);
 		}
    }

    private void updateGroupRunScreen() {
        // Screen 19 runs actors and the group run each frame without camera easing, then scrolls
        // the map.
        updateActors();
        advanceActorRun();
        tileMap.scrollTo(Camera.cameraX, Camera.cameraY, firstRun);
        firstRun = false;
    }
    private void drawGroupRunScreen(Graphics graphics) {
        drawGameView(graphics);
    }
    //选择对话框初始化
    private static void initTextDialog() {
        // Loads the prompt, its style signs and the options for choiceSet, and shows the whole
        // prompt as one page.
        choiceText = ActorTable.choicePrompts[choiceSet];
        choiceSigns = ActorTable.choicePromptSigns[choiceSet];
        choices = ActorTable.choiceOptions[choiceSet];
        dialogStart = 0;
        dialogEnd = choiceText.length();
        // Three or more options show three rows; otherwise two.
        if (choices.length >= 3) {
            setChoiceRange((byte) 3, (byte) choices.length);
        } else {
            setChoiceRange((byte) 2, (byte) choices.length);
        }
        int windowWidth = 120;
        int windowHeight = 40;
        int windowX = 4;
        int windowY = 116;
        // Prompt window across the bottom of the screen.
        EffectManager.mainWindow = EffectManager.addWindow(windowX, windowY, windowWidth, windowHeight, 6, EffectManager.windowColor, 3);
        dialogBox = new int[]{0, windowX, windowY, windowWidth, windowHeight};
        windowX = 20;
        // Option window height is three lines plus 8, at least 32: with a 12-pixel font it is 44
        // high at y = 80 - 22 = 58.
        int textAreaHeight = Math.max(currentGraphics.getFont().getHeight() * 3 + 8, 32);
        windowY = 80 - textAreaHeight / 2;
        windowWidth = 88;
        windowHeight = textAreaHeight;
        EffectManager.subWindow = EffectManager.addWindow(windowX, windowY, windowWidth, windowHeight, 6, EffectManager.windowColor, 3);
        choiceBox = new int[]{0, windowX, windowY, windowWidth, windowHeight};
        // Clears keys so the press that opened the dialog does not pick an option.
        KeyInput.resetKeys();
    }
    private static void clearTextDialog() {
        KeyInput.resetKeys();
        EffectManager.removeWindow(EffectManager.mainWindow);
        EffectManager.removeWindow(EffectManager.subWindow);
    }
    private static void setChoiceRange(byte start, byte end) {
        choiceStart = start;
        choiceEnd = end;
        choiceIndex = 0;
        choiceScroll = 0;
    }
    //选择对话框画面
    private static void updateTextDialog() {
        // Actors keep animating behind the dialog; input waits until the windows are ready.
        stepAllActors();
        if (!EffectManager.windowsDirty) return;
        // Mask 1 moves up, scrolling the view back when needed; moving up from the first option
        // wraps to the last with the view at its bottom (scroll = options - visible rows).
        if (KeyInput.isKeyPressed(1)) {
            choiceIndex--;
            if (choiceIndex<choiceEnd-choiceStart&&choiceScroll>=choiceEnd-choiceStart) {
                choiceScroll--;
            }
            if(choiceIndex==-1) {
                choiceIndex=choices.length-1;
                choiceScroll=(byte)(choiceEnd-choiceStart);
            }
            KeyInput.resetKeys();
        } else if (KeyInput.isKeyPressed(2)) {
            // Mask 2 moves down. Example with 5 options and 3 rows: index 3 makes scroll 1, index
            // 4 makes scroll 2, and index 5 equals the length and wraps to index 0 with scroll 0.
            choiceIndex++;
            if (choiceIndex>=choiceStart&&choiceIndex<=choiceEnd&&choiceScroll+choiceStart<choiceEnd){
                choiceScroll++;
            }
            if(choiceIndex==choices.length) {
                choiceIndex=0;
                choiceScroll=0;
            }
            KeyInput.resetKeys();
        }
        // Mask 8 pages the prompt: on the last page it shows from the start again, otherwise it
        // continues from where the previous draw stopped.
        if (KeyInput.isKeyPressed(8)) {
            if(dialogEnd==choiceText.length()) {
               dialogStart = 0;
               dialogEnd = choiceText.length();
            } else {
               dialogStart = dialogEnd;
               dialogEnd = choiceText.length();
            }
           KeyInput.resetKeys();
        }
        // Mask 16384 confirms; the index is stored under this choice set for the script and the
        // script screen resumes.
        if (KeyInput.isKeyPressed(16384) && choiceIndex != -1) {
            ActorTable.choiceResults[choiceSet] = choiceIndex;
            switchScreen(16);
            KeyInput.resetKeys();
        }
    }
    private static void drawTextDialog(Graphics graphics) {
        drawGameView(graphics);
        if(EffectManager.windowsDirty) {
            drawDialogLines(graphics, choiceText, choiceSigns, 4, dialogBox, 65535);
            drawChoices(graphics, choiceBox, 16777215, 0);
        }
    }
    /**
     * Draws choiceStart rows starting at choiceScroll, one line height apart; the highlighted row
     * uses 0x00FFFF instead of the given colour.
     */
    private static void drawChoices(Graphics graphics, int[] borderData, int color, int shadowColor) {
        int startX=borderData[1];
        int startY=borderData[2]+3;
        int rowWidth=borderData[3];
        int index;
        int textHeight = Fonts.lineHeight;
        for (index=choiceScroll; index<choiceStart+choiceScroll; index++){
            if(choiceIndex==index){
                Collision.drawBoxedString(graphics, choices[index], startX, startY+ textHeight*(index-choiceScroll), rowWidth, Fonts.lineHeight, 65535, shadowColor);
            }else{
                Collision.drawBoxedString(graphics, choices[index], startX, startY+ textHeight*(index-choiceScroll) , rowWidth, Fonts.lineHeight, color, shadowColor);
            }
        }
    }
    /**
     * Draws the current page one character at a time from the box corner, with no wrapping; a sign
     * triplet at a character's position changes colour and font before that character is drawn.
     */
    private static void drawDialogLines(Graphics graphics, String text, short[] signs, int maxLines, int[] bounds, int shadowColor) {
        int x = bounds[1];
        int y = bounds[2] + 3;
        graphics.setColor(dialogColor);
        graphics.setFont(Fonts.normal);
        for (int i = dialogStart; i < dialogEnd; i++) {
            for (int j = 0; j < signs.length / 3; j++) {
                // Signs are flat triplets {position, type, value}; only the first triplet matching
                // this position is used.
                if(i!=signs[j*3+0]) continue;
                switch(signs[j*3+1]){
                    case 0:
                    case 1:
                        break;
                    case 2:
                        short fontType = signs[j*3+2];
                        graphics.setColor(colorForStyle(fontType));
                        graphics.setFont(fontForStyle(fontType));
                        break;
                    case 3:
                        graphics.setColor(colorForStyle(0));
                        graphics.setFont(fontForStyle(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = "+signs[j*3+1]);
                }
                break;
            }

            // 获取当前字符
            char currentChar = text.charAt(i);
            String nextPart;
            int spaceIndex;
            if (currentChar == ' '
                && (nextPart = text.substring(i + 1)) != null
                && nextPart.length() > 0) {
                if ((spaceIndex = nextPart.indexOf(32)) > -1) {
                    graphics.getFont().stringWidth(nextPart.substring(0, spaceIndex)+" ");
                } else {
                    graphics.getFont().stringWidth(nextPart + " ");
                }
            }
            dialogPrevColor = graphics.getColor();
            // A negative shadow colour turns the shadow off; otherwise the character is drawn in
            // the shadow colour at four one-pixel offsets, then in the text colour on top.
            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawChar(currentChar, x + 1, y,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x - 1, y,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x, y + 1,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x, y - 1,Graphics.TOP|Graphics.LEFT);
            }
            graphics.setColor(dialogPrevColor);
            graphics.drawChar(currentChar, x, y,Graphics.TOP|Graphics.LEFT);
            x += graphics.getFont().charWidth(currentChar);
            // Reaching the last character marks the whole text as shown.
            if (i == text.length() - 1) {
                dialogEnd = text.length();
            }
        }
    }

    //加载对话头象 (如果有)
    public static final void loadDialogPortrait(int portraitId) {
        // -1 means no portrait, and nothing is built when no portrait animation exists; an
        // existing portrait is reused until clearDialogStateData releases it.
        if(portraitId==-1) return;
    	if(ActorTable.portraitAnimId<0) return;
        int portraitX = 32;
        if (dialogFlag == 1) {
            portraitX = 96;
        }
        if (dialogPortrait == null) {
            dialogPortrait = new AnimPlayer(ActorTable.animations[ActorTable.portraitAnimId], portraitX, 119, portraitId);
        }
    }

    //对话初始化
    private static void initDialogContent() {
        // Finds the speaking actor, loads the text and its signs, and starts with the whole text
        // as the page in white.
        dialogActor = ScriptState.findActor(dialogId);
        dialogText = ScriptState.dialogTexts[dialogIndex];
        dialogSigns = ScriptState.dialogTextSigns[dialogIndex];
        loadDialogPortrait(dialogPortraitId);
        dialogStart = 0;
        dialogEnd = dialogText.length();
        dialogColor = 16777215;
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                // Types 0, 2 and 3 share the bottom window and return here; type 1 uses a centred
                // window and also sets windowsDirty.
                EffectManager.mainWindow = EffectManager.addWindow(4, 120, 120, 32, 6, EffectManager.windowColor, 3);
                dialogBox = new int[]{0, 4, 120, 120, 32};
                return;
            case 1:
                EffectManager.mainWindow = EffectManager.addWindow(8, 60, 112, 40, 6, EffectManager.windowColor, 3);
                dialogBox = new int[]{0, 8, 60, 112, 40};
                EffectManager.windowsDirty = true;
                break;
        }
    }

    //清除对话
    private static void clearDialogStateData() {
        // Releases the portrait so the next dialog builds a fresh one at its own position.
        if (dialogActor != null) dialogActor = null;
        dialogText = null;
        dialogSigns = null;
        dialogBox = null;
        if (dialogPortrait != null) {
            dialogPortrait.release();
            dialogPortrait = null;
        }
    }

    //执行所有活动角色
    public static final void stepAllActors() {
        // The next slot is read before updateAnim, so the walk continues even if the current slot
        // leaves the list.
        for (int actorIndex = activeHead; actorIndex >= 0; actorIndex = nextActive) {
            nextActive = actorNextIndex[actorIndex];
            actorSlots[actorIndex].updateAnim();
        }
    }

    //执行对话框画面
    private static void updateDialogLoop() {
        stepAllActors();
        if (!EffectManager.windowsDirty) {
            return;
        }
        switch (dialogType) {
            // Type 2 auto-advance: without a confirm press, the 19th idle frame (about 0.95 s)
            // sets bit 16384 in keyState as if confirm were pressed.
            case 2:
                if (KeyInput.isKeyPressed(16384)) {
                    typeTimer = 0;
                } else {
                    typeTimer++;
                    if (typeTimer > 18) {
                        typeTimer = 0;
                        KeyInput.keyState |= 16384;
                    }
                }
        }
        // Confirm closes the dialog on its last page and resumes the script; on other pages it
        // starts the next page at the stopping point and carries the last colour over.
        if (KeyInput.isKeyPressed(16384)) {
            if (dialogEnd == dialogText.length()) {
                EffectManager.resumeWindow(EffectManager.mainWindow);
                switchScreen(16);
            } else {
                dialogStart = dialogEnd;
                dialogEnd = dialogText.length();
                dialogColor = dialogPrevColor;
            }
            KeyInput.resetKeys();
        }
    }

    //画对话框
    private static void drawDialog(Graphics graphics) {
        // Types 0 and 3 draw the portrait and two lines of text; type 1 draws text with a black
        // shadow and no portrait; type 2 adds nothing over the game view.
        drawGameView(graphics);
        switch (dialogType) {
            case 0:
            case 3:
                if (dialogFlag == 0) {
                    if (EffectManager.windowsDirty) {
                        if (dialogPortrait != null) drawDialogPortrait(graphics, dialogPortrait);
                        drawDialogText(graphics, 2, -1, dialogBox, 14299509);
                    }
                }else{
                    if (EffectManager.windowsDirty) {
                        if (dialogPortrait != null) {
                            dialogPortrait.facing=-1;
                            drawDialogPortrait(graphics, dialogPortrait);
                        }
                        drawDialogText(graphics, 2, -1, dialogBox, 14299509);
                        if (pauseIcon == null) pauseIcon = Collision.loadImage("pauseicon");
                        // The icon's y is lowered by a random 1 to 3 pixels each frame, so it
                        // bobs.
                        graphics.drawImage(pauseIcon, 124, 152-Collision.randomRange(1,3), 40);
                    }
                }
                break;
            case 1:
                if (EffectManager.windowsDirty) {
                    drawDialogText(graphics, 2, -1, dialogBox, 0);
                }
                break;
            case 2:
        }
    }
    /**
     * Draws the page from dialogStart, wrapping on words and on type-0 signs, and stops after
     * lineLimit lines by lowering dialogEnd to the first character that did not fit.
     */
    public static final void drawDialogText(Graphics graphics, int lineLimit, int highlightRow, int[] headerBounds, int shadowColor) {
        int x = headerBounds[1] + 4;
        int y = headerBounds[2] + 4;
        int lineCount = 0;
        // Only rows above 0 get the red highlight bar; the callers here pass -1.
        if (highlightRow > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y + highlightRow * Fonts.lineHeight, headerBounds[3], Fonts.lineHeight);
        }
        graphics.setColor(dialogColor);
        graphics.setFont(Fonts.normal);
        for (int i = dialogStart; i < dialogEnd; i++) {
            boolean shouldWrap = false;
            for (int j = 0; j < dialogSigns.length / 3; j++) {
                // Sign types: 1 switches to style 3's colour and sets the speaker's public
                // animation to value - 1, 2 applies style value, 3 returns to style 0, and 0
                // forces a line break.
                if (i == dialogSigns[j * 3 + 0]) {
                    switch (dialogSigns[j * 3 + 1]) {
                        case 1://名字
                            graphics.setColor(colorForStyle(3));
                            if (dialogActor != null) dialogActor.setPublicAnim(dialogSigns[j * 3 + 2] - 1);
                            break;
                        case 2://字体
                            short fontType = dialogSigns[j * 3 + 2];
                            graphics.setColor(colorForStyle(fontType));
                            graphics.setFont(fontForStyle(fontType));
                            break;
                        case 3://默认字体
                            graphics.setColor(colorForStyle(0));
                            graphics.setFont(fontForStyle(0));
                            break;
						case 0:
                            shouldWrap = true;
                            break;
						default:
                            System.out.println("matchDialogSign():no match the dialog text sign = "+dialogSigns[j*3+1]);
                    }
                    break;
                }
            }
            char currentChar = dialogText.charAt(i);
            String nextPart;
            int spaceIndex;
            // At a space, the next word plus a space is measured; if it would pass the box's right
            // edge the line breaks before it.
            if (currentChar == ' '
                && (nextPart = dialogText.substring(i + 1)) != null
                && nextPart.length() > 0) {
                if ((spaceIndex = nextPart.indexOf(32)) > -1) {
                    if (x + graphics.getFont().stringWidth(nextPart.substring(0, spaceIndex) + " ") > headerBounds[1] + headerBounds[3]) {
                        shouldWrap = true;
                    }
                } else if (x + graphics.getFont().stringWidth(nextPart + " ") > headerBounds[1] + headerBounds[3]) {
                    shouldWrap = true;
                }
            }
            if (shouldWrap) { //换行
                lineCount++;
                x = headerBounds[1] + 4;
                y += Fonts.lineHeight;
                // Once lineLimit lines are used, the page ends at this character, the rest is
                // skipped, and the next page starts here.
                if (lineCount >= lineLimit) {
                    dialogEnd = i;
                    continue;
                }
            }
            dialogPrevColor = graphics.getColor(); //当前文字颜色
            if (shadowColor >= 0) {                  //绘制文字阴影
                graphics.setColor(shadowColor);
                graphics.drawChar(currentChar, x + 1, y,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x - 1, y,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x, y + 1,Graphics.TOP|Graphics.LEFT);
                graphics.drawChar(currentChar, x, y - 1,Graphics.TOP|Graphics.LEFT);
            }
            graphics.setColor(dialogPrevColor);
            graphics.drawChar(currentChar, x, y,Graphics.TOP|Graphics.LEFT);
            x += graphics.getFont().charWidth(currentChar);
            // Reaching the last character marks the whole text as shown, which tells the update
            // step this is the final page.
            if (i == dialogText.length() - 1) {
                dialogEnd = dialogText.length();
            }
        }
        // Keeps the colour in force at the end of the page for the next page.
        dialogPrevColor = graphics.getColor();
    }
    /**
     * textStyles rows are {colour index, size}; size 0, 1 and 2 give normal, medium and large, and
     * any other value falls back to normal.
     */
    public static final Font fontForStyle(int styleId) {
        switch (ActorTable.textStyles[styleId][1]){
            case 0:
                return Fonts.normal;
            case 1:
                return Fonts.medium;
            case 2:
                return Fonts.large;
            default:
                return Fonts.normal;
        }
    }
    /**
     * Colour index 0 gives white 0xFFFFFF; any other index is looked up in Fonts.palette.
     */
    public static final int colorForStyle(int styleId) {
        short colorIndex;
        switch (colorIndex = ActorTable.textStyles[styleId][0]){
            case 0:
                return 16777215;
            default:
                return Fonts.palette[colorIndex];
        }
    }
    /**
     * Advances before drawing and returns true when the portrait reports flag 4 after the advance;
     * a null portrait returns false.
     */
    public static final boolean drawPortrait(Graphics graphics, AnimPlayer portrait) {
        if(portrait==null) {
            return false;
        }
        portrait.advance();
        portrait.draw(graphics,null);
        if (portrait.hasFlag(4)) return true;
        return false;
    }

    /**
     * Draws first and advances after, the reverse of drawPortrait; the frame table is set again
     * because actors may have changed it.
     */
    public static final void drawDialogPortrait(Graphics graphics, AnimPlayer animPlayer) {
        Animation.setFrameTable(ActorTable.frameImages);
        if(animPlayer==null) return;
        animPlayer.draw(graphics);
        animPlayer.advance();
    }
    private static void clearScriptScreen(){
    	// Leaving the script screen marks the script inactive and drops any held keys.
    	ScriptState.active=false;
    	KeyInput.resetKeys();
    }
    private static void updateScriptScreen(){
    	ScriptState.update();
    }
    
    private static void drawScriptScreen(Graphics graphics) {
        drawGameView(graphics);
    }
    //*******************************************************************************************
    public final void paint(Graphics graphics) {
    	// Stops all drawing once running is cleared so no frame runs during shutdown.
    	if (!running) return;
        currentGraphics = graphics;
        EffectManager.frameTime = EffectManager.currentTime();
        // While paused only the pause image is shown; the loading screen still counts its progress
        // so loading is not held back.
        if (paused) {
            fillBackground(currentGraphics, 0);
            if (3 == screenId) {
                updateLoadingScreen();
            }
            // The image loads on the first paused frame and is drawn from the next one.
            if (pauseImage == null) pauseImage = Collision.loadImage("pause");
            else {
                currentGraphics.drawImage(pauseImage, 64, 80, 3);
                currentGraphics.setColor(39679);
                currentGraphics.drawString("Back", 128, 157, 40);
            }
            // 8192 unpauses and clears the keys so the press does not reach the resumed screen.
            if (KeyInput.isKeyPressed(8192)) {
                KeyInput.resetKeys();
                paused = false;
            }
            return;
        }
        graphics.setFont(Fonts.normal);
        // Each case updates first and draws only if the update left screenId unchanged, so no
        // screen draws after its own teardown has run.
        switch (screenId) {
            case 0:
                updateLogoScreen();
                if (screenId == 0) drawLogo(currentGraphics);
                break;
            case 2:
                updateMenuScreen();
                if (screenId == 2) drawMenuScreen(currentGraphics);
                break;
            case 3:
                updateLoadingScreen();
                if (screenId == 3) drawLoadingScreen(currentGraphics);
                break;
            case 4:
                updatePlayScreen();
                if (screenId == 4) drawPlayScreen(currentGraphics);
                break;
            case 7:
                updatePauseMenu();
                if (screenId == 7) drawPauseMenu(currentGraphics);
                break;
            case 8:
                updateCancelScreen();
                if (screenId == 8) drawCancelScreen(currentGraphics);
                break;
            case 9:
            	updateHelpScreen();
                if (screenId == 9) drawHelpScreen(currentGraphics);
                break;
            case 10:
            	 updateAboutScreen();
                 if(screenId==10) drawAboutScreen(currentGraphics);
                 break;
            case 14:
            	updateQuestScreen();
                if(14==screenId) {
                    drawQuestMenu(currentGraphics);
                }
            	break;
            case 15:
                updateDialogLoop();
                if (screenId == 15) drawDialog(currentGraphics);
                break;
            case 16:
            	updateScriptScreen();
                if (screenId == 16) drawScriptScreen(currentGraphics);
                break;
            case 17:
                updateCameraMove();
                if (screenId == 17) drawLevel(currentGraphics);
                break;
            case 18:
                updateTextDialog();
                if (screenId == 18) drawTextDialog(currentGraphics);
                break;
            case 19:
                updateGroupRunScreen();
                if (screenId == 19) drawGroupRunScreen(currentGraphics);
                break;
            case 20:
                updateGameMenu();
                if (screenId == 20) drawGameMenu(currentGraphics);
                break;
            case 21:
                updateOptionsScreen();
                if (screenId == 21) drawOptionsScreen(currentGraphics);
                break;
            case 22:
                updateSoundScreen();
                if (screenId == 22) drawSoundScreen(currentGraphics);
                break;
            case 23:
                updateDieScreen();
                if (screenId == 23) drawDieScreen(currentGraphics);
                break;
            case 24:
                // Screen 24 draws nothing.
                if (screenId == 24) return;
                break;
            case 30:
            	updateBuyMenu();
                break;
            case 31:
            	updateDemoMenu();
                if (screenId == 31) drawDemoInfo(currentGraphics);
                break;
            case 33:
                if (33 ==screenId) drawDeathScreen(currentGraphics);
                break;
        }
    }
    //按键按下
    public final void keyPressed(int virtualKeyCode) {
    	if(exiting) return;
        // Negative key codes are folded to positive before being mapped to a mask.
        int realKeyCode = Math.abs(virtualKeyCode);
        int keyCode = KeyInput.gameKeyToMask(realKeyCode);
        pressKey(keyCode);
    }
    
    public static final void pressKey(int keyCode){
        // ORs the key's mask into the held-key state and queues the whole new state, not just this
        // key.
        KeyInput.keyState = KeyInput.keyState | keyCode;
        if (DebugConfig.logKeys) System.out.print("press -----> ");
        KeyInput.enqueueKey(KeyInput.keyState);
    }

    //按键松开
    public final void keyReleased(int realKeyCode) {
    	if(exiting) return;
        int keyCode =KeyInput.gameKeyToMask(realKeyCode);
        releaseKey(keyCode);
    }

    public static final void releaseKey(int keyCode){
        // Clears only this key's bits, so other held keys stay down.
        KeyInput.keyState = KeyInput.keyState & (~keyCode);
        if (DebugConfig.logKeys) System.out.print("release <----- ");
        KeyInput.enqueueKey(KeyInput.keyState);
    }

    //主循环,在线程中运行
    public final void run() {
    	// Each pass polls keys, then repaint and serviceRepaints run paint on this thread's
    	// schedule before the wait.
    	long frameStart = 0;
        while (running){
        	frameStart = System.currentTimeMillis();
        	KeyInput.updateKeys();
            repaint();
            serviceRepaints();
            // Yields until 50 ms have passed since the frame began, so frames never run faster
            // than 20 per second; a slower frame is not made up for.
            while (frameStart + 50L > System.currentTimeMillis()) { //每帧 50ms
                Thread.yield();
            }
            //一帧花费过多时间时暂停
            if (System.currentTimeMillis() - frameStart > 2500L) {
                hideNotify();
            }
        }
    // Reached once running is cleared; destroys the MIDlet.
    if (!running) exitGame();
    }
    
    public static final void exitGame() {
    	CMIDlet.instance.destroyApp(true);
    }
    
    /**
     * Resets the clip to the full 128x160 screen before filling, so earlier clips don't limit the
     * fill.
     */
    public static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
    }

    //分阶段加载关卡资源
    private static int loadStep() {
        // Work happens only at stages 1, 15, 25, 59 and 80; every other stage just counts, so a
        // call returns quickly except at those five.
        long freeMemBefore = 0L;
        if (loadStage == 1) {
            // Stage 1 frees the old level without dropping shared animations, then releases only
            // the previous level's animations.
            releaseLevel(false);
            if (previousLevel != -1) {
                loadedAnimIds = Animation.getIndicesOf(previousLevel);
                Animation.releaseAnimations(loadedAnimIds, ActorTable.animations, ActorTable.frameImages);
            }
            System.gc();
        } else if (loadStage == 15) {
            // Stage 15 loads the map and the level script; tileMap is replaced here, and
            // resetLevel later needs this map for cell masks.
            freeMemBefore = Runtime.getRuntime().freeMemory();
            LevelMap map = LevelMap.getInstance();
            map.load(currentLevel, "/bin/map.bin");
            tileMap = new MapRenderer(map);
            System.out.println("Map Mem  :"+(freeMemBefore -Runtime.getRuntime().freeMemory())/1023L+"k");
            ScriptState.loadLevel(currentLevel);
        } else if (loadStage == 25) {
            // Stage 25 lists the animations the new level uses; stage 59 loads exactly those.
            levelAnimIds = Animation.getUsedIndices(currentLevel);
        } else if (loadStage == 59) {
            freeMemBefore = Runtime.getRuntime().freeMemory();
            Animation.loadAnimations("/bin/animation.bin", levelAnimIds, ActorTable.animations, ActorTable.frameImages);
            Animation.setFrameTable(ActorTable.frameImages);
            System.out.println("Animation Mem  :"+(freeMemBefore -Runtime.getRuntime().freeMemory())/1023L+"k");
        } else if (loadStage == 80) {
        	freeMemBefore = Runtime.getRuntime().freeMemory();
            // Stage 80 loads the level's actor table and sets the map zoom for it.
            actorTable.loadLevel(currentLevel);
            MapRenderer.setZoom(currentLevel);
            System.out.println("Scenes+Script Mem  :"+(freeMemBefore -Runtime.getRuntime().freeMemory())/1023L+"k");
        }
        loadStage++;
        return loadStage;
    }

    //检查标志
    public static final boolean hasFlag(byte flag) {
        // True when any bit of flag is set in ActorTable.flags.
        if ((ActorTable.flags & flag) != 0) return true;
        return false;
    }

    //释放关卡数据 (清出内存)
    public static final void releaseLevel(boolean releaseAll) {
        // Drops the level's actor table, slot maps, groups and script data; the map and animations
        // are freed fully only when releaseAll is true.
        ActorTable.actorData = null;
        ActorTable.actorOffsets = null;
        actorSlotOf = null;
        actorMask = null;
        if (tileMap != null) MapRenderer.map.release(releaseAll);
        unloadAnimations(releaseAll);
        Effects.clear();
        ActorTable.groupLengths = null;
        ActorTable.groupSizes = null;
        ActorTable.groupMembers = null;
        ActorTable.groupTracks = null;
        activeGroupIndex = -1;
        activeRunIndex = -1;
        scriptOwnerId = -1;
        ScriptState.scriptData = null;
        ScriptState.eventNumbers = null;
        ScriptState.dialogTexts = null;
        if (GameMenu.playerSprite != null) {
            GameMenu.playerSprite.release();
            GameMenu.playerSprite = null;
        }
        System.gc();
    }

    //清动画数组
    public static final void unloadAnimations(boolean unloadAll) {
        // Does nothing when unloadAll is false; otherwise releases every loaded animation and
        // frame image and clears the map cache.
        if (unloadAll) {
            for (int i = 0; i < ActorTable.animationCount; i++) {
                if (ActorTable.animations[i] != null) {
                    ActorTable.animations[i].releaseData();
                    ActorTable.animations[i] = null;
                    System.out.println("DEBUG >>　realse animation[" + i + "].");
                }
            }
            for (int i = 0; i < ActorTable.frameImages.length; i++) {
                if (ActorTable.frameImages[i] != null) {
                    ActorTable.frameImages[i].release();
                    ActorTable.frameImages[i] = null;
                }
            }
            LevelMap.cache = null;
        }
    }

    //关卡表中得到角色分类ID
    public static final short actorClassOf(int actorId) {
        // A negative id has no table row and gives -1.
        if (actorId < 0) {
            return -1;
        }
        // Each actor's row in ActorTable.actorData starts at actorOffsets[actorId]; field 0 is the
        // class key, translated to a behaviour type elsewhere.
        return ActorTable.actorData[0 + ActorTable.actorOffsets[actorId]];
    }

    public static final void setActorClass(int actorId) {
        int actActorId = actorClassOf(actorId);
    	// Stores the behaviour type for the next activation made with a negative id.
    	pendingClassId = ActorTable.behaviorTypes[actActorId];
    }
    //激活角色
    public static final Actor activateActor(int actorId, boolean force) {
        DebugConfig.check(freeHead >= 0, "No available actor shells!");
        DebugConfig.check((actorId < 0 || actorSlotOf[actorId] < 0), "actor #" + actorId + " has been already activated.");
        short currentSlot = (short)freeHead;
        createActorShell(actorId,currentSlot,force);
        if (currentSlot < 0 ) {
            return null;
        }
        // If activation is refused the slot stays at the free-list head and null is returned.
        if ((actorSlots[currentSlot].activate(currentSlot, actorId, force))) {
            //将角色从空闲表移入激活表
            if (actorId >= 0) {
                actorSlotOf[actorId] = currentSlot;
            }
            // Unlinks the slot from the free list, then pushes it onto the active list.
            freeHead = actorNextIndex[currentSlot];
            if (freeHead >= 0) {
                actorPrevIndex[freeHead] = -1;
            }
            actorNextIndex[currentSlot] = activeHead;
            if (activeHead >= 0) {
                actorPrevIndex[activeHead] = currentSlot;
            }
            activeHead = currentSlot;
            DebugConfig.countActivation();
            return actorSlots[currentSlot];
        }
        return null;
    }

    //按分类ID创建角色对象
    public static final void createActorShell(int actorId,int actorSlot, boolean force) {
        int actActorId = -1;
        if (actorId < 0 && !force) {
            return;
        }
        if (actorId >= 0) {
            short flags = ActorTable.actorData[2 + ActorTable.actorOffsets[actorId]];
            if ((flags & 2)!= 0 && !force) return;
            short key = ActorTable.actorData[0 + ActorTable.actorOffsets[actorId]];
            actActorId = ActorTable.behaviorTypes[key];
        } else {
            actActorId = pendingClassId;
        }

        if (actActorId < 0) {
            DebugConfig.log("ClassID 不存在 ");
            return;
        } else {
            switch (actActorId) {
                case 3:
                case 7:
                case 8:
                case 103:
                case 104:
                case 202:
                case 203:
                case 204:
            	case 1000:
            		// These behaviour types get Creature, types 300 to 311 get Chaser.
            		actorSlots[actorSlot] = new Creature();
            	break;
            	case 9:
            	case 213:
            	case 222:
            		actorSlots[actorSlot] = new Creature();
                break;
            	case 300://*******追击类*******
            	case 301:
            	case 302:
            	case 303:
            	case 304:
            	case 305:
            	case 306:
            	case 307:
            	case 308:
            	case 309:
            	case 310:
            	case 311:
            		actorSlots[actorSlot] = new Chaser();
            	break;
                default:
            		// Any other type gives a plain Actor, except that the hero's slot keeps the
            		// hero object.
            		if(actorSlots[actorSlot]==hero) break;
                    actorSlots[actorSlot] = new Actor();
            }
        }
        actorSlots[actorSlot].birthState = -1;
        // The pending class is used by only one creation.
        if (pendingClassId >= 0) pendingClassId = -1;
    }
    //角色移出激活表
    public static final Actor deactivateActor(int slot) {
        // Only releases when the object agrees; then unlinks the slot from the active list, fixing
        // activeHead when it was first, and pushes it onto the free list.
        int actorid = actorSlots[slot].actorId;
        DebugConfig.check((actorid < 0) || (actorSlotOf[actorid] >= 0), "actor " + actorid + " has not been activated yet.");
        if (actorSlots[slot].release()) {
            if (actorid >= 0) {
                actorSlotOf[actorid] = -1;
            }
            if (actorPrevIndex[slot] >= 0) {
                actorNextIndex[actorPrevIndex[slot]] = actorNextIndex[slot];
            } else {
                // A slot with no predecessor was the head, so the head moves to its successor.
                activeHead = actorNextIndex[slot];
            }
            if (actorNextIndex[slot] >= 0) {
                actorPrevIndex[actorNextIndex[slot]] = actorPrevIndex[slot];
            }
            actorPrevIndex[slot] = -1;
            actorNextIndex[slot] = freeHead;
            if (freeHead >= 0) {
                actorPrevIndex[freeHead] = slot;
            }
            freeHead = slot;
            DebugConfig.activeActorCount--;
            if (DebugConfig.enabled) {
                DebugConfig.log(" -- _active_actors_count "+DebugConfig.activeActorCount);
            }
            return actorSlots[slot];
        }
        return null;
    }

    //根据id,确保对象激活
    public static final Actor getActor(int actorId) {
        // Activates with force and resets the actor when it is inactive, so the returned actor is
        // active even if it lies off view or has table flag 2.
        if (actorSlotOf[actorId] < 0) {
            activateActor(actorId, true).reset();
        }
        return actorSlots[actorSlotOf[actorId]];
    }

    //画地图场景
    public static final void drawWorld(Graphics graphics) {
        // Map first, then blink effects and actors; the HUD and level banner are skipped while
        // hideHud is set.
        tileMap.paint(graphics, Camera.cameraX, Camera.cameraY);
        EffectManager.drawBlink(graphics);
        drawActors(graphics);
        if(hideHud) return;
        drawHud(graphics);
        drawLevelInfo(graphics,currentLevel);
    }

    public static final void beginLevelFade(){
        // Starts the banner in its rising phase with all counters at zero.
        fadeActive=true;
        fadeTicks=0;
        fadeState=0;
        fadeHold=0;
    }
    //关卡名滚动显示
    public static final void drawLevelInfo(Graphics g, int id){
        // Banner phases: rise one pixel per frame until fadeTicks reaches the band height, hold,
        // then leave three pixels per frame. Example with a 12-pixel font: band 15, 15 frames
        // rising, 17 held (fadeHold counts 0 to 16), then 18, 21 ... 33, passing 30 and ending the
        // banner.
        if(fadeActive){
            g.setColor(0xffffff);
            Font oldFont=g.getFont();
            g.setFont(Fonts.title);
            // Clip is a band from y 53 one line plus 3 high, so the name is seen only while inside
            // it.
            g.setClip(0,53,128,oldFont.getHeight()+3);
            if(fadeState==0){
                fadeTicks++;
                if(fadeTicks>=oldFont.getHeight()+3) fadeState=1;
            }
            else if(fadeState==1){
                if(fadeHold++>15){
                    fadeState=2;
                    fadeHold=0;
                }
            }
            else if(fadeState==2){
                fadeTicks+=3;
                if(fadeTicks>2*(oldFont.getHeight()+3)) fadeActive=false;
            }
            // y = band bottom - fadeTicks, so the name rises into the band and then moves up out
            // of it.
            Collision.drawOutlinedString(g, levelNames[id], 64, (53+oldFont.getHeight()+3)-fadeTicks, 17, 2748566, 4473157);
            g.setFont(oldFont);
        }
    }
    //画角色 (按层级排序)
    public static final void drawActors(Graphics graphics){
    	// Insertion-sorts the drawable active actors by motionIndex into drawOrder, then draws
    	// from the lowest index up, so higher values are drawn on top. Only actors with
    	// motionIndex of at least 0 that pass hasFlag(-2147483640) are drawn.
    	int firstIndex = -1;
        for (int index = activeHead; index >= 0; index = actorNextIndex[index]) {
            int order;
            if ((order = actorSlots[index].motionIndex) >= 0 && actorSlots[index].hasFlag(-2147483640)) {
                int currentActor = firstIndex;
                int previousActor = -1;
                // Stops before the first entry whose motionIndex is not smaller, so a new actor
                // goes in front of equal ones.
                for (; currentActor >= 0 && actorSlots[currentActor].motionIndex < order; currentActor = drawOrder[currentActor]) {
                    previousActor = currentActor;
                }
                if (previousActor < 0) firstIndex = index;
                else drawOrder[previousActor] = index;
                drawOrder[index] = currentActor;
            }
        }
        nextActive = firstIndex;
        while (nextActive >= 0) {
            actorSlots[nextActive].draw(graphics);
            nextActive=drawOrder[nextActive];
        }
    }
    
    public static final void updateLevelCamera(){
        // Runs actor logic, then either advances the group run or moves the camera, then scrolls
        // the map to the camera.
        updateActors();
        if (activeGroupIndex >= 0) {
            advanceActorRun();
        } else {
            // During the scripted pan the camera moves without easing; otherwise easing applies
            // only while no auto-move script is running.
            if (screenId == 17)
                Camera.moveCamera(false);
            else
            	Camera.moveCamera(ScriptState.autoMoveCount <= 0);
        }
        tileMap.scrollTo(Camera.cameraX, Camera.cameraY, firstRun);
        firstRun = false;
    }

    //重置角色
    public static final void resetActors() {
        // Releases each slot's animation and puts a fresh Actor in every slot so later link and
        // birthState writes have objects to work on.
        for(int idx=0; idx< actorSlots.length; idx++){
                if(actorSlots[idx]!=null && actorSlots[idx].animation!=null) {
                actorSlots[idx].animation.release();
                actorSlots[idx].animation=null;
            }
            actorSlots[idx] = new Actor(); 
        }
        // The hero object comes from Storage.savedHero if none exists yet, and is reset and placed
        // in slot 0.
        if(hero==null) hero=Storage.savedHero;
        hero.animation=null;
        hero.release();
        actorSlots[0]=hero;
    }
    //清角色表
    public static final void clearActorLists() {
        // Chains all 80 slots into one free list 0, 1, ... 79 and empties the active list.
        if(DebugConfig.enabled) DebugConfig.activeActorCount=0;    //重新计数
        for (int actId = 0; actId < 80; actId++) {
            actorNextIndex[actId] = actId+1;
            actorPrevIndex[actId] = actId-1;
            actorSlots[actId].birthState=-1;
        }
        actorPrevIndex[0] = -1;
        actorNextIndex[79] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    //更新角色
    private static void updateActors(){
        // First pass, table ids from last to first: an actor is shown when its table flag 4 is
        // set, or when its cell mask shares a cell with the view's mask and its bounds overlap the
        // view; the mask is a quick pre-test before the rectangle test.
        long mask = cellMaskOf(Camera.viewRect);
        for (int actId = ActorTable.actorCount - 1; actId >= 0; actId--) {
            short flags = ActorTable.actorData[2+ActorTable.actorOffsets[actId]];
            int shouldActive = (flags & 4) == 4 ? 1 : 0;
            int offScreenActive = (actorMask[actId]&mask)!=0L?1:0;
            boolean overlaps = Collision.rectsOverlap(Camera.viewRect, readActorBounds(actId, Actor.boxA));
            int shouldShow = shouldActive==0&&(offScreenActive==0||!overlaps)?0:1;
            int shouldHide = shouldShow == 0 ? 1 : 0;

            short actIndex=actorSlotOf[actId];
            if(shouldShow!=0) {
                Actor actor;
                // Activation is not forced here, so actors with table flag 2 stay inactive.
                if(actIndex<0&&(actor=activateActor(actId,false))!=null) actor.reset();
            }
            else if(shouldHide!=0) {
                Actor actor;
                if(actIndex>=0&&(actor=deactivateActor(actIndex))!= null) {
                    actor.detach();
                }
                // When an actor with both 0x40 and 0x02 goes out of view, bit 2 is cleared in its
                // table row, allowing unforced creation later.
                if((flags&0x42)==66){
                    Actor.setTableValueAt(actId, (short)2, flags&~2);
                }
            }
        }
        // Second pass over active actors, in priority order: group-run steps, auto-move scripts,
        // timed lock scripts, then normal update.
        int scriptActive=activeRunIndex>=0&&activeGroupIndex>=0?1:0;
        for (int actId = activeHead; actId >= 0; actId = nextActive){
            nextActive = actorNextIndex[actId];
            Actor actor = actorSlots[actId];
            // In a group run only the run's members (sequenceIndex of at least 0) step their
            // scripts; the other actors are not updated this frame.
            if (scriptActive!= 0 && actor.sequenceIndex >= 0) {
                actor.updateAnim();
                actor.stepScript();
            }else if(ScriptState.autoMoveCount>0&&actor.autoMoving&&screenId!=19){
                actor.updateAnim();
                actor.updateAutoMove();
                if(ScriptState.moveScriptDone()&&ScriptState.scriptActor!=null&&ScriptState.scriptActor.done){
                    switchScreen(16);
                    return;
                }
            }else if(ScriptState.lockCount>0&&actor.timerActive&&screenId!=19){
                actor.tickTimedAnim();
                if(ScriptState.actionScriptDone()&&ScriptState.scriptActor!=null&&ScriptState.scriptActor.done){
                    switchScreen(16);
                    return;
                }
            }else{
                // The hero's waitTimer drops by one each frame it passes here, and its timers tick
                // while the old value was positive.
                if(actor==hero&&hero.waitTimer-->0){
                    hero.tickTimers();
                }
                actor.updateAnim();
                // During the camera pan every actor except the hero updates, so the hero stands
                // still.
                if(screenId==17){
                    if(actor!=hero){
                        actor.update();
                        actor.decayStun();
                    }
                }else{
                    // While a lock or auto-move script runs, reaching the hero ends the pass,
                    // leaving the later actors in the list without an update this frame.
                    if((ScriptState.lockCount>0||ScriptState.autoMoveCount>0)&&actor==hero) return;
                    actor.update();
                    actor.decayStun();
                    // On the script screen the pass ends after the first actor that reaches this
                    // branch.
                    if(screenId==16) return;
                    // The camera follows Camera.focus when set, otherwise the hero.
                    if(Camera.focus!=null) Camera.focus.updateCamera();
                    else if(hero==actor) hero.updateCamera();
                }
            }
        }
    }

    //计算矩形覆盖的地图格掩码
    public static final long cellMaskOf(short[] r) {
        // Divides the map into 512-pixel cells, one bit each in row-major order (bit = row * cells
        // per row + column), and sets the bits the rectangle {left, top, right, bottom} covers,
        // clamped to the map. The map may have at most 64 cells, since Java shifts a long by only
        // the low six bits of the count.
        long mask=0;
        int  max_x=MapRenderer.map.pixelWidth-1>>9;
        int  max_y=MapRenderer.map.pixelHeight-1>>9;
        int   ex;
        int   ey;
        if ((ex=r[2]>>9)>max_x) {
        	ex=max_x;
        }
        if ((ey=r[3]>>9)>max_y) {
        	ey=max_y;
        }
        int  sy;
        int  sx;
        if ((sy=r[1]>>9)<0) {
        	sy=0;
        }
        if ((sx=r[0]>>9)<0) {
        	sx=0;
        }
        int   rowWidth=1+max_x;
        // Example: a 2048x1024 map has 4x2 cells; the rectangle 600,600 to 1100,700 covers columns
        // 1 to 2 in row 1, so base = 1 << 4 and the mask is bits 5 and 6, which is 96.
        long  base = (1L <<sy*rowWidth);
        while (sy<=ey) {
            for (int x=sx; x<=ex; x++) {
                mask |= base<<x;
            }
            base <<= rowWidth;
            sy++;
        }
        return mask;
    }
    
    public static final short[] readActorBounds(int actorId, short[] bounds) {
        // Copies the four bounds shorts stored at offset 10 of the actor's table row into bounds
        // and returns the same array.
        System.arraycopy(ActorTable.actorData, ActorTable.actorOffsets[actorId]+10, bounds, 0, 4);
        return bounds;
    }

    public static final int findActorGroup(int actorId) {
    // Returns the first group listing the actor, or -1 when none does.
    for (int group = 0; group < ActorTable.groupCount; group++) {
    	for (int j = 0; j < ActorTable.groupSizes[group]; j++) {
    		if (ActorTable.groupMembers[group][j] == actorId) {
    		    return group;
            }
        }
    }
    return -1;
    }
    public static final void rebuildActiveActors() {
    	// Clears every active actor's place in a run, then forces each member of the active group
    	// into a slot, numbers it by its position in the group and runs its first script step.
    	for (int index = activeHead; index >= 0; index = actorNextIndex[index]) {
            actorSlots[index].sequenceIndex=-1;
        }
        activeRunIndex=0;
        activeSubIndex=0;
        for(int i=0; i<ActorTable.groupSizes[activeGroupIndex]; i++){
            short actID = ActorTable.groupMembers[activeGroupIndex][i];
            Actor actor = getActor(actID);
            actor.sequenceIndex=i;
            actor.keyframe=0;
            actor.stepScript();    
        }
    }

    public static final void endCurrentActorRun(){
        // Ends the run: all indices go to -1, the script owner's actor is despawned if active, and
        // the camera focus is dropped.
        activeGroupIndex=-1;
        activeRunIndex=-1;
        activeSubIndex=-1;
        short actorSlot=actorSlotOf[scriptOwnerId];
        if(actorSlot>=0) actorSlots[actorSlot].despawn(false);
        scriptOwnerId=-1;
        focusActor=null;
        // A hero that took part leaves the script, returns to action 0, keeps only flag bits
        // 0x300000ff and gains 0x40400000.
        if(hero.sequenceIndex>=0){
            hero.leaveScript();
            hero.setAction(0,-1,true);
            hero.flags&=0x300000ff;
            hero.addFlags(1077936128);
        }
    }

    //显示主角血条
    public static final void updateHpBar(){
        // Bar fill is 66 pixels scaled by current over maximum attribute: 30 of 60 gives 33.
        EffectManager.barWidth = 66;
        EffectManager.barHeight = 4;
        EffectManager.barFill = 66 * hero.attributes[0] / hero.attributes[1];
        EffectManager.setSlot(1, 14);
    }
    /**
     * Runs whole frames of actor logic with no drawing until the group run ends, which skips the
     * rest of a scripted scene in one call.
     */
    public static final void runActorsUntilClear(){
        while(activeGroupIndex>=0&&activeRunIndex>=0) updateLevelCamera();
    }
    //按键跳过脚本
    public static final void checkSkipScript(boolean scriptRunning) {
        // Skipping needs a focus actor with table value 0 under key 16399, an active run at frame
        // start, and bit 4096 pressed.
        if (focusActor != null) {
            if (focusActor.getTableValue(16399) == 0 && scriptRunning && KeyInput.isKeyPressed(4096)) {
                runActorsUntilClear();
            }
        }
    }
    //推进脚本
    public static final void advanceActorRun() {
        // The first call after a run starts only builds the group; stepping begins on the next
        // call.
        if (activeRunIndex < 0) {
            rebuildActiveActors();
            return ;
        }
        // In slow mode the run index rises on every third call; otherwise on every call, with the
        // sub-index moving by 3 to stay in step.
        if (Settings.slowMode) {
            activeSubIndex++;
            if (activeSubIndex % 3 == 0) {
                activeRunIndex++;
            }
        } else {
            activeSubIndex += 3;
            activeRunIndex++;
        }
        // Past the group's length the run ends, and screen 19 returns to the screen that opened
        // it.
        if (activeRunIndex >= ActorTable.groupLengths[activeGroupIndex]) {
            endCurrentActorRun();
            if (screenId == 19) {
                switchScreen(previousScreenId);
            }
            return;
        }
        // A focus value of 1 or 2 under key 16399 keeps the camera easing towards its own target;
        // value 1 also lets the hero steer it.
        if (focusActor.getTableValue(16399) == 2 || focusActor.getTableValue(16399) == 1) {
            Camera.moveCamera(true);
            if (focusActor.getTableValue(16399) == 1) {
                hero.updateCamera();
            }
            return;
        }
        // Otherwise the camera targets the focus actor in whole pixels, easing only on its first
        // keyframe.
        Camera.targetX = focusActor.posX >> 8;
        Camera.targetY = focusActor.posY >> 8;
        if (focusActor.keyframe == 0) {
            Camera.moveCamera(true);
        } else {
            Camera.moveCamera(false);
        }
    }

    //跳转关卡
    public static final void jumpToLevel(int newLevel, int x, int y, int facing, boolean resumeScript) {
        // Stores the spawn data for finishLevel, writes live actor state back to the table and
        // into savedRecords, then loads newLevel with loadMode 2.
        spawnX=x;
        spawnY=y;
        spawnFacing=facing;
        GameCanvas.resumeScript=resumeScript;
        storeActiveActors();
        saveLevelActors(currentLevel);
        loadMode=2;
        loadLevelAt(newLevel);
    }
    public static final void loadLevelAt(int p_level) {
        // previousLevel is kept so load stage 1 can release that level's animations.
        previousLevel = currentLevel;
        currentLevel=p_level;
        switchScreen(3);
    }
    //把活动角色的状态写回角色表
    public static final void storeActiveActors() {
        Actor actor;
        int ii=activeHead;
        while (ii >= 0) {
            actor = actorSlots[ii];
            // For each active actor passing hasFlag(-2147483628), copies flags (field 2),
            // whole-pixel x and y (fields 8 and 9), action index (7) and action state (3) into its
            // table row, the same fields applyActorSaves restores.
            if (actor != null && actor.hasFlag(-2147483628)) {
                Actor.setTableValueAt(actor.actorId, (short)2, actor.flags);
                Actor.setTableValueAt(actor.actorId, (short)8, actor.posX >> 8);
                Actor.setTableValueAt(actor.actorId, (short)9, actor.posY >> 8);
                Actor.setTableValueAt(actor.actorId, (short)7, actor.actionIndex);
                Actor.setTableValueAt(actor.actorId, (short)3, actor.actionState);
            }
            ii = actorNextIndex[ii];
        }
    }
    //保存需要保存的角色数据
    public static final void saveLevelActors(int levelId) {
        byte[][] saveData = null;
        short flags;
        boolean isSave;
        short[] listFormated = null;
        // An actor is saved when its table flags have both 4 and 0x10. Its record holds the table
        // fields listed by defaultFrameData()[0], then the attributes listed by [1]; if the actor
        // is inactive the attribute part stays zero.
        for (int actorId = ActorTable.actorCount - 1; actorId >= 0; --actorId) {
            flags = ActorTable.actorData[2+ActorTable.actorOffsets[actorId]];
            isSave = (flags & 4) == 4 && (flags & 0x10) == 16;
            if (isSave&&(saveData = Actor.defaultFrameData())!=null) {
                if (saveData.length != 2) {
                    System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
                }else{
                    int tableFields = saveData[0] == null ? 0 : saveData[0].length;
                    int statusFields = saveData[1] == null ? 0 : saveData[1].length;
                    listFormated = new short[tableFields+statusFields];
                    int currentIndex = 0;
                    if (saveData[0] != null) {
                        for (int tableIdx = 0; tableIdx < tableFields; tableIdx++) {
                            listFormated[currentIndex ++] = ActorTable.actorData[(saveData[0][tableIdx] & 0xFF)+ActorTable.actorOffsets[actorId]];  
                        }
                    }
                    if (saveData[1] != null && actorSlotOf[actorId] >= 0) {
                        for (int statusIdx = 0; statusIdx < statusFields; statusIdx++) {
                            listFormated[currentIndex ++] = actorSlots[actorSlotOf[actorId]].attributes[saveData[1][statusIdx]];
                        }
                    }
                    putActorSave(0, levelId, actorId, listFormated);            
                }
            }
        }
    }
    //角色保存集的键
    public static final int packSaveKey(int saveType, int targetLevel, int actorToken) {
        // Packs 2 bits of type, 6 of level and 24 of actor id: type 0, level 3, actor 17 gives (3
        // << 24) | 17 = 50331665. Levels above 63 or larger ids are cut to fit.
        return ((saveType & 0x3) << 30) | ((targetLevel & 0x3f) << 24) | (actorToken & 0xffffff);
    }
    public static final void putActorSave(int saveType, int levelId, int actorId, short[] savedFields) {
        int savedKey = packSaveKey(saveType, levelId, actorId);
        // Stored under the decimal string, so a later save for the same type, level and actor
        // replaces the earlier one.
        savedRecords.put(String.valueOf(savedKey), savedFields);
    }
    //恢复角色保存数据
    private static final void applyActorSaves(int level) {
        // Unpacks each key and applies only records for this level; only type 0 is handled, and
        // actors that are not active are skipped with a message.
        Enumeration keys=savedRecords.keys();
        while (keys.hasMoreElements()) {
            String savedKey = (String)keys.nextElement();
            int packedKey = Integer.parseInt(savedKey);
            if (level == (packedKey >> 24 & 0x3f)) {
                int savedType = packedKey >> 30 & 0x3;
                int savedActorId = packedKey & 0xFFFFFF;
                short[] savedFields = (short[])savedRecords.get(savedKey);
                switch(savedType){
                    case 0://永久保存对象
                        Actor actor; byte[][] saveInfo; int count=0;
                        if(actorSlotOf[savedActorId]<0){
                            System.out.println("永久性对象没有全局激活，actorId = "+savedActorId);
                            continue;
                        }
                        if((actor=actorSlots[actorSlotOf[savedActorId]])!=null&&actor.hasFlag(-2147483628)&&(saveInfo = Actor.defaultFrameData()) != null){
                            if(saveInfo[0]!=null){
                                int tableFields = saveInfo[0].length;
                                for(int index=0; index<tableFields; index++){
                                    // Values are read back in the order saveLevelActors wrote
                                    // them, table fields first; positions are shifted back to
                                    // fixed point and action and state are re-applied through the
                                    // actor.
                                    short value= savedFields[count++];
                                    Actor.setTableValueAt(actor.actorId, saveInfo[0][index], value);
                                    if(saveInfo[0][index]==2){
                                        actor.flags = value;
                                    }else if(saveInfo[0][index]==8){
                                        actor.posX =(value<<8);
                                    }else if(saveInfo[0][index]==9){
                                        actor.posY=(value<<8);
                                    }else if(saveInfo[0][index]==7){
                                        actor.actionIndex=value;
                                        actor.setAnimation(actor.actionIndex);
                                    }else if(saveInfo[0][index]==3){
                                        actor.actionState=value;
                                        actor.changeState(actor.actionState);
                                    }
                                }
                            }
                            // An actor passing this flag test after the table restore is
                            // despawned, and its attributes are not restored.
                            if(actor.hasFlag(-2147483520)) {
                                actor.despawn(false);
                                continue;
                            }
                            if(saveInfo[1]!=null){
                                int statusFields = saveInfo[1].length;
                                for(int index=0; index<statusFields; index++){
                                    actor.attributes[saveInfo[1][index]]=savedFields[count++];
                                }
                            }
                            System.out.println("更改对象，actorID = "+actor.actorId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //加载场景图片
    public static final void loadLevelImages() {
        // Each image loads once and stays across levels, since releaseLevel does not clear these
        // fields.
        if (hudImages == null) {
            hudImages = new Image[4];
        }
        if (smallNumImage == null) {
        	smallNumImage = Collision.loadImage("smallnum");
        	Collision.loadImage("bignum");
        }
        if (gImage == null) {
            gImage=Collision.loadImage("g");
        }
        if (kuangImage == null) {
            kuangImage =Collision.loadImage("kuang");
        }


        if (hudImages[0] == null) {
            hudImages[0] = Collision.loadImage("hp");
        }
        if (hudImages[2] == null) {
            hudImages[2] = Collision.loadImage("s");
        }
        if (hudImages[3] == null) {
            hudImages[3] = Collision.loadImage("ui");
        }
        if(mbImage==null) mbImage=Collision.loadImage("mb");
        if(numImages==null) numImages=new Image[2];
        if(numImages[0]==null) numImages[0] = Collision.loadImage("num1");
        if (numImages[1]==null) numImages[1] = Collision.loadImage("num2");

    }
    //画HUD
    public static final void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(255);
        // Health bar: a 100-wide outline with a red fill of 99 scaled by current over maximum
        // attribute: 30 of 60 gives 49 pixels.
        graphics.drawRoundRect(1,1, 100, 8, 2, 2);
        graphics.setColor(0xff0000);
        graphics.fillRect(2, 2, 99 * hero.attributes[0] / hero.attributes[1], 7);

        // The Pause label is hidden while the frozen prompt shows Start in the same corner.
        if(!startPrompt) Collision.drawOutlinedString(graphics, "Pause", 126, 158, 40, 0xff0000, 0);
        Collision.drawOutlinedString(graphics, "Menu", 2, 158, 36, 0xff00, 0);
        Collision.drawOutlinedString(graphics, ("Goal Score" + levelGoalScores[currentLevel]), 2, 10, 20, 0xffff, 0);
        Collision.drawOutlinedString(graphics, ("Current Score" + Hero.totalDistance), 2, 30, 20, 0xffff, 0);
    }
    //清空关卡存档数据
    public static final void resetProgress(){
        // Clears script variables, quest states, script state and all saved actor records for a
        // new game.
        for(int saveIdx=0; saveIdx<ScriptState.variables.length; saveIdx++){
            ScriptState.variables[saveIdx]=0;
        }
        for(int mapIdx=0; mapIdx<QuestEntry.entries.length; mapIdx++){
            if(QuestEntry.entries[mapIdx]!=null) QuestEntry.entries[mapIdx].state=0;
        }
        for(int eventIdx=0; eventIdx<ScriptState.state.length; eventIdx++){
            ScriptState.state[eventIdx]=0;
        }
        savedRecords.clear();
    }
    private static void runGc(){
        System.gc();
    }
    private static void updateGameMenu(){
    	GameMenu.runPendingAction();
    }
    private static void drawGameMenu(Graphics graphics){
    	GameMenu.render(graphics);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
       // Pauses unless the loop has stopped or the screen is loading (3) or idle (24).
       if(running&&screenId!=3&&screenId!=24) paused=true;
    }

    public final void pointerDragged(int x, int y){
        // The first drag event sets the anchor; later ones measure from it. Past 10 pixels on the
        // game menu, pause menu or title, a mostly vertical move presses 2 or 1 and a mostly
        // horizontal one 4 or 3, through keyPressed, then the anchor moves to the current point.
        int xOffset=0;
        int yOffset=0;
       if(pointerX == -1 && pointerY == -1){
            pointerX=x;
            pointerY=y;
        }else{
           xOffset=x-pointerX;
           yOffset=y-pointerY;
       }
        if(Math.abs(xOffset)>10||Math.abs(yOffset)>10){
            if(screenId==20||screenId==7||screenId==2){
                KeyInput.resetKeys();
                if(Math.abs(xOffset)<10){
                    if(yOffset>0) instance.keyPressed(2);
                    else if(yOffset<0) instance.keyPressed(1);
                }
                else if(Math.abs(yOffset)<10){
                    if(xOffset>0) instance.keyPressed(4);
                    else if (xOffset<0) instance.keyPressed(3);
                }
            }
            pointerX=x;
            pointerY=y;
        }
    }

    //读取帮助和关于文本: 每部分为数量加 UTF 字符串
    public final void readHelpAboutFile() {
        // The file holds two sections, each an int count followed by that many UTF strings: help
        // texts, then about texts. A read failure is logged, leaving the arrays as far as they
        // were filled.
        DataInputStream helpAboutData=new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));
        try{
            int length = helpAboutData.readInt();
            helpAboutLines = new String[length];
            for(int textIdx=0; textIdx<length; textIdx++) {
                helpAboutLines[textIdx] = helpAboutData.readUTF();
                System.out.println(helpAboutLines[textIdx]);
            }
            length = helpAboutData.readInt();
            aboutLines = new String[length];
            for(int textIdx=0; textIdx<length; textIdx++) {
                aboutLines[textIdx] = helpAboutData.readUTF();
                System.out.println(aboutLines[textIdx]);
            }
            helpAboutData.close();
        } catch (Exception e) {
            System.out.println("readHelpAboutInfo() "+e.getMessage());
        }
    }

    //**********任务页面****************************************************************************************
    private static void openQuestMenu(){
        // Opens the chapter's quest list with the first quest selected, the info and list windows,
        // and the description starting below its box.
        KeyInput.resetKeys();
        currentQuest=Chapter.chapters[chapterNumber-1];
        questOffset=0;
        questSub=0;
        EffectManager.mainWindow=EffectManager.addWindow(questInfoBox[1],questInfoBox[2],questInfoBox[3],questInfoBox[4],6,EffectManager.windowColor,3);
        questScroll=questInfoBox[4];
        EffectManager.subWindow=EffectManager.addWindow(questListBox[1],questListBox[2],questListBox[3],questListBox[4],6,EffectManager.windowColor,3);
    }
    private static void closeQuestMenu(){
        KeyInput.resetKeys();
        EffectManager.removeWindow(EffectManager.mainWindow);
        EffectManager.removeWindow(EffectManager.subWindow);
    }
  //任务页面
    private static void updateQuestScreen(){
    	// Confirm on the accept text restores the list and info windows.
    	if(questRewardShown){
    		if(KeyInput.isKeyPressed(16384)){
    			questRewardShown=false;
    		    EffectManager.removeWindow(EffectManager.popupWindow);
    		    EffectManager.mainWindow=EffectManager.addWindow(questInfoBox[1],questInfoBox[2],questInfoBox[3],questInfoBox[4],6,EffectManager.windowColor,3);
    		    EffectManager.subWindow=EffectManager.addWindow(questListBox[1],questListBox[2],questListBox[3],questListBox[4],6,EffectManager.windowColor,3);
    		}
    	}else if(questSubmitted){
    		// Confirm on the submit text moves on to the reward text.
    		if(KeyInput.isKeyPressed(16384)){
    			questSubmitted=false;
    			questAwarded=true;
    		}
    	}else if(questAwarded){
    		// Confirm on the reward text restores the windows and applies the reward for the
    		// selected quest through ScriptState.
    		if(KeyInput.isKeyPressed(16384)){
    			questAwarded=false;
    			EffectManager.removeWindow(EffectManager.popupWindow);
    			EffectManager.mainWindow=EffectManager.addWindow(questInfoBox[1],questInfoBox[2],questInfoBox[3],questInfoBox[4],6,EffectManager.windowColor,3);
    		    EffectManager.subWindow=EffectManager.addWindow(questListBox[1],questListBox[2],questListBox[3],questListBox[4],6,EffectManager.windowColor,3);
    		    ScriptState.rewardQuest(currentQuest.questIds[questOffset+questSub]);
    		}
    	}else if(questAccepted){
    		if(KeyInput.isKeyPressed(16384)){
    			questAccepted=false;
    		}
    	}else if(questFinished){
    		if(KeyInput.isKeyPressed(16384)){
    			questFinished=false;
    		}
    	}else if(questPrompt){
    		// In the accept prompt, 1 selects Yes and 2 No; confirm on Yes marks the quest
    		// accepted (state 1) and shows its accept text in a popup.
    		if(KeyInput.isKeyPressed(1)){
    		    questChoice=0;
    		}
    		if(KeyInput.isKeyPressed(2)){
    		    questChoice=1;
    		}
    		if(KeyInput.isKeyPressed(16384)){
    			switch(questChoice){
    			case 0:
    				QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].state=1;
    				questPrompt=false;
    				questChoice=0;
    				questRewardShown=true;
    				EffectManager.removeWindow(EffectManager.mainWindow);
        			EffectManager.removeWindow(EffectManager.subWindow);
        			EffectManager.popupWindow=EffectManager.addWindow(questPromptBox[1],questPromptBox[2],questPromptBox[3],questPromptBox[4],6,EffectManager.windowColor,3);
        			break;
    			case 1:
    				questPrompt=false;
    				questChoice=0;
    				break;
    			}
    		    return;
    		}
    	}else{
    		// Moving up from the top row scrolls the list back; moving down uses rows 0 to 2
    		// before scrolling, stopping at the last quest.
    		if(KeyInput.isKeyPressed(1)){
    		    questFinished=false;
    		    questAccepted=false;
    			if(questSub==0){
    				if(questOffset!=0) questOffset-=1;
    			}else{
    				questSub-=1;
    			}
    		}else if(KeyInput.isKeyPressed(2)){
    			questFinished=false;
     		    questAccepted=false;
    				if(questOffset+questSub+1<currentQuest.questCount){
    				if(questSub<2){
    					questSub+=1;
    				}else{
    					questOffset+=1;
    				}
    			}
    		}
    		if(KeyInput.isKeyPressed(16384)){
    			// Confirm acts on the quest's state: 0 opens the accept prompt, 99 becomes 100
    			// with the submit popup, 100 reports finished, and any other state reports
    			// accepted.
    			if(QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].state==0){
    			    questPrompt=true;
    			}else if(QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].state==99){
    				QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].state=100;
    				questSubmitted=true;
    			    EffectManager.removeWindow(EffectManager.mainWindow);
    			    EffectManager.removeWindow(EffectManager.subWindow);
    			    EffectManager.popupWindow=EffectManager.addWindow(questPromptBox[1],questPromptBox[2],questPromptBox[3],questPromptBox[4],6,EffectManager.windowColor,3);
    			}else if(QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].state==100){
    				questFinished=true;
    			}else{
    				questAccepted=true;
    			}
    		}
   		    // 8192 leaves the quest screen for the script screen.
   		    if(KeyInput.isKeyPressed(8192)){
   			  switchScreen(16);
   		    }
    	}
 
    }
    private static void drawQuestMenu(Graphics graphics){
 		// Popup texts replace the list and info; nothing is drawn over the game view until
 		// windowsDirty is set.
 		drawGameView(graphics);
        if(EffectManager.windowsDirty){
        	if(questRewardShown){
        		graphics.setColor(0xff0000);
        		drawWrappedText(graphics,QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].acceptText,questPromptBox,0xffff00,0xffff00,false);
        	}else if(questSubmitted){
        		graphics.setColor(0xff0000);
        		drawWrappedText(graphics,QuestEntry.entries[currentQuest.questIds[questOffset+questSub]].finishText,questPromptBox,0xffff00,0xffff00,false);
        	}else if(questAwarded){
        		graphics.setColor(0xff0000);
           		drawWrappedText(graphics,"Awarded:"+questRewardText(currentQuest.questIds[questOffset+questSub]),questPromptBox,0xffff00,0xffff00,false);
           	}else{
                drawQuestList(graphics,questListBox,0xffffff,0xffff);
                drawQuestInfo(graphics,questInfoBox,0xffffff,0xffff);
        	}
        }

 	}
    public static final String questRewardText(int q_index){
    	// Joins the first two rewards as "name+value", comma-separated; for example ATK 5 and Gold
    	// 100 give "ATK+5,Gold+100". A reward type of Short.MIN_VALUE marks an empty slot.
    	QuestEntry quest=QuestEntry.entries[q_index];
    	String text="";
        if(quest.rewardType1!=Short.MIN_VALUE){
    	    switch(quest.rewardType1){
    	    case 5:
    	    	text+="DEF+"+quest.rewardValue1;
    	    	break;
    	    case 4:
    	    	text+="ATK+"+quest.rewardValue1;
    	    	break;
    	    case 1:
    	    	text+="Max HP+"+quest.rewardValue1;
    	    	break;
    	    case 3:
    	    	text+="Max MP+"+quest.rewardValue1;
    	    	break;
    	    case 14:
    	    	text+="Gold+"+quest.rewardValue1;
    	    	break;
	    	case 35:
	    		text+="EXP+"+quest.rewardValue1;
	    		break;
	    	case 19:
	    		text+="LV+"+quest.rewardValue1;
    	    	break;
    	    }
        }
        if(quest.rewardType2!=Short.MIN_VALUE){
        	if(text!="")text+=",";
        	switch(quest.rewardType2){
    	    case 5:
    	    	text+="DEF+"+quest.rewardValue2;
    	    	break;
    	    case 4:
    	    	text+="ATK+"+quest.rewardValue2;
    	    	break;
    	    case 1:
    	    	text+="Max HP+"+quest.rewardValue2;
    	    	break;
    	    case 3:
    	    	text+="Max MP+"+quest.rewardValue2;
    	    	break;
    	    case 14:
    	    	text+="Gold+"+quest.rewardValue2;
    	    	break;
	    	case 35:
	    		text+="EXP+"+quest.rewardValue2;
	    		break;
	    	case 19:
	    		text+="LV+"+quest.rewardValue2;
    	    	break;
    	    }
        }
        if(quest.rewardType3!=Short.MIN_VALUE){
        	if(text!="")text+=",";
        }
        if(quest.rewardType4!=Short.MIN_VALUE){
        	if(text!="")text+=",";
        }
    	return text;
    }
    public static final void drawQuestList(Graphics graphics,int[] box,int color,int unfinished){
        // Shows up to three quests from questOffset, 20 pixels apart, numbered from 1; the
        // selected row uses color, submitted ones (state 100) grey and the rest unfinished.
        for(int i=0; i<3; i++){
        	if(questOffset+i>=currentQuest.questCount) return;
        	QuestEntry get_quest=QuestEntry.entries[currentQuest.questIds[questOffset+i]];
        	String get;
        	if(get_quest.type==0){
        		get=questOffset+i+1+"."+"Storyline"+":"+get_quest.name;
        	}else{
        		get=questOffset+i+1+"."+"Subline"+":"+get_quest.name;
        	}
        	if(questSub==i){
        		graphics.setColor(color);
        		graphics.drawString(get,box[1],box[2]+i*20, 0);
        	}else{                                                    
        		if(get_quest.state==100){
        		    graphics.setColor(125,125,125);
        		    graphics.drawString(get,box[1],box[2]+i*20, 0);
        		}else{
        			graphics.setColor(unfinished);
        		    graphics.drawString(get,box[1],box[2]+i*20, 0);
        		}
          	}
        }
	}
    public static final void drawQuestInfo(Graphics graphics,int[] box,int color,int unfinished){
    	if(questAccepted){
    		graphics.setColor(unfinished);
    		graphics.drawString("You have accepted the quest!",box[1],box[2],0);
    	}else if(questFinished){
    		graphics.setColor(unfinished);
    		graphics.drawString("You have finished the quest!",box[1],box[2],0);
    	}else if(questPrompt){
    		graphics.setColor(unfinished);
    		graphics.drawString(acceptQuestText,box[1],box[2],0);
    		switch(questChoice){
    		case 0:
        		graphics.setColor(color);
        		graphics.drawString("Yes",box[1],box[2]+20,0);
        		graphics.setColor(unfinished);
        		graphics.drawString("No",box[1],box[2]+40,0);
        		break;
    		case 1:
        		graphics.setColor(unfinished);
        		graphics.drawString("Yes",box[1],box[2]+20,0);
        		graphics.setColor(color);
        		graphics.drawString("No",box[1],box[2]+40,0);
        		break;
    		}
    	}else{
           // Builds the description, status and reward text with '|' breaks and scrolls it up 2
           // pixels per frame.
           QuestEntry get_quest=QuestEntry.entries[currentQuest.questIds[questOffset+questSub]];
           String get="";
           switch(get_quest.state){
           case 0:
        	   get="Unaccepted";
        	   break;
           case 1:
        	   get="Uncompleted";
        	   break;
           case 99:
        	   get="Finished,Unsubmit";
        	   break;
           case 100:
        	   get="Finished";
        	   break;
           }
           get=get_quest.description+"|"+"Quest Status"+"："+get+"|"+"Quest Reward"+"："
        		   +"|"+questRewardText(currentQuest.questIds[questOffset+questSub]);
           graphics.setColor(unfinished);
           questScroll-=2;
           int y=wrapText(graphics,get,questScroll,box,20);
    	   // Once the text has scrolled fully past the top, it starts again from below the box.
    	   if(-questScroll>y-box[2]) questScroll=box[4];
    	}
    }
    //按宽度和 '|' 分行绘制文本,返回最后一行之后的 y
    public static final int wrapText(Graphics graphics, String text,int offset,int[] box,int mode){
        // Breaks lines at '|' and when the running width passes the box width, drawing each
        // clipped to the box and offset by offset. Mode 17 centres the line and mode 20 draws from
        // the left edge. Lines are font height plus 2 apart. Returns the y below the last line.
        String temp = null;
        int start=0;
        int width = 0;
        int x = box[1];
        int y=box[2];
        int lastY = 0;
        int lineWidth=box[3];
        for (int i = 0; i < text.length(); i++) {
            width += graphics.getFont().charWidth(text.charAt(i));
            if(text.charAt(i)=='|'){
                temp = text.substring(start, i);
                start = i+1;
                width = 0;
            }else{
                if (width > lineWidth) {
                    // The character that overflowed is stepped back so it opens the next line.
                    i--;
                    temp = text.substring(start, i+1);
                    width = 0;
                    start = i+1;
                }else if(i==text.length()-1){
                    temp = text.substring(start, i+1);
                    width = 0;
                }
            }
            if(temp!=null){
                graphics.setClip(box[1],box[2],box[3],box[4]);
                switch(mode){
                case 17:
                    x=box[1]+box[3]/2;
			        graphics.drawString(temp, x, y+offset, mode);
                    break;
                case 20:
			        graphics.drawString(temp, x, y+offset, mode);
                    break;
                }
			    lastY = y += graphics.getFont().getHeight()+2;
			    temp=null;
			    graphics.setClip(0,0,128,160);
		    }
        }
        return lastY;
    }
    //'#' 为强制换行
    public static final void drawWrappedText(Graphics graphics, String text, int[] box, int color, int shadow, boolean outlined) {
    	// Uses the small system font and extends each line while it fits in the box width minus 4;
    	// a '#' ends the line early and is not drawn. Lines are stacked one font height apart,
    	// clipped to the box.
    	int start = 0;
    	boolean finish = false;
    	aboutFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	int h = aboutFont.getHeight();
    	int line=0;
		int sx=box[1];
		int size=box[3];
		int sy=box[2];
		int x=sx+2;
		int y=(sy);
    	boolean newline = false;
    	int end = 0;
    	graphics.setClip(box[1],box[2],box[3],box[4]);
    	graphics.setFont(aboutFont);
    	graphics.setColor(color);
		while (!finish) {
			while (aboutFont.stringWidth(text.substring(start, end)) < size - 4) {
				end++;
				if ( end > text.length() ) {
					finish = true;
					break;
				}
				if (end < text.length() && text.charAt(end) == '#'){
				    newline = true;
				    break;
				}
			}
			if ( !newline ) {
				// Without a '#' the last character added did not fit, so the line ends one
				// earlier.
				end--;
			} 
			if(outlined){
	    	    drawOutlinedText(graphics, text.substring(start, end), x, y + h * line + 2, color, shadow, 0);
	        }else{
			    graphics.drawString(text.substring(start, end), x, y + h * line + 2, 0x14);
	        }
		    // Steps past the '#' so the next line starts after it.
		    if(newline) end++;
		    start = end ;
			line++;
			newline = false;
		}
    }
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int flags) {
        // The outline is the text in outlineColor at four one-pixel offsets, with the text in
        // fillColor on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, flags);
        g.drawString(text, x + 1, y, flags);
        g.drawString(text, x, y - 1, flags);
        g.drawString(text, x, y + 1, flags);
        g.setColor(fillColor);
        g.drawString(text, x, y, flags);
    }
    private static boolean isNotEmulator() {
    	// Blocks only when both the switch file left the check on and hasEmulator reports true.
    	if(hasEmulator()&&checkEmulator) {
    		System.out.println("不能在模拟器上运行");
    		return false;
    	}
    	return true;
    }
    public static final boolean hasEmulator() {
    	// Reports true if either of two classes named by the byte arrays can be loaded, or if
    	// total memory equals a fixed value; a missing class only leaves the result unchanged.
    	boolean result=false;
    	try{
    	    if (Class.forName(new String(new byte[]{106,97,118,97,46,97,112,112,108,101,116,46,65,112,112,108,101,116}))!=null) result=true;
    	}catch (ClassNotFoundException e) {}
    	try{
    	    if (!result&&Class.forName(new String(new byte[]{101,109,117,108,97,116,111,114,46,69,109,117,108,97,116,111,114}))!=null) result=true;
    	}catch (ClassNotFoundException e) {}
        if(!result) {
            if(Runtime.getRuntime().totalMemory()==8000000L) result=true;
        }
    	return result;
    }
    public static final void readSwitchFile() {
        try {
            DataInputStream dataStream = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // The check stays on unless the first byte is 57; if the file can't be read the check
            // keeps its current value.
            checkEmulator=(dataStream.readByte()!=57);
        }catch (Exception e) {
            System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
            return;
        }
    }
    //保存进度
    public static final void saveProgress() {
    	// Records this level's savable actors in savedRecords first, so the two record stores
    	// written next include them.
    	saveLevelActors(currentLevel);
        Storage.saveGame("CL_GAME_TL",1);
        Storage.saveGame("CL_GAME_RL",1);
    }
    //****************************************************************************************
    private static void resetLevelData() {
    	// Opens the window the rebirth prompt is drawn on; resetAnimSelection clears it when the
    	// screen is left.
    	EffectManager.mainWindow=EffectManager.addWindow(10,50,108,60,6,EffectManager.windowColor,3);
    }
    private void drawDeathScreen(Graphics graphics) {
        drawGameView(graphics);
        if(EffectManager.windowsDirty){
            graphics.setColor(0xa00000);
            Collision.drawOutlinedString(graphics,"You are dead.",64,55,17,16773120,9380183);
            Collision.drawOutlinedString(graphics,"Will you buy the death reborn?",64,71,17,16773120,9380183);
            Collision.drawOutlinedString(graphics, "Yes",12,105,36,16773120,9380183);
        	Collision.drawOutlinedString(graphics, "No",116,105,40,16773120,9380183);
        }
        
    }
    private static void resetAnimSelection(){
        // Drops the box and every EffectManager window on leaving screen 33.
        dialogBox=null;
        EffectManager.clearWindows();
    }
    
    private static void updateDemoMenu(){
    	// 8192 on a level whose name starts with "Demo Level" goes to the script screen once the
    	// demo was seen before, otherwise to the play screen, marking it seen either way; other
    	// levels open the buy menu.
    	if(KeyInput.isKeyPressed(8192)) {
    		if(levelNames[currentLevel].startsWith("Demo Level")) {
    			if(Hero.demoShown) {
    				Hero.demoShown=true;
        			switchScreen(16);
        		}else {
        			Hero.demoShown=true;
        			switchScreen(4);
        		}
    		}else{
        		switchScreen(30);
    		}
    	}
    }
    private static void drawDemoInfo(Graphics g){
        tileMap.paint(g, Camera.cameraX, Camera.cameraY);
        g.setClip(0,0,128,160);
        fillBackground(g,0);
        EffectManager.drawWindowFrame(g,20,50,88,60,0x80000000,0);
        Collision.drawOutlinedString(g,levelNames[currentLevel],64,80-Fonts.lineHeight,17,0xffffff,10441728);
        g.setColor(0x00ff00);
        g.drawString("Back",108,110, 40);
    }
    private static void updateBuyMenu(){
    	// Up and down move through the buy items with wraparound; confirm is consumed; 8192 leaves
    	// the same way as the demo screen.
    	if(KeyInput.isKeyPressed(1)) {
    		buyMenuIndex-=1;
    		if(buyMenuIndex<0){
    			buyMenuIndex=buyMenuItems.length-1;
    			return;
    		}
    	}else if(KeyInput.isKeyPressed(2)){
    		buyMenuIndex+=1;
    		if(buyMenuIndex>buyMenuItems.length-1){
    			buyMenuIndex=0;
    			return;
    		}
    	}else if(KeyInput.isKeyPressed(20480)){
    		return;
    	}else if(KeyInput.isKeyPressed(8192)) {
    		if(Hero.demoShown) {
    			Hero.demoShown=true;
    			switchScreen(16);
    		}else {
    			Hero.demoShown=true;
    			switchScreen(4);
    		}
    	}
    }

    /**
     * Read by the loading thread's loop; it stops once this reaches 100.
     */
    public static final int getLoadStage() {
        return loadStage;
    }

}
