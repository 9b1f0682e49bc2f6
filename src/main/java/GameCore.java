/*
 * Runs a game shell as a two-variable state machine. tick() advances the logic, render() draws a
 * frame, and handleKey/dispatchKey feed it input. gameState picks what tick runs, and nextState
 * picks what render paints and where keys go; the two usually change together but can differ for a
 * while, as when setFocus moves nextState to UI over gameplay or enterPlayState pairs a UI tick
 * with a loading paint. After one boot tick, the splash state runs a numbered loading sequence,
 * one step per tick: settings, language list and URLs, an optional licence check, sprites, font,
 * strings, menus and the first screen. It then hands over to widget-driven UI or to currentScreen
 * for gameplay. Subclasses fill in menus, painting and settings I/O through abstract and empty
 * hooks, and they share static fields such as focusedWidget, strings, sprites and soundSettings.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameCore extends BaseActor {

    /**
     * Set by the constructor; the static menu factories use it as the owner of the widgets they
     * build.
     */
    public static GameCore instance = null;

    /**
     * Values shared by gameState and nextState; boot runs only while both are 0, and the splash
     * steps set UI at the end of loading.
     */
    private static final int STATE_BOOT = 0;
    private static final int STATE_SPLASH = 1;
    private static final int STATE_UI = 2;
    private static final int STATE_RENDERING = 3;
    private static final int STATE_ENTERING_RENDER = 4;
    private static final int STATE_BLANK = 5;
    private static final int STATE_PAUSED = 6;

    /**
     * Selects the branch tick() runs; nextState below selects the branch render() paints and
     * whether handleKey forwards keys to currentScreen.
     */
    protected static int gameState = STATE_BOOT;
    protected static int nextState = STATE_BOOT;

    /**
     * Receives pressKey, releaseKey, pump and render calls while nextState is STATE_RENDERING;
     * pauseGame and resumeFromPause skip it when null.
     */
    public static GameEngine currentScreen;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Single-slot key buffer read by tick; a second key pressed before the next tick overwrites
     * the first, and resume, lock and state changes clear it.
     */
    public static int pendingKey;
    /**
     * Held true through boot and every splash tick and released at the end of splash step 14;
     * handleKey drops keys while it is set.
     */
    public static boolean inputLocked = false;

    static final int[] offOnLabels = { 55, 54 };
    static final int[] handednessLabels = { 150, 151 };
    static final int[] difficultyLabels = { 25, 26 };

    /**
     * True when record 0 was absent at boot, meaning a first run: step 4 resets progress, step 10
     * offers the language or intro screen and step 11 writes fresh settings.
     */
    private static boolean noSaveData;

    /**
     * Stays -1 until splash step 1. Step 1 then resets languageIndex to 0 when it falls outside
     * 0..languageCount-1, so an index set earlier (for example by onReadSettings in step 0)
     * survives only if it still names a kept language.
     */
    public static int languageCount = -1;
    public static int languageIndex = -1;

    /**
     * True only when step 1 had to reset the index and more than one language survived; it makes a
     * first run open the language menu.
     */
    private boolean multipleLanguages;
    /**
     * Compacted in place by step 1, so only the first languageCount entries are meaningful.
     * Example: [en, xx, fr] with no table for xx becomes [en, fr, fr] with count 2.
     */
    public static String[] languageCodes;

    /**
     * Message table indexed directly by number throughout; mergeStrings fills it from the language
     * file.
     */
    public static String[] strings;

    /**
     * The URL fields are each filled by resolveUrl from the matching key in the language list
     * during step 1 and stay null if the key is absent.
     */
    public static String portalURL;
    public static String publisherURL;
    public static String licenceURL;

    public static boolean demoMode;
    /**
     * Parallel to the compacted languageCodes: slot i holds the value from the key that ends with
     * language i's code.
     */
    public static String[] demoMessages;
    public static String[] demoURLs;

    public static String buyURL;

    /**
     * Set in step 2 only when mrcURL was configured and the application property EnableMRC equals
     * "ON".
     */
    private static boolean mrcEnabled = false;
    public static String mrcURL;

    /**
     * Digits packed four bits each, newest in the low nibble, at most four digits; cheatLength
     * counts them. Keys 1..10 stand for digits 0..9.
     */
    private int cheatCode;
    private int cheatLength;
    /**
     * Toggled by confirming code "000" (cheatCode 0 with cheatLength 3); it also enables the
     * on-screen cheat readout in render.
     */
    boolean cheatsEnabled = false;

    private boolean cheatEntry;
    /**
     * Set when a non-toggle code is confirmed while cheats are on; tick consumes it in UI or
     * rendering state by calling applyCheat with the stored digits.
     */
    private boolean cheatPending;

    private static String message;
    /**
     * Set to 25 by showMessage and decremented on every rendered frame; the message shows while it
     * is positive.
     */
    private static int messageTimer;
    int idleCounter = 0;

    /**
     * The widget that gets keys in UI state and is painted by render; change it through setFocus,
     * which also refreshes it and may switch nextState.
     */
    static Widget focusedWidget;
    static Widget mainMenu;
    static Widget pauseMenu;
    static Widget helpMenu;
    static Widget levelSelectMenu;
    static Widget creditsWidget;
    static Widget statsDialog;
    static Widget hintWidget;
    static Widget dialogWidget;
    static Widget pauseDialog;
    static Widget aboutWidget;
    static Widget leftWidget;
    static Widget rightWidget;
    static Widget demoWidget;
    static Widget aboutMenu;
    static Widget confirmWidget;
    static Widget controlsDialog;
    static Widget textDialog;
    static Widget bonusLevelMenu;
    static Widget messageWidget;
    static Widget settingsMenu;
    static Widget ingameSettingsMenu;
    static String objectiveText;
    static Sprite bootSplash;

    /**
     * paused is set by pauseGame and resumed by resumeGame. The UI and rendering branches of tick
     * do nothing while paused and not resumed, then clear both flags.
     */
    private boolean resumed;
    private boolean paused;

    /**
     * Current splash step; advanced by nextSubStep, or directly by step 12, and read by the switch
     * in the splash branch of tick.
     */
    static int subStep;
    /**
     * Reset to -1 by enterPlayState; not read anywhere in this class.
     */
    static int loadStep = -1;
    static String pendingPath;

    /**
     * Nineteen fixed slots allocated by the constructor and filled from "/l" in splash step 4;
     * spriteFlags holds the per-slot value that loadSpriteData reads back.
     */
    public static Sprite[] sprites;

    private static byte[] spriteFlags;
    /**
     * Image cache for the language file; it is grown only when a file needs more entries and
     * otherwise reused, with the first count entries cleared before each load.
     */
    private static Sprite[] cachedSprites;
    private static byte[] cachedFlags;

    /**
     * getIntroMenu saves the volume setting here before muting, so it can be restored later.
     */
    protected static byte menuSound = -1;

    /**
     * Created by the first createItemDialog call and shared as the default item by every later
     * item dialog.
     */
    private static MenuItem yesItem;

    /**
     * enterPlayState sets it to 0, which makes each UI tick call GameScreen.step while nextState
     * is STATE_ENTERING_RENDER.
     */
    private static int subPhase = -1;
    /**
     * Audio and option settings by index. Index 1 is the volume, with 0 meaning off; index 2 is a
     * mode whose transitions to and from 1 start or stop the track in setAudioFlag; index 6
     * decides whether a demo start skips the menus.
     */
    protected static byte[] soundSettings = { 1, 0, 0, 0, 0, 1, 0 };

    private static String[] aboutLines;
    /**
     * Holds showLicenseNotice in its redraw loop until handleKey sees key 6, 14 or 16.
     */
    private static boolean aboutActive = false;

    /**
     * Registers this object as the shared instance and allocates the sprite slots before any
     * splash step uses them.
     */
    public GameCore() {
        instance = this;
        PlatformUtil.currentTimeMillis();
        sprites = new Sprite[19];
        spriteFlags = new byte[19];
    }

    /**
     * Entry point for a platform interruption: it silences sound and pauses the engine, and tick
     * then idles until resumeGame sets resumed.
     */
    public final void pauseGame() {
        paused = true;
        SoundPlayer2.stopAll();
        if (currentScreen != null) {
            GameEngine.pause();
        }
    }

    /**
     * Clearing pendingKey keeps a key buffered around the interruption from being handled after
     * the resume.
     */
    public final void resumeGame() {
        resumed = true;
        pendingKey = 0;
    }

    /**
     * Routes one key press: licence and menu shortcuts first, then input lock, cheat entry, and
     * finally gameplay or the tick buffer.
     */
    public final void handleKey(int code) {
        if (gameState == STATE_BLANK) {
            return;
        }
        // These keys end the blocking licence notice loop in showLicenseNotice.
        if (code == 6 || code == 16 || code == 14) {
            aboutActive = false;
        }
        // Key 13 is special-cased. During boot or splash it only repaints; on the pause screen it
        // becomes 14, which the paused branch of tick accepts. On a widget with bit 8192 (the
        // intro dialog) it only repaints; on the main menu it opens an exit confirmation; on the
        // pause menu it resumes play. Any other case falls through as an ordinary key.
        if (code == 13) {
            if (nextState == STATE_SPLASH || nextState == STATE_BOOT) {
                PlatformUtil.repaintDisplay();
                return;
            }
            if (nextState == STATE_PAUSED) {
                code = 14;
            } else if (focusedWidget != null) {
                if ((focusedWidget.flags & 8192) != 0) {
                    PlatformUtil.repaintDisplay();
                    return;
                }
                if (focusedWidget == mainMenu && nextState != STATE_PAUSED) {
                    // The confirmation item is built once and then kept in GameMenuScreen, so
                    // every exit dialog reuses it.
                    if (GameMenuScreen.exitConfirmItem == null) {
                        GameMenuScreen.exitConfirmItem = new MenuItem(0, 59);
                    }
                    // Passing the main menu as target gives the dialog a "no" item that leads back
                    // to it.
                    setFocus(createDialog(GameMenuScreen.exitConfirmItem, focusedWidget, strings[97]));
                    return;
                }
                if (focusedWidget == pauseMenu) {
                    startGameplay();
                    return;
                }
            }
        }
        // Checked after the key-13 cases, so those still take effect while input is locked.
        if (inputLocked) {
            pendingKey = 0;
            return;
        }

        if (!demoMode) {
            // Cheat entry: digits are packed four bits each, confirmed by key 11
            if (cheatEntry) {
                // Trace: keys 2 then 3 give cheatCode (1 << 4) | 2 = 18 with cheatLength 2. Only
                // three presses of key 1, giving 0 with length 3, flip the toggle; any other
                // confirmed code waits for tick.
                if (code == 11) {
                    if (cheatCode == 0 && cheatLength == 3) {
                        cheatsEnabled = !cheatsEnabled;
                        showMessage(new StringBuffer().append("CHEATS: ").append(cheatsEnabled).toString());
                        if (cheatsEnabled) {
                            GameMenuScreen.debugMode = true;
                        }
                        GameMenuScreen.vibrateShort(100);
                    } else {
                        // Leaves cheatPending false when cheats are off, so a confirmed code then
                        // has no effect.
                        cheatPending = cheatsEnabled;
                    }
                    cheatEntry = false;
                    return;
                }
                // A fifth digit or any non-digit key cancels entry and discards the digits; the
                // key itself is consumed either way.
                if (cheatLength != 4 && code >= 1 && code <= 10) {
                    cheatCode = cheatCode << 4 | code - 1;
                    cheatLength++;
                    return;
                } else {
                    cheatEntry = false;
                    return;
                }
            }
            // Key 12 is consumed whenever cheats are on or the demo widget has focus, even when
            // entry does not start because the engine phase is not 0.
            if (code == 12 && (cheatsEnabled || focusedWidget == demoWidget)) {
                if (cheatsEnabled || GameEngine.phase == 0) {
                    cheatCode = 0;
                    cheatLength = 0;
                    cheatEntry = true;
                }
                return;
            }
        }

        // In gameplay the key goes to the screen at once; elsewhere it waits in pendingKey for
        // tick, unless the engine has locked input.
        if (nextState == STATE_RENDERING) {
            currentScreen.pressKey(code);
        } else if (!GameEngine.inputLocked) {
            pendingKey = code;
        }
    }

    /**
     * Forwards releases only in gameplay; outside gameplay they are dropped, not buffered.
     */
    public static void dispatchKey(int code) {
        if (inputLocked) {
            return;
        }
        if (nextState == STATE_RENDERING) {
            currentScreen.releaseKey(code);
        }
    }

    /**
     * Performs one step of the state machine per call; many branches return early so that one call
     * changes at most one phase.
     */
    public final void tick() {
        switch (GameCore.gameState) {
            case STATE_BOOT:
                inputLocked = true;
                // A missing record 0 marks a first run, which the later splash steps test through
                // noSaveData.
                noSaveData = PlatformUtil.readRecord(0) == null;
                gameState = STATE_SPLASH;
                nextState = STATE_SPLASH;
                screenWidth = PlatformUtil.getDisplayWidth();
                screenHeight = PlatformUtil.getDisplayHeight();
                onResize(screenWidth, screenHeight);
                onResize(PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
                // Only an onResize override can have changed nextState at this point; a blank
                // state needs an explicit repaint request.
                if (nextState == STATE_BLANK) {
                    PlatformUtil.requestRepaint();
                }
                inputLocked = false;
                return;

            case STATE_SPLASH:
                // Each splash tick runs the case for subStep and then reaches the shared
                // nextSubStep call at the end. Cases that return early skip that call: 2 when the
                // licence is invalid (so the step runs again), 3 (which advances itself) and 12.
                inputLocked = true;
                switch (subStep) {
                // Step 0 loads saved settings. The stream stays null if record 0 can no longer be
                // read, and onReadSettings must cope with that.
                case 0:
                    if (!noSaveData) {
                        ByteStream stream = null;
                        byte[] data = PlatformUtil.readRecord(0);
                        if (data != null) {
                            stream = new ByteStream();
                            stream.reset(data, 0, data.length);
                        }
                        onReadSettings(0, stream);
                    }
                    break;

                // Step 1 reads the language list and then key/value configuration pairs from
                // "/lang". Without that resource there are no languages and languageCodes stays
                // null, so loadLocalizedStrings falls back to the default table.
                case 1:
                    DataReader reader = null;
                    if ((reader = PlatformUtil.openResource("/lang")) == null) {
                        languageCount = 0;
                        languageCodes = null;
                        multipleLanguages = false;
                    } else {
                        languageCodes = RandomUtil.readStringArray(reader);
                        DataReader table = null;
                        languageCount = 0;
                        // Keep only the languages whose string table is present
                        for (int i = 0; i < languageCodes.length; i++) {
                            if ((table = PlatformUtil.openResource("/l18n__" + languageCodes[i])) == null) {
                                languageCodes[i] = null;
                            } else {
                                languageCodes[languageCount] = languageCodes[i];
                                table.close();
                                ++languageCount;
                            }
                        }
                        demoURLs = new String[languageCount];
                        demoMessages = new String[languageCount];
                        // Reads pairs until the reader reports an error, which ends the list. The
                        // "demo" key carries no value, so it is handled before the value is read.
                        while (!reader.isError()) {
                            String key = reader.readUTF();
                            int length = key.length();
                            if ("demo".equals(key)) {
                                demoMode = true;
                                // A non-empty "Demo" property decides demo mode, on only for "ON";
                                // an absent or empty one leaves demo mode on.
                                String demo = PlatformUtil.getProperty("Demo");
                                if (demo != null && demo.length() > 0) {
                                    demoMode = demo.equals("ON");
                                }
                                continue;
                            }
                            String value = reader.readUTF();
                            if ("mrcURL".equals(key)) {
                                mrcURL = resolveUrl(value);
                            }
                            if ("buyURL".equals(key)) {
                                buyURL = resolveUrl(value);
                            }
                            if ("portalURL".equals(key)) {
                                portalURL = resolveUrl(value);
                            }
                            if ("disneyURL".equals(key)) {
                                publisherURL = resolveUrl(value);
                            }
                            if ("licenceURL".equals(key)) {
                                licenceURL = resolveUrl(value);
                            }
                            // Per-language keys are the prefix plus a two-character code. Example:
                            // "demoURL__fr" has length 11, and the code is matched at offset 9
                            // against each kept language code.
                            if (key.startsWith("demoURL__") && length == "demoURL__".length() + 2) {
                                for (int i = 0; i < languageCount; i++) {
                                    if (key.startsWith(languageCodes[i], length - 2)) {
                                        demoURLs[i] = resolveUrl(value);
                                    }
                                }
                            }
                            if (key.startsWith("demoMsg__") && length == "demoMsg__".length() + 2) {
                                for (int i = 0; i < languageCount; i++) {
                                    if (key.startsWith(languageCodes[i], length - 2)) {
                                        demoMessages[i] = value;
                                    }
                                }
                            }
                        }
                        // Read after the whole list, so a non-empty "DemoMode" property overrides
                        // what the "demo" key and the "Demo" property chose.
                        String demoProp = PlatformUtil.getProperty("DemoMode");
                        if (demoProp != null && demoProp.length() > 0) {
                            demoMode = demoProp.equals("ON");
                        }

                        if (reader != null) {
                            reader.close();
                        }
                        // When the index is still valid it was chosen before, so the language menu
                        // is not offered again.
                        if (languageIndex < 0 || languageIndex >= languageCount) {
                            languageIndex = 0;
                            multipleLanguages = languageCount > 1;
                        } else {
                            multipleLanguages = false;
                        }
                    }
                    break;

                // Step 2 is the optional licence check, skipped in demo mode. It fetches up to ten
                // bytes from mrcURL with the device id appended, and the check passes only if the
                // trimmed text equals "valid". Either outcome is shown through the blocking
                // notice.
                case 2:
                    if (!demoMode) {
                        mrcEnabled = mrcURL != null && "ON".equals(PlatformUtil.getProperty("EnableMRC"));
                        boolean valid = true;
                        if (mrcEnabled) {
                            DataReader in = null;
                            String mrcUrl = new StringBuffer().append(mrcURL).append("&subNo=")
                                    .append(PlatformUtil.getProperty("CarrierDeviceId")).toString();
                            if ((in = PlatformUtil.openDataStream(mrcUrl)) != null) {
                                byte[] buffer = new byte[10];
                                int h = 0;
                                int c = 0;
                                while ((c = in.readByte()) != -1 && h < 10) {
                                    buffer[h++] = (byte) c;
                                }
                                String mrcDlc = new String(buffer, 0, h).trim();
                                valid = false;
                                if (mrcDlc.equals("valid")) {
                                    valid = true;
                                }
                                if (in != null) {
                                    in.close();
                                }
                                showLicenseNotice(new StringBuffer().append("License: ").append(mrcDlc).toString());
                            } else {
                                valid = false;
                                showLicenseNotice("License: connection failed");
                            }
                        }
                        // Returning before nextSubStep keeps subStep at 2, so the check and its
                        // notice repeat on the next tick.
                        if (!valid) {
                            PlatformUtil.repaintDisplay();
                            return;
                        }
                    }
                    break;

                // Step 3 calls the possibly overridden nextSubStep itself and returns, so the
                // shared advance at the end is not also applied.
                case 3:
                    this.nextSubStep();
                    return;

                // Step 4: on a first run progress is reset before the sprite and sound data load.
                case 4:
                    if (noSaveData) {
                        GameMenuScreen.resetProgress();
                    }
                    loadSpriteData();
                    break;

                // Step 5: "/spr" holds the cache size, the shared parts and the instance count,
                // read in that order; loadSpriteSet later reads the same layout.
                case 5:
                    DataReader in;
                    if ((in = PlatformUtil.openResource("/spr")) != null) {
                        Sprite2.initCache(in.readShort());
                        Sprite2.loadParts(in);
                        Sprite2.initInstances(in.readShort());
                        if (in != null) {
                            in.close();
                        }
                    }
                    GameEngine.setActiveSprites(null, null);
                    break;

                case 6:
                    loadFont();
                    break;

                case 7:
                    loadLocalizedStrings();
                    break;

                case 8:
                    onDataLoaded();
                    break;

                // Step 9: waits in 200 ms sleeps while nextState is blank, then asks the subclass
                // for the main and pause menus. Later steps and handleKey rely on these menus
                // existing.
                case 9:
                    while (nextState == STATE_BLANK) {
                        PlatformUtil.sleepMillis(200);
                    }
                    mainMenu = createMainMenu();
                    pauseMenu = createPauseMenu();
                    break;

                // Step 10 picks the first screen. On a first run it is the language menu if
                // several languages are offered, otherwise the intro; in demo mode with setting 6
                // equal to 1 it is the demo start; otherwise it is the intro.
                case 10:
                    if (noSaveData) {
                        if (multipleLanguages) {
                            setFocus(createLanguageMenu());
                        } else {
                            setFocus(this.getIntroMenu());
                        }
                    } else if (demoMode && soundSettings[6] == 1) {
                        onDemoStart();
                    } else {
                        setFocus(this.getIntroMenu());
                    }
                    onStateChanged();
                    break;

                // Step 11 writes settings on a first run, so the next boot finds record 0.
                case 11:
                    if (noSaveData) {
                        saveSettings(0);
                    }
                    break;

                // Step 12 advances directly and returns after requesting a repaint. subStep 13 has
                // no case and just advances on the following tick.
                case 12:
                    ++subStep;
                    PlatformUtil.requestRepaint();
                    return;

                // Step 14 is the last step: an override of nextSubStep returning false holds
                // loading here. Otherwise UI state begins with input unlocked and stale pause
                // flags cleared.
                case 14:
                    if (!nextSubStep()) {
                        return;
                    }
                    onPrepare();
                    while (nextState == STATE_BLANK) {
                        PlatformUtil.sleepMillis(200);
                    }
                    gameState = STATE_UI;
                    nextState = STATE_UI;
                    pendingKey = 0;
                    inputLocked = false;
                    pendingKey = 0;
                    paused = false;
                    resumed = false;
                    break;
                }
                // Shared advance for every case that breaks instead of returning.
                nextSubStep();
                return;

            case STATE_UI:
                if (!paused) {
                    // A pending cheat is applied before the buffered key, which is then consumed.
                    if (cheatPending) {
                        cheatPending = false;
                        applyCheat(cheatCode, cheatLength);
                    }
                    int command = pendingKey;
                    pendingKey = 0;
                    if (command != 0) {
                        onWidgetEvent(focusedWidget, command);
                        // The handler may have started gameplay or another state, so the rest of
                        // this UI frame is skipped.
                        if (GameCore.gameState != STATE_UI) {
                            return;
                        }
                    }
                    // Scrolling widgets move up until fully out, optionally wrapping to the bottom
                    if (focusedWidget != null && (focusedWidget.flags & 262144) != 0) {
                        // Example: a widget 100 tall moves up 8 per tick until posY reaches -100
                        // or lower, then stays there. With bit 524288 set it instead jumps to
                        // screenHeight - 90 and scrolls again.
                        if (focusedWidget.posY > -focusedWidget.height) {
                            focusedWidget.posY -= 8;
                        } else if ((focusedWidget.flags & 524288) != 0) {
                            focusedWidget.posY = screenHeight - 90;
                        }
                    }
                    onFrameUpdate();
                    PlatformUtil.requestRepaint();
                    // While enterPlayState's loading is in progress, gameState is UI and each tick
                    // drives one GameScreen.step while subPhase is 0.
                    if (nextState == STATE_ENTERING_RENDER) {
                        switch (subPhase) {
                            case 0:
                                GameScreen.step();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                // Paused in UI state: nothing happens until resumeGame. A resume during engine
                // phase 0 with a focused widget and unlocked input shows the pause screen;
                // otherwise UI carries on.
                if (!resumed) {
                    return;
                }
                pendingKey = 0;
                paused = false;
                resumed = false;
                if (GameEngine.phase == 0 && focusedWidget != null && !inputLocked) {
                    gameState = STATE_PAUSED;
                    nextState = STATE_PAUSED;
                    PlatformUtil.requestRepaint();
                    SoundPlayer2.stopAll();
                    return;
                }
                return;

            // Gameplay branch: after a resume the engine's key state is reset before play
            // continues.
            case STATE_RENDERING:
                if (paused) {
                    if (!resumed) {
                        return;
                    }
                    GameEngine.resetKeyState();
                    paused = false;
                    resumed = false;
                }
                // When the engine pauses, gameState becomes UI while nextState is still rendering.
                // setFocus(pauseMenu) then moves nextState to UI, so the menu is painted.
                if (GameEngine.paused) {
                    gameState = STATE_UI;
                    pauseMenu.layout();
                    setFocus(pauseMenu);
                    SoundPlayer2.stopAll();
                    GameEngine.inputLocked = false;
                    return;
                }
                if (cheatPending) {
                    cheatPending = false;
                    applyCheat(cheatCode, cheatLength);
                }
                // pump returning true ends the level run and sends play back to UI through
                // resumeFromPause.
                if (currentScreen.pump()) {
                    resumeFromPause();
                    return;
                }
                return;

            case STATE_BLANK:
                PlatformUtil.requestRepaint();
                PlatformUtil.sleepMillis(200);
                return;

            // The pause screen waits until it is not paused or has been resumed; then key 14 or 13
            // (handleKey turns 13 into 14 here) returns to UI and plays sound 0.
            case STATE_PAUSED:
                if (!paused || resumed) {
                    if (pendingKey == 14 || pendingKey == 13) {
                        paused = false;
                        pendingKey = 0;
                        nextState = gameState = STATE_UI;
                        SoundPlayer2.play(0);
                    }
                    PlatformUtil.requestRepaint();
                }
                return;
        }
    }

    /**
     * Hook called at the end of splash step 10, after the first screen is chosen.
     */
    protected void onStateChanged() {
    }

    /**
     * Hook used by step 10 in place of a menu when demo mode and setting 6 ask for it.
     */
    protected void onDemoStart() {
    }

    /**
     * Hook called every unpaused UI tick after key and scroll handling.
     */
    protected void onFrameUpdate() {
    }

    /**
     * Hook painted every frame while nextState is STATE_SPLASH, after the screen size is
     * refreshed.
     */
    protected void paintSplash() {
    }

    /**
     * Hook run once in splash step 14, just before UI state begins.
     */
    protected void onPrepare() {
    }

    /**
     * The base version always advances and returns true; an override returning false holds loading
     * at step 14, while step 3 ignores the result.
     */
    protected boolean nextSubStep() {
        ++GameCore.subStep;
        return true;
    }

    /**
     * Does nothing when Font2 reports it is unavailable; otherwise it loads from
     * Font2.resourcePath.
     */
    protected static void loadFont() {
        if (!Font2.isAvailable()) {
            return;
        }
        DataReader stream = null;
        Font2.load(stream = PlatformUtil.openResource(Font2.resourcePath));
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Reads "/l": an unsigned entry count, the images, then sound data, then subclass data, all
     * from one stream and in that order. i moves on by the entry's flag value, with a minimum of
     * 1. Example: flag 3 at i = 2 moves i to 5 and makes two more readImage calls with index 0.
     */
    private void loadSpriteData() {
        DataReader in = PlatformUtil.openResource("/l");
        int count = in.readByte() & 0xFF;
        int i = 0;
        // Each entry may be followed by extra frames that are read into slot 0
        while (i < count) {
            RandomUtil.readImage(in, sprites, spriteFlags, i, -1);
            int flags = spriteFlags[i];
            i += Math.max(1, flags);
            while (flags > 1) {
                RandomUtil.readImage(in, sprites, spriteFlags, 0, -1);
                --flags;
            }
        }
        SoundPlayer2.load(in);
        readExtraData(in);
        if (in != null) {
            in.close();
        }
    }

    /**
     * Hook that reads whatever follows the sound data in "/l"; it must consume exactly its own
     * part of the stream.
     */
    protected void readExtraData(DataReader in) {
    }

    /**
     * Hook run as splash step 8, after sprites, font and strings are loaded.
     */
    protected void onDataLoaded() {
    }

    /**
     * Re-reads "/spr" and keeps only the instances whose index appears in indices; every other
     * slot is set to null, so an empty array clears them all. The first short, the cache size, is
     * skipped. Instances with no animations are replaced by the first such instance read.
     */
    protected static void loadSpriteSet(int[] indices) {
        DataReader in = null;
        if ((in = PlatformUtil.openResource("/spr")) == null) {
            return;
        }
        in.readShort();
        Sprite2.loadParts(in);
        int instanceCount = in.readShort();
        Sprite2 placeholder = null;
        for (int i = 0; i < instanceCount; ++i) {
            Sprite2 sprite2 = new Sprite2();
            sprite2.index = i;
            sprite2.readFrom(in);
            if (sprite2.getAnimationCount() == 0) {
                if (placeholder == null) {
                    placeholder = sprite2;
                } else {
                    sprite2 = placeholder;
                }
            }
            boolean found = false;
            for (int j = 0; j < indices.length; ++j) {
                if (indices[j] == i) {
                    found = true;
                    break;
                }
            }
            Sprite2.instances[i] = (found ? sprite2 : null);
        }
        if (in != null) {
            in.close();
        }
    }

    /**
     * Leaves gameplay for UI: sound is stopped, the level is reset on the current screen and sound
     * 0 is started again.
     */
    protected void resumeFromPause() {
        SoundPlayer2.stopAll();
        gameState = STATE_UI;
        nextState = STATE_UI;
        if (currentScreen != null) {
            currentScreen.resetLevel();
        }
        SoundPlayer2.play(0);
    }

    /**
     * Clears focus first so no widget stays active, then restarts the screen. It sets both states
     * to rendering before loading the track and laying out for the current screen size.
     */
    protected final void startGameplay() {
        setFocus((Widget) null);
        currentScreen.restartGame();
        gameState = STATE_RENDERING;
        nextState = STATE_RENDERING;
        GameEngine.loadLevelTrack();
        GameEngine.layoutScreen(screenWidth, screenHeight);
    }

    /**
     * Paints the branch for nextState, then the cheat readout and status message on top. The
     * translation is reset first so an offset left by the previous frame does not carry over.
     */
    public final void render() {
        Renderer canvas = PlatformUtil.getCanvas();
        canvas.translate(-canvas.graphics.getTranslateX(), -canvas.graphics.getTranslateY());
        switch (GameCore.nextState) {
            case STATE_BOOT:
                break;
            case STATE_SPLASH:
                screenWidth = PlatformUtil.getDisplayWidth();
                screenHeight = PlatformUtil.getDisplayHeight();
                paintSplash();
                break;
            case STATE_UI:
                renderWidget(GameCore.focusedWidget);
                // In demo mode sprite 18 is drawn over widgets, unless the widget has bit 8 or bit
                // 131072 set.
                if (demoMode && GameCore.focusedWidget != null && (GameCore.focusedWidget.flags & 8) == 0 && (GameCore.focusedWidget.flags & 131072) == 0) {
                    canvas.drawSprite(GameCore.sprites[18], 0, 0, 20);
                }
                break;
            case STATE_RENDERING:
                currentScreen.render();
                break;
            case STATE_ENTERING_RENDER:
                paintLoadingScreen();
                break;
            case STATE_BLANK:
                int displayWidth = PlatformUtil.getDisplayWidth();
                int displayHeight = PlatformUtil.getDisplayHeight();
                Renderer renderer;
                (renderer = PlatformUtil.getCanvas()).setColor(0);
                renderer.setClip(0, 0, displayWidth, displayHeight);
                renderer.fillRect(0, 0, displayWidth, displayHeight);
                break;
            case STATE_PAUSED:
                drawPauseScreen();
                break;
        }
        // Cheat readout in green at the top left. Example: cheatCode 18 with length 2 gives shift
        // 4 and then 0, so the digits 1 and 2 are shown; digits show key number minus one.
        if (cheatsEnabled && !demoMode) {
            int len = 0;
            char[] chars = RandomUtil.charBuffer;
            if (GameMenuScreen.debugMode) {
                chars[len++] = 'C';
            }
            if (cheatEntry) {
                chars[len++] = '\f';
                int shift = 4 * cheatLength - 4;
                for (int i = 0; i < cheatLength; ++i) {
                    int value = cheatCode >> shift & 0xF;
                    chars[len++] = (char) (48 + value);
                    shift -= 4;
                }
            }
            canvas.setClip(0, 0, screenWidth, screenHeight);
            canvas.setColor(65280);
            canvas.graphics.setFont(PlatformUtil.fonts[0]);
            canvas.graphics.drawChars(chars, 0, len, 0, 12, 0);
        }
        // Blinking status message with a dark outline
        if (--messageTimer > 0 && messageTimer % 3 != 0) {
            int centerX = screenWidth >> 1;
            canvas.setClip(0, 0, screenWidth, screenHeight);
            canvas.setColor(0);
            canvas.drawText(0, message, centerX - 1, 9, Graphics.TOP | Graphics.HCENTER);
            canvas.drawText(0, message, centerX + 1, 11, Graphics.TOP | Graphics.HCENTER);
            canvas.setColor(65280);
            canvas.drawText(0, message, centerX, 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Does nothing for the widget already focused; null just clears focus. A new widget during
     * gameplay moves nextState to UI, so render and handleKey switch to it while gameState stays
     * as it is.
     */
    public void setFocus(Widget widget) {
        if (GameCore.focusedWidget == widget) {
            return;
        }
        GameCore.focusedWidget = null;
        if (widget != null) {
            GameCore.focusedWidget = widget;
            if (nextState == STATE_RENDERING) {
                nextState = STATE_UI;
            }
            GameCore.focusedWidget.refresh();
        }
    }

    /**
     * Centred horizontally at y 110 (anchor 17 is Graphics.HCENTER | TOP) and owned by the shared
     * instance. scrollMax is set now so renderWidget does not run layout on it again.
     */
    public static Widget createSmallMenu(int messageIndex) {
        Widget menu = new Widget(30, 110, 72);
        menu.posX = screenWidth / 2;
        menu.anchorFlags = 17;
        menu.posY = 110;
        menu.scrollMax = menu.height;
        menu.flags = 32;
        menu.owner = instance;
        return menu;
    }

    /**
     * Same as createSmallMenu but placed at y 70 with different size arguments.
     */
    public static Widget createLargeMenu(int messageIndex) {
        Widget menu = new Widget(30, 70, 90);
        menu.posX = screenWidth / 2;
        menu.anchorFlags = 17;
        menu.posY = 70;
        menu.scrollMax = menu.height;
        menu.flags = 32;
        menu.owner = instance;
        return menu;
    }

    /**
     * Label item that shows the given option strings, with size mode 0 and direction 1.
     */
    public static MenuItem createChoiceItem(int messageIndex, String[] options) {
        MenuItem item = new MenuItem(0, messageIndex);
        item.sizeMode = 0;
        item.direction = 1;
        item.labels = options;
        return item;
    }

    public static MenuItem createLabelItem(String text) {
        MenuItem item = new MenuItem(0, text);
        item.sizeMode = 0;
        item.direction = 1;
        return item;
    }

    /**
     * Type-3 item whose value is the widget to open; used for "no" and back choices in dialogs.
     */
    public static MenuItem createWidgetItem(int messageIndex, Widget widget) {
        MenuItem item = new MenuItem(3, messageIndex);
        item.value = widget;
        return item;
    }

    /**
     * Builds a centred panel with a heading, a default item and a back item. Item heights are
     * summed, and when the total is below the panel's height the panel is centred vertically.
     * Example: screenHeight 320 and total 100 give posY (320 - 100) >> 1 = 110, since the
     * subtraction binds before the shift.
     */
    protected final Widget createPanel(String heading, MenuItem leftItem, MenuItem rightItem) {
        Widget panel = new Widget(30, 20, 72);
        panel.flags |= 16;
        panel.posX = screenWidth >> 1;
        panel.anchorFlags = 17;
        panel.addText(heading);
        int totalHeight = 0;
        int count = panel.items.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = (MenuItem) panel.items.elementAt(i);
            if (item != null) {
                totalHeight += 0 + item.getHeight();
            }
        }
        panel.flags |= 0x400000;
        // Center vertically when the content fits
        if (totalHeight < panel.height) {
            panel.posY = screenHeight - totalHeight >> 1;
        }
        panel.defaultItem = leftItem;
        panel.backItem = rightItem;
        panel.layout();
        panel.owner = this;
        return panel;
    }

    /**
     * A null target gives a panel with no back item.
     */
    protected final Widget createDialog(MenuItem item, Widget target, String message) {
        MenuItem noItem = null;
        if (target != null) {
            noItem = createWidgetItem(60, target);
        }
        Widget dialog = createPanel(message, item, noItem);
        dialog.flags |= 8388608;
        return dialog;
    }

    /**
     * The first call creates the shared yes item; later calls reuse it and add a back item only
     * for a non-null target.
     */
    protected final Widget createItemDialog(Widget target, String message) {
        MenuItem back = null;
        if (yesItem == null) {
            yesItem = createChoiceItem(59, GameCore.strings);
            back = createWidgetItem(58, target);
        } else if (target != null) {
            back = createWidgetItem(58, target);
        }
        return createPanel(message, yesItem, back);
    }

    /**
     * The slot must already hold a loaded sprite, or the dereference throws.
     */
    public static final int getSpriteWidth(int index) {
        return sprites[index].image.getWidth();
    }

    public static final int getSpriteHeight(int index) {
        return sprites[index].image.getHeight();
    }

    /**
     * Common base for text screens, anchored top-left (20 is Graphics.TOP | LEFT) at 30,20 with
     * item spacing 2.
     */
    protected static Widget createBaseMenu() {
        Widget menu = new Widget(30, 20, 90);
        menu.flags = 8388872;
        menu.anchorFlags = 20;
        menu.posX = 30;
        menu.posY = 20;
        menu.spacing = 2;
        return menu;
    }

    /**
     * Rebuilds the shared demo widget each call and sets bit 524288, which tick's scroll step
     * reads for wrapping. The version lines are added only when the platform reports a version.
     */
    protected final Widget createDemoScreen(MenuItem back) {
        demoWidget = createBaseMenu();
        demoWidget.flags |= 524288;
        demoWidget.backItem = back;
        if (demoMode) {
            demoWidget.addText("DEMO");
        }
        demoWidget.addText(strings[94]);
        String version = PlatformUtil.getVersion();
        if (version != null) {
            demoWidget.addText("");
            demoWidget.addText(strings[96].concat(": ").concat(version));
        }
        demoWidget.addText("");
        demoWidget.addText(strings[95]);
        return demoWidget;
    }

    /**
     * Created once and reused; each call only replaces its back item.
     */
    protected static Widget getPauseDialog(MenuItem back) {
        if (pauseDialog == null) {
            pauseDialog = createSmallMenu(110);
        }
        pauseDialog.backItem = back;
        return pauseDialog;
    }

    /**
     * Replaces the base flags with 264 and centres the widget horizontally.
     */
    public final Widget createInfoMenu() {
        statsDialog = createBaseMenu();
        statsDialog.flags = 264;
        statsDialog.anchorFlags = 17;
        statsDialog.posX = screenWidth / 2;
        return statsDialog;
    }

    protected final Widget createAboutWidget(int messageIndex) {
        aboutWidget = createBaseMenu();
        aboutWidget.addText(strings[messageIndex]);
        aboutWidget.owner = this;
        return aboutWidget;
    }

    /**
     * Each item's align holds its language index (a byte, so up to 127). The item shows the flag
     * image "/lp__" plus the code when one loads, and the code text otherwise.
     */
    protected Widget createLanguageMenu() {
        Widget menu = createSmallMenu(110);
        menu.flags |= 0x1001;
        // Use the language's flag image when present, else its code
        for (int i = 0; i < languageCount; ++i) {
            Sprite icon;
            if ((icon = PlatformUtil.loadImage("/lp__" + languageCodes[i])) != null) {
                menu.addItem(new MenuItem(0, icon)).align = (byte) i;
            } else {
                menu.addItem(new MenuItem(0, languageCodes[i])).align = (byte) i;
            }
        }
        menu.defaultItem = new MenuItem(3, 61);
        menu.owner = this;
        menu.refresh();
        menu.layout();
        return menu;
    }

    protected final Widget createIntroMenu() {
        return getIntroMenu();
    }

    /**
     * A negative scrollMax marks a widget that still needs layout, so layout runs once here before
     * painting. The translation is reset after painting.
     */
    protected void renderWidget(Widget widget) {
        if (widget == null) {
            return;
        }
        if (widget.scrollMax < 0) {
            widget.scrollMax = widget.height;
            widget.layout();
        }
        Renderer canvas;
        (canvas = PlatformUtil.getCanvas()).setClip(0, 0, screenWidth, screenHeight);
        widget.paint(canvas);
        canvas.translate(-canvas.graphics.getTranslateX(), -canvas.graphics.getTranslateY());
    }

    protected void drawPauseScreen() {
    }

    public void drawValueArrows(boolean up, boolean down, boolean left, boolean right, int x, int y) {
    }

    /**
     * Serialises settings through the subclass hook into a 1024-byte buffer and stores only the
     * bytes written in record 0.
     */
    public final void saveSettings(int slot) {
        ByteStream stream = new ByteStream();
        byte[] data = new byte[1024];
        stream.reset(data, 0, data.length);
        onWriteSettings(0, stream);
        PlatformUtil.writeRecord(0, data, stream.getPosition());
    }

    protected void onReadSettings(int slot, ByteStream stream) {
    }

    protected void onWriteSettings(int slot, ByteStream stream) {
    }

    /**
     * Loads the table for the current language, or "/l18n" when there is no language list. The
     * file holds a short, an image count and images into the cache, another short, and then the
     * strings read by onLoadStrings. The focused widget is refreshed so it shows the new text.
     */
    protected final void loadLocalizedStrings() {
        String path = "/l18n";
        if (languageCodes != null) {
            path = "/l18n__".concat(languageCodes[languageIndex]);
        }
        DataReader reader;
        if ((reader = PlatformUtil.openResource(path)) != null) {
            reader.readShort();
            int count;
            if ((count = reader.readInt()) != 0) {
                if (cachedSprites == null || cachedSprites.length < count) {
                    cachedSprites = new Sprite[count];
                    cachedFlags = new byte[count];
                }
                for (int i = 0; i < count; i++) {
                    cachedSprites[i] = null;
                    cachedFlags[i] = 0;
                }
                RandomUtil.readImages(reader, cachedSprites, cachedFlags, count);
            }
            reader.readShort();
            onLoadStrings(reader);
            if (reader != null) {
                reader.close();
            }
        }
        Widget widget;
        if ((widget = GameCore.focusedWidget) != null) {
            widget.refresh();
        }
    }

    protected void onLoadStrings(DataReader in) {
    }

    /**
     * On the first load the new array is returned as is. Later loads copy into the existing array
     * up to the shorter length, so existing references see the new text. Example: old length 100
     * and new length 98 leave entries 98 and 99 unchanged.
     */
    public static String[] mergeStrings(String[] target, DataReader in) {
        String[] loaded = RandomUtil.readStringArray(in);
        if (target == null) {
            target = loaded;
        } else {
            new StringBuffer().append("illegal messages: old=").append(target.length).append(" new=").append(loaded.length)
                    .toString();
            for (int i = 0; i < loaded.length && i < target.length; i++) {
                target[i] = loaded[i];
            }
        }
        return target;
    }

    /**
     * Default handling passes the key to the widget; a null widget ignores it.
     */
    protected void onWidgetEvent(Widget widget, int keyCode) {
        if (widget == null) {
            return;
        }
        widget.keyPressed(keyCode);
    }

    /**
     * Starts the loading transition: gameState UI keeps tick calling GameScreen.step, and
     * nextState STATE_ENTERING_RENDER makes render paint the loading screen. It returns false when
     * a transition is already running.
     */
    protected static boolean enterPlayState(int mode) {
        if (nextState != STATE_ENTERING_RENDER) {
            loadStep = -1;
            subPhase = 0;
            gameState = STATE_UI;
            nextState = STATE_ENTERING_RENDER;
            PlatformUtil.requestRepaint();
            return true;
        }
        return false;
    }

    protected void paintLoadingScreen() {
    }

    /**
     * Hook for confirmed cheat codes other than the toggle; the base version does nothing.
     */
    protected boolean applyCheat(int code, int length) {
        return true;
    }

    /**
     * Saves the volume in menuSound and mutes through setAudioFlag, which stops all sound. Both
     * the default and back items lead to the main menu, and bit 8192 makes handleKey answer key 13
     * on this dialog with a repaint only.
     */
    private Widget getIntroMenu() {
        Widget target = GameCore.mainMenu;
        GameCore.menuSound = soundSettings[1];
        setAudioFlag(1, 0);
        MenuItem menuItem;
        (menuItem = createWidgetItem(59, target)).align = 1;
        Widget menu = this.createDialog(menuItem, target, GameCore.strings[68]);
        menu.flags |= 8192;
        return menu;
    }

    /**
     * Called once each in splash step 9; the results are kept in mainMenu and pauseMenu.
     */
    protected abstract Widget createMainMenu();

    protected abstract Widget createPauseMenu();

    protected abstract void onMenuSelected(MenuItem menuItem, Widget widget);

    protected abstract void paintItem(Widget widget, MenuItem item, int anchor);

    public abstract void handlePress(int x, int y);

    public abstract void handleRelease(int x, int y);

    protected void onItemChanged(Widget menu, MenuItem item, int keyCode) {
    }

    /**
     * Passes its argument to PlatformUtil.openUrlAndExit.
     */
    protected static void showPlatformMessage(String title) {
        PlatformUtil.openUrlAndExit(title);
    }

    // "jad:KEY" reads an application property; "jad:KEY|PREFIX" appends the encoded value to PREFIX
    private static String resolveUrl(String rawUrl) {
        // Strings without the prefix are returned unchanged. Example: "jad:K|S" with property K
        // equal to "a b" gives S + "&url=a+b". "jad:K" or "jad:K|" gives the raw property, and a
        // result longer than 128 characters falls back to the raw property too.
        String resolved = rawUrl;
        if (rawUrl.startsWith("jad:")) {
            String content = rawUrl.substring("jad:".length());
            int index = content.lastIndexOf(124);
            if (index == -1 || content.substring(index + 1).trim().length() == 0) {
                String jadKey = content;
                String info = null;
                if (index != -1) {
                    jadKey = content.substring(0, index);
                }
                info = PlatformUtil.getProperty(jadKey);
                resolved = info;
            } else {
                String paramPrefix = content.substring(0, index);
                String paramSuffix = content.substring(index + 1);
                String info = PlatformUtil.getProperty(paramPrefix);
                if (info == null) {
                    return null;
                }
                String tailUrl = paramSuffix + "&url=" + urlEncode(info);
                resolved = ((tailUrl.length() <= 128) ? tailUrl : info);
            }
        }
        return resolved;
    }

    /**
     * Letters, digits, '-', '_' and '.' pass through and a space becomes '+'. Any other char
     * becomes '%' followed by its code in base 16 as RandomUtil formats it.
     */
    private static String urlEncode(String input) {
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            char c;
            if ((c = input.charAt(i)) == ' ') {
                builder.append("+");
            } else if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
                if (c != '-' && c != '_' && c != '.') {
                    builder.append("%");
                    builder.append(RandomUtil.toRadixString(c, 16));
                } else {
                    builder.append(c);
                }
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Base handling only requests a repaint; boot calls it twice before splash starts.
     */
    public void onResize(int width, int height) {
        PlatformUtil.requestRepaint();
    }

    /**
     * Index 1 sets the volume: 0 stops all sound, and turning it on from 0 during engine phase 0
     * also starts track 0. Index 2 matters only while the volume is above 0: leaving value 1 for 0
     * or 2 restarts track 0 in phase 0, and moving to 1 from 0 or 2 stops the track.
     */
    public static void setAudioFlag(int index, int value) {
        byte prev = soundSettings[index];
        soundSettings[index] = (byte) value;
        if (index == 1) {
            if (value == 0) {
                SoundPlayer2.stopAll();
            } else {
                SoundPlayer2.setVolume(value);
                if (GameEngine.phase == 0 && prev == 0) {
                    SoundPlayer2.play(0);
                }
            }
        }
        if (index == 2 && soundSettings[1] > 0) {
            if (prev == 1 && (value == 0 || value == 2) && GameEngine.phase == 0) {
                SoundPlayer2.play(0);
            }
            if (value == 1 && (prev == 0 || prev == 2)) {
                SoundPlayer2.stopTrack();
            }
        }
    }

    public static final byte getAudioFlag(int index) {
        return soundSettings[index];
    }

    /**
     * Shows the text for about 25 rendered frames with the blink pattern in render.
     */
    public static void showMessage(String text) {
        message = text;
        messageTimer = 25;
    }

    // Blocks, redrawing the notice, until a confirming key clears aboutActive
    private static void showLicenseNotice(String text) {
        // Text is wrapped to the display width minus 30 and drawn black on white, with lines
        // spaced at twice the font height. "OK" sits at the bottom left (36 is Graphics.BOTTOM |
        // LEFT), and the screen is redrawn every 333 ms.
        aboutLines = Font2.wrapText(2, text, PlatformUtil.getDisplayWidth() - 30);
        aboutActive = true;
        Renderer canvas;
        do {
            if ((canvas = PlatformUtil.getCanvas()) != null) {
                int width = PlatformUtil.getDisplayWidth();
                int height = PlatformUtil.getDisplayHeight();
                canvas.setClip(0, 0, width, height);
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, width, height);
                canvas.setColor(0);
                int lineHeight = PlatformUtil.getFontHeight(2) << 1;
                int marginTop = 15;
                if (aboutLines != null) {
                    for (int i = 0; i < aboutLines.length; ++i) {
                        canvas.drawText(2, aboutLines[i], 15, marginTop, 20);
                        marginTop += lineHeight;
                    }
                }
                canvas.drawText(2, "OK", 4, height - 4, 36);
            }
            GameCanvas.flush();
            PlatformUtil.sleepMillis(333);
        } while (aboutActive);
    }
}
