/*
 * Runs the game's front end around the play screen: the splash and loading sequence, the main,
 * pause, settings, help, level-select and stats menus, pointer routing, and the saved progress
 * record. GameCore calls the overridden hooks, and onMenuSelected is the single dispatcher that
 * compares the chosen MenuItem with the item fields built in createMainMenu and moves focus to the
 * next Widget. Progress lives in the static fields unlockedLevels, bonusCount and allUnlocked
 * together with GameEngine.totalStats and bestScores; onWriteSettings and onReadSettings store and
 * restore them in one fixed field order. When a level ends, resumeFromPause computes the score and
 * folds the level figures into the totals. buildStatsMenu then advances progress and saves it.
 * createMainMenu must run before createPauseMenu and before any selection, because both use the
 * items it creates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends GameCore {
    private MenuItem cheatsItem;
    private static Widget cheatsMenu;
    private MenuItem immortalityItem;
    private MenuItem winItem;
    private MenuItem noClipItem;
    private MenuItem allKeysItem;
    private MenuItem nextLevelItem;
    private MenuItem allLevelsItem;
    private static Widget levelMenu;
    private static Widget statsMenu;
    private MenuItem continueItem;
    private MenuItem levelItem;
    private MenuItem allLevelsListItem;
    private MenuItem newGameItem;
    private MenuItem levelSelectItem;
    private MenuItem bonusLevelsItem;
    private MenuItem playSelectedItem;
    private MenuItem playItem;
    private MenuItem newGameConfirmItem;
    private MenuItem exitItem;
    private MenuItem helpMenuItem;
    private MenuItem aboutItem;
    private MenuItem statsItem;
    private MenuItem statsBackItem;
    private static MenuItem spacerItem;
    private static MenuItem restartConfirmItem;
    private static MenuItem restartItem;
    private static MenuItem mainBackItem;
    private static MenuItem pauseBackItem;
    private static MenuItem backToMenuItem;
    private MenuItem controlsItem;
    private MenuItem helpTextItem;
    private MenuItem siteLinkItem;
    private MenuItem siteInfoItem;
    private MenuItem abandonItem;
    private MenuItem resumeItem;
    private MenuItem objectiveItem;
    private MenuItem abandonConfirmItem;
    public static MenuItem exitConfirmItem;
    private MenuItem settingsItem;
    private MenuItem settingsBackItem;
    private MenuItem soundItem;
    private MenuItem vibrateItem;
    private MenuItem languageItem;
    private MenuItem controlsLayoutItem;
    private MenuItem difficultyItem;
    private static MenuItem portalItem;
    private static MenuItem linkItem;
    private static MenuItem openLinkItem;
    private static MenuItem demoBackItem;
    private static MenuItem buyItem;
    /**
     * Set by each settings change and cleared when the settings menu opens, so leaving settings
     * through settingsBackItem writes the record only if something was changed.
     */
    private boolean settingsDirty;
    /**
     * Lines of strings[105] wrapped to the screen width, shown on the demo text splash (loadState
     * 5); cleared whenever that text or the menus are rebuilt.
     */
    private static String[] cmd;
    /**
     * Counts renderWidget calls; paintItem tests bit 4 of it to make the focused entry of a
     * flag-4096 menu blink.
     */
    private static int paintCount;
    /**
     * Last height worked out by layoutMenu, kept alongside the widget height it also sets.
     */
    private static int visibleHeight;
    /**
     * Holds the URL that the current confirmation panel refers to; selecting that panel's default
     * item passes it to GameCore.showPlatformMessage.
     */
    private static String lastTitle;
    /**
     * Level index taken from the align of the entry picked in a flag-4 level list, used later by
     * playSelectedItem to start that level.
     */
    private static byte selectedLevel;
    /**
     * Index of the furthest level opened in the main sequence; kept at or below 15 by the cheat
     * and by buildStatsMenu, and saved in slot 0.
     */
    private static int unlockedLevels;
    /**
     * Number of bonus levels opened, counted from level index 16 upward and capped at 3 wherever
     * it is raised.
     */
    private static int bonusCount;
    /**
     * Set once the last main level has been cleared or by the unlock-all cheat; while true the
     * Play submenu leaves out Continue.
     */
    private static boolean allUnlocked;
    /**
     * Score of the level just finished, worked out in resumeFromPause and shown by buildStatsMenu.
     */
    private int score;
    /**
     * True when the last finished level opened a bonus level; buildStatsMenu then adds the
     * strings[35] notice, and leaving the stats screen clears it.
     */
    private boolean bonusShown;
    public static boolean debugMode = false;
    private static String captionText;
    /**
     * Digit labels placed in brackets when onLoadStrings expands the "\1" to "\9" placeholders.
     */
    private String[] digitLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private int lastTime;
    /**
     * Step of the splash sequence driven by nextSubStep and drawn by paintSplash: 0 loads the
     * brand image, 2 and 3 show black screens, 4 shows the splash art with a progress bar, 5 shows
     * the demo text.
     */
    private static int loadState;
    private Sprite splashImage;
    private Sprite brandImage;
    private static Sprite splashLeft;
    private static Sprite splashRight;
    private static Sprite splashBottom;
    /**
     * Row colours for the splash progress bar; drawProgressBar draws one pixel row per entry, so
     * this array sets the bar's height to 4.
     */
    private static int[] splashBarFill = { 12565441, 12565441, 12565441, 12565441 };
    private static int[] splashBarEmpty = { 0, 0, 0, 0 };
    /**
     * Row colours for the fallback loading bar used when sprite 6 is missing; also four rows.
     */
    private static int[] loadingBarFill = { 13709106, 13709106, 13709106, 13709106 };
    private static int[] loadingBarEmpty = { 16645361, 16645361, 16645361, 16645361 };

    /**
     * Starts the sound manager and loads images 17 and 18 into sprite slots 16 and 17, but only
     * when slot 16 is still empty, so a second call does not reload them.
     */
    @Override
    protected final void onDataLoaded() {
        SoundManager.init();
        if (GameCore.sprites[16] == null) {
            loadIcon(17, 16);
            loadIcon(18, 17);
        }
    }

    /**
     * Reloads background images 8 and 9 into slots 1 and 2 if they were released, then sets up the
     * tiles and the title image (kept if already loaded) before flushing unused images.
     */
    @Override
    protected final void onStateChanged() {
        if (GameCore.sprites != null) {
            if (GameCore.sprites[1] == null) {
                loadIcon(8, 1);
            }

            if (GameCore.sprites[2] == null) {
                loadIcon(9, 2);
            }
        }

        TileMap.initTiles();
        loadTitleImage(false);
        Sprite2.flushUnused();
    }

    /**
     * Opens the demo panel with a counter of 0, so its back item acts on the first selection.
     */
    @Override
    protected final void onDemoStart() {
        showLevelName(demoBackItem, 0);
    }

    /**
     * Applies two-key cheat codes only when cheats are enabled outside the demo; any code of
     * length 2 returns true whether or not it changed anything, and every other length returns
     * false.
     */
    @Override
    protected final boolean applyCheat(int cheatCode, int cheatLength) {
        if (cheatLength != 2) {
            return false;
        } else {
            if (cheatsEnabled && !GameCore.demoMode) {
                // While playing (gameState 3) the code goes to the engine; in the menus it is
                // handled below.
                if (GameCore.gameState == 3) {
                    GameEngine.handleCheat(cheatCode);
                } else {
                    switch (cheatCode) {
                    // Opens one more level and three bonus levels, e.g. unlockedLevels 4 becomes
                    // 5; at 15 it becomes 16 and is pulled back to 15. Nothing is saved here.
                    case 17:
                        unlockedLevels++;
                        bonusCount = 3;
                        if (unlockedLevels >= 16) {
                            unlockedLevels = 15;
                        }

                        GameCore.showMessage("UNLOCK NEXT LEVEL: " + unlockedLevels);
                        break;
                    // Opens every level, saves at once, and refocuses the main menu so its entries
                    // reflect the new progress.
                    case 34:
                        unlockedLevels = 15;
                        bonusCount = 3;
                        allUnlocked = true;
                        saveSettings(0);
                        setFocus(GameCore.mainMenu);
                        GameCore.showMessage("UNLOCK LEVELS: " + unlockedLevels);
                        break;
                    // Steps to the next language, wrapping from the last index back to 0 (with 3
                    // languages: 2 becomes 0), and applies it through the normal languageItem
                    // path.
                    case 51:
                        if (GameCore.languageCount > 1) {
                            languageItem.selectedIndex = (short) (GameCore.languageIndex + 1);
                            if (languageItem.selectedIndex >= GameCore.languageCount) {
                                languageItem.selectedIndex = 0;
                            }

                            this.onMenuSelected(languageItem, GameCore.mainMenu);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Marks the language menu with flag 256 in addition to whatever the base class sets.
     */
    @Override
    protected final Widget createLanguageMenu() {
        Widget widget;
        (widget = super.createLanguageMenu()).flags |= 256;
        return widget;
    }

    /**
     * Routes a touch press. During play (nextState 3) it goes to the game screen; in the menus a
     * 90-pixel bar along the bottom edge serves as soft keys, and y values of 2000 or more are
     * never treated as the bar.
     */
    @Override
    public final void handlePress(int x, int y) {
        int bottomBarY = GameCore.screenHeight - 90;
        if (GameCore.nextState == 3) {
            if (GameCore.currentScreen != null) {
                GameCore.currentScreen.onPointerPressed(x, y);
            }

        } else {
            int quarterWidth;
            // Outside states 2 and 6, only the left half of the bottom bar reacts, sending key 14.
            if (GameCore.nextState != 2 && GameCore.nextState != 6) {
                if (y >= bottomBarY && y < 2000 && x < GameCore.screenWidth / 2) {
                    this.handleKey(14);
                }

            } else {
                if (y >= bottomBarY && y < 2000 && x > 3 * GameCore.screenWidth / 4) {
                    this.handleKey(15);
                    return;
                }

                if (y >= bottomBarY && y < 2000 && x < GameCore.screenWidth / 4) {
                    this.handleKey(14);
                    return;
                }

                // Scroll arrows count as active when the widget can scroll that way; widgets with
                // flag 8 or 4096 get both directions regardless.
                boolean canScrollDown = false;
                boolean canScrollUp = false;
                if (GameCore.focusedWidget != null) {
                    canScrollDown = GameCore.focusedWidget.canScrollDown();
                    canScrollUp = GameCore.focusedWidget.canScrollUp();
                    if ((GameCore.focusedWidget.flags & 8) != 0 || (GameCore.focusedWidget.flags & 4096) != 0) {
                        canScrollDown = true;
                        canScrollUp = true;
                    }
                }

                // With a screen width of 240 the bar splits at 60, 120 and 180: x below 60 sends
                // key 14, above 180 key 15, 61 to 119 key 17 (up), 121 to 179 key 18 (down); any
                // other press goes to the focused widget.
                quarterWidth = GameCore.screenWidth / 4;
                int barTop = GameCore.screenHeight - 90;
                if (canScrollUp && x > quarterWidth && x < quarterWidth * 2 && y >= barTop && y <= barTop + 90) {
                    this.handleKey(17);
                } else if (canScrollDown && x > quarterWidth * 2 && x < quarterWidth * 3 && y >= barTop && y <= barTop + 90) {
                    this.handleKey(18);
                } else if (GameCore.focusedWidget != null) {
                    GameCore.focusedWidget.pressAt(x, y);
                }
            }
        }
    }

    /**
     * On release the bottom-bar corners send keys 15 (right quarter) and 14 (left quarter) through
     * GameCore.dispatchKey, and the focused widget also receives the release; states 0, 1, 4 and 5
     * ignore releases.
     */
    @Override
    public final void handleRelease(int x, int y) {
        if (GameCore.nextState == 3) {
            if (GameCore.currentScreen != null) {
                GameCore.currentScreen.onPointerReleased();
            }

        } else if (GameCore.nextState != 1 && GameCore.nextState != 0 && GameCore.nextState != 5) {
            if (GameCore.nextState != 4) {
                int bottomBarY = GameCore.screenHeight - 90;
                if (y >= bottomBarY && y < 2000 && x > 3 * GameCore.screenWidth / 4) {
                    GameCore.dispatchKey(15);
                } else if (y >= bottomBarY && y < 2000 && x < GameCore.screenWidth / 4) {
                    GameCore.dispatchKey(14);
                }

                if (GameCore.focusedWidget != null) {
                    GameCore.focusedWidget.releaseAt(x, y);
                }
            }
        }
    }

    /**
     * Drags go to the game screen during play; in menus they reach the focused widget only above
     * the bottom bar, so sliding over the soft keys does not scroll.
     */
    public static void forwardDrag(int x, int y) {
        if (GameCore.nextState == 3) {
            if (GameCore.currentScreen != null) {
                GameCore.currentScreen.onPointerHold(x, y);
            }

        } else if (GameCore.focusedWidget != null && y < GameCore.screenHeight - 90) {
            GameCore.focusedWidget.dragAt(x, y);
        }
    }

    /**
     * Drops the title image, both background images and the pause dialog; loadIcon and
     * loadTitleImage bring the images back when resumeFromPause or onStateChanged runs.
     */
    public static void releaseMenuImages() {
        GameCore.sprites[0] = null;
        GameCore.sprites[1] = null;
        GameCore.sprites[2] = null;
        GameCore.pauseDialog = null;
    }

    /**
     * Loads the title image for the current language from "/st__" plus the lowercase language
     * code, falling back to "/st"; with reload false an already loaded image is kept.
     */
    private static void loadTitleImage(boolean reload) {
        if (reload) {
            GameCore.sprites[0] = null;
        }

        if (GameCore.sprites[0] == null) {
            GameCore.sprites[0] = PlatformUtil.loadImage("/st__" + GameCore.languageCodes[GameCore.languageIndex].toLowerCase());
            if (GameCore.sprites[0] == null) {
                GameCore.sprites[0] = PlatformUtil.loadImage("/st");
            }
        }
    }

    /**
     * Dispatches every menu selection. Owner flags are tested first (language list, flag 8192,
     * level lists), then the chosen item is compared with the known item fields. Most branches
     * return after changing focus; a few fall through to later checks.
     */
    @Override
    public final void onMenuSelected(MenuItem item, Widget owner) {
        if (item == null) {
            return;
        }
        // In a flag-4096 list the entry's align is the language index; strings, font and title
        // image are reloaded before the intro menu is rebuilt so it shows the new language.
        if ((owner.flags & 4096) != 0) {
            GameCore.languageIndex = item.align;
            saveSettings(0);
            this.loadLocalizedStrings();
            GameCore.loadFont();
            loadTitleImage(true);
            setFocus(createIntroMenu());
            return;
        }
        // In a flag-8192 list, an entry with align above 0 turns audio flag 1 on with
        // GameCore.menuSound, or with 2 when menuSound is 0 or less.
        if ((owner.flags & 8192) != 0) {
            if (item.align > 0) {
                if (GameCore.menuSound > 0) {
                    GameCore.setAudioFlag(1, GameCore.menuSound);
                    return;
                }
                GameCore.setAudioFlag(1, 2);
            }
            return;
        }
        // Flag-4 owners are the level lists: the entry's align is stored as selectedLevel, an
        // align of -1 is ignored, and the selection is replaced by the list's default item, which
        // starts that level further down.
        if ((owner.flags & 4) != 0) {
            if (item == owner.backItem) {
                return;
            }

            if ((selectedLevel = item.align) == -1) {
                return;
            }
            item = owner.defaultItem;
        }

        // Each external-link item stores its URL in lastTitle and opens a confirmation dialog,
        // pushed down to y 20 when it would sit higher; confirming it is handled at the next owner
        // == confirmWidget test.
        if (item == portalItem) {
            lastTitle = GameCore.portalURL;
            if ((GameCore.confirmWidget = createItemDialog(GameCore.mainMenu, GameCore.strings[102] + " " + GameCore.strings[104])).posY < 20) {
                GameCore.confirmWidget.posY = 20;
            }

            setFocus(GameCore.confirmWidget);
            return;
        }
        if (item == buyItem) {
            lastTitle = GameCore.buyURL;
            String message;
            if ((message = GameCore.demoMessages[GameCore.languageIndex]) == null) {
                message = GameCore.demoMessages[0];
            }

            if ((GameCore.confirmWidget = createItemDialog(GameCore.mainMenu, message)).posY < 20) {
                GameCore.confirmWidget.posY = 20;
            }

            setFocus(GameCore.confirmWidget);
            return;
        }
        if (item == linkItem) {
            lastTitle = GameCore.publisherURL;
            GameCore.confirmWidget = createItemDialog(GameCore.mainMenu, GameCore.strings[103] + " " + GameCore.strings[104]);
            setFocus(GameCore.confirmWidget);
            return;
        }
        if (item == siteLinkItem) {
            lastTitle = GameCore.licenceURL;
            GameCore.confirmWidget = createItemDialog(GameCore.aboutMenu, GameCore.strings[13] + " " + GameCore.strings[104]);
            setFocus(GameCore.confirmWidget);
            return;
        }
        // The default item of the confirmation dialog opens the URL kept in lastTitle.
        if (owner == GameCore.confirmWidget && item == GameCore.confirmWidget.defaultItem) {
            GameCore.showPlatformMessage(lastTitle);
            return;
        }
        // Restores the phase saved at pause, lays the screen out again for the current display
        // size, then returns to play.
        if (item == resumeItem) {
            GameEngine.phase = GameEngine.pausedPhase;
            this.onResize(PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
            this.startGameplay();
            return;
        }
        // Back goes to the pause menu when About was chosen there, otherwise to the main menu.
        // With a licence URL, outside the pause menu, a two-entry menu is built once and reused.
        if (item == aboutItem) {
            MenuItem backTarget = owner != GameCore.pauseMenu ? mainBackItem : pauseBackItem;
            if (GameCore.licenceURL != null && owner != GameCore.pauseMenu) {
                if (GameCore.aboutMenu == null) {
                    this.siteLinkItem = GameCore.createLabelItem(GameCore.strings[11]);
                    this.siteInfoItem = GameCore.createLabelItem(GameCore.strings[12]);
                    GameCore.aboutMenu = GameCore.createSmallMenu(110);
                    GameCore.aboutMenu.addItem(this.siteLinkItem);
                    GameCore.aboutMenu.addItem(this.siteInfoItem);
                }

                GameCore.aboutMenu.backItem = backTarget;
                GameCore.aboutMenu.owner = this;
                GameCore.aboutMenu.layout();
                setFocus(GameCore.aboutMenu);
                return;
            }

            showTextMenu(backTarget);
            return;
        }
        if (item == siteInfoItem) {
            showTextMenu(GameCore.createWidgetItem(58, GameCore.focusedWidget));
            return;
        }
        // Clearing pauseDialog first means the help dialog is created again on every visit, with
        // fresh help and controls items; the cheats entry is added only while cheats are enabled
        // outside the demo.
        if (item == helpMenuItem) {
            MenuItem backTarget = owner != GameCore.pauseMenu ? mainBackItem : pauseBackItem;
            GameCore.pauseDialog = null;
            if (GameCore.pauseDialog == null) {
                Widget dialog = GameCore.getPauseDialog(backTarget);
                GameCore.pauseDialog = dialog;
                dialog.flags |= 1;
                if (GameEngine.phase != 0) {
                    GameCore.pauseDialog.flags |= 8388608;
                }

                this.helpTextItem = GameCore.createLabelItem(GameCore.strings[27]);
                this.controlsItem = GameCore.createLabelItem(GameCore.strings[23]);
                GameCore.pauseDialog.owner = this;
            } else {
                GameCore.pauseDialog.items.removeAllElements();
            }

            GameCore.pauseDialog.addItem(this.helpTextItem);
            GameCore.pauseDialog.addItem(this.controlsItem);
            if (this.cheatsEnabled && !GameCore.demoMode) {
                GameCore.pauseDialog.addItem(this.cheatsItem);
            }

            GameCore.pauseDialog.backItem = backTarget;
            GameCore.pauseDialog.layout();
            this.setFocus(GameCore.pauseDialog);
            return;
        }
        // Asks for confirmation before quitting; the confirm item is created on first use if
        // createMainMenu did not already make it.
        if (item == exitItem) {
            if (exitConfirmItem == null) {
                exitConfirmItem = new MenuItem(0, 59);
            }

            setFocus(createDialog(exitConfirmItem, GameCore.mainMenu, GameCore.strings[97]));
            return;
        }
        // In the demo, when strings[106] holds more than one character, a closing panel with an
        // optional link is shown instead of going straight to PlatformUtil.repaintDisplay.
        if (item == exitConfirmItem) {
            if (GameCore.demoMode && GameCore.strings[106].length() > 1) {
                MenuItem target = demoBackItem;
                GameMenuScreen menu = this;
                String url = GameCore.demoURLs[GameCore.languageIndex];
                String message = GameCore.strings[106];
                if (target == null) {
                    target = demoBackItem;
                }

                if (url != null) {
                    if (openLinkItem == null) {
                        openLinkItem = GameCore.createChoiceItem(14, GameCore.strings);
                    }

                    lastTitle = url;
                    GameCore.confirmWidget = menu.createPanel(message, openLinkItem, target);
                    menu.setFocus(GameCore.confirmWidget);
                    return;
                }

                menu.setFocus(menu.createPanel(message, (MenuItem) null, target));
                return;
            }

            PlatformUtil.repaintDisplay();
            return;
        }
        // The demo back item calls PlatformUtil.repaintDisplay only once its fontSize counter, set
        // by showLevelName and lowered by onPrepare, has reached 0 or less.
        if (item == demoBackItem) {
            if (demoBackItem.fontSize <= 0) {
                PlatformUtil.repaintDisplay();
            }

            return;
        }
        // Abandon asks for confirmation; confirming sets engine state 1, which resumeFromPause
        // treats as a plain return to the main menu.
        if (item == abandonItem) {
            setFocus(createDialog(abandonConfirmItem, GameCore.pauseMenu, GameCore.strings[97]));
            return;
        }
        if (item == abandonConfirmItem) {
            GameEngine.state = 1;
            this.resumeFromPause();
            return;
        }
        // Loads the current audio flags 1, 0, 4 and 3 into the selectors so they open on the
        // stored values, and picks the in-game settings menu when a game is running.
        if (item == settingsItem) {
            if (languageItem != null) {
                languageItem.selectedIndex = (short) GameCore.languageIndex;
            }

            this.soundItem.selectedIndex = GameCore.getAudioFlag(1);
            this.vibrateItem.selectedIndex = GameCore.getAudioFlag(0);
            this.difficultyItem.selectedIndex = GameCore.getAudioFlag(4);
            this.controlsLayoutItem.selectedIndex = GameCore.getAudioFlag(3);
            settingsDirty = false;
            if (GameEngine.phase == 0) {
                setFocus(GameCore.settingsMenu);
                return;
            }

            setFocus(GameCore.ingameSettingsMenu);
            return;
        }
        // Each settings selector applies its value at once and marks the settings dirty; they are
        // saved only when leaving through settingsBackItem.
        if (item == soundItem) {
            settingsDirty = true;
            GameCore.setAudioFlag(1, soundItem.selectedIndex);
            return;
        }
        if (item == null) {
            settingsDirty = true;
            GameCore.setAudioFlag(2, ((MenuItem) null).selectedIndex);
            return;
        }
        short val;
        // Switching vibration on (value 1) gives a 200 ms buzz as feedback.
        if (item == vibrateItem) {
            settingsDirty = true;
            val = vibrateItem.selectedIndex;
            GameCore.setAudioFlag(0, val);
            if (val == 1) {
                PlatformUtil.vibrate(200);
            }

            return;
        }
        if (item == difficultyItem) {
            settingsDirty = true;
            GameCore.setAudioFlag(4, difficultyItem.selectedIndex);
            return;
        }
        // Value 1 of the layout selector sets GameEngine.leftHanded; any other value clears it.
        if (item == controlsLayoutItem) {
            settingsDirty = true;
            val = controlsLayoutItem.selectedIndex;
            GameCore.setAudioFlag(3, val);
            if (val == 1) {
                GameEngine.leftHanded = true;
                return;
            }

            GameEngine.leftHanded = false;
            return;
        }
        // After a language change every cached dialog is dropped, so each is rebuilt with the new
        // strings the next time it opens; the title image is reloaded at once.
        if (item == languageItem) {
            settingsDirty = true;
            GameCore.languageIndex = (byte) languageItem.selectedIndex;
            SoundManager.reset();
            this.loadLocalizedStrings();
            GameCore.loadFont();
            cmd = null;
            GameCore.aboutWidget = null;
            GameCore.demoWidget = null;
            GameCore.pauseDialog = null;
            GameCore.controlsDialog = null;
            GameCore.textDialog = null;
            GameCore.messageWidget = null;
            GameCore.levelSelectMenu = null;
            GameCore.statsDialog = null;
            GameCore.confirmWidget = null;
            GameCore.aboutMenu = null;
            loadTitleImage(true);
            return;
        }
        // With saved progress, Play opens a submenu (flags 545) built again each time; with no
        // progress it continues as New Game, which starts level 0 straight away.
        if (item == playItem) {
            if (unlockedLevels > 0) {
                if (GameCore.aboutWidget == null) {
                    GameCore.aboutWidget = GameCore.createSmallMenu(110);
                }

                GameCore.aboutWidget.flags |= 545;
                GameCore.aboutWidget.items.removeAllElements();
                // Continue is offered only while some progress exists and not every level is open.
                if (unlockedLevels > 0 && unlockedLevels <= 16 && !allUnlocked) {
                    GameCore.aboutWidget.addItem(this.continueItem);
                }

                GameCore.aboutWidget.addItem(this.newGameItem);
                GameCore.aboutWidget.addItem(this.levelSelectItem);
                if (bonusCount > 0) {
                    GameCore.aboutWidget.addItem(this.bonusLevelsItem);
                }

                if (this.statsItem == null) {
                    this.statsItem = GameCore.createChoiceItem(3, GameCore.strings);
                }

                if (this.statsBackItem == null) {
                    this.statsBackItem = GameCore.createWidgetItem(58, GameCore.aboutWidget);
                }

                GameCore.aboutWidget.addItem(this.statsItem);
                GameCore.aboutWidget.backItem = GameCore.createWidgetItem(58, GameCore.mainMenu);
                GameCore.aboutWidget.owner = this;
                GameCore.aboutWidget.layout();
                setFocus(GameCore.aboutWidget);
            } else {
                // Redirects to the New Game branch below, where unlockedLevels of 0 starts the
                // first level without a confirmation dialog.
                item = newGameItem;
            }
        }

        // The full level list is rebuilt on each visit; picking an entry in it starts that entry's
        // level at once.
        if (item == allLevelsListItem) {
            setFocus(buildLevelList());
        }

        if (owner == levelMenu) {
            if (item == owner.backItem) {
                return;
            }

            GameEngine.currentLevel = item.align;
            this.startGame();
        }

        // Confirmed New Game wipes all progress and statistics, saves the empty record, then
        // starts level 0.
        if (item == newGameConfirmItem) {
            resetProgress();
            saveSettings(0);
            GameEngine.currentLevel = 0;
            this.startGame();
            return;
        }

        // Writes settings only when a selector changed. In the menus it restarts music track 0 and
        // goes to the main menu; during a game it returns to the pause menu.
        if (item == settingsBackItem) {
            if (settingsDirty) {
                saveSettings(0);
            }

            if (GameEngine.phase == 0) {
                SoundPlayer2.startTrack(0);
                setFocus(GameCore.mainMenu);
                return;
            }

            setFocus(GameCore.pauseMenu);
            return;
        }

        // statsBackItem is created in the Play branch, so the stats screen reached from Play
        // returns to that submenu.
        if (item == statsItem) {
            showStats(statsBackItem);
            return;
        }

        if (item == statsBackItem) {
            setFocus(GameCore.aboutWidget);
            return;
        }

        if (item == restartItem) {
            setFocus(createDialog(restartConfirmItem, GameCore.pauseMenu, GameCore.strings[97]));
        }

        // Resets the running level when a game is active, clears the wrapped demo text and starts
        // currentLevel again.
        if (item == restartConfirmItem) {
            if (GameCore.currentScreen != null && GameEngine.phase != 0) {
                GameCore.currentScreen.resetLevel();
            }

            cmd = null;
            this.startGame();
            return;
        }

        // In the demo, once audio flag 6 is 1 (set when the demo limit was reached), Continue
        // shows the demo panel with a 42-step counter instead of playing.
        if (item == continueItem) {
            if (GameCore.demoMode && GameCore.getAudioFlag(6) == 1) {
                showLevelName(demoBackItem, 42);
                return;
            }

            GameEngine.currentLevel = unlockedLevels;
            this.startGame();
        }

        // Asks before overwriting progress; with none saved it starts level 0 directly.
        if (item == newGameItem) {
            if (unlockedLevels <= 0) {
                GameEngine.currentLevel = 0;
                this.startGame();
                return;
            }

            setFocus(createDialog(newGameConfirmItem, GameCore.aboutWidget, GameCore.strings[99]));
            return;
        }

        // levelItem is the stats screen's default item and its align, set in buildStatsMenu,
        // chooses the action: 1 plays the next level, 4 goes to the level list, 5 to the bonus
        // list, 6 shows the demo panel, and 2 or any other value returns to the main menu.
        if (item == levelItem) {
            if (GameCore.demoMode && levelItem.align == 6) {
                showLevelName(demoBackItem, 42);
                return;
            } else {
                bonusShown = false;
            }

            if (levelItem.align == 2) {
                setFocus(GameCore.mainMenu);
            } else if (levelItem.align == 1) {
                GameEngine.currentLevel = unlockedLevels;
                this.startGame();
            } else if (levelItem.align == 4) {
                setFocus(GameCore.levelSelectMenu);
            } else if (levelItem.align == 5) {
                setFocus(GameCore.bonusLevelMenu);
            } else {
                setFocus(GameCore.mainMenu);
            }

            return;
        }

        if (item == backToMenuItem) {
            bonusShown = false;
            setFocus(GameCore.mainMenu);
            return;
        }

        // Rebuilt each time so the list matches the current unlockedLevels.
        if (item == levelSelectItem) {
            GameCore.levelSelectMenu = buildUnlockedLevelList();
            setFocus(GameCore.levelSelectMenu);
            return;
        }

        if (item == bonusLevelsItem) {
            setFocus(buildBonusList());
            return;
        }

        // Starts the level recorded in selectedLevel by the flag-4 branch above.
        if (item == playSelectedItem) {
            GameEngine.currentLevel = selectedLevel;
            this.startGame();
        }

        if (item == controlsItem) {
            showControls(GameCore.focusedWidget, 92);
            return;
        }

        if (item == helpTextItem) {
            showHelp(GameCore.focusedWidget);
            return;
        }

        // Shows the current level's objective text in a panel whose back item returns to the
        // widget that was focused.
        if (item == objectiveItem) {
            Widget parent = GameCore.focusedWidget;
            GameCore.objectiveText = GameCore.strings[GameEngine.levelObjectiveIds[GameEngine.currentLevel]];
            Widget panel = this.createPanel(GameCore.objectiveText, (MenuItem) null, GameCore.createWidgetItem(58, parent));
            GameCore.messageWidget = panel;
            panel.flags |= 8388608;
            this.setFocus(GameCore.messageWidget);
            return;
        }

        // Cheat menus are unreachable in demo mode. The cheat menu is rebuilt on every visit: in
        // the menus it offers level unlocks, during a game the in-play cheats.
        if (!GameCore.demoMode) {
            if (item == cheatsItem) {
                cheatsMenu = null;
                Widget parent = GameCore.focusedWidget;
                if (cheatsEnabled && !GameCore.demoMode) {
                    if (cheatsMenu == null) {
                        cheatsMenu = GameCore.createSmallMenu(110);
                        if (GameEngine.phase != 0) {
                            cheatsMenu.flags |= 8388608;
                        }

                        this.immortalityItem = GameCore.createLabelItem("IMMROTALITY");
                        this.winItem = GameCore.createLabelItem("WIN");
                        this.noClipItem = GameCore.createLabelItem("GO THROUGHT WALLS");
                        this.allKeysItem = GameCore.createLabelItem("ALL KEYS");
                        this.nextLevelItem = GameCore.createLabelItem("NEXT LVL");
                        this.allLevelsItem = GameCore.createLabelItem("ALL LVLS");
                    } else {
                        cheatsMenu.items.removeAllElements();
                    }

                    if (GameEngine.phase == 0) {
                        cheatsMenu.addItem(this.nextLevelItem);
                        cheatsMenu.addItem(this.allLevelsItem);
                    } else {
                        cheatsMenu.addItem(this.winItem);
                        cheatsMenu.addItem(this.immortalityItem);
                        cheatsMenu.addItem(this.noClipItem);
                        cheatsMenu.addItem(this.allKeysItem);
                    }

                    cheatsMenu.backItem = GameCore.createWidgetItem(58, parent);
                    this.setFocus(cheatsMenu);
                }
                return;
            }
            // Returns to play before sending engine cheat 102, so the engine handles it in the
            // running game.
            if (item == winItem) {
                this.startGameplay();
                GameEngine.handleCheat(102);
                return;
            }
            if (item == immortalityItem) {
                GameEngine.handleCheat(68);
                return;
            }
            if (item == noClipItem) {
                GameEngine.handleCheat(70);
                return;
            }
            if (item == allKeysItem) {
                GameEngine.handleCheat(69);
                return;
            }
            // The menu unlock items reuse applyCheat with the same codes as the two-key cheats.
            if (item == nextLevelItem) {
                this.applyCheat(17, 2);
                return;
            }
            if (item == allLevelsItem) {
                this.applyCheat(34, 2);
                return;
            }
        }
    }

    /**
     * Paints one menu entry. In flag-4096 menus the focused entry is skipped for four paints out
     * of every eight (paintCount 0 to 3 hidden, 4 to 7 shown).
     */
    @Override
    protected final void paintItem(Widget widget, MenuItem item, int anchor) {
        Renderer canvas = PlatformUtil.getCanvas();
        boolean focused = (widget.flags & 32) != 0 && widget.selectedItem == item;
        if ((widget.flags & 4096) != 0) {
            // the focused entry blinks
            if (focused && (paintCount & 4) == 0) {
                return;
            }

            item.paint(canvas, anchor);
            return;
        }

        // In a focusable menu without flag 65536 the focused entry is drawn as "* text *", taken
        // from the current label for value type 3 or the string value for type 4; other types
        // reuse the last caption.
        if ((widget.flags & 32) != 0 && (widget.flags & 65536) == 0 && focused) {
            if (item.valueType == 3) {
                captionText = item.labels[item.labelIndex];
            } else if (item.valueType == 4) {
                captionText = (String) item.value;
            }

            captionText = "* " + captionText + " *";
            Font2.drawText(item.font, captionText, 0, 0, anchor);
            return;
        }

        item.paint(canvas, anchor);
    }

    /**
     * Sprite 4 holds two arrows stacked vertically: the top half is drawn right-anchored just left
     * of x, the bottom half left-anchored just right of x, both ending at y.
     */
    @Override
    public final void drawValueArrows(boolean rightArrow, boolean leftArrow, boolean up, boolean down, int x, int y) {
        if (rightArrow || leftArrow || up || down) {
            if (leftArrow || rightArrow) {
                Sprite arrow = GameCore.sprites[4];
                int arrowWidth = arrow.image.getWidth();
                int arrowHeight = arrow.image.getHeight() / 2;
                int arrowTop = y - arrowHeight;
                if (leftArrow) {
                    RandomUtil.drawImageRegion(arrow, 0, 0, arrowWidth, arrowHeight, x - 1, arrowTop, Graphics.TOP | Graphics.RIGHT);
                }

                if (rightArrow) {
                    RandomUtil.drawImageRegion(arrow, 0, arrowHeight, arrowWidth, arrowHeight, x + 1, arrowTop, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Vibrates for 100 ms only when audio flag 0 (vibration) is on.
     */
    public static void vibrateShort(int duration) {
        if (GameCore.soundSettings[0] != 0) {
            PlatformUtil.vibrate(100);
        }
    }

    /**
     * Builds every shared menu item and the main menu, then both settings widgets. The pause menu
     * and onMenuSelected compare against these items, so this has to run first.
     */
    @Override
    protected final Widget createMainMenu() {
        Widget menu = GameCore.createSmallMenu(110);
        Widget menuItem = menu;
        menu.flags |= 513;
        this.playItem = GameCore.createChoiceItem(2, GameCore.strings);
        this.settingsItem = GameCore.createChoiceItem(7, GameCore.strings);
        this.helpMenuItem = GameCore.createChoiceItem(8, GameCore.strings);
        this.aboutItem = GameCore.createChoiceItem(9, GameCore.strings);
        this.exitItem = GameCore.createChoiceItem(10, GameCore.strings);
        this.continueItem = GameCore.createChoiceItem(14, GameCore.strings);
        this.newGameItem = GameCore.createChoiceItem(15, GameCore.strings);
        this.levelSelectItem = GameCore.createChoiceItem(16, GameCore.strings);
        this.allLevelsListItem = GameCore.createChoiceItem(16, GameCore.strings);
        this.bonusLevelsItem = GameCore.createChoiceItem(17, GameCore.strings);
        this.levelItem = GameCore.createChoiceItem(14, GameCore.strings);
        // Back item that returns to the main menu; also used as the stats screen's back item.
        backToMenuItem = GameCore.createWidgetItem(58, menuItem);
        menuItem.backItem = null;
        menuItem.addItem(this.playItem);
        // The buy, portal and publisher entries appear only when their URL is configured, and buy
        // only in the demo.
        if (GameCore.demoMode && GameCore.buyURL != null) {
            buyItem = GameCore.createChoiceItem(4, GameCore.strings);
            menuItem.addItem(buyItem);
        }

        menuItem.addItem(this.settingsItem);
        if (GameCore.portalURL != null) {
            portalItem = GameCore.createChoiceItem(5, GameCore.strings);
            menuItem.addItem(portalItem);
        }

        if (GameCore.publisherURL != null) {
            linkItem = GameCore.createChoiceItem(6, GameCore.strings);
            menuItem.addItem(linkItem);
        }

        menuItem.addItem(this.helpMenuItem);
        menuItem.addItem(this.aboutItem);
        menuItem.addItem(this.exitItem);
        // The four settings selectors; each is a value list with a hint string index, set to step
        // in direction 1.
        int[] soundValues = new int[]{55, 48, 49, 50};
        this.soundItem = new MenuItem(0, soundValues);
        this.soundItem.hintIndex = 47;
        this.soundItem.sizeMode = 0;
        this.soundItem.direction = 1;
        this.vibrateItem = new MenuItem(0, GameCore.offOnLabels);
        this.vibrateItem.hintIndex = 53;
        this.vibrateItem.sizeMode = 0;
        this.vibrateItem.direction = 1;
        this.difficultyItem = new MenuItem(0, GameCore.difficultyLabels);
        this.difficultyItem.hintIndex = 24;
        this.difficultyItem.sizeMode = 0;
        this.difficultyItem.direction = 1;
        this.controlsLayoutItem = new MenuItem(0, GameCore.handednessLabels);
        this.controlsLayoutItem.hintIndex = 149;
        this.controlsLayoutItem.sizeMode = 0;
        this.controlsLayoutItem.direction = 1;
        // The language selector exists only with more than one language; its values are filled
        // with zeros and it is driven by selectedIndex alone.
        if (GameCore.languageCount > 1) {
            int[] languageValues = new int[GameCore.languageCount];

            for (int i = 0; i < GameCore.languageCount; i++) {
                languageValues[i] = 0;
            }

            this.languageItem = new MenuItem(0, languageValues);
            this.languageItem.hintIndex = 56;
            this.languageItem.sizeMode = 0;
            this.languageItem.direction = 1;
        }

        // Pause-menu and confirmation items are created here too, so createPauseMenu depends on
        // this method having run.
        this.resumeItem = GameCore.createChoiceItem(19, GameCore.strings);
        restartConfirmItem = GameCore.createChoiceItem(20, GameCore.strings);
        restartItem = GameCore.createChoiceItem(20, GameCore.strings);
        this.newGameConfirmItem = GameCore.createChoiceItem(59, GameCore.strings);
        this.objectiveItem = GameCore.createChoiceItem(21, GameCore.strings);
        this.cheatsItem = GameCore.createLabelItem("CHEATS");
        this.abandonItem = GameCore.createChoiceItem(22, GameCore.strings);
        this.abandonConfirmItem = new MenuItem(0, 59);
        exitConfirmItem = new MenuItem(0, 59);
        mainBackItem = GameCore.createWidgetItem(58, menuItem);
        if (demoBackItem == null) {
            demoBackItem = new MenuItem(0, 10);
        }

        // Built last, after every selector it adds exists.
        GameCore.settingsMenu = this.createSettingsWidget(false);
        GameCore.ingameSettingsMenu = this.createSettingsWidget(true);
        menuItem.layout();
        return menuItem;
    }

    /**
     * Builds the centred pause menu (anchorFlags 17 equals Graphics.HCENTER | Graphics.TOP) from
     * items made in createMainMenu, and the back item that returns to it.
     */
    @Override
    protected final Widget createPauseMenu() {
        Widget menu;
        (menu = GameCore.createLargeMenu(70)).anchorFlags = 17;
        menu.flags |= 8388608;
        menu.posX = GameCore.screenWidth / 2;
        menu.scrollMax = menu.height;
        menu.addItem(this.resumeItem);
        menu.addItem(this.objectiveItem);
        menu.addItem(restartItem);
        menu.addItem(this.settingsItem);
        menu.addItem(this.helpMenuItem);
        menu.addItem(this.abandonItem);
        menu.layout();
        pauseBackItem = GameCore.createWidgetItem(58, menu);
        return menu;
    }

    /**
     * Builds one settings menu. The in-game variant is a large centred menu without the difficulty
     * and language selectors; both share settingsBackItem and have this screen as owner.
     */
    private Widget createSettingsWidget(boolean largeMenu) {
        Widget widget;
        if (largeMenu) {
            widget = GameCore.createLargeMenu(70);
            widget.flags |= 65537;
            widget.flags |= 8388608;
            widget.anchorFlags = 17;
            widget.posX = GameCore.screenWidth / 2;
        } else {
            widget = GameCore.createSmallMenu(110);
            widget.flags |= 65537;
        }

        widget.addItem(this.soundItem);
        // Vibration is offered only when the vibrate(0) call on the display returns true.
        if (PlatformMIDlet.display.vibrate(0)) {
            widget.addItem(this.vibrateItem);
        }

        if (!largeMenu) {
            widget.addItem(this.difficultyItem);
        }

        widget.addItem(this.controlsLayoutItem);
        // With a language selector present the menu also gets flag 64.
        if (!largeMenu && GameCore.languageCount > 1) {
            widget.addItem(this.languageItem);
            widget.flags |= 64;
        }

        if (this.settingsBackItem == null) {
            this.settingsBackItem = new MenuItem(0, 58);
        }

        widget.backItem = this.settingsBackItem;
        widget.owner = this;
        widget.layout();
        return widget;
    }

    /**
     * Lists every level name from GameEngine.levelNameIds with its index as align; onMenuSelected
     * recognises this list by comparing the owner with levelMenu.
     */
    private static Widget buildLevelList() {
        levelMenu = GameCore.createSmallMenu(110);

        for (int index = 0; index < GameEngine.levelCount; index++) {
            MenuItem item = GameCore.createLabelItem(GameCore.strings[GameEngine.levelNameIds[index]]);
            item.align = (byte) index;
            levelMenu.addItem(item);
        }

        levelMenu.backItem = GameCore.createWidgetItem(58, GameCore.mainMenu);
        levelMenu.layout();
        return levelMenu;
    }

    /**
     * Creates the level-select menu once (flags 549 include bit 4, so selections go through the
     * level-list branch of onMenuSelected) and refills it on every call.
     */
    private Widget buildUnlockedLevelList() {
        if (GameCore.levelSelectMenu == null) {
            this.playSelectedItem = GameCore.createLabelItem(GameCore.strings[14]);
            Widget menu = GameCore.createSmallMenu(110);
            GameCore.levelSelectMenu = menu;
            menu.flags |= 549;
        }

        GameCore.levelSelectMenu.items.removeAllElements();
        // Shows levels 0 to unlockedLevels, limited by the name table; e.g. unlockedLevels 3 gives
        // four entries.
        int count = GameEngine.levelNameIds.length < unlockedLevels + 1 ? GameEngine.levelNameIds.length : unlockedLevels + 1;

        for (int index = 0; index < count; index++) {
            MenuItem item = GameCore.createLabelItem(GameCore.strings[GameEngine.levelNameIds[index]]);
            item.align = (byte) index;
            GameCore.levelSelectMenu.addItem(item);
        }

        GameCore.levelSelectMenu.defaultItem = this.playSelectedItem;
        GameCore.levelSelectMenu.backItem = GameCore.createWidgetItem(58, GameCore.aboutWidget);
        GameCore.levelSelectMenu.owner = this;
        GameCore.levelSelectMenu.layout();
        return GameCore.levelSelectMenu;
    }

    /**
     * Same as the level-select list, but over bonus levels starting at index 16.
     */
    private Widget buildBonusList() {
        if (GameCore.bonusLevelMenu == null) {
            this.playSelectedItem = GameCore.createLabelItem(GameCore.strings[14]);
            Widget menu = GameCore.createSmallMenu(110);
            GameCore.bonusLevelMenu = menu;
            menu.flags |= 549;
        }

        GameCore.bonusLevelMenu.items.removeAllElements();

        // With bonusCount 2 this lists indices 16 and 17.
        for (int index = 16; index < 16 + bonusCount; index++) {
            MenuItem item = GameCore.createLabelItem(GameCore.strings[GameEngine.levelNameIds[index]]);
            item.align = (byte) index;
            GameCore.bonusLevelMenu.addItem(item);
        }

        GameCore.bonusLevelMenu.defaultItem = this.playSelectedItem;
        GameCore.bonusLevelMenu.backItem = GameCore.createWidgetItem(58, GameCore.aboutWidget);
        GameCore.bonusLevelMenu.layout();
        return GameCore.bonusLevelMenu;
    }

    /**
     * Fills the stats dialog with the lifetime totals, the best score of each opened level and the
     * sum of all best scores, then focuses it with the given back item. Titles use font 0, values
     * font 2, and a half-line spacer separates the entries.
     */
    private void showStats(MenuItem backItem) {
        if (GameCore.statsDialog == null) {
            this.createInfoMenu();
        } else {
            GameCore.statsDialog.items.removeAllElements();
            GameCore.statsDialog.clear();
        }

        if (spacerItem == null) {
            spacerItem = new MenuItem(10, Font2.getHeight(2) / 2);
        }

        GameCore.statsDialog.font = 0;
        GameCore.statsDialog.addItem(GameCore.strings[3]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.font = 2;
        // Splits seconds into h : mm : ss, e.g. 3725 gives "1 : 02 : 05"; hours are not padded.
        int hours = GameEngine.totalStats[0] / 3600;
        int minutes = GameEngine.totalStats[0] / 60 % 60;
        int seconds = GameEngine.totalStats[0] % 60;
        GameCore.statsDialog.addItem(GameCore.strings[28] + ":");
        GameCore.statsDialog.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[36] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[1]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[38] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[3]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[37] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[2]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[39] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[4]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[31] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[5]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[32] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[9]);
        GameCore.statsDialog.addItem(spacerItem);
        hours = GameEngine.totalStats[6] / 3600;
        minutes = GameEngine.totalStats[6] / 60 % 60;
        seconds = GameEngine.totalStats[6] % 60;
        GameCore.statsDialog.addItem(GameCore.strings[42] + ":");
        GameCore.statsDialog.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCore.statsDialog.addItem(spacerItem);
        hours = GameEngine.totalStats[7] / 3600;
        minutes = GameEngine.totalStats[7] / 60 % 60;
        seconds = GameEngine.totalStats[7] % 60;
        GameCore.statsDialog.addItem(GameCore.strings[43] + ":");
        GameCore.statsDialog.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCore.statsDialog.addItem(spacerItem);
        hours = GameEngine.totalStats[8] / 3600;
        minutes = GameEngine.totalStats[8] / 60 % 60;
        seconds = GameEngine.totalStats[8] % 60;
        GameCore.statsDialog.addItem(GameCore.strings[41] + ":");
        GameCore.statsDialog.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCore.statsDialog.addItem(spacerItem);
        hours = GameEngine.totalStats[13] / 3600;
        minutes = GameEngine.totalStats[13] / 60 % 60;
        seconds = GameEngine.totalStats[13] % 60;
        GameCore.statsDialog.addItem(GameCore.strings[40] + ":");
        GameCore.statsDialog.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[34] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[11]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[33] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[12]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.addItem(GameCore.strings[44] + ":");
        GameCore.statsDialog.addItem("" + GameEngine.totalStats[10]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.font = 0;
        GameCore.statsDialog.addItem(GameCore.strings[18] + " " + GameCore.strings[111]);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.font = 2;

        int index;
        // Main levels 0 to unlockedLevels inclusive, followed by the opened bonus levels from
        // index 16.
        for (index = 0; index <= unlockedLevels; index++) {
            GameCore.statsDialog.addItem(GameCore.strings[GameEngine.levelNameIds[index]] + " " + GameCore.strings[111] + ":");
            GameCore.statsDialog.addItem("" + GameEngine.bestScores[index]);
            GameCore.statsDialog.addItem(spacerItem);
        }

        for (index = 16; index < 16 + bonusCount; index++) {
            GameCore.statsDialog.addItem(GameCore.strings[GameEngine.levelNameIds[index]] + " " + GameCore.strings[111] + ":");
            GameCore.statsDialog.addItem("" + GameEngine.bestScores[index]);
            GameCore.statsDialog.addItem(spacerItem);
        }

        // Adds every bestScores entry, opened or not, for the final line.
        int totalKills = 0;

        for (index = 0; index < GameEngine.bestScores.length; index++) {
            totalKills += GameEngine.bestScores[index];
        }

        GameCore.statsDialog.font = 0;
        GameCore.statsDialog.addItem(GameCore.strings[110]);
        GameCore.statsDialog.font = 2;
        GameCore.statsDialog.addItem("" + totalKills);
        GameCore.statsDialog.addItem(spacerItem);
        GameCore.statsDialog.backItem = backItem;
        GameCore.statsDialog.layout();
        setFocus(GameCore.statsDialog);
    }

    /**
     * The help dialog is built once from strings 227 to the end, with "|" entries between them;
     * only its back item is replaced on later visits.
     */
    private void showHelp(Widget backWidget) {
        if (GameCore.textDialog == null) {
            GameCore.textDialog = GameCore.createBaseMenu();
            GameCore.textDialog.font = 2;

            for (int index = 227; index < GameCore.strings.length; index++) {
                GameCore.textDialog.addItem(GameCore.strings[index]);
                if (index != GameCore.strings.length - 1) {
                    GameCore.textDialog.addItem("|");
                }
            }

            GameCore.textDialog.owner = this;
        }

        GameCore.textDialog.backItem = GameCore.createWidgetItem(58, backWidget);
        GameCore.textDialog.layout();
        setFocus(GameCore.textDialog);
    }

    /**
     * Controls text is built once from strings[92]; only the back target changes later.
     */
    private void showControls(Widget backWidget, int menuId) {
        if (GameCore.controlsDialog == null) {
            GameCore.controlsDialog = this.createTextWidget(92);
        }

        GameCore.controlsDialog.backItem = GameCore.createWidgetItem(58, backWidget);
        GameCore.controlsDialog.layout();
        setFocus(GameCore.controlsDialog);
    }

    /**
     * Plain text panel owned by this screen, filled from one string.
     */
    private Widget createTextWidget(int messageIndex) {
        Widget widget = GameCore.createBaseMenu();
        widget.addText(GameCore.strings[messageIndex]);
        widget.owner = this;
        return widget;
    }

    /**
     * The demo/about panel is created on first use; later calls only reassign its back item.
     */
    private void showTextMenu(MenuItem backItem) {
        if (GameCore.demoWidget == null) {
            GameCore.demoWidget = this.createDemoScreen(backItem);
        }

        GameCore.demoWidget.layout();
        GameCore.demoWidget.backItem = backItem;
        setFocus(GameCore.demoWidget);
    }

    /**
     * Builds the end-of-level report for the current level and, with showContinue true, advances
     * progress and sets the default action. It saves in every case; onResize calls it again with
     * showContinue false so the layout is refreshed without advancing twice.
     */
    private Widget buildStatsMenu(boolean showContinue) {
        if (statsMenu == null) {
            statsMenu = new Widget(30, 20, 72);
            statsMenu.posX = GameCore.screenWidth >> 1;
            statsMenu.posY = 20;
            statsMenu.anchorFlags = 17;
            statsMenu.flags = 8388872;
            statsMenu.owner = this;
        } else {
            statsMenu.layout();
            statsMenu.items.removeAllElements();
            statsMenu.clear();
        }

        if (spacerItem == null) {
            spacerItem = new MenuItem(10, Font2.getHeight(2) / 2);
        }

        statsMenu.addItem(GameCore.strings[GameEngine.levelNameIds[GameEngine.currentLevel]]);
        // The line from strings[107] is left out for level type 8.
        if (GameEngine.levelTypes[GameEngine.currentLevel] != 8) {
            statsMenu.addItem(GameCore.strings[107]);
        }

        statsMenu.addItem(spacerItem);
        int hours = GameEngine.levelStats[0] / 3600;
        int minutes = GameEngine.levelStats[0] / 60 % 60;
        int seconds = GameEngine.levelStats[0] % 60;
        statsMenu.addItem(GameCore.strings[29] + ":");
        statsMenu.addItem("" + hours + " : " + (minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
        statsMenu.addItem(spacerItem);
        // The counters shown depend on level type: types 0, 1 and 3 show levelStats 1 and 4, types
        // 1 and 3 add 5, type 2 shows 1 and 6, type 5 only 4, type 8 only 1, other types none.
        switch (GameEngine.levelTypes[GameEngine.currentLevel]) {
        case 0:
            statsMenu.addItem(GameCore.strings[30] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[1]);
            statsMenu.addItem(spacerItem);
            statsMenu.addItem(GameCore.strings[31] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[4]);
            statsMenu.addItem(spacerItem);
            break;
        case 1:
        case 3:
            statsMenu.addItem(GameCore.strings[30] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[1]);
            statsMenu.addItem(spacerItem);
            statsMenu.addItem(GameCore.strings[31] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[4]);
            statsMenu.addItem(spacerItem);
            statsMenu.addItem(GameCore.strings[32] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[5]);
            statsMenu.addItem(spacerItem);
            break;
        case 2:
            statsMenu.addItem(GameCore.strings[30] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[1]);
            statsMenu.addItem(spacerItem);
            statsMenu.addItem(GameCore.strings[34] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[6]);
            statsMenu.addItem(spacerItem);
            break;
        case 4:
        case 6:
        case 7:
        default:
            break;
        case 5:
            statsMenu.addItem(GameCore.strings[31] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[4]);
            statsMenu.addItem(spacerItem);
            break;
        case 8:
            statsMenu.addItem(GameCore.strings[30] + ":");
            statsMenu.addItem("" + GameEngine.levelStats[1]);
            statsMenu.addItem(spacerItem);
        }

        statsMenu.addItem(GameCore.strings[111] + ":");
        statsMenu.addItem("" + this.score);
        statsMenu.addItem(spacerItem);
        if (this.bonusShown) {
            statsMenu.addItem(GameCore.strings[35]);
            statsMenu.addItem(spacerItem);
        }

        if (showContinue) {
            // Only clearing the newest opened level advances progress, e.g. finishing level 4 with
            // unlockedLevels 4 opens level 5; types 4 and 5 also open one bonus level.
            if (GameEngine.currentLevel == unlockedLevels) {
                ++unlockedLevels;
                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4 || GameEngine.levelTypes[GameEngine.currentLevel] == 5) {
                    ++bonusCount;
                    if (bonusCount > 3) {
                        bonusCount = 3;
                    }

                    this.bonusShown = true;
                    statsMenu.addItem(GameCore.strings[35]);
                    statsMenu.addItem(spacerItem);
                }

                statsMenu.defaultItem = this.levelItem;
                statsMenu.defaultItem.align = 1;
                // Clearing level 15 would give 16; the value is held at 15, allUnlocked is set the
                // first time (with one more bonus level), and the action becomes 2, back to the
                // main menu.
                if (unlockedLevels >= 16) {
                    unlockedLevels = 15;
                    if (!allUnlocked) {
                        allUnlocked = true;
                        ++bonusCount;
                        if (bonusCount > 3) {
                            bonusCount = 3;
                        }

                        this.bonusShown = true;
                        statsMenu.addItem(GameCore.strings[35]);
                        statsMenu.addItem(spacerItem);
                    }

                    statsMenu.defaultItem.align = 2;
                }
            } else if (GameEngine.currentLevel >= 16) {
                if (GameCore.bonusLevelMenu != null) {
                    statsMenu.defaultItem = this.levelItem;
                    statsMenu.defaultItem.align = 5;
                } else {
                    statsMenu.defaultItem = this.levelItem;
                    statsMenu.defaultItem.align = 3;
                }
            } else if (GameCore.levelSelectMenu != null) {
                statsMenu.defaultItem = this.levelItem;
                statsMenu.defaultItem.align = 4;
            } else {
                statsMenu.defaultItem = this.levelItem;
                statsMenu.defaultItem.align = 3;
            }
        }

        // The demo keeps at most one opened level; setting audio flag 6 makes later Continue and
        // the action-6 default show the demo panel.
        if (GameCore.demoMode && unlockedLevels > 1) {
            unlockedLevels = 1;
            GameCore.setAudioFlag(6, 1);
            statsMenu.defaultItem = this.levelItem;
            statsMenu.defaultItem.align = 6;
        }

        // Saves on every call, including the redraw after a resize.
        saveSettings(0);
        statsMenu.backItem = backToMenuItem;
        return statsMenu;
    }

    /**
     * Clears opened levels, bonus levels and all statistics in memory; the left-handed setting is
     * taken again from audio flag 3. The caller saves afterwards.
     */
    public static void resetProgress() {
        unlockedLevels = 0;
        bonusCount = 0;
        allUnlocked = false;
        RandomUtil.fillArray(GameEngine.totalStats, 0);
        RandomUtil.fillArray(GameEngine.bestScores, 0);
        GameEngine.leftHanded = GameCore.getAudioFlag(3) == 1;
    }

    /**
     * Reads slot 0 in exactly the order onWriteSettings writes it; a null stream leaves every
     * value as it is.
     */
    @Override
    protected final void onReadSettings(int slot, ByteStream stream) {
        if (stream != null) {
            switch (slot) {
            case 0:
                stream.readBytes(GameCore.soundSettings, 0, GameCore.soundSettings.length);
                GameCore.languageIndex = stream.readByte();
                unlockedLevels = stream.readInt();
                bonusCount = stream.readInt();
                allUnlocked = stream.readBoolean();

                int i;
                for (i = 0; i < GameEngine.totalStats.length; i++) {
                    GameEngine.totalStats[i] = stream.readInt();
                }

                for (i = 0; i < GameEngine.bestScores.length; i++) {
                    GameEngine.bestScores[i] = stream.readInt();
                }

                GameEngine.leftHanded = stream.readBoolean();
            }
        }

    }

    /**
     * Writes slot 0 as: audio flags, language byte, unlockedLevels, bonusCount, allUnlocked, every
     * totalStats int, every bestScores int, leftHanded. Any change here must be matched in
     * onReadSettings, or older records will be read misaligned.
     */
    @Override
    protected final void onWriteSettings(int slot, ByteStream stream) {
        switch (slot) {
        case 0:
            stream.writeBytes(GameCore.soundSettings, 0, GameCore.soundSettings.length);
            stream.writeByte(GameCore.languageIndex);
            stream.writeInt(unlockedLevels);
            stream.writeInt(bonusCount);
            stream.writeBoolean(allUnlocked);

            int i;
            for (i = 0; i < GameEngine.totalStats.length; i++) {
                stream.writeInt(GameEngine.totalStats[i]);
            }

            for (i = 0; i < GameEngine.bestScores.length; i++) {
                stream.writeInt(GameEngine.bestScores[i]);
            }

            stream.writeBoolean(GameEngine.leftHanded);
        }

    }

    /**
     * Merges the loaded strings, then overwrites the tail of the table with a second block read
     * from the same reader. With 300 strings and 50 extra, indices 250 to 299 receive extra[0] to
     * extra[49].
     */
    @Override
    protected final void onLoadStrings(DataReader reader) {
        GameCore.strings = GameCore.mergeStrings(GameCore.strings, reader);
        String[] extra = GameCore.mergeStrings((String[]) null, reader);
        int i = GameCore.strings.length - extra.length;

        for (int j = 0; i < GameCore.strings.length; j++) {
            GameCore.strings[i] = extra[j];
            i++;
        }

        // expand the key placeholders ("\1".."\9" and symbolic ones) inside the texts
        for (i = 0; i < GameCore.strings.length; i++) {
            String text;
            if ((text = GameCore.strings[i]) == null) {
                text = null;
            } else if (text.indexOf('\\') != -1) {
                String replaced = replaceTokens(text, "\\1", "(" + this.digitLabels[0] + ")");
                replaced = replaceTokens(replaced, "\\2", GameCore.strings[75] + " (" + this.digitLabels[1] + ")");
                replaced = replaceTokens(replaced, "\\3", "(" + this.digitLabels[2] + ")");
                replaced = replaceTokens(replaced, "\\4", GameCore.strings[73] + " (" + this.digitLabels[3] + ")");
                replaced = replaceTokens(replaced, "\\5", GameCore.strings[77] + " (" + this.digitLabels[4] + ")");
                replaced = replaceTokens(replaced, "\\6", GameCore.strings[74] + " (" + this.digitLabels[5] + ")");
                replaced = replaceTokens(replaced, "\\7", this.digitLabels[6]);
                replaced = replaceTokens(replaced, "\\8", GameCore.strings[76] + " (" + this.digitLabels[7] + ")");
                replaced = replaceTokens(replaced, "\\9", this.digitLabels[8]);
                replaced = replaceTokens(replaced, "\\>", GameCore.strings[69]);
                replaced = replaceTokens(replaced, "\\<", GameCore.strings[70]);
                replaced = replaceTokens(replaced, "\\*", GameCore.strings[72]);
                replaced = replaceTokens(replaced, "\\S", GameCore.strings[71]);
                replaced = replaceTokens(replaced, "\\U", GameCore.strings[75]);
                replaced = replaceTokens(replaced, "\\D", GameCore.strings[76]);
                replaced = replaceTokens(replaced, "\\L", GameCore.strings[73]);
                replaced = replaceTokens(replaced, "\\R", GameCore.strings[74]);
                replaced = replaceTokens(replaced, "\\C", GameCore.strings[77]);
                replaced = replaceTokens(replaced, "\\T", GameCore.strings[78]);
                text = replaceTokens(replaced, "\\P", GameCore.strings[79]);
            }

            GameCore.strings[i] = text;
        }

        // Dropping the confirmation dialog makes it be created again with the new strings.
        GameCore.confirmWidget = null;
    }

    /**
     * Replaces every occurrence of token; a null source or replacement, or an empty token, returns
     * source unchanged.
     */
    private static String replaceTokens(String source, String token, String replacement) {
        if (source != null && replacement != null) {
            if (token.length() == 0) {
                return source;
            } else {
                int tokenLength = token.length();
                int replacementLength = replacement.length();

                int pos;
                // The next search starts right after the inserted text, so a replacement
                // containing the token is not expanded again; e.g. "a\1b" with "(1)" becomes
                // "a(1)b" in one pass.
                for (pos = source.indexOf(token); pos != -1; pos = source.indexOf(token, pos + replacementLength)) {
                    source = source.substring(0, pos) + replacement + source.substring(pos + tokenLength);
                }

                return source;
            }
        } else {
            return source;
        }
    }

    /**
     * Passes the extra data block to the engine's level loader.
     */
    @Override
    protected final void readExtraData(DataReader reader) {
        GameEngine.loadLevel(reader);
    }

    /**
     * Paints the menu backdrop: a full-display fill, background sprites 1 (centred) and 2
     * (bottom), the title when the widget has flag 1, and, during a game, the strings[67] caption
     * unless the widget has flag 8 or 16.
     */
    private static void drawBackground(Widget widget) {
        Renderer renderer = PlatformUtil.getCanvas();
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int widgetFlags = 0;
        if (widget != null) {
            widgetFlags = widget.flags;
        }

        boolean hideTitle = (widgetFlags & 24) != 0;
        renderer.setClip(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
        renderer.setColor(15590866);
        renderer.fillRect(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
        if (GameCore.sprites[1] != null) {
            renderer.drawSprite(GameCore.sprites[1], GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (GameCore.sprites[2] != null) {
            renderer.drawSprite(GameCore.sprites[2], GameCore.screenWidth >> 1, GameCore.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if ((widgetFlags & 1) != 0 && GameCore.sprites[0] != null) {
            renderer.drawSprite(GameCore.sprites[0], GameCore.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        }

        if (GameEngine.phase != 0 && !hideTitle) {
            renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            Font2.drawText(2, GameCore.strings[67], GameCore.screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * During a game the play screen is painted under the menu; otherwise the menu backdrop. The
     * stats dialog and flag-8388608 widgets get an Effect panel behind them before the base class
     * draws the widget.
     */
    @Override
    protected final void renderWidget(Widget widget) {
        ++paintCount;
        if (widget != null) {
            Renderer renderer = PlatformUtil.getCanvas();
            renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (GameEngine.phase != 0) {
                if (GameCore.currentScreen != null) {
                    GameCore.currentScreen.render();
                }
            } else {
                drawBackground(widget);
            }

            // The stats panel reaches from the dialog top down to 13 pixels above the bottom bar,
            // shifted left by half its width when horizontally centred.
            if (widget == GameCore.statsDialog) {
                int left = widget.posX;
                if ((widget.anchorFlags & 1) != 0) {
                    left -= widget.width >> 1;
                }

                Effect.draw(renderer, left, widget.posY, widget.width, GameCore.screenHeight - 90 - 13);
            }

            if ((widget.flags & 8388608) != 0) {
                int width = GameCore.focusedWidget.width;
                int posX = GameCore.focusedWidget.posX;
                if ((widget.anchorFlags & 1) != 0) {
                    posX -= width >> 1;
                }

                if ((widget.flags & 32) != 0 && (widget.flags & 8) == 0) {
                    Effect.draw(renderer, posX, GameCore.focusedWidget.posY, width, GameCore.focusedWidget.height);
                } else {
                    Effect.draw(renderer, posX, GameCore.focusedWidget.posY, width, GameCore.focusedWidget.height);
                }
            }

            super.renderWidget(widget);
        }
    }

    /**
     * Paints the backdrop with the strings[67] caption at screen centre and a single soft-key
     * label.
     */
    @Override
    protected final void drawPauseScreen() {
        int centerX = GameCore.screenWidth / 2;
        int centerY = GameCore.screenHeight / 2;
        drawBackground((Widget) null);
        Font2.drawText(2, GameCore.strings[67], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        RandomUtil.drawSoftkeyLabels(14, -1);
    }

    /**
     * Draws the loading screen: the strings[131] label above the bar and, once loadStep is 0 or
     * more, the level name, the sound manager's layer and a progress bar filled in twelfths.
     */
    @Override
    protected final void paintLoadingScreen() {
        Renderer renderer = PlatformUtil.getCanvas();
        renderer.setColor(15590866);
        renderer.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int fontHeight = Font2.getHeight(2);
        int spriteHalfWidth = 0;
        int spriteHeight = 0;
        if (GameCore.sprites[6] != null) {
            spriteHalfWidth = GameCore.getSpriteWidth(6) / 2;
            spriteHeight = GameCore.getSpriteHeight(6);
        }

        // With a height of 320, font height 14 and sprite 6 20 high, the label sits at 320 - 22 -
        // 14 - 20 = 264 and the bar at 264 + 18 = 282.
        int labelY = GameCore.screenHeight - 20 - 2 - fontHeight - spriteHeight;
        Font2.drawText(2, GameCore.strings[131], 16, labelY, Graphics.TOP | Graphics.LEFT);
        int barY = labelY + (fontHeight + 4);
        if (GameCore.loadStep >= 0) {
            Font2.drawText(2, GameCore.strings[GameEngine.levelNameIds[GameEngine.currentLevel]], GameCore.screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
            SoundManager.render(renderer);
            if (GameCore.sprites[6] != null) {
                int barStart = spriteHalfWidth + 16;
                // With width 240 and sprite half width 10, barStart is 26 and loadStep 6 fills 6 *
                // 188 / 12 = 94 columns, each a copy of the sprite's middle pixel column.
                int fillWidth = GameCore.loadStep * (GameCore.screenWidth - barStart * 2) / 12;
                int tileHeight = GameCore.getSpriteHeight(6);
                int tileWidth = GameCore.getSpriteWidth(6);
                // the filled part repeats the sprite's middle pixel column
                for (int column = 0; column < fillWidth; column++) {
                    renderer.drawSpriteRegion(GameCore.sprites[6], tileWidth >> 1, 0, 1, tileHeight, 0, 16 + (tileWidth >> 1) + column, GameCore.screenHeight - 20 - 2 - tileHeight + 4, Graphics.TOP | Graphics.LEFT);
                }

                renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // The sprite's two end frames cap the bar: frame 0 at the left start, frame 1 just
                // past the filled part.
                RandomUtil.drawFrame(GameCore.sprites[6], barStart - spriteHalfWidth, barY, 2, 1, 0, 0);
                RandomUtil.drawFrame(GameCore.sprites[6], barStart + fillWidth, barY, 2, 1, 1, 0);
                return;
            }

            // Without sprite 6 a four-row colour bar 32 pixels narrower than the screen is drawn
            // instead.
            int fillWidth = GameCore.loadStep * (GameCore.screenWidth - 32) / 12;
            renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            drawProgressBar(GameCore.screenWidth / 2, barY, loadingBarFill, loadingBarEmpty, GameCore.screenWidth - 32, fillWidth, 0);
        }

    }

    public static String getString(int index) {
        return GameCore.strings[index];
    }

    @Override
    protected final void onWidgetEvent(Widget widget, int key) {
        super.onWidgetEvent(widget, key);
    }

    /**
     * Starts the level in GameEngine.currentLevel: shows text effect 147 before any progress,
     * otherwise one picked from randomRange(143, 147), locks input, enters play state 0 with focus
     * cleared and music stopped, creates the game screen on first use and enters it with fresh key
     * state.
     */
    private void startGame() {
        int effectId = RandomUtil.randomRange(143, 147);
        if (unlockedLevels == 0) {
            effectId = 147;
        }

        SoundManager.showText(effectId, 3, -1, -1);
        GameCore.inputLocked = true;
        GameCore.loadStep = -1;
        GameCore.enterPlayState(0);
        setFocus((Widget) null);
        SoundPlayer2.stopTrack();
        if (GameCore.currentScreen == null) {
            GameCore.currentScreen = new GameScreen();
        }

        GameEngine.resetKeyState();
        GameCore.currentScreen.onEnter();
    }

    /**
     * Runs when play hands back to the menus. Images released for play are reloaded, then engine
     * state chooses the screen: state 3 asks to restart, states 2 and 5 score the level and show
     * the report, any other goes to the main menu.
     */
    @Override
    protected final void resumeFromPause() {
        super.resumeFromPause();
        GameEngine.paused = false;
        cmd = null;
        GameCore.loadStep = -1;
        if (GameCore.sprites[1] == null) {
            loadIcon(8, 1);
        }

        if (GameCore.sprites[2] == null) {
            loadIcon(9, 2);
        }

        loadTitleImage(false);
        if (GameEngine.state == 3) {
            setFocus(createDialog(restartConfirmItem, GameCore.mainMenu, GameCore.strings[148]));
        } else if (GameEngine.state != 2 && GameEngine.state != 5) {
            setFocus(GameCore.mainMenu);
        } else {
            // levelStats 1, 2 and 3 earn 1000 each, the remainder 1 - 2 - 3 earns 500 more, 4
            // earns 10000, 6 earns 500, 5 costs 2000 and 7 costs 5000 (not for type 8). E.g. 10,
            // 3, 2, 1, 0, 1, 0 gives 10000 + 3000 + 2000 + 2500 + 10000 - 2000 = 25500.
            this.score = 0;
            this.score += GameEngine.levelStats[1] * 1000;
            this.score += GameEngine.levelStats[2] * 1000;
            this.score += GameEngine.levelStats[3] * 1000;
            this.score += (GameEngine.levelStats[1] - GameEngine.levelStats[2] - GameEngine.levelStats[3]) * 500;
            this.score += GameEngine.levelStats[4] * 10000;
            this.score += GameEngine.levelStats[6] * 500;
            this.score -= GameEngine.levelStats[5] * 2000;
            if (GameEngine.levelTypes[GameEngine.currentLevel] != 8) {
                this.score -= GameEngine.levelStats[7] * 5000;
            }

            // Level types 4 to 8 add final health times 100 (audio flag 4 equal to 1) or times 30,
            // plus 10000, 20000, 30000 or 50000 for types 4 to 7; flag 4 equal to 1 also adds
            // 20000 on every level.
            if (GameEngine.levelTypes[GameEngine.currentLevel] == 4 || GameEngine.levelTypes[GameEngine.currentLevel] == 5 || GameEngine.levelTypes[GameEngine.currentLevel] == 6 || GameEngine.levelTypes[GameEngine.currentLevel] == 7 || GameEngine.levelTypes[GameEngine.currentLevel] == 8) {
                if (GameCore.getAudioFlag(4) == 1) {
                    this.score += GameEngine.finalHealth * 100;
                } else {
                    this.score += GameEngine.finalHealth * 30;
                }

                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
                    this.score += 10000;
                } else if (GameEngine.levelTypes[GameEngine.currentLevel] == 5) {
                    this.score += 20000;
                } else if (GameEngine.levelTypes[GameEngine.currentLevel] == 6) {
                    this.score += 30000;
                } else if (GameEngine.levelTypes[GameEngine.currentLevel] == 7) {
                    this.score += 50000;
                }
            }

            if (GameCore.getAudioFlag(4) == 1) {
                this.score += 20000;
            }

            // A negative total is shown as 0, and the best score for the level only ever rises.
            if (this.score < 0) {
                this.score = 0;
            }

            if (GameEngine.bestScores[GameEngine.currentLevel] < this.score) {
                GameEngine.bestScores[GameEngine.currentLevel] = this.score;
            }

            // Tick counters are multiplied by 71 and divided by 1000, e.g. 1000 ticks give 71. The
            // results and the level counters are added into totalStats using the same index order
            // that showStats displays.
            GameEngine.levelStats[0] = GameEngine.playTicks * 71 / 1000;
            GameEngine.totalStats[0] += GameEngine.levelStats[0];
            GameEngine.totalStats[1] += GameEngine.levelStats[1];
            GameEngine.totalStats[2] += GameEngine.levelStats[2];
            GameEngine.totalStats[4] += GameEngine.levelStats[3];
            GameEngine.totalStats[3] += GameEngine.levelStats[1] - GameEngine.levelStats[2] - GameEngine.levelStats[3];
            GameEngine.totalStats[5] += GameEngine.levelStats[4];
            GameEngine.totalStats[6] += GameEngine.shakeTime * 71 / 1000;
            GameEngine.totalStats[7] += GameEngine.score * 71 / 1000;
            GameEngine.totalStats[8] += GameEngine.coins * 71 / 1000;
            GameEngine.totalStats[9] += GameEngine.levelStats[5];
            GameEngine.totalStats[11] += GameEngine.levelStats[6];
            GameEngine.totalStats[13] += (GameEngine.shakeTime + GameEngine.score + GameEngine.coins) * 71 / 1000;
            GameEngine.totalStats[10] += GameEngine.levelStats[7];
            setFocus(this.buildStatsMenu(true));
        }

    }

    /**
     * Shows the demo panel with the localized demo message ("DEMO" when none). With a demo URL the
     * panel gets a link item and lastTitle keeps the URL. bgAlpha becomes the demo back item's
     * counter.
     */
    private void showLevelName(MenuItem backItem, int bgAlpha) {
        String portalUrl = GameCore.demoURLs[GameCore.languageIndex];
        String demoMessage;
        if ((demoMessage = GameCore.demoMessages[GameCore.languageIndex]) == null) {
            demoMessage = "DEMO";
        }

        if (backItem == null) {
            backItem = demoBackItem;
        }

        // E.g. 42 means 42 onPrepare calls must pass before the back item calls repaintDisplay.
        demoBackItem.fontSize = (byte) bgAlpha;
        if (portalUrl != null) {
            if (openLinkItem == null) {
                openLinkItem = GameCore.createChoiceItem(14, GameCore.strings);
            }

            String prefix = demoMessage + " ";
            demoMessage = prefix + GameCore.strings[104];
            lastTitle = portalUrl;
            GameCore.confirmWidget = this.createPanel(demoMessage, openLinkItem, backItem);
            setFocus(GameCore.confirmWidget);
        } else {
            setFocus(this.createPanel(demoMessage, (MenuItem) null, backItem));
        }

    }

    /**
     * Counts the demo back item's counter down by one per call, stopping at 0.
     */
    @Override
    protected final void onPrepare() {
        if (demoBackItem != null) {
            if (demoBackItem.fontSize > 0) {
                --demoBackItem.fontSize;
            }
        }

    }

    /**
     * Releases the splash and brand images.
     */
    @Override
    protected final void onFrameUpdate() {
        this.splashImage = null;
        this.brandImage = null;
    }

    /**
     * Advances the splash sequence by one step and returns true when the caller should stop
     * waiting: from state 4 after 4 s without demo text, from state 5 after 10 s, and at once for
     * state 1 or any other value. Each timed state measures elapsed time from lastTime and resets
     * it on changing state.
     */
    @Override
    protected final boolean nextSubStep() {
        int elapsed = (int) PlatformUtil.currentTimeMillis() - this.lastTime;
        // subStep climbs to 14 and stays there; the first two calls only count.
        if (GameCore.subStep < 14) {
            ++GameCore.subStep;
        }

        if (GameCore.subStep <= 2) {
            return false;
        } else {
            // State 0 loads the brand image and moves to state 3, which shows it.
            switch (loadState) {
            case 0:
                loadState = 3;
                this.brandImage = PlatformUtil.loadImage("/br2");
                PlatformUtil.requestRepaint();
                this.lastTime = (int) PlatformUtil.currentTimeMillis();
                return false;
            case 1:
            default:
                return true;
            case 2:
                if (elapsed > 2000) {
                    loadState = 3;
                    PlatformUtil.requestRepaint();
                    this.lastTime = (int) PlatformUtil.currentTimeMillis();
                }

                return false;
            case 3:
                // After 2 s in state 3, and only with a valid language index, the splash art,
                // title and background images are loaded; state 4 follows in either case.
                if (elapsed > 2000) {
                    boolean validLanguage = GameCore.languageCodes != null && GameCore.languageIndex >= 0 && GameCore.languageIndex < GameCore.languageCodes.length;
                    if (validLanguage) {
                        this.splashImage = null;
                        this.brandImage = null;
                        splashLeft = PlatformUtil.loadImage("/spl");
                        splashRight = PlatformUtil.loadImage("/spl_r");
                        splashBottom = PlatformUtil.loadImage("/spl_d");
                        loadTitleImage(true);
                        if (GameCore.sprites != null) {
                            loadIcon(8, 1);
                            loadIcon(9, 2);
                        }
                    }

                    loadState = 4;
                    PlatformUtil.requestRepaint();
                    this.lastTime = (int) PlatformUtil.currentTimeMillis();
                }

                return false;
            case 4:
                PlatformUtil.requestRepaint();
                // After 4 s the demo moves on to its wrapped strings[105] text, when it holds more
                // than one character; otherwise the sequence ends.
                if (elapsed > 4000) {
                    if (GameCore.demoMode && GameCore.strings != null && GameCore.strings[105] != null && GameCore.strings[105].length() > 1) {
                        cmd = Font2.wrapText(2, GameCore.strings[105], GameCore.screenWidth - 60);
                        loadState = 5;
                        PlatformUtil.requestRepaint();
                        this.lastTime = (int) PlatformUtil.currentTimeMillis();
                        return false;
                    }

                    return true;
                }

                return false;
            case 5:
                PlatformUtil.requestRepaint();
                // After 10 s every splash resource and the wrapped text are released before
                // finishing.
                if (elapsed > 10000) {
                    splashLeft = null;
                    splashRight = null;
                    splashBottom = null;
                    this.splashImage = null;
                    this.brandImage = null;
                    cmd = null;
                    return true;
                }

                return false;
            }
        }
    }

    /**
     * Paints whichever splash state nextSubStep has reached.
     */
    @Override
    protected final void paintSplash() {
        Renderer renderer = PlatformUtil.getCanvas();
        renderer.setClip(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
        switch (loadState) {
        case 2:
            // In state 2 the boot splash is painted over with black only after two steps or when
            // there is none.
            if (GameCore.subStep > 2 || GameCore.bootSplash == null) {
                renderer.setColor(0);
                renderer.fillRect(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
            }
            break;
        case 3:
            renderer.setColor(0);
            renderer.fillRect(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
            renderer.translate(-renderer.graphics.getTranslateX(), -renderer.graphics.getTranslateY());
            renderer.setClip(0, 0, PlatformUtil.getDisplayWidth(), PlatformUtil.getDisplayHeight());
            if (this.brandImage != null) {
                renderer.drawSprite(this.brandImage, GameCore.screenWidth / 2, GameCore.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        // The splash art is placed as left, right and bottom pieces, positioned by the left
        // piece's size, with the title image above the bottom edge.
        case 4:
            renderer.setColor(15590866);
            renderer.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            int leftX = 0;
            int leftY = 0;
            if (splashLeft != null) {
                renderer.drawSprite(splashLeft, leftX, leftY, Graphics.TOP | Graphics.LEFT);
                if (splashRight != null) {
                    renderer.drawSprite(splashRight, splashLeft.image.getWidth(), leftY, Graphics.TOP | Graphics.LEFT);
                }

                if (splashBottom != null) {
                    renderer.drawSprite(splashBottom, leftX, splashLeft.image.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

            if (GameCore.sprites[0] != null) {
                renderer.drawSprite(GameCore.sprites[0], GameCore.screenWidth >> 1, GameCore.screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (GameCore.subStep < 13) {
                // With width 240 the bar is 192 wide and subStep 6 fills 192 * 6 / 13 = 88 pixels;
                // the bar disappears from step 13.
                int barWidth = 80 * GameCore.screenWidth / 100;
                int progressWidth = barWidth * GameCore.subStep / 13;
                int visibleWidth = Math.min(barWidth, progressWidth);
                int barX = GameCore.screenWidth / 2;
                int barY = GameCore.screenHeight - splashBarFill.length - 2;
                drawProgressBar(barX, barY, splashBarFill, splashBarEmpty, barWidth, visibleWidth, 0);
            }
            break;
        // Demo text lines are centred (17 equals Graphics.HCENTER | Graphics.TOP) from y 40 down,
        // one font line apart.
        case 5:
            renderer.setColor(15590866);
            renderer.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (cmd != null) {
                int lineHeight = Font2.getHeight(2);
                int y = 40;

                for (int i = 0; i < cmd.length; i++) {
                    Font2.drawText(2, cmd[i], GameCore.screenWidth / 2, y, 17);
                    y += lineHeight;
                }
            }
        }

    }

    /**
     * Draws a horizontal bar centred on centerX and returns its left edge. Mode 0 paints a backing
     * box, then one row per colour entry with the filled part left of progressWidth and the empty
     * part right of it; mode 1 only returns the edge.
     */
    private static int drawProgressBar(int centerX, int y, int[] fillColors, int[] emptyColors, int width, int progressWidth, int mode) {
        Renderer renderer = PlatformUtil.getCanvas();
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // E.g. centerX 120 and width 192 give barLeft 120 - 97 = 23.
        int barLeft = centerX - (width + 2) / 2;
        switch (mode) {
        case 0:
            renderer.setColor(emptyColors[0]);
            renderer.fillRect(barLeft - 1, y - 1, width + 2, fillColors.length + 2);

            for (int row = 0; row < fillColors.length; row++) {
                if (progressWidth < width) {
                    renderer.setColor(emptyColors[row]);
                    renderer.drawLine(barLeft + progressWidth, y, barLeft + width - 1, y);
                }

                if (progressWidth > 1) {
                    renderer.setColor(fillColors[row]);
                    renderer.drawLine(barLeft, y, barLeft + progressWidth - 1, y);
                }

                ++y;
            }
        // Mode 0 falls through to this case to return the same left edge.
        case 1:
        default:
            return barLeft;
        }
    }

    /**
     * Stores the new size and re-wraps the demo text if it is showing. During a game the engine
     * always resizes, and menus are rebuilt only while paused; otherwise the focused menu is
     * rebuilt before the base class resizes.
     */
    @Override
    public final void onResize(int w, int h) {
        GameCore.screenWidth = w;
        GameCore.screenHeight = h;
        if (loadState == 5 && cmd != null) {
            cmd = Font2.wrapText(2, GameCore.strings[105], GameCore.screenWidth - 60);
        }

        if (GameEngine.phase != 0) {
            if (GameEngine.phase == 0 && !GameEngine.paused) {
                GameEngine.resetCounters();
            }

            if (GameEngine.paused) {
                this.prepareMenu(GameCore.focusedWidget);
                setFocus(GameCore.focusedWidget);
                super.onResize(w, h);
            }

            GameEngine.onResize(w, h);
        } else {
            if (GameCore.focusedWidget != null) {
                this.prepareMenu(GameCore.focusedWidget);
                setFocus(GameCore.focusedWidget);
            }

            super.onResize(w, h);
        }

    }

    /**
     * Lays a widget out to the current width and rebuilds the screens whose contents depend on
     * width by dropping and recreating them; those branches return the newly focused widget
     * instead of the argument.
     */
    private Widget prepareMenu(Widget widget) {
        if (widget == null) {
            return null;
        } else {
            widget.layout(GameCore.screenWidth);
            if (widget == statsMenu) {
                return this.buildStatsMenu(false);
            } else if (widget == GameCore.statsDialog) {
                GameCore.statsDialog = null;
                this.showStats(this.statsBackItem);
                return GameCore.focusedWidget;
            } else if (widget == GameCore.demoWidget) {
                MenuItem backItem = GameCore.demoWidget.backItem;
                GameCore.demoWidget = null;
                this.showTextMenu(backItem);
                return GameCore.focusedWidget;
            } else if (widget == GameCore.controlsDialog) {
                GameCore.controlsDialog = null;
                showControls(GameCore.pauseDialog, 92);
                return GameCore.focusedWidget;
            } else if (widget == GameCore.textDialog) {
                GameCore.textDialog = null;
                this.showHelp(GameCore.pauseDialog);
                return GameCore.focusedWidget;
            } else {
                // Other widgets refresh their content only when they hold text, and flag-4194304
                // widgets are resized and centred vertically.
                if (!widget.text.equals("")) {
                    widget.update();
                }

                if ((widget.flags & 4194304) != 0) {
                    layoutMenu(widget, 0);
                    widget.posY = GameCore.screenHeight - widget.height >> 1;
                }

                return widget;
            }
        }
    }

    /**
     * Sets the widget's height from its items: heights are summed until the total exceeds
     * scrollMax, then capped at scrollMax and at the room above the bottom bar. E.g. screen height
     * 320 and posY 40 allow at most 320 - 40 - 103 = 177. Returns the number of items counted,
     * including the one that crossed the limit.
     */
    private static int layoutMenu(Widget widget, int startY) {
        if (widget == null) {
            return 0;
        } else {
            int visibleCount = 0;
            int count = widget.items.size();
            int totalHeight = 0;

            while (visibleCount < count && totalHeight <= widget.scrollMax) {
                totalHeight += ((MenuItem) widget.items.elementAt(visibleCount)).getHeight();
                ++visibleCount;
            }

            if (totalHeight > widget.scrollMax) {
                totalHeight = widget.scrollMax;
            }

            if (totalHeight > GameCore.screenHeight - widget.posY - 90 - 13) {
                totalHeight = GameCore.screenHeight - widget.posY - 90 - 13;
            }

            visibleHeight = totalHeight;
            widget.height = visibleHeight;
            return visibleCount;
        }
    }

    /**
     * Before a widget gains focus it is rebuilt if it was laid out for another screen width, then
     * sized by layoutMenu and laid out; null simply clears focus in the base class.
     */
    @Override
    public final void setFocus(Widget widget) {
        if (widget != null) {
            if (widget.boundWidth != GameCore.screenWidth) {
                widget = this.prepareMenu(widget);
            }

            layoutMenu(widget, 0);
            widget.layout();
        }

        super.setFocus(widget);
    }

    /**
     * Loads "/i" plus the type number into a sprite slot, e.g. type 8 from "/i8"; the slot is
     * cleared first, so it stays null if loading yields nothing.
     */
    public static void loadIcon(int type, int slot) {
        GameCore.sprites[slot] = null;
        GameCore.sprites[slot] = loadNumberedImage("/i", type);
    }

    /**
     * Loads the image whose path is the prefix followed by the decimal index.
     */
    public static final Sprite loadNumberedImage(String prefix, int index) {
        return PlatformUtil.loadImage(prefix + index);
    }

    /**
     * Frees one sprite slot; loadIcon fills it again.
     */
    public static void clearIcon(int slot) {
        GameCore.sprites[slot] = null;
    }
}
