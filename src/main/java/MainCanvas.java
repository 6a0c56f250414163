/*
 * Runs a full-screen MIDP game canvas that owns one worker thread, a page state machine keyed by
 * the integer activePage, and all input routing. The constructor starts run(), which calls
 * initialize() once and loads the button artwork. It then loops: replay queued touch events (phase
 * 0), dispatch one buffered key through processKey, advance BubbleGame while page 2 is active,
 * paint into the off-screen Graphics, replay touches again (phase 1), trim the queue and sleep to
 * fill dt milliseconds. Nearly all state is static and shared between the platform callbacks and
 * that thread. Within this class every page switch goes through changeState, which records
 * previousState and savedMenuIndex for goBack, and settings persist in a record named Cfg through
 * loadSettings and saveSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Page that goBack and returnFromScreen switch to. changeState copies the outgoing page here
     * on every switch except to 10 or -1, and several callers overwrite it right after a switch to
     * steer the way back.
     */
    private static int previousState = -1;
    private static Graphics g;
    public static Init midlet;
    /**
     * Last key code waiting for processKey, 0 for none. Only one key is held, so a second press
     * before the next frame replaces the first; touch releases also write synthetic codes from
     * 1003 to 1007 here.
     */
    private static int keyPressed;
    public static MainCanvas instance;
    public static Thread thread;
    public static Font normalFont;
    public static Font smallFont;
    public static Menu scoreBoard;
    public static DisplayHelper displayHelper;
    public static SoundManager sndMgr;
    public static Strings strMgr;
    public static MenuForm dialog;
    public static Image background;
    private static boolean moreGamesDisabled;
    public static String creditsText;
    private static String iconPath;
    public static String url;
    public static String description;
    private static String imagePath;
    public static boolean useAlterContent;
    private static Image adImage;
    public Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Frame period in milliseconds that run() pads each loop iteration up to; 80 until a game is
     * entered or painted, when it takes BubbleGame.frameDelay.
     */
    private static int dt;
    public static int frameCount;
    private static int progress;
    /**
     * Holds one entry, so colorIdx, taken modulo its length, stays 0 and the menu text colour does
     * not change between frames.
     */
    public static final int[] colors;
    public static StringBuffer strBuff;
    public static int languageIndex;
    /**
     * Item codes of the current menu. Negative entries are separators that navigation skips; every
     * other entry is also the page number handed to changeState when the item is chosen.
     */
    public static byte[] menu;
    public static int pendingLevel;
    /**
     * Index into menu of the item shown in the bar; 2 points at item code 2 in the array that
     * resetMenu installs.
     */
    public static int menuIndex;
    public static int savedMenuIndex;
    private static int menuBarY;
    private static String menuItemLabel;
    private static String menuTitle;
    private static String okLabel;
    private static String quitLabel;
    private static String yesLabel;
    private static String noLabel;
    private static boolean firstRun;
    public static Command cmdLeft;
    public static Command cmdRight;
    private static byte isMenuRemoveSelected;
    private static String leftSoftkeyText;
    private static String rightSoftkeyText;
    public static int leftKeyX;
    public static int leftKeyY;
    public static int leftKeyW;
    public static int leftKeyH;
    public static int rightKeyX;
    public static int rightKeyY;
    public static int rightKeyW;
    public static int rightKeyH;
    private static int fontHeight;
    public static int activePage;
    /**
     * Set to 1 by leaveGame while a game is being left; page 2 then neither updates nor paints,
     * and a second leaveGame does nothing until changeState clears it on game entry.
     */
    public static byte busy;
    private static byte isInit;
    /**
     * 1 while paint is drawing a frame; paint refuses to start a second frame, and processKey and
     * leaveGame hold back while it is set.
     */
    private static byte isPainting;
    public static byte soundEnabled;
    public static byte highScoreFlag;
    public static byte continueEnabled;
    private static byte settingsLoaded;
    private static byte resetNextFrame;
    /**
     * Starts true so paint and processKey do nothing until run() has the screen size; processKey
     * also holds it true during its dispatch, which makes paint return at once if called in that
     * window.
     */
    public static boolean inputLocked;
    public static boolean repaintScreen;
    public static byte menuReset;
    /**
     * Graphics of the GameCanvas off-screen buffer. paint compares its argument with this
     * reference to tell the frames run() draws apart from calls made by the platform.
     */
    private static Graphics offscreen;
    /**
     * Set to 1 by page 5, in paint or processKey; run() then leaves its loop, stops sound, saves
     * settings and destroys the MIDlet.
     */
    private static byte normalExit;
    /**
     * Set when leaveGame is called during a paint; paint then performs the deferred page switch
     * right after it flushes the frame.
     */
    private static byte leaveAfterPaint;
    private static Image logoImage;
    private static long splashTime;
    private static Image brandImage;
    private static long brandTime;
    private static byte nameConfirmed;
    private static String letters;
    private static String enterName;
    private static String scoreLabel;
    public static String playerName;
    private static Font nameFont;
    private static int nameY;
    private static int pendingScore;
    /**
     * Three name characters for the high-score entry; its length fixes the number of name slots in
     * the layout sums of updateNameInput.
     */
    private static char[] nameChars;
    private static int charWidth;
    private static int charHeight;
    private static int spaceX;
    private static int nameAreaHeight;
    private static int cellWidth;
    public static byte labelUpdated;
    private static int colorIdx;
    private static long canvasTime;
    private static int gameEntry;
    private static byte newGamePending;
    private static String[] languageNames;
    public static int menuCount;
    /**
     * Button index under the pointer at the moment, -1 for none. pressedIndex is the index drawn
     * highlighted, which differs from it on pages whose buttons are tested right to left, and
     * releasedIndex is where the last release landed.
     */
    public static int currentTouchIndex;
    public static int pressedIndex;
    public static int releasedIndex;
    /**
     * Packed pointer events appended by the platform callbacks; the first touchCount entries are
     * valid and run() consumes them frame by frame.
     */
    private static int[] touchEvents;
    private static int touchCount;
    private static long lastRepeatTime;
    public static Image buttonFrame;
    public static Image buttonCenter;
    public static Image buttonFrameSelected;
    public static Image buttonCenterSelected;
    public static Image iconUp;
    public static Image iconDown;
    public static Image iconLeft;
    public static Image iconRight;
    public static Image iconOk;
    public static Image iconCancel;
    /**
     * Widths of the left arrow, label and right arrow buttons in the menu bar. Built on the first
     * press and cleared by sizeChanged, so the next press rebuilds them for the new width.
     */
    private static int[] menuButtonWidths;
    
    static {
        // Defaults that hold until loadSettings overwrites languageIndex, soundEnabled,
        // highScoreFlag and playerName from the stored record.
        MainCanvas.keyPressed = 0;
        MainCanvas.dt = 80;
        MainCanvas.frameCount = 0;
        colors = new int[] { 16777215 };
        MainCanvas.menuIndex = 2;
        MainCanvas.firstRun = true;
        MainCanvas.isMenuRemoveSelected = 0;
        MainCanvas.activePage = 0;
        MainCanvas.soundEnabled = 1;
        MainCanvas.resetNextFrame = 1;
        MainCanvas.inputLocked = true;
        MainCanvas.repaintScreen = true;
        MainCanvas.menuReset = 1;
        MainCanvas.playerName = "BUB";
        MainCanvas.labelUpdated = 1;
        MainCanvas.canvasTime = 0L;
        MainCanvas.currentTouchIndex = -1;
        MainCanvas.pressedIndex = -1;
        MainCanvas.releasedIndex = -1;
        MainCanvas.lastRepeatTime = 0L;
    }
    
    /**
     * Makes the canvas current, publishes it through instance and starts run() on a new thread.
     * The thread is started last, so instance, midlet, display and nameChars are set before run()
     * reads them.
     */
    public MainCanvas(final Init midlet, final Display display) {
        super(false);
        this.setFullScreenMode(true);
        MainCanvas.instance = this;
        MainCanvas.logoImage = Toolkit.loadImage("/loading.png");
        Toolkit.setCanvas(this);
        KeyMap.initKeys(this);
        MainCanvas.midlet = midlet;
        (this.display = display).setCurrent(this);
        MainCanvas.nameChars = new char[3];
        System.gc();
        (MainCanvas.thread = new Thread(this)).start();
    }
    
    /**
     * Called when the canvas leaves the screen. During an active game (page 2, busy 0) it leaves
     * the game through leaveGame; held keys are cleared and sound is stopped in every case, and
     * the page switch comes last.
     */
    public final void hideNotify() {
        MainCanvas.currentTouchIndex = -1;
        int nextState = -1;
        MainCanvas.repaintScreen = true;
        if (MainCanvas.activePage == 2 && MainCanvas.busy == 0) {
            nextState = leaveGame();
        }
        KeyMap.keyState = 0;
        stopSound();
        if (nextState != -1) {
            changeState(nextState);
        }
    }
    
    public final void showNotify() {
        MainCanvas.currentTouchIndex = -1;
        int nextState = -1;
        MainCanvas.repaintScreen = true;
        // Unlike hideNotify, busy is not checked here, but leaveGame itself does nothing when busy
        // is already 1.
        if (MainCanvas.activePage == 2) {
            nextState = leaveGame();
        }
        KeyMap.keyState = 0;
        if (nextState != -1) {
            changeState(nextState);
        }
    }
    
    /**
     * Drops every touch highlight here and in BubbleGame, so a button does not stay lit after
     * input has stalled.
     */
    private static void resetCurrentTouchIndex() {
        MainCanvas.pressedIndex = -1;
        MainCanvas.currentTouchIndex = -1;
        MainCanvas.releasedIndex = -1;
        BubbleGame.resetPointer();
    }
    
    public final void paint(final Graphics graphics) {
        // a repaint asked for by the phone (flushGraphics on MicroEmulator) shows the off-screen buffer
        if (graphics != MainCanvas.offscreen) {
            super.paint(graphics);
            return;
        }
        // canvasTime holds the previous frame's time plus one second. A frame at 5000 ms sets it
        // to 6000; if the next frame comes at 6200 the highlight is reset. The first frame also
        // resets, since canvasTime starts at 0.
        final long currentTimeMillis = System.currentTimeMillis();
        final long canvasTime = MainCanvas.canvasTime;
        MainCanvas.canvasTime = currentTimeMillis + 1000L;
        // a long pause between frames drops any stale touch highlight
        if (currentTimeMillis > 0L && currentTimeMillis > canvasTime) {
            resetCurrentTouchIndex();
        }
        MainCanvas.frameCount++;
        // Stays true unless a page painter returns false, and decides whether the two softkey
        // labels are painted over the frame.
        boolean b = true;
        if (MainCanvas.normalExit == 1) {
            MainCanvas.isPainting = 0;
            return;
        }
        // A frame is drawn only when no other paint is running and input is not locked; a normally
        // finished frame clears isPainting again at the end of the method.
        if (MainCanvas.isPainting != 1 && !MainCanvas.inputLocked) {
            MainCanvas.isPainting = 1;
        }
        else {
            return;
        }
        // The buffer Graphics is fetched here as well, in case paint runs before run() has stored
        // it.
        if (MainCanvas.offscreen == null) {
            MainCanvas.offscreen = this.getGraphics();
        }
        MainCanvas.g = MainCanvas.offscreen;
        if (MainCanvas.normalFont != null) {
            Toolkit.setFont(MainCanvas.g, MainCanvas.normalFont);
        }
        // Each frame starts from a full-screen clip, whatever the previous frame left set.
        MainCanvas.g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.activePage != -1) {
            if (MainCanvas.activePage == 0) {
                paintSplash(MainCanvas.g);
            }
            else if (MainCanvas.activePage == 11) {
                updateLogoScreen(MainCanvas.g);
            }
            else if (MainCanvas.activePage == 12) {
                paintSelectionList(MainCanvas.g);
            }
            else if (MainCanvas.activePage == 1) {
                MainCanvas.g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                Toolkit.setColor(MainCanvas.g, 0);
                Toolkit.fillRect(MainCanvas.g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // On the menu page the screen is first cleared, then the background tile is
                // centred over it when loaded; unloadImages drops that image on game entry.
                if (MainCanvas.background != null) {
                    tileImage(MainCanvas.g, MainCanvas.background, 0, 0, (byte)1, (byte)1);
                }
                drawMenu(MainCanvas.g, MainCanvas.menu);
                MainCanvas.colorIdx++;
                MainCanvas.colorIdx %= MainCanvas.colors.length;
            }
            else if (MainCanvas.activePage == 3) {
                paintHelp();
            }
            else if (MainCanvas.activePage == 46) {
                if (!MainCanvas.useAlterContent) {
                    paintMoreGames(MainCanvas.g);
                }
                else {
                    paintAlterContent(MainCanvas.g);
                }
            }
            else if (MainCanvas.activePage == 49) {
                paintAlterContent(MainCanvas.g);
            }
            else if (MainCanvas.activePage == 16) {
                BubbleGame.paintMessage(MainCanvas.g, MainCanvas.repaintScreen);
                MainCanvas.repaintScreen = false;
                final Image okIcon = MainCanvas.iconOk;
                final Image cancelIcon = MainCanvas.iconCancel;
                // Both halves are tested right to left, so a touch on the left half gives
                // currentTouchIndex 1 and pressedIndex 2 - 1 - 1 = 0, which lights the left OK
                // button here.
                if (MainCanvas.pressedIndex == 0) {
                    drawButton(MainCanvas.g, null, okIcon, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, MainCanvas.screenHeight - 48, MainCanvas.screenWidth / 2, 48, true);
                }
                else {
                    drawButton(MainCanvas.g, null, okIcon, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, MainCanvas.screenHeight - 48, MainCanvas.screenWidth / 2, 48, true);
                }
                if (MainCanvas.pressedIndex == 1) {
                    drawButton(MainCanvas.g, null, cancelIcon, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 48, MainCanvas.screenWidth / 2, 48, true);
                }
                else {
                    drawButton(MainCanvas.g, null, cancelIcon, MainCanvas.buttonFrame, MainCanvas.buttonCenter, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 48, MainCanvas.screenWidth / 2, 48, true);
                }
            }
            else if (MainCanvas.activePage == 2) {
                // While the game is being left (busy 1) nothing is drawn for this page.
                if (MainCanvas.busy == 0) {
                    b &= BubbleGame.paintGame(MainCanvas.g, MainCanvas.repaintScreen);
                    // paintGame may switch pages itself, so repaintScreen and dt are only taken
                    // over if page 2 is still active.
                    if (MainCanvas.activePage == 2) {
                        MainCanvas.repaintScreen = false;
                        MainCanvas.dt = BubbleGame.frameDelay;
                    }
                }
            }
            else if (MainCanvas.activePage == 26) {
                updateNameInput(MainCanvas.g);
            }
            else if (MainCanvas.activePage == 25) {
                updateScoreDisplay(MainCanvas.g);
            }
            else {
                // Page 5 blanks the screen once and sets normalExit, so the run loop ends after
                // this frame; no flush happens on this path.
                if (MainCanvas.activePage == 5) {
                    if (MainCanvas.repaintScreen) {
                        Toolkit.setRgbColor(MainCanvas.g, 0, 0, 0);
                        Toolkit.fillRect(MainCanvas.g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    MainCanvas.normalExit = 1;
                    return;
                }
                // Every page without its own branch is painted by BubbleGame.paintMenuScreen with
                // the page number.
                b &= BubbleGame.paintMenuScreen(MainCanvas.g, MainCanvas.activePage);
            }
        }
        if (b) {
            paintSoftkey(MainCanvas.g, 0);
            paintSoftkey(MainCanvas.g, 1);
        }
        this.flushGraphics();
        // A leaveGame call that arrived while this frame was drawing finishes here: it goes to the
        // page from BubbleGame.exitReturnState, or to the menu with menuIndex 1 when that is -1.
        if (MainCanvas.leaveAfterPaint == 1) {
            final int n = BubbleGame.exitReturnState();
            MainCanvas.leaveAfterPaint = 0;
            if (n != -1) {
                changeState(n);
            }
            else {
                MainCanvas.menuIndex = 1;
                changeState(1);
            }
        }
        // Once the pointer is lifted the highlight is cleared, so the next frame draws all buttons
        // unselected.
        if (MainCanvas.currentTouchIndex < 0) {
            MainCanvas.pressedIndex = -1;
        }
        MainCanvas.isPainting = 0;
    }
    
    /**
     * Records the key in KeyMap's set of held keys and keeps the code for processKey; a code of 0
     * only updates the held set.
     */
    public final void keyPressed(final int n) {
        KeyMap.setKeyBit(n);
        if (n != 0) {
            MainCanvas.keyPressed = n;
        }
    }
    
    /**
     * Only the held-key bit is cleared; a pending keyPressed stays queued.
     */
    public final void keyReleased(final int n) {
        KeyMap.clearKeyBit(n);
    }
    
    /**
     * Maps the left and right commands onto the softkey codes from KeyMap, so commands take the
     * same path as real softkeys. Labels are compared with ==, that is as the same String object.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (MainCanvas.cmdLeft != null && MainCanvas.cmdLeft.getLabel() == command.getLabel()) {
            MainCanvas.instance.keyPressed(KeyMap.getSoftLeftKey());
            return;
        }
        if (MainCanvas.cmdRight != null && MainCanvas.cmdRight.getLabel() == command.getLabel()) {
            MainCanvas.instance.keyPressed(KeyMap.getSoftRightKey());
        }
    }
    
    /**
     * Resets layout state on rotation or resize: menuButtonWidths is rebuilt on the next press,
     * the touch highlight dropped, BubbleGame told the new size and a full repaint requested.
     */
    public final void sizeChanged(final int screenWidth, final int screenHeight) {
        MainCanvas.menuButtonWidths = null;
        MainCanvas.pressedIndex = -1;
        MainCanvas.currentTouchIndex = -1;
        BubbleGame.setScreenSize(screenWidth, screenHeight);
        MainCanvas.screenWidth = screenWidth;
        MainCanvas.screenHeight = screenHeight;
        MainCanvas.repaintScreen = true;
        MainCanvas.resetNextFrame = 1;
    }
    
    /**
     * 0 clears the left label and 1 the right; other values do nothing.
     */
    private static void clearSoftkeyText(final int n) {
        if (n == 0) {
            MainCanvas.leftSoftkeyText = null;
            return;
        }
        if (n == 1) {
            MainCanvas.rightSoftkeyText = null;
        }
    }
    
    /**
     * Paints softkey n (0 left, otherwise right) as a filled box with its label centred; nothing
     * is drawn when that label is null. A 60 pixel wide box and a 40 pixel label put the text at x
     * + 10. The clip is saved and restored, so the frame's clip is unchanged.
     */
    private static void paintSoftkey(final Graphics graphics, final int n) {
        int x;
        int y;
        int width;
        int height;
        String s;
        if (n == 0) {
            x = MainCanvas.leftKeyX;
            y = MainCanvas.leftKeyY;
            width = MainCanvas.leftKeyW;
            height = MainCanvas.leftKeyH;
            s = MainCanvas.leftSoftkeyText;
        }
        else {
            x = MainCanvas.rightKeyX;
            y = MainCanvas.rightKeyY;
            width = MainCanvas.rightKeyW;
            height = MainCanvas.rightKeyH;
            s = MainCanvas.rightSoftkeyText;
        }
        if (s == null) {
            return;
        }
        final int stringWidth = Toolkit.stringWidth(MainCanvas.smallFont, s);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        Toolkit.setColor(graphics, 777733);
        Toolkit.fillRoundRect(graphics, x, y, width, height, 0, 0);
        Toolkit.setColor(graphics, 16777215);
        Toolkit.setFont(graphics, MainCanvas.smallFont);
        Toolkit.drawText(graphics, s, x + (width - stringWidth) / 2, y + (height - MainCanvas.fontHeight) / 2, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Body of the worker thread. Setup runs once, then each iteration handles touches, one key,
     * the game update and a frame, and sleeps to keep the frame period. After normalExit the
     * MIDlet is shut down from this thread.
     */
    public final void run() {
        MainCanvas.leaveAfterPaint = 0;
        if (MainCanvas.offscreen == null) {
            MainCanvas.offscreen = this.getGraphics();
        }
        this.repaint();
        this.serviceRepaints();
        // The screen size is read only after a first repaint has been serviced; BubbleGame gets
        // the same size before initialize runs.
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        MainCanvas.dialog = new MenuForm();
        BubbleGame.setScreenSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
        // inputLocked is cleared before initialize runs, so from here a paint or processKey call
        // is no longer blocked by it.
        MainCanvas.inputLocked = false;
        initialize();
        // Button artwork and icons are loaded only where still null, so images set earlier are
        // kept.
        loadButtonImages(false);
        if (MainCanvas.iconUp == null) {
            MainCanvas.iconUp = Toolkit.loadImage("/button_icon_up.png");
        }
        if (MainCanvas.iconDown == null) {
            MainCanvas.iconDown = Toolkit.loadImage("/button_icon_down.png");
        }
        if (MainCanvas.iconLeft == null) {
            MainCanvas.iconLeft = Toolkit.loadImage("/button_icon_left.png");
        }
        if (MainCanvas.iconRight == null) {
            MainCanvas.iconRight = Toolkit.loadImage("/button_icon_right.png");
        }
        if (MainCanvas.iconOk == null) {
            MainCanvas.iconOk = Toolkit.loadImage("/button_icon_ok.png");
        }
        if (MainCanvas.iconCancel == null) {
            MainCanvas.iconCancel = Toolkit.loadImage("/button_icon_cancel.png");
        }
        while (MainCanvas.normalExit == 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Only events queued before this point are handled in this iteration; callbacks may
            // append more while the frame runs, and those wait for the next one.
            final int count = MainCanvas.touchCount;
            invokeEventHandlers(0, count);
            processKey();
            // The game advances only on page 2 and while it is not being left.
            if (MainCanvas.activePage == 2 && MainCanvas.busy == 0) {
                BubbleGame.update();
            }
            this.paint(MainCanvas.offscreen);
            invokeEventHandlers(1, count);
            // drop the touch events handled in this frame
            for (int i = 0; i < MainCanvas.touchCount - count; ++i) {
                if (i + count == MainCanvas.touchEvents.length) {
                    break;
                }
                MainCanvas.touchEvents[i] = MainCanvas.touchEvents[i + count];
            }
            // changeState empties the queue by setting touchCount to 0; the max keeps the count
            // from going negative in that case, e.g. 0 - 3 gives 0.
            MainCanvas.touchCount = Math.max(0, MainCanvas.touchCount - count);
            long n;
            // With dt 80 and a 30 ms iteration the thread sleeps 50 ms; an iteration longer than
            // dt goes straight on.
            if ((n = System.currentTimeMillis() - currentTimeMillis) < MainCanvas.dt) {
                try {
                    Thread.sleep(MainCanvas.dt - n);
                }
                catch (Exception ex) {}
            }
        }
        // After the loop sound stops, settings are written and destroyApp is called; its
        // exceptions are ignored.
        stopSound();
        saveSettings();
        try {
            MainCanvas.midlet.destroyApp(false);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Dispatches the one buffered key to the handler for activePage and switches page when the
     * default handler returns one. Nothing happens while a paint runs or input is locked, and the
     * key then stays buffered for a later call.
     */
    private static void processKey() {
        int nextState = -1;
        if (MainCanvas.keyPressed != 0 && MainCanvas.isPainting != 1 && !MainCanvas.inputLocked) {
            final int key = MainCanvas.keyPressed;
            // The key is consumed before dispatch, so a handler that writes keyPressed queues a
            // new key for the next call.
            MainCanvas.keyPressed = 0;
            MainCanvas.inputLocked = true;
            switch (MainCanvas.activePage) {
                case 0: {
                    onSplashKey();
                    break;
                }
                case 1: {
                    navigateMenu(key, MainCanvas.menu, (byte)1);
                    break;
                }
                case 2: {
                    forwardGameKey(key);
                    break;
                }
                case 3: {
                    forwardHelpKey(key);
                    break;
                }
                // Any key on page 5 ends the run loop at once; inputLocked stays true on this
                // path.
                case 5: {
                    MainCanvas.normalExit = 1;
                    return;
                }
                case 11: {
                    handleLogoInput();
                    break;
                }
                case 12: {
                    handleLanguageKey(key);
                    break;
                }
                // On page 16 soft-left or fire turns sound off and soft-right turns it on; either
                // way the dialog is cleared and the menu shown. Other keys leave the page as it
                // is.
                case 16: {
                    if (!KeyMap.isSoftLeftKey(key) && !KeyMap.isFireKey(key)) {
                        if (!KeyMap.isSoftRightKey(key)) {
                            break;
                        }
                        MainCanvas.soundEnabled = 1;
                        MainCanvas.sndMgr.setForeground(true);
                    }
                    else {
                        MainCanvas.soundEnabled = 0;
                        MainCanvas.sndMgr.setForeground(false);
                    }
                    MainCanvas.dialog.clearForm();
                    MainCanvas.firstRun = false;
                    changeState(1);
                    break;
                }
                case 25: {
                    forwardScoreKey(key);
                    break;
                }
                case 26: {
                    forwardNameKey(key);
                    break;
                }
                case 46:
                case 49: {
                    forwardFormKey(key);
                    break;
                }
                // Pages without their own case ask BubbleGame.handleMenuKey, whose result above -1
                // becomes the next page.
                default: {
                    nextState = BubbleGame.handleMenuKey(key, MainCanvas.activePage);
                    break;
                }
            }
            if (nextState > -1) {
                changeState(nextState);
            }
            MainCanvas.inputLocked = false;
            // Held-key bits are kept only on page 2; on every other page they are cleared after
            // each dispatched key.
            if (MainCanvas.activePage != 2) {
                KeyMap.keyState = 0;
            }
        }
    }
    
    /**
     * Raises the loading progress to n and repaints at once. Lower or equal values are ignored, so
     * the call with 14 right after 15 in initialize has no effect; values over 100 store 100.
     */
    public static void updateProgress(final int n) {
        if (n <= MainCanvas.progress) {
            return;
        }
        if (n > 100) {
            MainCanvas.progress = 100;
        }
        else {
            MainCanvas.progress = n;
        }
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();
    }
    
    /**
     * One-time setup behind isInit: fonts, settings, sound, more-games properties, high scores,
     * strings and game resources, reporting progress as it goes. It ends by setting splashTime,
     * which lets the splash advance.
     */
    private static void initialize() {
        if (MainCanvas.isInit == 1) {
            return;
        }
        MainCanvas.smallFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Font size follows the screen: both sides over 230 give a large bold normal font, both
        // over 120 a medium bold one, anything smaller a small plain one. The name font is large
        // except on the smallest screens, where it is medium. A 240x320 screen gets large text,
        // 176x208 medium.
        if (MainCanvas.screenHeight > 120 && MainCanvas.screenWidth > 120) {
            if (MainCanvas.screenHeight > 230 && MainCanvas.screenWidth > 230) {
                MainCanvas.normalFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                MainCanvas.nameFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
            else {
                MainCanvas.normalFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                MainCanvas.nameFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        }
        else {
            MainCanvas.normalFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            MainCanvas.nameFont = Toolkit.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        updateProgress(0);
        MainCanvas.menuTitle = "Stop";
        MainCanvas.instance.setCommandListener(MainCanvas.instance);
        updateProgress(5);
        // Settings are read before the sound manager is made, so a stored soundEnabled of 1 turns
        // sound on right away.
        MainCanvas.settingsLoaded = loadSettings();
        updateProgress(10);
        MainCanvas.sndMgr = new SoundManager(4);
        if (MainCanvas.settingsLoaded == 1 && MainCanvas.soundEnabled == 1) {
            MainCanvas.sndMgr.setForeground(true);
        }
        updateProgress(15);
        updateProgress(14);
        MainCanvas.displayHelper = new DisplayHelper(MainCanvas.instance.display);
        updateProgress(17);
        updateProgress(21);
        // More games is hidden unless gmg-enabled is exactly "true", and also when gmg-alter-text,
        // gmg-alter-image and gmg-url are all absent. Without gmg-url the alternate text and image
        // are used instead of a link.
        if (!"true".equals(MainCanvas.midlet.getAppProperty("gmg-enabled"))) {
            MainCanvas.moreGamesDisabled = true;
        }
        MainCanvas.creditsText = MainCanvas.midlet.getAppProperty("gmg-alter-text");
        MainCanvas.iconPath = MainCanvas.midlet.getAppProperty("gmg-alter-image");
        MainCanvas.url = MainCanvas.midlet.getAppProperty("gmg-url");
        MainCanvas.description = MainCanvas.midlet.getAppProperty("gmg-text");
        MainCanvas.imagePath = MainCanvas.midlet.getAppProperty("gmg-image");
        if (MainCanvas.creditsText == null && MainCanvas.iconPath == null && MainCanvas.url == null) {
            MainCanvas.moreGamesDisabled = true;
        }
        if (MainCanvas.url == null) {
            MainCanvas.useAlterContent = true;
        }
        // An empty high-score table is filled by BubbleGame.initHighScores.
        MainCanvas.scoreBoard = new Menu("HiS", 5);
        updateProgress(28);
        if (MainCanvas.scoreBoard.getSize() == 0) {
            updateProgress(35);
            BubbleGame.initHighScores();
        }
        updateProgress(42);
        MainCanvas.strBuff = new StringBuffer();
        MainCanvas.strMgr = new Strings("/t");
        updateProgress(49);
        // A saved language is applied only if its index is still within the string list; otherwise
        // the default stays and advanceSplash later shows the chooser.
        if (MainCanvas.settingsLoaded == 1 && MainCanvas.languageIndex < Strings.getStringCount()) {
            Strings.selectString((String)Strings.getStringList().elementAt(MainCanvas.languageIndex));
        }
        MainCanvas.okLabel = Strings.getString("mok");
        MainCanvas.quitLabel = Strings.getString("mca");
        MainCanvas.menuTitle = Strings.getString("m");
        MainCanvas.yesLabel = Strings.getString("yes");
        MainCanvas.noLabel = Strings.getString("no");
        updateProgress(56);
        updateProgress(59);
        MainCanvas.brandImage = Toolkit.loadImage("/brand.png");
        updateProgress(70);
        BubbleGame.loadResources();
        updateProgress(100);
        System.gc();
        // Setting splashTime marks loading as done; paintSplash waits one second from here before
        // advancing.
        MainCanvas.splashTime = System.currentTimeMillis();
        MainCanvas.frameCount = 0;
        MainCanvas.isInit = 1;
    }
    
    /**
     * Central page switch. It resets the per-switch flags and the touch queue, remembers the
     * outgoing page and menu index, runs the setup for the target and sets activePage. If the
     * target starts or resumes a game, page 2 is entered directly. Target 10 only toggles sound
     * and never becomes a page.
     */
    public static void changeState(int n) {
        MainCanvas.gameEntry = 0;
        MainCanvas.newGamePending = 0;
        // The queue is emptied even when n equals the current page, so the early return below
        // still drops pending touches.
        MainCanvas.touchCount = 0;
        if (MainCanvas.activePage == n) {
            return;
        }
        if (MainCanvas.previousState != MainCanvas.activePage && n != 10 && n != -1) {
            MainCanvas.previousState = MainCanvas.activePage;
            MainCanvas.savedMenuIndex = MainCanvas.menuIndex;
        }
        // Returning to the menu from pages above 50, or from pages above 4 while Continue is
        // hidden, restores the index saved when that page was entered.
        if (MainCanvas.activePage > 50 && n == 1) {
            MainCanvas.menuIndex = MainCanvas.savedMenuIndex;
        }
        else if (MainCanvas.activePage > 4 && n == 1 && MainCanvas.continueEnabled == 0) {
            MainCanvas.menuIndex = MainCanvas.savedMenuIndex;
        }
        // 10 flips soundEnabled, saves it and refreshes the bar label, then returns before the
        // pause and before activePage changes. Turning sound off also calls setForeground(false);
        // turning it on changes only the flag here.
        if (n == 10) {
            if (MainCanvas.soundEnabled == 1) {
                MainCanvas.soundEnabled = 0;
                MainCanvas.sndMgr.setForeground(false);
            }
            else {
                MainCanvas.soundEnabled = 1;
            }
            saveSettings();
            MainCanvas.menuItemLabel = getMenuLabelAt(MainCanvas.menu[MainCanvas.menuIndex]);
            return;
        }
        // Blocks the calling thread for 100 ms before each real page switch.
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
        clearSoftkeyText(0);
        clearSoftkeyText(1);
        MainCanvas.isMenuRemoveSelected = 0;
        // Start from the menu: flags a new game, so the block at the end enters page 2 and calls
        // startGame.
        if (n == 2 && MainCanvas.activePage == 1) {
            MainCanvas.gameEntry = 1;
            MainCanvas.newGamePending = 1;
        }
        else if (n == 5) {
            stopSound();
        }
        else if (n == 16) {
            MainCanvas.dialog.clearForm();
            MainCanvas.dialog.setText(Strings.getString("qso"));
            Toolkit.drawFrame(MainCanvas.dialog, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        else if (n == 1) {
            resetMenu();
        }
        else if (n == 4) {
            MainCanvas.gameEntry = 2;
        }
        else if (n != 25 && n != 26) {
            if (n == 12) {
                fixButtonLabels();
            }
            else if (n == 46) {
                // The promo image is loaded once and kept until doMoreApps clears it. In link mode
                // with neither gmg-text nor gmg-image the link is opened directly and the page is
                // not changed.
                final int lineHeight = Toolkit.getFontHeight(MainCanvas.normalFont);
                if (MainCanvas.adImage == null) {
                    if (!MainCanvas.useAlterContent) {
                        if (MainCanvas.imagePath != null) {
                            MainCanvas.adImage = Toolkit.loadImage(MainCanvas.imagePath);
                        }
                    }
                    else if (MainCanvas.iconPath != null) {
                        MainCanvas.adImage = Toolkit.loadImage(MainCanvas.iconPath);
                    }
                }
                if (!MainCanvas.useAlterContent && MainCanvas.description == null && MainCanvas.imagePath == null) {
                    doMoreApps();
                    return;
                }
                // The text block starts one line below the image, or at 0 without one, and its
                // bottom leaves room for buttons: 3.5 lines in link mode, one line in alternate
                // mode; with 16 pixel lines that is 56 or 16 pixels. The item index is then set to
                // 1 for the page's options.
                if ((MainCanvas.useAlterContent && MainCanvas.creditsText != null) || (!MainCanvas.useAlterContent && MainCanvas.description != null)) {
                    MainCanvas.dialog.clearForm();
                    if (!MainCanvas.useAlterContent) {
                        MainCanvas.description = MainCanvas.midlet.getAppProperty("gmg-text");
                        // A property value of "true" selects the built-in text (key gmt or gma);
                        // anything else is taken as URL-encoded text.
                        if ("true".equals(MainCanvas.description)) {
                            MainCanvas.description = Strings.getString("gmt");
                        }
                        else {
                            MainCanvas.description = Toolkit.urlDecode(MainCanvas.description);
                        }
                        MainCanvas.dialog.setText(MainCanvas.description);
                    }
                    else {
                        MainCanvas.creditsText = MainCanvas.midlet.getAppProperty("gmg-alter-text");
                        if ("true".equals(MainCanvas.creditsText)) {
                            MainCanvas.creditsText = Strings.getString("gma");
                        }
                        else {
                            MainCanvas.creditsText = Toolkit.urlDecode(MainCanvas.creditsText);
                        }
                        MainCanvas.dialog.setText(MainCanvas.creditsText);
                    }
                    MainCanvas.dialog.setTextBounds(8, (MainCanvas.adImage == null) ? 0 : (MainCanvas.adImage.getHeight() + lineHeight), MainCanvas.screenWidth - 8, MainCanvas.screenHeight - ((!MainCanvas.useAlterContent) ? (lineHeight * 7 / 2) : lineHeight), Font.SIZE_MEDIUM);
                }
                MainCanvas.menuIndex = 1;
            }
            else if (n == 49) {
                // Page 49 always shows the alternate text, reloading its image each time and
                // leaving a 5 pixel margin under it.
                if (MainCanvas.iconPath != null) {
                    MainCanvas.adImage = Toolkit.loadImage(MainCanvas.iconPath);
                }
                MainCanvas.dialog.clearForm();
                MainCanvas.creditsText = MainCanvas.midlet.getAppProperty("gmg-alter-text");
                if ("true".equals(MainCanvas.creditsText)) {
                    MainCanvas.creditsText = Strings.getString("gma");
                }
                else {
                    MainCanvas.creditsText = Toolkit.urlDecode(MainCanvas.creditsText);
                }
                MainCanvas.dialog.setText(MainCanvas.creditsText);
                MainCanvas.dialog.setTextBounds(8, (MainCanvas.adImage == null) ? 0 : (MainCanvas.adImage.getHeight() + 5), MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 5, Font.SIZE_MEDIUM);
            }
            else if (n != 3 && n != 11) {
                if (MainCanvas.activePage == 1) {
                    MainCanvas.savedMenuIndex = MainCanvas.menuIndex;
                }
                if ((n = BubbleGame.selectMenuItem(MainCanvas.activePage, n)) == 2) {
                    MainCanvas.gameEntry = 1;
                    MainCanvas.newGamePending = 1;
                }
            }
        }
        // Repeated here because n may have been changed by selectMenuItem above.
        if (MainCanvas.previousState != MainCanvas.activePage && n != 10 && n != -1) {
            MainCanvas.previousState = MainCanvas.activePage;
            MainCanvas.savedMenuIndex = MainCanvas.menuIndex;
        }
        MainCanvas.activePage = n;
        MainCanvas.repaintScreen = true;
        MainCanvas.resetNextFrame = 1;
        // Game entry: the menu background is released and garbage collected, the page forced to 2,
        // busy cleared and the game's frame delay used; a pending new game calls startGame last.
        if (MainCanvas.gameEntry > 0) {
            unloadImages();
            if (MainCanvas.gameEntry == 2) {
                BubbleGame.resumeGame();
            }
            MainCanvas.gameEntry = 0;
            MainCanvas.dt = BubbleGame.frameDelay;
            MainCanvas.activePage = 2;
            MainCanvas.busy = 0;
            if (MainCanvas.newGamePending == 1) {
                MainCanvas.newGamePending = 0;
                startGame();
            }
        }
        System.gc();
    }
    
    /**
     * Starts a round at pendingLevel, then resets that to 0 and enables the Continue entry of the
     * menu.
     */
    private static void startGame() {
        BubbleGame.startRound(MainCanvas.pendingLevel);
        MainCanvas.pendingLevel = 0;
        MainCanvas.busy = 0;
        MainCanvas.continueEnabled = 1;
    }
    
    /**
     * Starts leaving the game and returns the page the caller should switch to, or -1 when it
     * should do nothing. busy is set first, so later calls return -1 until the game is entered
     * again. During a paint the switch is left to paint through leaveAfterPaint; without a return
     * page from BubbleGame it goes to the menu itself.
     */
    private static int leaveGame() {
        if (MainCanvas.busy == 0) {
            MainCanvas.busy = 1;
            if (MainCanvas.isPainting == 1) {
                MainCanvas.leaveAfterPaint = 1;
                return -1;
            }
            final int n;
            if ((n = BubbleGame.exitReturnState()) != -1) {
                return n;
            }
            MainCanvas.menuIndex = 1;
            changeState(1);
        }
        return -1;
    }
    
    /**
     * Ends a game: Continue is disabled and softkeys cleared. With b true and a score that places
     * (rank not 0) the name entry page opens; otherwise the menu is shown. menuIndex is set to 2
     * again after changeState, which may have restored a saved index.
     */
    public static void addHighScore(final boolean b, final int n) {
        clearSoftkeyText(0);
        clearSoftkeyText(1);
        MainCanvas.continueEnabled = 0;
        MainCanvas.menuIndex = 2;
        if (b) {
            if (MainCanvas.scoreBoard.getRank(n) == 0) {
                changeState(1);
                MainCanvas.menuIndex = 2;
                return;
            }
            // Clearing letters makes updateNameInput rebuild its layout on the first frame;
            // previousState is forced to 1 so going back leads to the menu.
            MainCanvas.letters = null;
            MainCanvas.nameConfirmed = 0;
            MainCanvas.pendingScore = n;
            changeState(26);
            MainCanvas.previousState = 1;
            MainCanvas.menuIndex = 2;
            return;
        }
        resetMenu();
        changeState(1);
    }
    
    private static void forwardGameKey(final int key) {
        BubbleGame.handleKey(key);
    }
    
    /**
     * Leaves a running game from outside this class, switching to the page leaveGame returns when
     * there is one.
     */
    public static void pauseGame() {
        final int n;
        if ((n = leaveGame()) != -1) {
            changeState(n);
        }
    }
    
    /**
     * Leaves the loading screen. With a brand image loaded, page 11 shows it; otherwise the
     * language chooser opens when there are several languages and no valid saved choice, else page
     * 16. The loading logo is released either way.
     */
    private static void advanceSplash() {
        MainCanvas.fontHeight = Toolkit.getFontHeight(MainCanvas.smallFont);
        if (MainCanvas.brandImage != null) {
            MainCanvas.brandTime = 0L;
            changeState(11);
        }
        else if (Strings.getStringCount() > 1 && (MainCanvas.settingsLoaded != 1 || MainCanvas.languageIndex >= Strings.getStringCount())) {
            MainCanvas.languageIndex = Strings.defaultIndex;
            changeState(12);
            MainCanvas.previousState = 16;
            MainCanvas.savedMenuIndex = 2;
        }
        else {
            changeState(16);
        }
        MainCanvas.logoImage = null;
        System.gc();
    }
    
    /**
     * Keys skip the splash only after initialize has finished.
     */
    private static void onSplashKey() {
        if (MainCanvas.isInit == 1) {
            advanceSplash();
        }
    }
    
    /**
     * Paints the loading screen and also calls processKey itself. One second after initialize sets
     * splashTime it moves on; while splashTime is 0 it keeps waiting.
     */
    private static final void paintSplash(final Graphics graphics) {
        processKey();
        final int width = MainCanvas.instance.getWidth();
        final int height = MainCanvas.instance.getHeight();
        Toolkit.setColor(graphics, 0);
        Toolkit.fillRect(graphics, 0, 0, width, height);
        if (MainCanvas.splashTime != 0L && MainCanvas.splashTime + 1000L < System.currentTimeMillis()) {
            advanceSplash();
            return;
        }
        if (MainCanvas.logoImage != null) {
            // Logo and bar are centred vertically as one block; the bar is half the screen wide
            // and a twentieth high. On a 240 pixel wide screen at 50% the fill is 240/2*50/100 - 4
            // = 56 pixels, inset 2 pixels from the outline.
            Toolkit.drawImage(graphics, MainCanvas.logoImage, 0, (height - (MainCanvas.logoImage.getHeight() + 3 + MainCanvas.screenHeight / 20)) / 2, 1);
            final int barFill = MainCanvas.screenWidth / 2 * MainCanvas.progress / 100 - 4;
            final int barX = (width - MainCanvas.screenWidth / 2) / 2;
            final int barY = (height - (MainCanvas.logoImage.getHeight() + 3 + MainCanvas.screenHeight / 20)) / 2 + (MainCanvas.logoImage.getHeight() + 3);
            Toolkit.setColor(graphics, 16777215);
            Toolkit.drawRect(graphics, barX, barY, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 20);
            if (MainCanvas.progress != 0) {
                Toolkit.setColor(graphics, 16777215);
                Toolkit.fillRect(graphics, barX + 2, barY + 2, barFill, MainCanvas.screenHeight / 20 - 4);
            }
        }
    }
    
    /**
     * Same choice as advanceSplash without the brand step: language chooser or page 16, then the
     * brand image is released.
     */
    private static void showFirstScreen() {
        if (Strings.getStringCount() > 1 && (MainCanvas.settingsLoaded != 1 || MainCanvas.languageIndex >= Strings.getStringCount())) {
            MainCanvas.languageIndex = Strings.defaultIndex;
            changeState(12);
            MainCanvas.previousState = 16;
            MainCanvas.savedMenuIndex = 2;
        }
        else {
            changeState(16);
        }
        MainCanvas.brandImage = null;
        System.gc();
    }
    
    /**
     * Shows the brand image for three seconds from its first frame, drawing it only when a full
     * repaint is due, then calls showFirstScreen.
     */
    private static void updateLogoScreen(final Graphics graphics) {
        if (MainCanvas.brandTime == 0L) {
            MainCanvas.brandTime = System.currentTimeMillis();
        }
        if (MainCanvas.brandImage != null && (MainCanvas.brandTime == 0L || MainCanvas.brandTime + 3000L >= System.currentTimeMillis())) {
            if (MainCanvas.repaintScreen && MainCanvas.brandImage != null) {
                MainCanvas.repaintScreen = false;
                Toolkit.setColor(graphics, 16777215);
                Toolkit.fillRect(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                Toolkit.drawImage(graphics, MainCanvas.brandImage, 0, 0, 3);
            }
            return;
        }
        showFirstScreen();
    }
    
    /**
     * A key skips the brand screen once it has been up for 1.5 seconds; earlier keys are ignored.
     */
    private static void handleLogoInput() {
        if (MainCanvas.brandTime != 0L && MainCanvas.brandTime + 1500L < System.currentTimeMillis()) {
            showFirstScreen();
        }
    }
    
    /**
     * Position of c in letters, or 0 when absent, which is the same answer as for the first
     * letter.
     */
    private static int indexOfLetter(final char c) {
        for (int i = 0; i < MainCanvas.letters.length(); i++) {
            if (MainCanvas.letters.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Name-entry frame. On the first frame after addHighScore the letter set, prompts and layout
     * metrics are built; once confirmName has been called the score is stored and the high-score
     * page shown; otherwise BubbleGame paints the entry.
     */
    private static void updateNameInput(final Graphics graphics) {
        Toolkit.setFont(graphics, MainCanvas.nameFont);
        if (MainCanvas.letters == null) {
            MainCanvas.letters = Strings.getString("sch");
            MainCanvas.enterName = Strings.getString("sti");
            // The rank for pendingScore comes from scoreBoard before the score is added.
            MainCanvas.scoreLabel = new StringBuffer().append(Strings.getString("sgr")).append(" ").append(MainCanvas.scoreBoard.getRank(MainCanvas.pendingScore)).toString();
            int i;
            // The name starts from the last player's name and is padded with the first letter:
            // "BUB" gives B, U, B and "AL" gives A, L and the first character of letters.
            for (i = 0; i < MainCanvas.nameChars.length && i < MainCanvas.playerName.length(); i++) {
                MainCanvas.nameChars[i] = MainCanvas.playerName.charAt(i);
            }
            for (; i < MainCanvas.nameChars.length; i++) {
                MainCanvas.nameChars[i] = MainCanvas.letters.charAt(0);
            }
            indexOfLetter(MainCanvas.nameChars[0]);
            MainCanvas.charWidth = 0;
            // charWidth is the widest letter, rounded up to even: a widest letter of 11 pixels
            // gives 12.
            for (int j = 0; j < MainCanvas.letters.length(); j++) {
                final int width;
                if ((width = Toolkit.charWidth(MainCanvas.nameFont, MainCanvas.letters.charAt(j))) > MainCanvas.charWidth) {
                    MainCanvas.charWidth = width;
                }
            }
            if ((MainCanvas.charWidth & 1) != 0) {
                MainCanvas.charWidth++;
            }
            MainCanvas.charHeight = Toolkit.getFontHeight(MainCanvas.nameFont);
            MainCanvas.cellWidth = MainCanvas.charWidth;
            MainCanvas.cellWidth &= ~1;
            // spaceX is the gap between slots: the width left after 5 character widths, split over
            // 2 gaps and capped at one character width. A 240 pixel screen with 12 pixel
            // characters gives (240 - 60) / 2 = 90, capped to 12; a negative remainder gives 0.
            MainCanvas.spaceX = MainCanvas.screenWidth - MainCanvas.charWidth * (MainCanvas.nameChars.length + 2);
            if (MainCanvas.spaceX > 0) {
                MainCanvas.spaceX /= MainCanvas.nameChars.length - 1;
                if (MainCanvas.spaceX > MainCanvas.charWidth) {
                    MainCanvas.spaceX = MainCanvas.charWidth;
                }
            }
            else {
                MainCanvas.spaceX = 0;
            }
            Toolkit.setFont(graphics, MainCanvas.normalFont);
            Toolkit.setFont(graphics, MainCanvas.nameFont);
            // The name area covers the upper two thirds; nameY centres two text rows in it, e.g.
            // (213 - 2*20) / 2 = 86 for a 320 pixel screen and a 20 pixel font.
            MainCanvas.nameAreaHeight = MainCanvas.screenHeight * 2 / 3;
            MainCanvas.nameY = (MainCanvas.nameAreaHeight - 2 * MainCanvas.charHeight) / 2;
        }
        // The name is taken from BubbleGame and saved with the settings, the trimmed name and
        // score are added and saved, and page 25 opens; going back from it leads to the menu with
        // index 2.
        if (MainCanvas.nameConfirmed == 1) {
            MainCanvas.nameConfirmed = 0;
            MainCanvas.playerName = BubbleGame.getPlayerName();
            saveSettings();
            MainCanvas.scoreBoard.addScore(MainCanvas.playerName.trim(), MainCanvas.pendingScore);
            MainCanvas.scoreBoard.save();
            changeState(25);
            MainCanvas.previousState = 1;
            MainCanvas.savedMenuIndex = 2;
            return;
        }
        BubbleGame.paintNameEntry(graphics, MainCanvas.repaintScreen);
        MainCanvas.repaintScreen = false;
    }
    
    private static void forwardNameKey(final int key) {
        BubbleGame.handleNameKey(key);
    }
    
    private static void updateScoreDisplay(final Graphics graphics) {
        BubbleGame.paintHighScores(graphics, MainCanvas.repaintScreen);
        MainCanvas.repaintScreen = false;
    }
    
    private static void forwardScoreKey(final int key) {
        BubbleGame.handleHighScoresKey(key);
    }
    
    /**
     * Same as returnFromScreen: switches to previousState.
     */
    public static void goBack() {
        changeState(MainCanvas.previousState);
    }
    
    public static void confirmName() {
        MainCanvas.nameConfirmed = 1;
    }
    
    /**
     * Help frame: while bottom button 0 or 2 is held, a scroll key is repeated every 200 ms. A
     * press schedules lastRepeatTime 500 ms ahead, so the first repeat comes about 700 ms after
     * the press.
     */
    private static void paintHelp() {
        // repeat scrolling while an arrow button is held
        if (System.currentTimeMillis() - MainCanvas.lastRepeatTime > 200L) {
            if (MainCanvas.currentTouchIndex == 0) {
                forwardHelpKey(1001);
            }
            else if (MainCanvas.currentTouchIndex == 2) {
                forwardHelpKey(1002);
            }
            MainCanvas.lastRepeatTime = System.currentTimeMillis();
        }
        BubbleGame.paintHelp(MainCanvas.g, MainCanvas.repaintScreen);
        MainCanvas.repaintScreen = false;
    }
    
    public static void returnFromScreen() {
        changeState(MainCanvas.previousState);
    }
    
    private static void forwardHelpKey(final int key) {
        BubbleGame.handleHelpKey(key);
    }
    
    /**
     * Sets okLabel to "Ok" when no language is active, no settings were loaded, or the saved index
     * is within range; otherwise the label stays.
     */
    private static void fixButtonLabels() {
        if (Strings.getCurrentLanguage() == null || MainCanvas.settingsLoaded == 0 || MainCanvas.languageIndex < Strings.getStringCount()) {
            MainCanvas.okLabel = "Ok";
        }
    }
    
    /**
     * Switches Strings to the language at languageIndex and re-reads the shared labels, but only
     * when nothing was loaded, no language is active, or the active one differs; then saves the
     * choice.
     */
    private static void applyLanguage() {
        if (MainCanvas.settingsLoaded == 0 || Strings.getCurrentLanguage() == null || Strings.getCurrentLanguage().compareTo((String)Strings.getStringList().elementAt(MainCanvas.languageIndex)) != 0) {
            Strings.selectString((String)Strings.getStringList().elementAt(MainCanvas.languageIndex));
            MainCanvas.menuTitle = Strings.getString("m");
            MainCanvas.okLabel = Strings.getString("mok");
            MainCanvas.quitLabel = Strings.getString("mca");
            MainCanvas.yesLabel = Strings.getString("yes");
            MainCanvas.noLabel = Strings.getString("no");
            saveSettings();
        }
    }
    
    /**
     * Up and down move the mark and stop at the first and last language. Fire or soft-left applies
     * it and leaves: to previousState when that is 50 or above, restoring savedMenuIndex; to page
     * 16 on the first run; else to the menu.
     */
    private static void handleLanguageKey(final int key) {
        if (KeyMap.isUpKey(key)) {
            if (MainCanvas.languageIndex > 0) {
                MainCanvas.languageIndex--;
            }
        }
        else if (KeyMap.isDownKey(key)) {
            if (++MainCanvas.languageIndex >= Strings.getStringCount()) {
                MainCanvas.languageIndex = Strings.getStringCount() - 1;
            }
        }
        else if (KeyMap.isFireKey(key) || KeyMap.isSoftLeftKey(key)) {
            applyLanguage();
            if (MainCanvas.previousState >= 50) {
                changeState(MainCanvas.previousState);
                MainCanvas.menuIndex = MainCanvas.savedMenuIndex;
                return;
            }
            if (MainCanvas.firstRun) {
                changeState(16);
                return;
            }
            changeState(1);
        }
    }
    
    /**
     * Draws each language as a full-width button in equal rows; with 320 pixels and 3 languages
     * each row is 106 pixels. The row under a touch is lit, else the current languageIndex. Names
     * are copied from Strings once and kept.
     */
    private static void paintSelectionList(final Graphics graphics) {
        final int count = Strings.getStringCount();
        final int rowHeight = MainCanvas.screenHeight / count;
        if (MainCanvas.languageNames == null) {
            MainCanvas.languageNames = new String[count];
            final Vector list = Strings.getStringList();
            for (int i = 0; i < list.size(); i++) {
                MainCanvas.languageNames[i] = (String)list.elementAt(i);
            }
        }
        final int selected = (MainCanvas.pressedIndex < 0) ? MainCanvas.languageIndex : MainCanvas.pressedIndex;
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (MainCanvas.background == null) {
            MainCanvas.background = Toolkit.loadImage("/tile2");
        }
        tileImage(graphics, MainCanvas.background, 0, 0, (byte)1, (byte)1);
        Toolkit.setColor(graphics, 16777215);
        for (int i = 0; i < MainCanvas.languageNames.length; i++) {
            if (i == selected) {
                drawButton(graphics, MainCanvas.languageNames[i], null, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, i * rowHeight, MainCanvas.screenWidth, rowHeight, true);
            }
            else {
                drawButton(graphics, MainCanvas.languageNames[i], null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, i * rowHeight, MainCanvas.screenWidth, rowHeight, true);
            }
        }
    }
    
    private static void paintMoreGames(final Graphics graphics) {
        BubbleGame.drawForm(graphics);
    }
    
    private static void paintAlterContent(final Graphics graphics) {
        BubbleGame.drawForm(graphics);
    }
    
    private static void forwardFormKey(final int key) {
        BubbleGame.handlePromoKey(key);
    }
    
    /**
     * Saves settings and asks the platform to open the decoded, trimmed gmg-url; on success page 5
     * ends the app. If the request throws, page 49 shows the alternate content, or the menu is
     * shown when neither alternate text nor image exists.
     */
    public static void doMoreApps() {
        try {
            saveSettings();
            MainCanvas.midlet.platformRequest(Toolkit.urlDecode(MainCanvas.url).trim());
        }
        catch (Exception ex) {
            if (MainCanvas.iconPath == null && MainCanvas.creditsText == null) {
                MainCanvas.menuIndex = 2;
                MainCanvas.dialog.clearForm();
                MainCanvas.adImage = null;
                MainCanvas.labelUpdated = 1;
                changeState(1);
                return;
            }
            changeState(49);
            return;
        }
        MainCanvas.adImage = null;
        changeState(5);
    }
    
    /**
     * Installs array as the menu and counts the items shown, with the same hiding rules
     * navigateMenu uses. For the main menu with Continue off, one language and more games
     * disabled, 11 non-negative codes give a count of 8.
     */
    private static void updateSelectedOption(final byte[] array) {
        MainCanvas.menu = array;
        MainCanvas.menuCount = 0;
        for (int i = 0; i < MainCanvas.menu.length; ++i) {
            if (MainCanvas.menu[i] >= 0 && (MainCanvas.menu[i] != 4 || MainCanvas.continueEnabled != 0) && (MainCanvas.menu[i] != 12 || Strings.getStringCount() > 1) && (MainCanvas.menu[i] != 46 || !MainCanvas.moreGamesDisabled)) {
                ++MainCanvas.menuCount;
            }
        }
    }
    
    /**
     * Builds the main menu; -1 entries are separators, the array starts and ends with them, and
     * navigateMenu wraps when it reaches either end.
     */
    private static void resetMenu() {
        clearSoftkeyText(0);
        clearSoftkeyText(1);
        if (MainCanvas.background == null) {
            MainCanvas.background = Toolkit.loadImage("/tile2");
        }
        updateSelectedOption(new byte[] { -1, 4, 2, 3, 25, 53, 10, -1, 52, 12, 51, 46, 5, -1, -1 });
        MainCanvas.menuReset = 1;
    }
    
    private static void unloadImages() {
        MainCanvas.background = null;
        System.gc();
    }
    
    /**
     * Button with the default fill colour, which is used only when center is null.
     */
    public static final void drawButton(final Graphics graphics, final String text, final Image icon, final Image frame, final Image center, final int x, final int y, final int width, final int height, final boolean contentOnTop) {
        drawButtonWithColor(graphics, text, icon, frame, center, 65280, x, y, width, height, contentOnTop);
    }
    
    // The frame image is a 3x3 grid: corners, edges and centre are cut out of it with clipping.
    public static final void drawButtonWithColor(final Graphics graphics, final String text, final Image icon, final Image frame, final Image center, final int color, final int x, final int y, final int width, final int height, final boolean contentOnTop) {
        // Each of the nine parts is a third of the frame image: a 48x48 frame gives 16x16 parts.
        // With contentOnTop false the text or icon is drawn first, under the frame.
        final int tileW = frame.getWidth() / 3;
        final int tileH = frame.getHeight() / 3;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (!contentOnTop) {
            if (text != null) {
                final int textWidth = Toolkit.stringWidth(Toolkit.getFont(graphics), text);
                final int textHeight = Toolkit.getFontHeight(Toolkit.getFont(graphics));
                Toolkit.drawText(graphics, text, x + (width - textWidth) / 2, y + (height - textHeight) / 2, 0);
            }
            else if (icon != null) {
                final int iconWidth = icon.getWidth();
                final int iconHeight = icon.getHeight();
                Toolkit.drawImage(graphics, icon, x + (width - iconWidth) / 2, y + (height - iconHeight) / 2, 0);
            }
        }
        final int top = y;
        // Top and bottom edges: the frame's middle column is repeated from x + tileW up to x +
        // width - tileW, and the last piece is clipped to what remains. For x 0, width 100 and
        // tileW 16, full pieces sit at 16 to 64 and the one at 80 is cut to 4 pixels.
        for (int tileX = x + tileW; tileX <= x + width - tileW; tileX += tileW) {
            if (tileX > x + width - (tileW << 1)) {
                final int rest = x + width - tileW - tileX;
                graphics.setClip(tileX, top, rest, tileH);
                Toolkit.drawImage(graphics, frame, tileX - tileW, top, 0);
                graphics.setClip(tileX, top + height - tileH, rest, tileH);
                // The image is placed three parts above the button's bottom so that its last row
                // falls inside the clip.
                Toolkit.drawImage(graphics, frame, tileX - tileW, top + height - 3 * tileH, 0);
            }
            else {
                graphics.setClip(tileX, top, tileW, tileH);
                Toolkit.drawImage(graphics, frame, tileX - tileW, top, 0);
                graphics.setClip(tileX, top + height - tileH, tileW, tileH);
                Toolkit.drawImage(graphics, frame, tileX - tileW, top + height - 3 * tileH, 0);
            }
        }
        final int left = x;
        // Left and right edges use the frame's middle row the same way, with the right edge drawn
        // three parts left of the button's right side so the frame's right column shows.
        for (int tileY = y + tileH; tileY <= y + height - tileH; tileY += tileH) {
            if (tileY > y + height - (tileH << 1)) {
                final int rest = y + height - tileH - tileY;
                graphics.setClip(left, tileY, tileW, rest);
                Toolkit.drawImage(graphics, frame, left, tileY - tileH, 0);
                graphics.setClip(left + width - tileW, tileY, tileW, rest);
                Toolkit.drawImage(graphics, frame, left + width - 3 * tileW, tileY - tileH, 0);
            }
            else {
                graphics.setClip(left, tileY, tileW, tileH);
                Toolkit.drawImage(graphics, frame, left, tileY - tileH, 0);
                graphics.setClip(left + width - tileW, tileY, tileW, tileH);
                Toolkit.drawImage(graphics, frame, left + width - 3 * tileW, tileY - tileH, 0);
            }
        }
        // The centre image is tiled from the inner top-left with the clip set to the inner area,
        // so tiles past the border are cut off.
        if (center != null) {
            graphics.setClip(x + tileW, y + tileH, width - (tileW << 1), height - (tileH << 1));
            int tileX = x + tileW;
            int tileY = y + tileH;
            while (true) {
                Toolkit.drawImage(graphics, center, tileX, tileY, 0);
                if ((tileX += tileW) > x + width - tileW) {
                    tileX = x;
                    if ((tileY += tileH) > y + height - tileH) {
                        break;
                    }
                }
            }
        }
        else if (color >= 0) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            Toolkit.setColor(graphics, color);
            Toolkit.fillRect(graphics, x + tileW, y + tileH, width - (tileW << 1), height - (tileH << 1));
        }
        // Corners are drawn last so they cover the ends of the edge pieces.
        graphics.setClip(x, y, tileW, tileH);
        Toolkit.drawImage(graphics, frame, x, y, 0);
        graphics.setClip(x + width - tileW, y, tileW, tileH);
        Toolkit.drawImage(graphics, frame, x + width - 3 * tileW, y, 0);
        graphics.setClip(x, y + height - tileH, tileW, tileH);
        Toolkit.drawImage(graphics, frame, x, y + height - 3 * tileH, 0);
        graphics.setClip(x + width - tileW, y + height - tileH, tileW, tileH);
        Toolkit.drawImage(graphics, frame, x + width - 3 * tileW, y + height - 3 * tileH, 0);
        // The caller's clip is restored before the content, so the text or icon is not trimmed to
        // the last corner.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (contentOnTop) {
            if (text != null) {
                final int textWidth = Toolkit.stringWidth(Toolkit.getFont(graphics), text);
                final int textHeight = Toolkit.getFontHeight(Toolkit.getFont(graphics));
                Toolkit.drawText(graphics, text, x + (width - textWidth) / 2, y + (height - textHeight) / 2, 0);
                return;
            }
            if (icon != null) {
                final int iconWidth = icon.getWidth();
                final int iconHeight = icon.getHeight();
                Toolkit.drawImage(graphics, icon, x + (width - iconWidth) / 2, y + (height - iconHeight) / 2, 0);
            }
        }
    }
    
    /**
     * Draws the menu bar: a left arrow at 0 and a right arrow at screenWidth - 48, each 48 pixels,
     * with the item label between them, 144 pixels wide on a 240 pixel screen. These match
     * menuButtonWidths, so hit testing and drawing agree. The caller's font is restored at the
     * end.
     */
    private static void drawMenu(final Graphics graphics, final byte[] items) {
        final int selected = MainCanvas.pressedIndex;
        int barY = 0;
        final Font font = Toolkit.getFont(graphics);
        Toolkit.setFont(graphics, MainCanvas.smallFont);
        if (MainCanvas.menuReset == 1 || MainCanvas.repaintScreen || MainCanvas.menuItemLabel == null) {
            if (MainCanvas.resetNextFrame == 1) {
                MainCanvas.resetNextFrame = 0;
            }
            MainCanvas.repaintScreen = true;
            MainCanvas.menuReset = 0;
            if (MainCanvas.menuBarY == 0) {
                MainCanvas.menuBarY = MainCanvas.screenHeight - 48;
            }
        }
        // labelUpdated is set here before the test, so each frame reloads the label from
        // getMenuLabelAt and repaints the background fully.
        MainCanvas.labelUpdated = 1;
        if (MainCanvas.labelUpdated == 1) {
            MainCanvas.labelUpdated = 0;
            MainCanvas.menuItemLabel = getMenuLabelAt(items[MainCanvas.menuIndex]);
            if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
                barY = BubbleGame.drawMenuBackground(graphics, true, MainCanvas.menuBarY);
            }
        }
        else if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
            barY = BubbleGame.drawMenuBackground(graphics, MainCanvas.repaintScreen, MainCanvas.menuBarY);
        }
        // A non-zero bar position from BubbleGame.drawMenuBackground replaces the default of
        // screenHeight - 48.
        if (barY != 0) {
            MainCanvas.menuBarY = barY;
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.repaintScreen = false;
        Toolkit.setColor(graphics, MainCanvas.colors[MainCanvas.colorIdx]);
        if (selected == 1) {
            drawButton(graphics, MainCanvas.menuItemLabel, null, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 48, MainCanvas.menuBarY, MainCanvas.screenWidth - 96, 48, true);
        }
        else {
            drawButton(graphics, MainCanvas.menuItemLabel, null, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 48, MainCanvas.menuBarY, MainCanvas.screenWidth - 96, 48, true);
        }
        if (selected == 0) {
            drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, 0, MainCanvas.menuBarY, 48, 48, true);
        }
        else {
            drawButton(graphics, null, MainCanvas.iconLeft, MainCanvas.buttonFrame, MainCanvas.buttonCenter, 0, MainCanvas.menuBarY, 48, 48, true);
        }
        if (selected == 2) {
            drawButton(graphics, null, MainCanvas.iconRight, MainCanvas.buttonFrameSelected, MainCanvas.buttonCenterSelected, MainCanvas.screenWidth - 48, MainCanvas.menuBarY, 48, 48, true);
        }
        else {
            drawButton(graphics, null, MainCanvas.iconRight, MainCanvas.buttonFrame, MainCanvas.buttonCenter, MainCanvas.screenWidth - 48, MainCanvas.menuBarY, 48, 48, true);
        }
        Toolkit.setFont(graphics, font);
    }
    
    /**
     * Moves menuIndex by one visible item or activates it. Down, or right when wrap is 1, goes
     * forward, up or left goes back, skipping separators and hidden items and wrapping at either
     * end. From item 5 at index 12 of the main menu, down passes 13 and 14, wraps to 0, skips 4
     * when Continue is off and stops at index 2. Fire switches to the item's code.
     */
    private static void navigateMenu(final int key, final byte[] items, final byte wrap) {
        MainCanvas.labelUpdated = 1;
        if (KeyMap.isDownKey(key) || (wrap == 1 && KeyMap.isRightKey(key))) {
            // skip separators and entries that are hidden right now
            while (items[++MainCanvas.menuIndex] < 0 || (MainCanvas.activePage == 1 && items[MainCanvas.menuIndex] == 4 && MainCanvas.continueEnabled == 0) || (MainCanvas.activePage == 1 && items[MainCanvas.menuIndex] == 12 && Strings.getStringCount() <= 1) || (MainCanvas.menu[MainCanvas.menuIndex] == 46 && MainCanvas.moreGamesDisabled)) {
                if (MainCanvas.menuIndex == items.length - 1) {
                    MainCanvas.menuIndex = 0;
                }
            }
            return;
        }
        if (KeyMap.isUpKey(key) || (wrap == 1 && KeyMap.isLeftKey(key))) {
            while (items[--MainCanvas.menuIndex] < 0 || (MainCanvas.activePage == 1 && items[MainCanvas.menuIndex] == 4 && MainCanvas.continueEnabled == 0) || (MainCanvas.activePage == 1 && items[MainCanvas.menuIndex] == 12 && Strings.getStringCount() <= 1) || (MainCanvas.menu[MainCanvas.menuIndex] == 46 && MainCanvas.moreGamesDisabled)) {
                if (MainCanvas.menuIndex == 0) {
                    MainCanvas.menuIndex = items.length - 1;
                }
            }
            return;
        }
        if (KeyMap.isFireKey(key)) {
            changeState(items[MainCanvas.menuIndex]);
        }
    }
    
    /**
     * Label for a menu code. On page 1 it comes from Strings; the sound entry names the state it
     * switches to, using the off string while sound is on. A hidden Continue entry returns an
     * empty label and moves menuIndex to 2. On page 46 code 47 gets the yes label and every other
     * code the no label, preferring non-empty app properties.
     */
    private static String getMenuLabelAt(final int item) {
        if (MainCanvas.activePage == 1) {
            if (item == -1) {
                return "n/a";
            }
            if (item == 4) {
                if (MainCanvas.continueEnabled == 1) {
                    return Strings.getString("mre");
                }
                MainCanvas.menuIndex = 2;
                return "";
            }
            if (item == 2) {
                return Strings.getString("mst");
            }
            if (item == 3) {
                return Strings.getString("mhe");
            }
            if (item == 10) {
                MainCanvas.strBuff.setLength(0);
                MainCanvas.strBuff.append(Strings.getString("mso"));
                MainCanvas.strBuff.append(" ");
                return MainCanvas.strBuff.append((MainCanvas.soundEnabled == 1) ? Strings.getString("off") : Strings.getString("on")).toString();
            }
            if (item == 25) {
                return Strings.getString("msc");
            }
            if (item == 12) {
                return Strings.getString("mla");
            }
            if (item == 46) {
                String appProperty;
                if ((appProperty = MainCanvas.midlet.getAppProperty("gmg-option")) != null && appProperty.length() > 0) {
                    return Toolkit.urlDecode(appProperty);
                }
                return Strings.getString("gmg");
            }
            if (item == 5) {
                return Strings.getString("mqu");
            }
            return BubbleGame.getMenuLabel(item);
        }
        if (MainCanvas.activePage == 46) {
            if (item == 47) {
                String appProperty;
                if ((appProperty = MainCanvas.midlet.getAppProperty("gmg-option-yes")) != null && appProperty.length() > 0) {
                    return Toolkit.urlDecode(appProperty);
                }
                return Strings.getString("yes");
            }
            String appProperty;
            if ((appProperty = MainCanvas.midlet.getAppProperty("gmg-option-no")) != null && appProperty.length() > 0) {
                return Toolkit.urlDecode(appProperty);
            }
            return Strings.getString("no");
        }
        return BubbleGame.getMenuLabel(item);
    }
    
    /**
     * Tiles image over the clip area, bounded by the screen. With centring on, the leftover is
     * split to both sides: 240 pixels and 64 pixel tiles leave 48, so x moves by (48 - 64) / 2 =
     * -8. Whole tiles left of or above the clip are skipped, e.g. clipX 100 from x -8 moves x by
     * one tile to 56.
     */
    public static void tileImage(final Graphics graphics, final Image image, int x, int y, final byte centerX, final byte centerY) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        int restX;
        if (centerX == 1 && (restX = MainCanvas.screenWidth % width) != 0) {
            x += (restX - width) / 2;
        }
        int restY;
        if (centerY == 1 && (restY = MainCanvas.screenHeight % height) != 0) {
            y += (restY - height) / 2;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipRight = clipX + graphics.getClipWidth();
        final int clipBottom = clipY + graphics.getClipHeight();
        if (clipX > 0 && clipX > x) {
            x += (clipX - x) / width * width;
        }
        if (clipY > 0 && clipY > y) {
            y += (clipY - y) / height * height;
        }
        for (int tileX = x; tileX < clipRight && tileX < MainCanvas.screenWidth; tileX += width) {
            for (int tileY = y; tileY < clipBottom && tileY < MainCanvas.screenHeight; tileY += height) {
                Toolkit.drawImage(graphics, image, tileX, tileY, 0);
            }
        }
    }
    
    /**
     * Reads the Cfg record: a flag byte, the language index as an int, the sound and high-score
     * flag bytes, the player name in UTF, then BubbleGame's part. Returns 1 only if all of it is
     * read; a read that fails part way keeps the fields read so far and returns 0, as do a missing
     * record and a zero flag.
     */
    private static byte loadSettings() {
        int loaded = 0;
        final byte[] data;
        if ((data = Toolkit.loadRecord("Cfg")) == null) {
            return 0;
        }
        final ByteArrayInputStream stream = new ByteArrayInputStream(data);
        final DataInputStream input = new DataInputStream(stream);
        try {
            if (input.readByte() != 0) {
                MainCanvas.languageIndex = input.readInt();
                MainCanvas.soundEnabled = input.readByte();
                MainCanvas.highScoreFlag = input.readByte();
                MainCanvas.playerName = input.readUTF();
                BubbleGame.loadSettings(input);
                loaded = 1;
            }
        }
        catch (Exception ex) {}
        try {
            input.close();
        }
        catch (Exception ex) {}
        try {
            stream.close();
        }
        catch (Exception ex) {}
        return (byte)loaded;
    }
    
    /**
     * Writes the layout loadSettings expects, with flag 1, and marks settings as loaded once the
     * record is stored; any exception is ignored.
     */
    public static void saveSettings() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeByte(1);
            output.writeInt(MainCanvas.languageIndex);
            output.writeByte(MainCanvas.soundEnabled);
            output.writeByte(MainCanvas.highScoreFlag);
            output.writeUTF(MainCanvas.playerName);
            BubbleGame.saveSettings(output);
            Toolkit.saveRecord("Cfg", stream.toByteArray());
            MainCanvas.settingsLoaded = 1;
        }
        catch (Exception ex) {}
        try {
            output.close();
        }
        catch (Exception ex) {}
        try {
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing before initialize has created sndMgr, e.g. when the canvas is hidden during
     * loading.
     */
    public static void stopSound() {
        if (MainCanvas.sndMgr != null) {
            MainCanvas.sndMgr.stop();
        }
    }
    
    /**
     * reload true forces a fresh load of all four images; false only fills the ones still null.
     */
    private static void loadButtonImages(final boolean reload) {
        if (reload || MainCanvas.buttonFrame == null) {
            MainCanvas.buttonFrame = Toolkit.loadImage("/button_frame_pink.png");
        }
        if (reload || MainCanvas.buttonCenter == null) {
            MainCanvas.buttonCenter = Toolkit.loadImage("/button_center_pink.png");
        }
        if (reload || MainCanvas.buttonFrameSelected == null) {
            MainCanvas.buttonFrameSelected = Toolkit.loadImage("/button_frame_pink_selected.png");
        }
        if (reload || MainCanvas.buttonCenterSelected == null) {
            MainCanvas.buttonCenterSelected = Toolkit.loadImage("/button_center_pink_selected.png");
        }
    }
    
    /**
     * The bar widths are built from the current width on the first press after start or after a
     * size change.
     */
    public final void pointerPressed(final int x, final int y) {
        if (MainCanvas.menuButtonWidths == null) {
            MainCanvas.menuButtonWidths = new int[] { 48, MainCanvas.screenWidth - 96, 48 };
        }
        queueTouchEvent(x, y, 1);
    }
    
    public final void pointerDragged(final int x, final int y) {
        queueTouchEvent(x, y, 2);
    }
    
    public final void pointerReleased(final int x, final int y) {
        queueTouchEvent(x, y, 4);
    }
    
    // Packs type (1 pressed, 2 dragged, 4 released) and 12-bit coordinates into one int.
    private static void queueTouchEvent(final int x, final int y, final int type) {
        if (MainCanvas.touchEvents == null) {
            MainCanvas.touchEvents = new int[64];
            MainCanvas.touchCount = 0;
        }
        if (MainCanvas.touchCount == MainCanvas.touchEvents.length) {
            final int[] grown = new int[MainCanvas.touchEvents.length + 16];
            System.arraycopy(MainCanvas.touchEvents, 0, grown, 0, MainCanvas.touchEvents.length);
            MainCanvas.touchEvents = grown;
        }
        MainCanvas.touchEvents[MainCanvas.touchCount++] = (type & 7) << 24 | (x & 0xfff) << 12 | (y & 0xfff);
    }
    
    // Phase 0 runs before the frame is painted, phase 1 after it.
    private static void invokeEventHandlers(final int phase, final int count) {
        int buttonCount = -1;
        for (int i = 0; i < count; i++) {
            final int event;
            final int type = (event = MainCanvas.touchEvents[i]) >> 24 & 7;
            final int x = event >> 12 & 0xfff;
            final int y = event & 0xfff;
            if (phase == 0) {
                if (type == 1 || type == 2) {
                    // Pages other than 2 and up to 50 hit-test their own buttons; page 26 passes
                    // touches outside its buttons on to BubbleGame.
                    if (MainCanvas.activePage != 2 && MainCanvas.activePage <= 50) {
                        if (MainCanvas.activePage == 1) {
                            MainCanvas.currentTouchIndex = hitTestButtons(x, y, MainCanvas.menuButtonWidths, 3, false);
                        }
                        else if (MainCanvas.activePage == 12) {
                            MainCanvas.currentTouchIndex = languageIndexAt(y);
                        }
                        else if (MainCanvas.activePage == 3) {
                            MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 3, false);
                        }
                        else if (MainCanvas.activePage == 25) {
                            MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 1, false);
                        }
                        else if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
                            if (MainCanvas.activePage == 26) {
                                MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 2, true);
                                buttonCount = 2;
                                if (MainCanvas.currentTouchIndex < 0) {
                                    if (type == 1) {
                                        BubbleGame.pointerPressed(x, y, 0);
                                    }
                                    else {
                                        BubbleGame.pointerDragged(x, y, 0);
                                    }
                                }
                            }
                            else if (MainCanvas.activePage == 16) {
                                MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 2, true);
                                buttonCount = 2;
                            }
                        }
                        else if (type == 1) {
                            BubbleGame.pointerPressed(x, y, 0);
                        }
                        else {
                            BubbleGame.pointerDragged(x, y, 0);
                        }
                    }
                    else if (type == 1) {
                        BubbleGame.pointerPressed(x, y, 0);
                    }
                    else {
                        BubbleGame.pointerDragged(x, y, 0);
                    }
                    // On pages tested right to left buttonCount is 2 and the index is mirrored
                    // back, so pressedIndex counts from the left as the drawing does.
                    if (buttonCount > -1) {
                        MainCanvas.pressedIndex = buttonCount - 1 - MainCanvas.currentTouchIndex;
                        buttonCount = -1;
                        continue;
                    }
                    MainCanvas.pressedIndex = MainCanvas.currentTouchIndex;
                    continue;
                }
                if (type != 4) {
                    continue;
                }
                // In phase 0 a release reaches BubbleGame only on page 2, pages above 50, the
                // promo pages and name entry.
                if (MainCanvas.activePage != 2 && MainCanvas.activePage <= 50) {
                    if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
                        if (MainCanvas.activePage == 26) {
                            BubbleGame.pointerReleased(x, y, 0);
                        }
                    }
                    else {
                        BubbleGame.pointerReleased(x, y, 0);
                    }
                }
                else {
                    BubbleGame.pointerReleased(x, y, 0);
                }
                MainCanvas.releasedIndex = -1;
            }
            else {
                if (phase != 1) {
                    continue;
                }
                if (type == 1) {
                    if (MainCanvas.activePage != 2 && MainCanvas.activePage <= 50) {
                        // A press on the help page scrolls once at once and pushes lastRepeatTime
                        // 500 ms ahead, so paintHelp's 200 ms repeat starts after a delay.
                        if (MainCanvas.activePage == 3) {
                            MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 3, false);
                            if (MainCanvas.currentTouchIndex == 0) {
                                forwardHelpKey(1001);
                                MainCanvas.lastRepeatTime = System.currentTimeMillis() + 500L;
                                continue;
                            }
                            if (MainCanvas.currentTouchIndex == 2) {
                                forwardHelpKey(1002);
                                MainCanvas.lastRepeatTime = System.currentTimeMillis() + 500L;
                            }
                            continue;
                        }
                        if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
                            if (MainCanvas.activePage == 26) {
                                MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 2, true);
                                if (MainCanvas.currentTouchIndex < 0) {
                                    BubbleGame.pointerPressed(x, y, 1);
                                }
                            }
                            continue;
                        }
                        BubbleGame.pointerPressed(x, y, 1);
                        continue;
                    }
                    BubbleGame.pointerPressed(x, y, 1);
                    continue;
                }
                if (type == 2) {
                    if (MainCanvas.activePage != 2 && MainCanvas.activePage <= 50) {
                        if (MainCanvas.activePage != 46 && MainCanvas.activePage != 49) {
                            if (MainCanvas.activePage == 26) {
                                MainCanvas.currentTouchIndex = hitTestButtons(x, y, null, 2, true);
                                if (MainCanvas.currentTouchIndex < 0) {
                                    BubbleGame.pointerDragged(x, y, 1);
                                }
                            }
                            continue;
                        }
                        BubbleGame.pointerDragged(x, y, 1);
                        continue;
                    }
                    BubbleGame.pointerDragged(x, y, 1);
                    continue;
                }
                if (type != 4) {
                    continue;
                }
                if (MainCanvas.activePage != 2 && MainCanvas.activePage <= 50) {
                    // Menu bar releases: left arrow gives 1003, the label 1005, the right arrow
                    // 1004, anywhere else clears the key.
                    if (MainCanvas.activePage == 1) {
                        MainCanvas.releasedIndex = hitTestButtons(x, y, MainCanvas.menuButtonWidths, 3, false);
                        if (MainCanvas.releasedIndex == 0) {
                            MainCanvas.keyPressed = 1003;
                        }
                        else if (MainCanvas.releasedIndex != 1) {
                            if (MainCanvas.releasedIndex == 2) {
                                MainCanvas.keyPressed = 1004;
                            }
                            else {
                                MainCanvas.keyPressed = 0;
                            }
                        }
                        else {
                            MainCanvas.keyPressed = 1005;
                        }
                    }
                    else if (MainCanvas.activePage == 12) {
                        // A release on the language list selects the row under it and applies it
                        // at once through handleLanguageKey.
                        MainCanvas.releasedIndex = MainCanvas.languageIndex = languageIndexAt(y);
                        if (MainCanvas.languageIndex >= 0) {
                            handleLanguageKey(1005);
                        }
                    }
                    else if (MainCanvas.activePage == 3) {
                        MainCanvas.releasedIndex = hitTestButtons(x, y, null, 3, false);
                        if (MainCanvas.releasedIndex == 1) {
                            forwardHelpKey(1005);
                        }
                    }
                    else if (MainCanvas.activePage == 25) {
                        MainCanvas.releasedIndex = hitTestButtons(x, y, null, 1, false);
                        if (MainCanvas.releasedIndex == 0) {
                            MainCanvas.keyPressed = 1005;
                        }
                    }
                    else if (MainCanvas.activePage == 46 || MainCanvas.activePage == 49) {
                        BubbleGame.pointerReleased(x, y, 1);
                    }
                    else if (MainCanvas.activePage == 26) {
                        // Name entry: button 0, the right half since it is tested right to left,
                        // gives 1006, button 1 gives 1007, and other points go to BubbleGame.
                        MainCanvas.releasedIndex = hitTestButtons(x, y, null, 2, true);
                        if (MainCanvas.releasedIndex == 0) {
                            MainCanvas.keyPressed = 1006;
                        }
                        else if (MainCanvas.releasedIndex == 1) {
                            MainCanvas.keyPressed = 1007;
                        }
                        else {
                            BubbleGame.pointerReleased(x, y, 1);
                        }
                    }
                    else if (MainCanvas.activePage == 16) {
                        // Page 16 maps the same indices the other way round: 0 (right half) gives
                        // 1007 and 1 (left half) 1006.
                        MainCanvas.releasedIndex = hitTestButtons(x, y, null, 2, true);
                        if (MainCanvas.releasedIndex == 0) {
                            MainCanvas.keyPressed = 1007;
                        }
                        else if (MainCanvas.releasedIndex == 1) {
                            MainCanvas.keyPressed = 1006;
                        }
                    }
                    else {
                        // Any other page up to 50 treats a release anywhere as 1005.
                        MainCanvas.keyPressed = 1005;
                    }
                }
                else {
                    BubbleGame.pointerReleased(x, y, 1);
                }
            }
            // Reached only after a release event; presses, drags and other types continue the loop
            // above.
            MainCanvas.currentTouchIndex = -1;
        }
    }
    
    // Returns the index of the bottom-bar button under (x, y), or -1.
    public static int hitTestButtons(final int x, final int y, final int[] widths, final int count, final boolean reversed) {
        int left = 0;
        int width = 0;
        final boolean equalWidths;
        if (equalWidths = (widths == null)) {
            width = MainCanvas.screenWidth / count;
        }
        if (y > MainCanvas.screenHeight - 48) {
            for (int i = 0; i < count; i++) {
                if (!equalWidths) {
                    width = widths[i];
                }
                if (x > left && x < left + width) {
                    if (reversed) {
                        return count - 1 - i;
                    }
                    return i;
                }
                left += width;
            }
        }
        return -1;
    }
    
    /**
     * Row under y in the language list, capped at the last row: 320 pixels and 3 languages give
     * 106 pixel rows, so y 318 maps to 3 and is capped to 2.
     */
    private static int languageIndexAt(final int y) {
        final int count;
        return Math.min((count = Strings.getStringCount()) - 1, y / (MainCanvas.screenHeight / count));
    }
}
