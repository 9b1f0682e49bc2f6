import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's jar-root resources (placeholder data) into the given folder.
 * Run: java tools/DataGen.java src/main/resources
 * All files are big-endian (DataOutputStream), strings are writeUTF, images are PNG of one flat colour.
 */
public class DataGen {
    static File dir;
    static ByteArrayOutputStream buf;
    static DataOutputStream out;

    /**
     * Each writer opens its own buffer with begin() and writes it with end(), so the calls may run
     * in any order. A missing args[0] throws before any file is written.
     */
    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        lang();
        strings();
        images();
        globals();
        sprites();
        platformMap();
        bossMap();
        vehicleMap();
    }

    // ---------------------------------------------------------------- /lang

    static final String HOST = "http://127.0.0.1:8642";
    /**
     * Every code here has its own l18n__, st__ and lp__ files below. A new code needs all three
     * plus its own string array.
     */
    static final String[] LANGS = {"en", "de"};

    /** /lang: s16 n; n x UTF code; then (UTF key, UTF value) pairs up to EOF. */
    static void lang() throws IOException {
        begin();
        out.writeShort(LANGS.length);
        for (String c : LANGS) out.writeUTF(c);
        String[][] keys = {
            {"portalURL", HOST + "/portal"},
            {"disneyURL", HOST + "/publisher"},
            {"licenceURL", HOST + "/licence"},
            {"buyURL", HOST + "/buy"},
            {"mrcURL", HOST + "/mrc?x=1"},            // the code appends "&subNo=<CarrierDeviceId>"
            {"demoURL__en", HOST + "/demo?lang=en"},
            {"demoURL__de", HOST + "/demo?lang=de"},
            {"demoMsg__en", "Get the full game now!"},
            {"demoMsg__de", "Hol dir jetzt das ganze Spiel!"},
        };
        // No count is written for the pairs, so the reader runs to end of file and nothing may
        // follow them in /lang.
        for (String[] k : keys) { out.writeUTF(k[0]); out.writeUTF(k[1]); }
        end("lang");
    }

    // ---------------------------------------------------------------- /l18n__XX

    static final int HELP = 227, HELP_COUNT = 5, STRING_COUNT = HELP + HELP_COUNT;
    /**
     * Both arrays hold STRING_COUNT = 227 + 5 = 232 entries, ids 0..231. An id of 232 or more
     * throws in t().
     */
    static String[] en = new String[STRING_COUNT], de = new String[STRING_COUNT];

    /**
     * Sets both languages in one call, so the two files always carry the same ids.
     */
    static void t(int i, String e, String d) { en[i] = e; de[i] = d; }

    // level names (one per level), objectives and in-level texts
    static final int NAME = 152, OBJ = 171, TXT = 174;
    /**
     * Ids run end to end: 19 level names at 152..170, objectives at 171..173, texts at 174..185. A
     * 20th level name would land on OBJ_PLATFORM.
     */
    static final int OBJ_PLATFORM = OBJ, OBJ_BOSS = OBJ + 1, OBJ_VEHICLE = OBJ + 2;
    static final int T_INTRO = TXT, T_OUTRO = TXT + 1, T_JUMP = TXT + 2, T_CHECKPOINT = TXT + 3, T_GATE = TXT + 4,
            T_ALARM = TXT + 5, T_LEVER = TXT + 6, T_BOSS_IN = TXT + 7, T_BOSS_OUT = TXT + 8, T_SHIP_IN = TXT + 9,
            T_SHIP_OUT = TXT + 10, T_HIDE = TXT + 11;

    static void strings() throws IOException {
        t(0, "English", "Deutsch");                       // this language's own name (language setting)
        t(2, "Play", "Spielen");
        t(3, "Statistics", "Statistik");
        t(4, "Buy full game", "Vollversion kaufen");
        t(5, "More games", "Mehr Spiele");                // portal link
        t(6, "Publisher", "Herausgeber");                 // publisher link
        t(7, "Settings", "Einstellungen");
        t(8, "Help", "Hilfe");
        t(9, "About", "Info");
        t(10, "Exit", "Beenden");
        t(11, "Terms of use", "Nutzungsbedingungen");
        t(12, "About the game", "Über das Spiel");
        t(13, "Open the terms of use?", "Nutzungsbedingungen öffnen?");
        t(14, "Continue", "Weiter");
        t(15, "New game", "Neues Spiel");
        t(16, "Select level", "Level wählen");
        t(17, "Bonus levels", "Bonuslevel");
        t(18, "Best", "Beste");
        t(19, "Resume", "Fortsetzen");
        t(20, "Restart level", "Level neu starten");
        t(21, "Objective", "Ziel");
        t(22, "Quit to main menu", "Zum Hauptmenü");
        t(23, "Controls", "Steuerung");
        t(24, "Difficulty", "Schwierigkeit");
        t(25, "Normal", "Normal");
        t(26, "Hard", "Schwer");
        t(27, "Instructions", "Anleitung");
        t(28, "Total play time", "Gesamte Spielzeit");
        t(29, "Time", "Zeit");
        t(30, "Enemies defeated", "Besiegte Gegner");     // levelStats[1]
        t(31, "Extra lives found", "Gefundene Extraleben"); // levelStats[4]
        t(32, "Alarms raised", "Ausgelöste Alarme");      // levelStats[5]
        t(33, "Worms rammed", "Gerammte Würmer");         // totalStats[12]
        t(34, "Bombs set off", "Gezündete Bomben");       // levelStats[6]
        t(35, "Bonus level unlocked!", "Bonuslevel freigeschaltet!");
        t(36, "Enemies defeated", "Besiegte Gegner");      // totalStats[1]
        t(37, "Enemies taken down", "Im Griff besiegt");   // [2] grab take-downs
        t(38, "Enemies knocked out", "Ausgeknockte Gegner"); // [3] other kills
        t(39, "Enemies crushed", "Zerquetschte Gegner");   // [4] by crates
        t(40, "Total sneak time", "Gesamte Schleichzeit"); // [13]
        t(41, "Time hanging", "Zeit am Hangeln");          // [8] hang
        t(42, "Time crawling", "Zeit beim Kriechen");      // [6] crouch/prone
        t(43, "Time hiding", "Zeit im Versteck");          // [7] hidden / at a lever
        t(44, "Lives lost", "Verlorene Leben");            // [10]
        t(47, "Sound", "Ton");
        t(48, "Low", "Leise");
        t(49, "Medium", "Mittel");
        t(50, "Loud", "Laut");
        t(53, "Vibration", "Vibration");
        t(54, "On", "An");
        t(55, "Off", "Aus");
        t(56, "Language", "Sprache");
        t(58, "Back", "Zurück");
        t(59, "Yes", "Ja");
        t(60, "No", "Nein");
        t(61, "Select", "Wählen");
        t(67, "Paused", "Pause");
        t(68, "Enable sound?", "Ton einschalten?");
        // key names used by the \x tokens
        t(69, "right soft key", "rechte Softtaste");       // \>
        t(70, "left soft key", "linke Softtaste");         // \<
        t(71, "select key", "Auswahltaste");               // \S
        t(72, "star key", "Sterntaste");                   // \*
        t(73, "Left", "Links");                            // \L, \4
        t(74, "Right", "Rechts");                          // \R, \6
        t(75, "Up", "Hoch");                               // \U, \2
        t(76, "Down", "Runter");                           // \D, \8
        t(77, "Fire", "Feuer");                            // \C, \5
        t(78, "touch screen", "Touchscreen");              // \T
        t(79, "hash key", "Rautetaste");                   // \P
        // In the source \\4 is a backslash followed by 4 in the string, the \x token form listed
        // above.
        t(92, "Walk: \\4 \\6\nJump, climb up: \\2\nCrouch, climb down: \\8\nAction, grab, throw: \\5\nPause: \\<",
              "Gehen: \\4 \\6\nSpringen, hochklettern: \\2\nDucken, runterklettern: \\8\nAktion, greifen, werfen: \\5\nPause: \\<");
        t(94, "Test build of the game.", "Testversion des Spiels.");
        t(95, "(c) 2026 the project team", "(c) 2026 das Projektteam");
        t(96, "Version", "Version");
        t(97, "Are you sure?", "Bist du sicher?");
        t(99, "Start a new game? Your progress will be lost.", "Neues Spiel starten? Dein Fortschritt geht verloren.");
        t(102, "Visit the games portal?", "Spieleportal besuchen?");
        t(103, "Visit the publisher's site?", "Seite des Herausgebers besuchen?");
        t(104, "The game will close. Continue?", "Das Spiel wird beendet. Weiter?");
        t(105, "This is the demo version.", "Dies ist die Demoversion.");
        t(106, "Liked the demo? Get the full game!", "Gefällt dir die Demo? Hol dir das ganze Spiel!");
        t(107, "Level complete!", "Level geschafft!");
        t(110, "Total score", "Gesamtpunkte");
        t(111, "Score", "Punkte");
        t(131, "Loading...", "Lädt...");
        t(143, "Tip: press \\5 next to a crate to push it.", "Tipp: Drücke \\5 neben einer Kiste, um sie zu schieben.");
        t(144, "Tip: press \\5 in a dark doorway to hide.", "Tipp: Drücke \\5 in einem dunklen Eingang, um dich zu verstecken.");
        t(145, "Tip: jump up to a bar with \\2 to hang from it.", "Tipp: Springe mit \\2 an eine Stange, um daran zu hangeln.");
        t(146, "Tip: throw your car with \\5 to stun enemies.", "Tipp: Wirf dein Auto mit \\5, um Gegner zu betäuben.");
        t(147, "Tip: walk with \\4 and \\6, jump with \\2.", "Tipp: Gehe mit \\4 und \\6, springe mit \\2.");
        t(148, "You were caught. Try again?", "Du wurdest erwischt. Nochmal?");
        t(149, "Controls layout", "Tastenbelegung");
        t(150, "Right-handed", "Rechtshänder");
        t(151, "Left-handed", "Linkshänder");
        String[][] names = {
            {"Rooftops", "Dächer"}, {"The Captain", "Der Hauptmann"}, {"Canal Run", "Kanalfahrt"},
            {"Warehouse", "Lagerhaus"}, {"Captain's Return", "Rückkehr des Hauptmanns"}, {"Harbour Run", "Hafenfahrt"},
            {"Old Factory", "Alte Fabrik"}, {"Rooftop Duel", "Duell auf dem Dach"}, {"Sewer Run", "Kanalisation"},
            {"Museum", "Museum"}, {"Courtyard Duel", "Duell im Hof"}, {"River Escape", "Flucht über den Fluss"},
            {"Docks", "Docks"}, {"Tower Duel", "Duell im Turm"}, {"Deep Water", "Tiefes Wasser"},
            {"Final Heist", "Der letzte Coup"}, {"Bonus: Night Walk", "Bonus: Nachtgang"},
            {"Bonus: Torpedo Run", "Bonus: Torpedofahrt"}, {"Bonus: Last Stand", "Bonus: Letztes Gefecht"}};
        // names has one row per LEVELS row, because globals() writes NAME + i as level i's name.
        for (int i = 0; i < names.length; i++) t(NAME + i, names[i][0], names[i][1]);
        t(OBJ_PLATFORM, "Pull the lever to open the gate and reach the exit.", "Zieh den Hebel, öffne das Tor und erreiche den Ausgang.");
        t(OBJ_BOSS, "Defeat the guard captain.", "Besiege den Wachhauptmann.");
        t(OBJ_VEHICLE, "Steer through the canal to its end.", "Steuere durch den Kanal bis zum Ende.");
        t(T_INTRO, "Find the lever, open the gate and get out. Mind the guards!", "Finde den Hebel, öffne das Tor und verschwinde. Vorsicht vor den Wachen!");
        t(T_OUTRO, "Made it out. On to the next job.", "Geschafft. Auf zum nächsten Auftrag.");
        t(T_JUMP, "Press \\2 to jump.", "Drücke \\2 zum Springen.");
        t(T_CHECKPOINT, "Checkpoint reached.", "Kontrollpunkt erreicht.");
        t(T_GATE, "The gate is open.", "Das Tor ist offen.");
        t(T_ALARM, "Alarm! The guards are coming!", "Alarm! Die Wachen kommen!");
        t(T_LEVER, "Press \\5 to pull the lever.", "Drücke \\5, um den Hebel zu ziehen.");
        t(T_BOSS_IN, "So you made it this far. Now face me!", "Bis hierher hast du es geschafft. Jetzt kämpfe!");
        t(T_BOSS_OUT, "The captain is down!", "Der Hauptmann ist besiegt!");
        t(T_SHIP_IN, "The canal scrolls by itself: steer with \\2 and \\8, fire with \\5.", "Der Kanal rollt von selbst: steuere mit \\2 und \\8, feuere mit \\5.");
        t(T_SHIP_OUT, "Through the canal!", "Durch den Kanal!");
        t(T_HIDE, "Press \\5 in the doorway to hide.", "Drücke \\5 im Eingang, um dich zu verstecken.");
        // help paragraphs 227..231 (the help page lists every string from 227 to the end)
        t(HELP, "Sneak through each level, deal with the guards and reach the exit.", "Schleich dich durch jedes Level, werde mit den Wachen fertig und erreiche den Ausgang.");
        t(HELP + 1, "Walk with \\4 and \\6, jump with \\2, crouch with \\8. Press \\5 to grab, push and throw.", "Gehe mit \\4 und \\6, springe mit \\2, ducke dich mit \\8. Mit \\5 greifst, schiebst und wirfst du.");
        t(HELP + 2, "Climb ladders with \\2 and \\8. Jump up to a bar to hang from it.", "Klettere Leitern mit \\2 und \\8. Springe an eine Stange, um daran zu hangeln.");
        t(HELP + 3, "Pick up keys, health, extra lives and power. Bombs explode when touched.", "Sammle Schlüssel, Gesundheit, Extraleben und Kraft. Bomben explodieren bei Berührung.");
        t(HELP + 4, "In canal levels the screen scrolls by itself: dodge the walls and fire at the worms.", "In Kanal-Leveln rollt das Bild von selbst: weiche den Wänden aus und schieße auf die Würmer.");
        // Unset ids become empty strings. writeUTF throws NullPointerException on null, and every
        // id up to 231 must be present in both files.
        for (int i = 0; i < STRING_COUNT; i++) { if (en[i] == null) { en[i] = ""; de[i] = ""; } }
        stringFile("l18n__en", en);
        stringFile("l18n__de", de);
    }

    /** /l18n__XX: s16 version; s32 imageCount (0); s16; string array; second string array (n = 0). */
    static void stringFile(String name, String[] s) throws IOException {
        begin();
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(0);
        // String count as s16, then every entry in id order, so a string's id is its position in
        // the file.
        out.writeShort(s.length);
        for (String x : s) out.writeUTF(x);
        out.writeShort(0);
        end(name);
    }

    // ---------------------------------------------------------------- plain PNG files

    /** Loose images: name, width, height, colour. Cells: the code cuts equal cells where noted. */
    static final Object[][] IMAGES = {
        {"br2", 120, 60, 0xE04040},      // brand logo on black, 2 s
        {"spl", 240, 320, 0x203060},     // splash at (0,0)
        {"spl_r", 16, 320, 0x304070},    // right of /spl
        {"spl_d", 240, 16, 0x405080},    // below /spl
        {"st", 200, 60, 0xF0C030},       // title logo (fallback of /st__xx)
        {"st__en", 200, 60, 0xF0B020},
        {"st__de", 200, 60, 0xF0A010},
        {"lp__en", 32, 20, 0x3050C0},    // language flags in the language menu
        {"lp__de", 32, 20, 0xD0C020},
        {"i0", 40, 40, 0xC0A080},        // HUD: overlay while the player carries the car
        {"i1", 60, 12, 0xE0E040},        // HUD: key/item icons, 5 cells in a row
        {"i2", 80, 10, 0xFFFFFF},        // HUD: lives digits, 10 cells
        {"i3", 20, 20, 0x808080},        // HUD: item frame (level type 5)
        {"i4", 40, 40, 0x2060FF},        // HUD: player portrait (on foot)
        {"i5", 40, 40, 0x2080A0},        // HUD: vehicle portrait
        {"i6", 60, 6, 0xFF8000},         // HUD: weapon recharge gauge (vehicle)
        {"i7", 60, 40, 0x104010},        // HUD: radar background (vehicle)
        {"i8", 240, 200, 0x283848},      // menu background, centred
        {"i9", 240, 40, 0x384858},       // menu bottom art
        {"i17", 168, 48, 0x606060},      // touch pad: 7 cells, width divisible by 14, even height
        {"i18", 240, 180, 0x404040},     // portrait control-panel background
        {"bg0", 72, 72, 0x806040},       // background picture placed by the platform map
        {"t0", 200, 120, 0x502050},      // title backdrop of the boss levels (intro/outro dialogue)
    };

    static void images() throws IOException {
        // Rows are {name, width, height, rgb}; a missing or non-Integer field fails at these
        // casts. i17 is 168 x 48: 168 / 14 = 12, so each of its 7 cells is 24 px wide.
        for (Object[] im : IMAGES) write((String) im[0], png((Integer) im[1], (Integer) im[2], (Integer) im[3]));
        // tilesets: tile 0 = the solid colour, tile 1 = transparent (feature tiles: ladders, bars, ... are shown by colour rects)
        int[] tiles = {0x6A5A4A, 0x4A4A6A, 0x3A6A6A};
        // Written as ts0, ts1 and ts2. The tileset byte in map() picks one by this index, and maps
        // 0, 1 and 2 each use their own.
        for (int i = 0; i < tiles.length; i++) write("ts" + i, tileset(tiles[i]));
    }

    // ---------------------------------------------------------------- /l

    /** GameCore.sprites slots 0..18 filled from /l (0-2, 8-14 are replaced by loose files later). */
    static final int[][] SLOTS = {
        {16, 16, 0xF0C030},  // 0 title (replaced by /st)
        {16, 16, 0x283848},  // 1 menu background (replaced by /i8)
        {16, 16, 0x384858},  // 2 menu bottom (replaced by /i9)
        {96, 16, 0xFFFFFF},  // 3 icon strip, 6 cells: 0 "next" under dialogues, 1 pause button
        {12, 24, 0xFFE080},  // 4 value arrows, 2 rows: top = right arrow, bottom = left arrow
        {60, 8, 0xFF4040},   // 5 damage digits, 10 cells
        {16, 10, 0x40C040},  // 6 loading bar, 2 cells (left cap, right cap)
        {1, 1, 0x000000},    // 7 unused
        {1, 1, 0x000000}, {1, 1, 0x000000}, {1, 1, 0x000000}, {1, 1, 0x000000}, // 8-11 (HUD, from /i*)
        {1, 1, 0x000000}, {1, 1, 0x000000}, {1, 1, 0x000000},                   // 12-14
        {1, 1, 0x000000},    // 15 unused
        {168, 48, 0x606060}, // 16 touch pad: 7 cells (as /i17)
        {240, 180, 0x404040}, // 17 control panel (as /i18)
        {40, 12, 0xFF0000},  // 18 "DEMO" overlay (demo mode only)
    };

    /** Music: id 0 = menu theme, then one track per map kind. {program, notes...} (MIDI, 1 beat each). */
    static final int[][] MUSIC = {
        {0, 60, 64, 67, 72, 67, 64, 60, 55},   // 0 menu theme
        {33, 48, 48, 55, 55, 53, 53, 50, 52},  // 1 platform levels
        {30, 45, 48, 45, 51, 45, 48, 44, 43},  // 2 boss
        {11, 72, 76, 79, 76, 74, 71, 67, 71},  // 3 vehicle levels
    };
    static final int MUS_PLATFORM = 1, MUS_BOSS = 2, MUS_VEHICLE = 3;

    /**
     * Level kinds: map number /a<n>, objective, music, level type (stats layout / bonus rules), top and bottom colour,
     * title backdrop /t<n> shown during the intro/outro dialogue (-1 = none).
     */
    static final int[][] KINDS = {
        {0, OBJ_PLATFORM, MUS_PLATFORM, 1, 0x8090B0, 0x403830, -1},   // P: platform map /a0
        {1, OBJ_BOSS, MUS_BOSS, 5, 0x604060, 0x302030, 0},            // B: boss map /a1 (type 5 unlocks a bonus level)
        {2, OBJ_VEHICLE, MUS_VEHICLE, 4, 0x204060, 0x102030, -1},     // V: vehicle map /a2 (type 4 unlocks a bonus level)
    };
    /** The 19 levels (0..15 main, 16..18 bonus): kind index, and level type (-1 = the kind's). */
    static final int[][] LEVELS = {
        {0, -1}, {1, -1}, {2, -1}, {0, -1}, {1, -1}, {2, -1}, {0, -1}, {1, -1},
        {2, -1}, {0, -1}, {1, -1}, {2, -1}, {0, -1}, {1, -1}, {2, -1}, {0, -1},
        {0, 6}, {2, 7}, {1, 8},
    };

    /** /l: u8 count; count image records; sound block; level table. */
    static void globals() throws Exception {
        begin();
        // The slot count is one unsigned byte, so there can be at most 255 slots. The 19 rows fill
        // slots 0..18.
        out.writeByte(SLOTS.length);
        for (int[] s : SLOTS) imageRecord(png(s[0], s[1], s[2]));
        // sound block: s16 k; k x {u8 format (0 = midi); s32 len; bytes}
        out.writeShort(MUSIC.length);
        for (int[] m : MUSIC) { byte[] b = midi(m); out.writeByte(0); out.writeInt(b.length); out.write(b); }
        // level table (GameEngine.loadLevel)
        out.writeShort(0);
        // One record per LEVELS row follows, and level i takes name id NAME + i.
        out.writeShort(LEVELS.length);
        for (int i = 0; i < LEVELS.length; i++) {
            int[] k = KINDS[LEVELS[i][0]];
            // writeByte keeps the low 8 bits, so -1 goes out as 0xFF, here and in the two layer
            // bytes below.
            out.writeByte(k[6]);               // title backdrop /t<n> (-1 = none)
            out.writeByte(k[0]);               // main map /a<n>
            out.writeByte(-1);                 // back layer map (none)
            out.writeByte(-1);                 // front layer map (none)
            out.writeShort(k[1]);              // objective string
            out.writeByte(0);                  // extra prompt ticks
            out.writeShort(NAME + i);          // level name string
            out.writeInt(k[2]);                // music id
            // A bonus level's own type (6, 7, 8) replaces its kind's type.
            out.writeShort(LEVELS[i][1] < 0 ? k[3] : LEVELS[i][1]); // level type 0..8
            // Each property is a u8 key followed by an s32 value.
            out.writeShort(2);                 // properties:
            out.writeByte(0); out.writeInt(k[4]);   // top backdrop colour
            out.writeByte(1); out.writeInt(k[5]);   // bottom backdrop colour
        }
        end("l");
    }

    // ---------------------------------------------------------------- /spr and /s<i>

    /** Sprite instances: id = row index; width, height, colour. Each uses one part = the whole image /s<id>. */
    static final int[][] SPRITES = {
        {12, 12, 0xFFFF00},  // 0 hint marker over a crate
        {16, 16, 0xFFFFFF},  // 1 on-screen key prompt (anims 0..5 = key)
        {24, 12, 0xFF0000},  // 2 the player's car (thrown weapon)
        {16, 4, 0xFFA000},   // 3 vehicle torpedo
        {8, 8, 0xFF00FF},    // 4 worm shot
        {8, 8, 0x404040},    // 5 enemy grenade
        {8, 8, 0x00FFFF},    // 6 AiCar homing shot
        {12, 12, 0x8000FF},  // 7 boss minion
        {4, 4, 0xC0C0C0},    // 8 vehicle exhaust particle (anims end and hide)
        {24, 60, 0x2060FF},  // 9 player on foot (type 4)
        {48, 24, 0x2080A0},  // 10 vehicle player (type 3)
        {24, 60, 0xC02020},  // 11 EnemyActor variant 0 brawler
        {24, 60, 0xC06020},  // 12 EnemyActor variant 1 gunman
        {24, 60, 0xC0A020},  // 13 EnemyActor variant 2 grenadier
        {24, 60, 0x802020},  // 14 EnemyActor variant 3 rapid gunman
        {32, 64, 0x601010},  // 15 EnemyActor variant 4 heavy
        {36, 72, 0x900090},  // 16 HeroSprite boss
        {40, 60, 0x00A000},  // 17 AiCar (tall enough to catch the thrown car)
        {40, 16, 0x906030},  // 18 Worm
        {12, 12, 0xFFD700},  // 19 pickup key
        {12, 12, 0xFF6080},  // 20 pickup health
        {12, 12, 0x60FF60},  // 21 pickup extra life
        {12, 12, 0x60A0FF},  // 22 pickup power
        {12, 12, 0x202020},  // 23 pickup bomb
        {8, 56, 0xA0A0A0},   // 24 lever (reaches the thrown car's height)
        {36, 48, 0x8B5A2B},  // 25 crate (reaches the thrown car's height)
        {72, 12, 0x707070},  // 26 moving platform
        {20, 12, 0xE0E000},  // 27 flier
        {24, 24, 0x00E0A0},  // 28 path mover
        {36, 48, 0x305030},  // 29 back decoration
        {36, 24, 0x50A050},  // 30 front decoration
        {36, 72, 0x505080},  // 31 gate (mode 9; anim 1 = open)
        {8, 8, 0x000000},    // 32 worm controller
        {36, 36, 0x604080},  // 33 vehicle obstacle block (mode 9)
        {40, 16, 0xB07040},  // 34 Worm, scripted variants
    };
    static final int ANIMS = 48;       // covers the highest index any actor plays (player: 45)
    static final int PARTICLE = 8;     // vehicle exhaust particles have 3 anims only
    /** Animations that play once and then end: {sprite, anim, duration, end flag (0x04 play anim+1, 0x08 hide)}. */
    static final int[][] ONCE = {
        {8, 0, 6, 0x08}, {8, 1, 6, 0x08}, {8, 2, 6, 0x08},   // particles vanish
        {31, 1, 1, 0x08}, {31, 3, 1, 0x08}, {31, 5, 1, 0x08}, // gate: anims 1, 3, 5 = open (hidden: no collision)
        {34, 3, 9, 0x08},                                      // worms 11/15 dead (a dying worm plays anim 3): wreck hides, else it stays solid to the vehicle
        {33, 1, 1, 0x08}, {33, 3, 1, 0x08}, {33, 5, 1, 0x08}, // vehicle block: the same
        {9, 24, 5, 0x04},                                      // player: walk into a hiding spot -> 25 hidden (enemies test 25)
        {9, 18, 5, 0x01},                                      // player: throw -> 0 (PlayerSprite throws only when anim != 18)
        {23, 1, 0, 0x08},                                      // bomb: goes off and hides at once (each tick of contact costs 15)
    };

    /** /spr: s16 maxImages; parts; s16 instanceCount; records. /s<i>: one image record. */
    static void sprites() throws IOException {
        // Sprite ids, part ids and image ids are all the SPRITES row index; n = 35.
        int n = SPRITES.length;
        begin();
        out.writeShort(n);
        out.writeShort(n);                       // total parts
        out.writeShort(n);                       // blocks: one part each, image /s<id>
        for (int i = 0; i < n; i++) {
            out.writeShort(1);
            // The image id is written as one byte, so rows past 255 would wrap.
            out.writeByte(i);
            out.writeShort(0); out.writeShort(0); out.writeShort(SPRITES[i][0]); out.writeShort(SPRITES[i][1]);
        }
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            int w = SPRITES[i][0], h = SPRITES[i][1];
            out.writeShort(0); out.writeShort(0);
            out.writeLong(0);                    // no part masks
            out.writeShort(1);                   // one frame:
            out.writeShort(1);                   //   one part
            out.writeByte(2);                    //   parts mirror with the sprite
            // The anchor is at the feet, centred: a 24 x 60 sprite gets the box (-12, -60) to (12,
            // 0). All widths here are even, so w / 2 loses nothing.
            out.writeShort(-w / 2); out.writeShort(-h); out.writeShort(w / 2); out.writeShort(0); // box, anchor = feet
            out.writeShort(-w / 2); out.writeShort(-h); out.writeShort(i);                         // part i at top-left
            // Sprite 8 has only 3 anims, so a ONCE row for sprite 8 with anim 3 or higher would
            // never be matched.
            int anims = i == PARTICLE ? 3 : ANIMS;
            out.writeShort(anims);
            for (int a = 0; a < anims; a++) {
                // Same layout as a ONCE row: index 2 is the duration, index 3 the end flag.
                int[] once = {0, 0, 1, 0};       // default: loop for ever, duration 1
                // When two ONCE rows name the same sprite and anim, the later row wins.
                for (int[] o : ONCE) if (o[0] == i && o[1] == a) once = o;
                out.writeShort(1);               // one keyframe
                out.writeByte(4);                // keyframe = {duration, frame}
                // Only anims with an end flag play once; all others loop. The bomb's duration of 0
                // is written unchanged.
                out.writeByte(once[3] != 0 ? 1 : 0); // loop count (0 = for ever)
                out.writeByte(once[3]);          // what happens at the end
                out.writeShort(once[2]); out.writeShort(0);
            }
        }
        end("spr");
        // One file /s<i> per sprite, each a single image record at the sprite's full size.
        for (int i = 0; i < n; i++) {
            begin();
            imageRecord(png(SPRITES[i][0], SPRITES[i][1], SPRITES[i][2]));
            end("s" + i);
        }
    }

    // ---------------------------------------------------------------- maps /a<n>

    // tile letters: tile-table entry = image tile | collision flags
    static final String TILE_CHARS = ".#=H-D";
    /**
     * Index here = index in TILE_CHARS = the tile byte written for each cell. For example '=' is
     * byte 2, entry 0x400001.
     */
    static final int[] TILE_ENTRIES = {
        0,                   // . empty
        0x010000,            // # solid (image tile 0)
        0x400000 | 1,        // = one-way floor (image tile 1 = transparent)
        0x800000 | 1,        // H ladder
        0x200000 | 1,        // - hang bar
        0x100000 | 1,        // D hiding spot (press action inside)
    };
    /**
     * A value of 0 means no rect, which is why the hiding spot uses 0x101010 rather than black.
     */
    static final int[] TILE_COLOURS = {0, 0, 0xB0A070, 0xC08040, 0x909090, 0x101010}; // colour rects under feature tiles

    // entity types (= Actor.mode)
    static final int PICKUP = 0, DECO_BACK = 1, DECO_FRONT = 2, VEHICLE = 3, PLAYER = 4, ENEMY = 5, LEVER = 6, CRATE = 7,
            PLATFORM = 8, BLOCK = 9, WORM = 10, AICAR = 11, WORM_CTRL = 12, BOSS = 13, FLIER = 14, MOVER = 15;
    // pickup kinds (subState)
    static final int KEY1 = 1, KEY2 = 2, KEY3 = 3, LIFE = 4, HEALTH = 5, POWER = 6, BOMB = 7, KEY8 = 8;
    // script ops
    static final int DIALOG = 0x00, WAIT = 0x01, HIDE_DIALOG = 0x03, PROMPT = 0x04, ENABLE_PLAYER = 0x06, ENTITY_ANIM = 0x09,
            MOVE_TO_NODE = 0x0B, LEVEL_DONE = 0x0E, ALARM = 0x11, CHECKPOINT = 0x13, USE_LEVER = 0x17,
            LEVER_DONE = 0x18, DEATH_EVENT = 0x1C;
    // zone flags
    static final int ONE_SHOT = 2, KEY_FIRE = 2, KEY_DOWN = 32;

    /**
     * Layout is code, arg count, then args: op(WAIT, 40) gives {1, 1, 40}.
     */
    static int[] op(int code, int... args) {
        int[] r = new int[args.length + 2];
        r[0] = code; r[1] = args.length;
        System.arraycopy(args, 0, r, 2, args.length);
        return r;
    }

    static int[] ent(int type, int spr, int x, int y, int sub, int hp) { return ent(type, spr, x, y, sub, hp, 0); }

    /** Entity: type, sprite, x, y (feet), subState (variant), health (hp/value), delay. */
    static int[] ent(int type, int spr, int x, int y, int sub, int hp, int delay) {
        return new int[]{type, spr, x, y, sub, hp, delay};
    }

    /**
     * Writes /a<n>. rows: tile letters; zones {left, top, w, h, event, keyMask, oneShot}; nodes {x, y, link...};
     * entities; bgs {bgNo, x, y}; rects {x, y, w, h, rgb}; scripts: one int[][] (list of ops) each;
     * dialogue: intro and outro text ids (-1 = none).
     */
    static void map(int n, int tileset, String[] rows, int startScript, int[][] zones, int[][] nodes, int[][] ents,
                    int[][] bgs, int[][] rects, int[][][] scripts, int intro, int outro) throws IOException {
        int cols = rows[0].length();
        // Every row must be as long as row 0, since cols is taken from it.
        for (String r : rows) if (r.length() != cols) throw new IllegalArgumentException("row length in /a" + n);
        begin();
        out.writeByte(tileset);
        out.writeByte(tileset);
        // 36 matches the 36 px tiles of tileset() and the c * 36 feature rects below; change them
        // together.
        out.writeByte(36);
        out.writeShort(cols);
        out.writeShort(rows.length);
        java.util.List<int[]> featureRects = new java.util.ArrayList<>();
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < cols; c++) {
                // A letter not in TILE_CHARS throws here instead of writing -1.
                int t = TILE_CHARS.indexOf(rows[r].charAt(c));
                if (t < 0) throw new IllegalArgumentException("tile " + rows[r].charAt(c));
                out.writeByte(t);
                if (TILE_COLOURS[t] != 0) featureRects.add(new int[]{c * 36, r * 36, 36, 36, TILE_COLOURS[t]});
            }
        // Entry 0 (empty) is not written: the count is 5 and the entries start from '#'.
        out.writeByte(TILE_ENTRIES.length - 1);
        for (int i = 1; i < TILE_ENTRIES.length; i++) out.writeInt(TILE_ENTRIES[i]);
        // trigger zones
        out.writeShort(startScript);
        out.writeShort(zones.length);
        for (int[] z : zones) {
            // Left and top are s16, width and height u8, all measured in tiles.
            out.writeShort(z[0]); out.writeShort(z[1]); out.writeByte(z[2]); out.writeByte(z[3]);
            // Packed as event << 16 | mask << 8 | flag. The lever zone gives 0x012200 and the
            // one-shot exit 0x040002. The mask must stay under 256 or it spills into the event
            // bits. KEY_FIRE and ONE_SHOT are both 2 but sit in different bytes.
            out.writeInt(z[4] << 16 | z[5] << 8 | (z[6] != 0 ? ONE_SHOT : 0));
        }
        // camera rectangles: none
        out.writeShort(0);
        // path nodes: s32 (x/4 | y/4 << 12 | linkMode << 30), links
        out.writeShort(nodes.length);
        // With no nodes, the link count is left out as well.
        if (nodes.length != 0) {
            int links = 0;
            for (int[] nd : nodes) links += nd.length - 2;
            // The total number of links over all nodes comes before any node.
            out.writeShort(links);
            for (int[] nd : nodes) {
                int k = nd.length - 2;
                if (nd[0] % 4 != 0 || nd[1] % 4 != 0) throw new IllegalArgumentException("node not on 4 px");
                // x / 4 takes bits 0-11, y / 4 starts at bit 12, and min(k, 3) takes bits 30-31.
                // Node {1900, 252, 1} gives 475 | 63 << 12 | 1 << 30. x must stay under 16384 or
                // it runs into the y bits. Mode 3 makes the int negative, and writeInt keeps it
                // bit for bit.
                out.writeInt(nd[0] / 4 | nd[1] / 4 << 12 | Math.min(k, 3) << 30);
                // Three or more links store their exact count in a byte after the packed int.
                if (k >= 3) out.writeByte(k);
                for (int j = 2; j < nd.length; j++) out.writeShort(nd[j]);
            }
        }
        // entities: u8 type + Actor.readState
        out.writeShort(ents.length);
        for (int[] e : ents) {
            out.writeByte(e[0]);
            out.writeByte(e[1]);
            out.writeShort(e[2]); out.writeShort(e[3]);
            out.writeByte(0);        // flags (bit 0 = faces left)
            out.writeByte(0);        // palette variant
            out.writeByte(0);        // initial animation
            out.writeByte(e[6]);     // delay (platform: 1 = keep following the path)
            out.writeByte(e[4]);     // subState / variant
            out.writeShort(e[5]);    // hit points / value
            out.writeByte(0);        // 0 = visible
            out.writeByte(0);        // initial mask
        }
        // background pictures
        out.writeShort(bgs.length);
        for (int[] b : bgs) { out.writeByte(b[0]); out.writeShort(b[1]); out.writeShort(b[2]); }
        // colour rects: the given ones, then one under every feature tile
        out.writeShort(rects.length + featureRects.size());
        for (int[] r : rects) rect(r);
        for (int[] r : featureRects) rect(r);
        // event scripts
        out.writeShort(scripts.length);
        for (int[][] s : scripts) {
            int len = 0;
            for (int[] o : s) len += o.length;
            // The length is in bytes, two per short: {LEVEL_DONE, 1, 0} is 3 shorts, so 6 bytes.
            out.writeShort(len * 2);
            for (int[] o : s) for (int v : o) out.writeShort(v);
        }
        // intro / outro dialogue: 2 groups of {s8 portrait, s8 box param, s16 text, s8 portrait set}
        out.writeShort(2);
        for (int text : new int[]{intro, outro}) {
            // An intro or outro of -1 is written as a group count of 0 with no record.
            out.writeShort(text < 0 ? 0 : 1);
            if (text >= 0) { out.writeByte(-1); out.writeByte(0); out.writeShort(text); out.writeByte(-1); }
        }
        end("a" + n);
    }

    static void rect(int[] r) throws IOException {
        out.writeShort(r[0]); out.writeShort(r[1]); out.writeShort(r[2]); out.writeShort(r[3]); out.writeInt(r[4]);
    }

    /**
     * Row 9 starts at 9 * 36 = 324, so feet at FLOOR stand on its top. UPPER = 180 is the top of
     * row 5.
     */
    static final int FLOOR = 9 * 36;   // feet y on the platform map's floor (row 9 is solid)
    static final int UPPER = 5 * 36;   // feet y on the upper one-way floor (row 5)

    /** /a0: the platform map with every on-foot kind. Entity ids = row index (scripts use them). */
    static void platformMap() throws IOException {
        String[] rows = {
            "####################################################################################",
            "#..................................................................................#",
            "#..................................................................................#",
            "#..................................................................................#",
            "#..................................................................................#",
            "#.........====H========............................................................#",
            "#.............H.............------.................................................#",
            "#.............H....................................................................#",
            "#.............H.......................D...##.......................................#",
            "####################################################################################",
        };
        // Node ids are row indexes, and the numbers after x, y are linked node ids. Scripts name
        // nodes by id, so reordering rows breaks them.
        int[][] nodes = {
            {1900, 252, 1},      // 0 moving platform, loops 0 <-> 1 (top 240: walk under, jump on)
            {2100, 252, 0},      // 1
            {2000, 108, 3},      // 2 flier path 2 -> 3, then it flies off
            {2300, 108},         // 3
            {2500, FLOOR, 5},    // 4 path mover, loops 4 <-> 5
            {2600, FLOOR, 4},    // 5
            {1700, FLOOR},       // 6 alarm spot for the gunman
            {2960, FLOOR},       // 7 AiCar's spot (speed-0 path end: it faces the player and starts, state 4)
            {840, FLOOR, 9},     // 8 brawler patrol, loops 8 <-> 9
            {960, FLOOR, 8},     // 9
        };
        // Entity ids are row indexes, and the scripts name 5, 9, 13, 14, 17, 18, 20 and 21, so add
        // rows only at the end. Lever x 2826 = 78 * 36 + 18, the middle of column 78; gate x 2898
        // = 80 * 36 + 18.
        int[][] e = {
            ent(PLAYER, 9, 72, FLOOR, 0, 100),          // 0 player
            ent(PICKUP, 19, 200, FLOOR, KEY1, 0),       // 1 key 1
            ent(PICKUP, 20, 250, FLOOR, HEALTH, 25),    // 2 health +25
            ent(PICKUP, 22, 300, FLOOR, POWER, 1),      // 3 power
            ent(CRATE, 25, 420, FLOOR, 0, 50),          // 4 pushable crate
            ent(ENEMY, 11, 880, FLOOR, 0, 40),          // 5 enemy variant 0 (brawler)
            ent(DECO_BACK, 29, 600, FLOOR, 0, 0),       // 6 back decoration
            ent(PICKUP, 21, 700, UPPER, LIFE, 1),       // 7 extra life on the upper floor
            ent(DECO_FRONT, 30, 650, FLOOR, 0, 0),      // 8 front decoration
            ent(ENEMY, 12, 1440, FLOOR, 1, 40),         // 9 enemy variant 1 (gunman, runs to the alarm)
            ent(PICKUP, 19, 1480, FLOOR, KEY2, 0),      // 10 key 2
            ent(ENEMY, 13, 1548, 8 * 36, 2, 40),        // 11 enemy variant 2 (grenadier), on the step: throws from its edge
            ent(PICKUP, 23, 1650, FLOOR, BOMB, 1),      // 12 bomb (hurts 15 when touched; needs hp > 0 to go off)
            ent(PLATFORM, 26, 1900, 252, 0, 1, 1),      // 13 moving platform (keeps following its path)
            ent(FLIER, 27, 2000, 108, 1, 1),            // 14 flier (subState 1 = follows a path)
            ent(ENEMY, 14, 2250, FLOOR, 3, 40),         // 15 enemy variant 3 (rapid gunman)
            ent(PICKUP, 19, 2300, FLOOR, KEY3, 0),      // 16 key 3
            ent(AICAR, 17, 2960, FLOOR, 0, 20),         // 17 AiCar (car thief), past the gate in the exit (too tall to jump over)
            ent(MOVER, 28, 2500, FLOOR, 0, 1),          // 18 path mover
            ent(ENEMY, 15, 2700, FLOOR, 4, 60),         // 19 enemy variant 4 (heavy)
            ent(LEVER, 24, 2826, FLOOR, 0, 1),          // 20 lever (col 78)
            ent(BLOCK, 31, 2898, FLOOR, 0, 1),          // 21 gate (col 80; blocks until anim 1)
        };
        // Zones are in tiles: the exit {81, 7, 2, 2} covers x 2916..2987, the same area as the
        // exit rect below (81 * 36 = 2916).
        int[][] zones = {
            // left, top, w, h (tiles), event, key mask, one-shot
            {77, 7, 2, 2, 1, KEY_FIRE | KEY_DOWN, 0}, // lever: FIRE or DOWN -> walk to the lever (useLever needs state 2/3/6: FIRE with the car throws, UP jumps)
            {36, 7, 1, 2, 3, 0, 1},        // checkpoint
            {81, 7, 2, 2, 4, 0, 1},        // exit
            {4, 7, 1, 2, 6, 0, 1},         // jump prompt
            {37, 7, 1, 2, 7, 0, 1},        // hiding hint
        };
        // A script's index is the event number that zones and ALARM ops use to start it, and
        // startScript 0 runs the first one.
        int[][][] scripts = {
            {   // 0 level start
                op(ENABLE_PLAYER),
                op(MOVE_TO_NODE, 13, 1, 0, 30),   // platform -> node 1 (then loops)
                op(MOVE_TO_NODE, 14, 3, 0, 40),   // flier -> node 3
                op(MOVE_TO_NODE, 18, 5, 0, 20),   // path mover -> node 5 (then loops)
                op(MOVE_TO_NODE, 5, 9, 0, 20),    // brawler patrols 840 <-> 960 until it notices the player
                op(ALARM, 9, 6, 5),               // gunman runs to node 6, then event 5
                op(ALARM, 20, 0, 2),              // lever destroyed by the thrown car -> event 2 too
            },
            {   // 1 lever zone: walk to the lever; ACTION there starts event 2
                op(DIALOG, T_LEVER, 0, 0, -1),
                op(USE_LEVER, 20, 2),
            },
            {   // 2 lever pulled: open the gate
                op(HIDE_DIALOG),
                op(LEVER_DONE),
                op(ENTITY_ANIM, 21, 1),
                op(MOVE_TO_NODE, 17, 7, 0, 0),    // AiCar: speed-0 move to its own spot -> faces the player, starts (state 4)
                op(DIALOG, T_GATE, 0, 0, -1), op(WAIT, 40), op(HIDE_DIALOG),
            },
            {   // 3 checkpoint
                op(CHECKPOINT, 0),
                op(DIALOG, T_CHECKPOINT, 0, 0, -1), op(WAIT, 40), op(HIDE_DIALOG),
            },
            {   // 4 exit
                op(LEVEL_DONE, 0),
            },
            {   // 5 alarm raised
                op(DIALOG, T_ALARM, 0, 0, -1), op(WAIT, 40), op(HIDE_DIALOG),
            },
            {   // 6 tutorial prompt: frozen until UP (key bit 4) is pressed
                op(PROMPT, 4, T_JUMP, 0),
            },
            {   // 7 hiding hint
                op(DIALOG, T_HIDE, 0, 0, -1), op(WAIT, 50), op(HIDE_DIALOG),
            },
        };
        int[][] rects = {
            {81 * 36, 7 * 36, 72, 72, 0x30C030},   // exit
            {36 * 36, 7 * 36, 36, 72, 0x3060C0},   // checkpoint
        };
        // Background picture bg0 is placed at x 560, y 220.
        map(0, 0, rows, 0, zones, nodes, e, new int[][]{{0, 560, 220}}, rects, scripts, T_INTRO, T_OUTRO);
    }

    /** /a1: boss arena. */
    static void bossMap() throws IOException {
        String[] rows = {
            "########################",
            "#......................#",
            "#......................#",
            "#......................#",
            "#.......H===H..........#",
            "#.......H...H..........#",
            "#.......H...H..........#",
            "########################",
        };
        // Row 7 is the floor, so feet sit at 7 * 36 = 252. The health pickup at y 144 and x 400
        // (column 11) stands on the === bar of row 4.
        int floor = 7 * 36;
        int[][] e = {
            ent(PLAYER, 9, 72, floor, 0, 100),        // 0 player
            ent(BOSS, 16, 650, floor, 0, 200),        // 1 boss (spawns minions, sprite 7)
            ent(PICKUP, 20, 400, 4 * 36, HEALTH, 25), // 2 health on the platform
            ent(CRATE, 25, 800, floor, 0, 50),        // 3 crate, dropped on the boss by script 0 (stuns it: HeroSprite state 4)
            ent(PICKUP, 19, 150, floor, KEY8, 0),     // 4 key 8 (shown in the type-5 item frame)
        };
        int[][][] scripts = {
            {op(ENABLE_PLAYER), op(DEATH_EVENT, 1, 1),    // 0 start: boss death -> event 1; then every 150 ticks the crate
             op(WAIT, 150), op(0x10, 3), op(0x1D, 3, 1),   // is shown and put on the boss, raised 160 px (0x22: alive again),
             op(0x22, 3, 0, -160), op(0x15, 3, 25),        // made a mode-25 object in state 5 (falls), and the script jumps
             op(0x12, 3, 5, 0), op(0x0A, 5, 1, 99, 0, 6)}, // back to the WAIT (cond 5 on the boss with 99 never holds)
            {op(LEVEL_DONE, 0)},                          // 1 boss defeated
        };
        // This map has no zones, so the boss's death event is the only way to finish.
        map(1, 1, rows, 0, new int[0][], new int[0][], e, new int[0][], new int[0][], scripts, T_BOSS_IN, T_BOSS_OUT);
    }

    /** /a2: vehicle map, scrolls by itself. */
    static void vehicleMap() throws IOException {
        // Rows 1-6 are open at the right end. The exit zone and rect cover columns 86-88 and rows
        // 1-6: x from 86 * 36 = 3096, 108 wide, y from 36, 216 high.
        String[] rows = {
            "##########################################################################################",
            "#.....................###....................##...............................###.........",
            "#.....................###....................##...............................###.........",
            "#.........................................................................................",
            "#.........................................................................................",
            "#................................##....................................##.................",
            "#................................##....................................##.................",
            "##########################################################################################",
        };
        int[][] nodes = {
            {1000, 72, 1}, {1000, 216, 0},   // 0,1 fighter worm path
            {1600, 72, 3}, {1600, 216},      // 2,3 mine path
        };
        int[][] e = {
            ent(VEHICLE, 10, 100, 144, 0, 100),     // 0 vehicle player
            ent(WORM, 18, 1000, 144, 0, 30),        // 1 worm variant 0 (fighter, shoots)
            ent(WORM, 18, 1300, 100, 7, 20),        // 2 worm variant 7 (homing)
            ent(WORM, 18, 1600, 144, 9, 20),        // 3 worm variant 9 (mine on a path)
            ent(BLOCK, 33, 1900, 216, 0, 1),        // 4 obstacle block
            ent(BLOCK, 33, 2000, 108, 1, 1),        // 5 obstacle block, delayed (subState 1)
            ent(WORM_CTRL, 32, 2200, 36, 3, 10, 12),  // 6 worm controller (in the ceiling: touching mode 12 kills the ship): 3 shots, start code 10, 12 ticks between shots
            ent(WORM, 34, 2300, 90, 11, 30),        // 7 worm variant 11 (scripted shooter)
            ent(WORM, 34, 2350, 200, 13, 20),       // 8 worm variant 13 (scripted homing)
            ent(WORM, 34, 2450, 144, 15, 30),       // 9 worm variant 15 (scripted leader)
            ent(WORM, 34, 2550, 100, 98, 20),       // 10 worm variant 98 (mine woken by the controller)
        };
        int[][] zones = {{86, 1, 3, 6, 1, 0, 1}};   // exit at the end
        int[][][] scripts = {
            {op(ENABLE_PLAYER), op(MOVE_TO_NODE, 1, 1, 0, 30), op(MOVE_TO_NODE, 3, 3, 0, 20)},
            {op(LEVEL_DONE, 0)},
        };
        // Same area as the exit zone above, in pixels.
        int[][] rects = {{86 * 36, 36, 108, 216, 0x30C030}};
        map(2, 2, rows, 0, zones, nodes, e, new int[0][], rects, scripts, T_SHIP_IN, T_SHIP_OUT);
    }

    // ---------------------------------------------------------------- helpers

    static void begin() { buf = new ByteArrayOutputStream(); out = new DataOutputStream(buf); }

    /**
     * Writes everything in the current buffer as one file. Call begin() before the next file, or
     * this data is written again.
     */
    static void end(String name) throws IOException { out.flush(); write(name, buf.toByteArray()); }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any existing file of the same name.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) { f.write(data); }
    }

    /** One image record: u8 n (records in the block, 1); s32 len; PNG. */
    static void imageRecord(byte[] png) throws IOException { out.writeByte(1); out.writeInt(png.length); out.write(png); }

    static byte[] png(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every pixel is opaque.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        return encode(im);
    }

    /** 2 tiles of 36 px: tile 0 opaque colour, tile 1 fully transparent. */
    static byte[] tileset(int rgb) throws IOException {
        // A new ARGB image starts all zero, so the untouched right 36 px stay fully transparent.
        BufferedImage im = new BufferedImage(72, 36, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 36; y++) for (int x = 0; x < 36; x++) im.setRGB(x, y, 0xFF000000 | rgb);
        return encode(im);
    }

    static byte[] encode(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** A short looping tune: {program, notes...}, one beat per note. */
    static byte[] midi(int[] m) throws Exception {
        // 4 ticks per beat: note i plays from tick (i - 1) * 4 to i * 4 - 1, so the second note
        // runs from 4 to 7.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track tr = seq.createTrack();
        // Program change on channel 0 at tick 0, ahead of the first note at the same tick.
        tr.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, m[0], 0), 0));
        for (int i = 1; i < m.length; i++) {
            tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, m[i], 90), (i - 1) * 4));
            tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, m[i], 0), i * 4 - 1));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A type 0 file holds a single track, which is all this sequence has.
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }
}
