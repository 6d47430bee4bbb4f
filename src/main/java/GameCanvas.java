/*
 * The engine base class of the game's one canvas. It runs the frame loop and calls the game's
 * hooks (onEnter, onUpdate, onDraw, onCommand, onInterrupt), keeps the stack of screens,
 * samples the keys once a frame, shows the two soft keys, owns the off-screen buffer and a clip
 * stack, lays out and draws marked-up text, loads resources, keeps the save record and plays
 * sound. Each boolean hook returns true when the base handled the event itself, and the game's
 * override then does nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {

    // <editor-fold defaultstate="collapsed" desc=" Frame loop ">
    /** Milliseconds a frame takes at most; the loop sleeps away what is left of it. */
    private static final int FRAME_TIME = 50;
    public static GameCanvas instance;
    /** Wall-clock time of the current frame in ms, stamped once at its start. */
    public static long lastFrameTick;
    /** Frames the splash on screen 0 has been shown. */
    public int splashFrames;
    /** Set when the MIDlet is paused or the canvas hidden; the loop then calls onInterrupt. */
    private volatile boolean interrupted;
    private volatile boolean running;
    /** Set by the loop when a frame is ready to be drawn. */
    volatile boolean framePending;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Screens ">
    public static int screen;
    /** The screen that setScreen or popScreen asked for; the frame makes it current on entry. */
    private static int nextScreen;
    /**
     * The screens below the current one, the newest last. It keeps the last 32: the game resets
     * it only when loading ends on screens 3 and 8, and a return to the aquarium that loads
     * nothing new does not, so the oldest entries give way.
     */
    private static int[] screenStack = new int[32];
    private static int stackDepth;
    /** True while the next screen's onEnter has not run yet. */
    private static boolean entering = true;
    /** The current menu's items: gameStrings ids, or -100 + a language index. */
    public static int[] menuItems = new int[16];
    /** Number of items in menuItems. */
    public int menuItemCount;
    /** The selected menu row. */
    public int selectedRow;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Keys and soft keys ">
    /** Digit n is bit n, then '*', '#', UP, LEFT, RIGHT, DOWN and FIRE. */
    private int rawDown, rawPressed, rawReleased;
    private int keysDown, keysPressed, keysReleased;
    public Command activeCommand;
    private Command firedCommand;
    Command leftCommand, rightCommand;
    /** Set from a JAD or manifest property: '*' in the aquarium then opens the cheat menu. */
    public boolean cheatMenuEnabled;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Buffer, geometry and clip stack ">
    public static Image buffer;
    public static int bufferWidth, bufferHeight;
    private static Graphics bufferGraphics;
    private Graphics screenGraphics;
    public int canvasWidth, canvasHeight, offsetX, offsetY;
    public boolean isFullRepaint = true, needsDraw, contentChanged, isSmallScreen;
    private static int[] clips = new int[64];
    private static int clipDepth;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Text ">
    public static StringBuffer textBuffer = new StringBuffer();
    public static String[] gameStrings;
    public static String[] langCodes = {"en", "es"};
    public static String[] langNames = {"English", "Espa\u00f1ol"};
    public static int langCount, langIndex;
    /** Box size from measureIcon: an inline icon's width and height, margin included. */
    public int iconBoxWidth, iconBoxHeight;
    private BitmapFont textFont;
    private int textWidth, textHeight, textScroll;
    private boolean textDrawn;
    /** Per laid-out line: {y, height, width, centred}. */
    private Vector textLines = new Vector();
    /** Per word or icon: {line, x, colour, icon or -1}, with the word in textWords. */
    private Vector textPieces = new Vector();
    private Vector textWords = new Vector();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Save and sound ">
    private static final String SAVE_STORE = "save";
    public static boolean firstRun;
    /**
     * One tune per sound id as MIDI note numbers of eighth notes: 0-3 and 11 hits and shots,
     * 4 win, 5 the menu music, 6-9 the four ring tones, 10 lose.
     */
    private static final byte[][] TUNES = {
        {84}, {72, 79}, {67}, {76, 72}, {60, 64, 67, 72},
        {60, 64, 67, 64, 65, 69, 72, 69, 67, 64, 62, 59, 60, 64, 60, 55},
        {64}, {67}, {71}, {74}, {67, 64, 60, 55}, {55}
    };
    Player player;
    private int volume = 100;
    // </editor-fold>

    protected GameCanvas() {
        instance = this;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        bufferWidth = Math.min(canvasWidth, 180);
        bufferHeight = Math.min(canvasHeight, 180);
        offsetX = (canvasWidth - bufferWidth) / 2;
        offsetY = (canvasHeight - bufferHeight) / 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        setCommandListener(this);
    }

    // <editor-fold defaultstate="collapsed" desc=" Frame loop and hooks ">
    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void stop() {
        running = false;
        stopSound();
    }

    public void run() {
        while (running) {
            lastFrameTick = System.currentTimeMillis();
            frame();
            framePending = true;
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - lastFrameTick);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** One frame: keys, a pending soft key or interruption, then the screen's entry and update. */
    void frame() {
        synchronized (this) {
            keysPressed = rawPressed;
            keysReleased = rawReleased;
            keysDown = rawDown | rawPressed;
            rawPressed = rawReleased = 0;
            activeCommand = firedCommand;
            firedCommand = null;
        }
        enterScreens();
        if (interrupted) {
            interrupted = false;
            onInterrupt();
            enterScreens();
        }
        if (activeCommand != null) {
            onCommand();
            activeCommand = null;
            enterScreens();
        }
        onUpdate();
        enterScreens();
    }

    private void enterScreens() {
        while (entering) {
            entering = false;
            screen = nextScreen;
            contentChanged = true;
            onEnter();
        }
    }

    public boolean onEnter() {
        return false;
    }

    public boolean onUpdate() {
        return false;
    }

    /** Draws the splash on screen 0 itself; other screens are the game's. */
    public boolean onDraw(Graphics screenG, Graphics bufferG) {
        if (screen != 0) {
            return false;
        }
        bufferG.setColor(0);
        bufferG.fillRect(0, 0, bufferWidth, bufferHeight);
        bufferG.setColor(0xBDDFF7);
        bufferG.fillRect(0, bufferHeight - 4, splashFrames * bufferWidth / 20, 2);
        splashFrames++;
        flushBuffer();
        return true;
    }

    /** Returns false while a soft key waits in activeCommand for the game. */
    public boolean onCommand() {
        return activeCommand == null;
    }

    /** The game's hook for an interruption (a call, the MIDlet paused). */
    public void onInterrupt() {
    }

    /** The text box's hooks for inline icons; the game defines the icons. */
    public void measureIcon(int icon) {
    }

    public void drawIcon(Graphics g, int icon, int x, int y) {
    }

    /**
     * Draws the frame the loop asked for. A repaint the device asks for by itself, such as after
     * a soft key changed, shows the last frame again and leaves the game's state alone.
     */
    protected synchronized void paint(Graphics g) {
        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
        screenGraphics = g;
        if (!framePending) {
            flushBuffer();
            return;
        }
        framePending = false;
        textDrawn = false;
        onDraw(g, bufferGraphics);
        isFullRepaint = false;
        contentChanged = false;
        if (textDrawn) {
            needsDraw = false;
        }
    }

    /** Copies the off-screen buffer to the display. */
    public void flushBuffer() {
        screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        isFullRepaint = true;
    }

    protected void hideNotify() {
        interrupted = true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Screens ">
    /**
     * Pushes the screen last asked for and enters id when the frame next enters screens, so
     * screen keeps its value until then; a negative id ends the MIDlet at once.
     */
    public static void setScreen(int id) {
        if (id < 0) {
            instance.stop();
            NemoMidlet.getInstance().notifyDestroyed();
            return;
        }
        screenStack[stackDepth++ & 31] = nextScreen;
        nextScreen = id;
        entering = true;
    }

    /** Goes back to the screen below, which is entered again as setScreen enters one. */
    public void popScreen() {
        if (stackDepth > 0) {
            nextScreen = screenStack[--stackDepth & 31];
            entering = true;
        }
    }

    /** Makes the current screen the bottom of the stack. */
    public void resetScreenStack() {
        stackDepth = 0;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Keys and soft keys ">
    public boolean isDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public boolean isJustPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public boolean isJustReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    public synchronized void clearKeys() {
        rawDown = rawPressed = rawReleased = 0;
        keysDown = keysPressed = keysReleased = 0;
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1024;
        }
        if (keyCode == KEY_POUND) {
            return 2048;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 4096;
            case LEFT:
                return 8192;
            case RIGHT:
                return 16384;
            case DOWN:
                return 32768;
            case FIRE:
                return 65536;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        rawDown |= bit;
        rawPressed |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        rawDown &= ~bit;
        rawReleased |= bit;
    }

    /**
     * Shows two soft keys whose labels are the very String objects given. MicroEmulator repaints
     * on each command change and fails when a repaint comes while it takes up the one before, so
     * each change waits for its repaint.
     */
    public void setCommandLabels(String left, String right) {
        if (leftCommand != null) {
            removeCommand(leftCommand);
            serviceRepaints();
            removeCommand(rightCommand);
            serviceRepaints();
        }
        leftCommand = new Command(left, Command.BACK, 1);
        rightCommand = new Command(right, Command.SCREEN, 1);
        addCommand(leftCommand);
        serviceRepaints();
        addCommand(rightCommand);
        serviceRepaints();
    }

    public synchronized void commandAction(Command c, Displayable d) {
        firedCommand = c;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Clip stack and images ">
    public static int clipX() {
        return clipDepth == 0 ? 0 : clips[4 * clipDepth - 4];
    }

    public static int clipY() {
        return clipDepth == 0 ? 0 : clips[4 * clipDepth - 3];
    }

    public static int clipWidth() {
        return clipDepth == 0 ? bufferWidth : clips[4 * clipDepth - 2];
    }

    public static int clipHeight() {
        return clipDepth == 0 ? bufferHeight : clips[4 * clipDepth - 1];
    }

    /** Pushes a clip rectangle; a width or height of 0 or less clips everything away. */
    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        clips[4 * clipDepth] = x;
        clips[4 * clipDepth + 1] = y;
        clips[4 * clipDepth + 2] = Math.max(w, 0);
        clips[4 * clipDepth + 3] = Math.max(h, 0);
        clipDepth++;
        g.setClip(x, y, Math.max(w, 0), Math.max(h, 0));
    }

    /** Pops a clip rectangle, restoring the one below or, at the bottom, the whole buffer. */
    public static void popClip(Graphics g) {
        if (clipDepth > 0) {
            clipDepth--;
        }
        g.setClip(clipX(), clipY(), clipWidth(), clipHeight());
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Text box ">
    /**
     * Lays markup out in lines no wider than width, wrapping at spaces. Markup: <ac> centres and
     * <al> left-aligns the lines that follow, <cRRGGBB> sets the colour, <iN> puts inline icon N
     * in the text, and \n breaks the line.
     */
    public void setText(String markup, BitmapFont font, int width, int height) {
        textFont = font;
        textWidth = width;
        textHeight = height;
        textScroll = 0;
        textLines.removeAllElements();
        textPieces.removeAllElements();
        textWords.removeAllElements();
        int color = font.color;
        boolean centred = false;
        int lineX = 0, lineH = font.getHeight(), lineY = 0;
        boolean space = false;
        int i = 0, n = markup.length();
        while (i <= n) {
            char c = i < n ? markup.charAt(i) : '\n';
            int end = i + 1;
            String word = null;
            int icon = -1;
            if (c == '<') {
                end = markup.indexOf('>', i) + 1;
                char tag = markup.charAt(i + 1);
                if (tag == 'a') {
                    centred = markup.charAt(i + 2) == 'c';
                } else if (tag == 'c') {
                    color = Integer.parseInt(markup.substring(i + 2, end - 1), 16);
                } else if (tag == 'i') {
                    icon = Integer.parseInt(markup.substring(i + 2, end - 1));
                }
            } else if (c == ' ') {
                space = true;
            } else if (c != '\n') {
                while (end < n && " \n<".indexOf(markup.charAt(end)) < 0) {
                    end++;
                }
                word = markup.substring(i, end);
            }
            if (word != null || icon != -1) {
                int w, h;
                if (icon != -1) {
                    measureIcon(icon);
                    w = iconBoxWidth;
                    h = iconBoxHeight;
                } else {
                    w = font.font.stringWidth(word);
                    h = font.getHeight();
                }
                int gap = space && lineX > 0 ? font.font.charWidth(' ') : 0;
                if (lineX > 0 && lineX + gap + w > width) {
                    textLines.addElement(new int[] {lineY, lineH, lineX, centred ? 1 : 0});
                    lineY += lineH;
                    lineX = gap = 0;
                    lineH = font.getHeight();
                }
                textPieces.addElement(new int[] {textLines.size(), lineX + gap, color, icon});
                textWords.addElement(word);
                lineX += gap + w;
                lineH = Math.max(lineH, h);
                space = false;
            }
            if (c == '\n') {
                textLines.addElement(new int[] {lineY, lineH, lineX, centred ? 1 : 0});
                lineY += lineH;
                lineX = 0;
                lineH = font.getHeight();
                space = false;
            }
            i = end;
        }
        needsDraw = true;
    }

    /** Draws the laid-out lines from the scroll position within the box at (x, y). */
    public void drawText(Graphics g, int x, int y) {
        if (textLines.isEmpty()) {
            return;
        }
        int top = ((int[]) textLines.elementAt(textScroll))[0];
        pushClip(g, x, y, textWidth, textHeight);
        for (int k = 0; k < textPieces.size(); k++) {
            int[] piece = (int[]) textPieces.elementAt(k);
            int[] line = (int[]) textLines.elementAt(piece[0]);
            int lineY = y + line[0] - top;
            if (piece[0] < textScroll || lineY >= y + textHeight) {
                continue;
            }
            int px = x + piece[1] + (line[3] == 1 ? (textWidth - line[2]) / 2 : 0);
            if (piece[3] != -1) {
                measureIcon(piece[3]);
                drawIcon(g, piece[3], px + 1, lineY + (line[1] - iconBoxHeight) / 2 + 1);
            } else {
                textFont.color = piece[2];
                textFont.drawString(g, (String) textWords.elementAt(k), px,
                        lineY + (line[1] - textFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        popClip(g);
        textDrawn = true;
    }

    public void scrollUp() {
        if (textScroll > 0) {
            textScroll--;
        }
    }

    /** Scrolls by a line while the text below the scroll line is taller than the box. */
    public void scrollDown() {
        int[] last = (int[]) textLines.lastElement();
        int top = ((int[]) textLines.elementAt(textScroll))[0];
        if (last[0] + last[1] - top > textHeight) {
            textScroll++;
        }
    }

    /**
     * Loads the strings of language lang from text_<code>.txt: one string a line, UTF-8, with \n
     * for a line break inside a string and \\ for a backslash.
     */
    public static void loadText(int lang) {
        langIndex = lang;
        String text;
        try {
            text = new String(readResource("text_" + langCodes[lang] + ".txt"), "UTF-8");
        } catch (Exception e) {
            return;
        }
        Vector strings = new Vector();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                s.append(c == 'n' ? '\n' : c);
            } else if (c == '\n') {
                strings.addElement(s.toString());
                s.setLength(0);
            } else if (c != '\r') {
                s.append(c);
            }
        }
        gameStrings = new String[strings.size()];
        strings.copyInto(gameStrings);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Resources and save ">
    /** Readies the language table and loads the default strings once the game has its defaults. */
    public static void init() {
        langCount = langCodes.length;
        loadText(langIndex);
    }

    /** The whole resource /name, or null when it cannot be read. */
    public static byte[] readResource(String name) {
        try {
            InputStream in = instance.getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens an archive of entries stored in id order, each a 4-byte big-endian length and its
     * bytes, at entry id.
     */
    public static InputStream openIndexedResource(String archive, int id) {
        DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + archive));
        try {
            for (int i = 0; i < id; i++) {
                in.readFully(new byte[in.readInt()]);
            }
        } catch (Exception e) {
            return null;
        }
        return in;
    }

    /** Reads the entry an openIndexedResource stream stands at, or null. */
    public static byte[] readResourceBytes(InputStream in) {
        try {
            DataInputStream data = (DataInputStream) in;
            byte[] entry = new byte[data.readInt()];
            data.readFully(entry);
            data.close();
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills buf from the saved record, or leaves it and sets firstRun when there is none. The
     * record's last byte is the language, whose strings are loaded.
     */
    public static void loadSave(byte[] buf, int len) {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                firstRun = true;
            } else {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, buf, 0, Math.min(len, record.length));
                loadText(buf[len - 1]);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            firstRun = true;
        }
    }

    public static void writeSave(byte[] buf, int len) {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, len);
            } else {
                store.setRecord(1, buf, 0, len);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Sound ">
    /** Plays sound id as a generated MIDI tune, over and over when loop is set. */
    public void requestSound(int id, boolean loop) {
        if (id < 0 || id >= TUNES.length) {
            return;
        }
        byte[] notes = TUNES[id];
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        byte[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
        int trackLength = 4 + 8 * notes.length + 4;
        midi.write(header, 0, header.length);
        midi.write(0);
        midi.write(0);
        midi.write(trackLength >> 8);
        midi.write(trackLength);
        midi.write(0);
        midi.write(0xC0);
        midi.write(11);
        midi.write(0);
        for (int i = 0; i < notes.length; i++) {
            byte[] note = {0, (byte) 0x90, notes[i], 100, 48, (byte) 0x80, notes[i], 0};
            midi.write(note, 0, note.length);
        }
        byte[] end = {0, (byte) 0xFF, 0x2F, 0};
        midi.write(end, 0, end.length);
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(midi.toByteArray()), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.realize();
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops whatever is playing. */
    public void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void setVolume(int percent) {
        volume = percent;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(percent);
            }
        }
    }

    /** Stops the music when sound is switched off or the game ends. */
    public void requestStop() {
        stopSound();
    }
    // </editor-fold>
}
