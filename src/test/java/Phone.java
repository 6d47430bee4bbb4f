/*
 * Test support: starts the real MIDlet once per test JVM in MicroEmulator without a window, then
 * stops its frame loop and steps frames itself on a virtual clock of 50 ms a frame, painting
 * each into a screen-sized image, so that tests are quick and repeatable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Phone {

    static Game game;
    static Image display;
    /** True once the MIDlet's own loop had reached screen 1 before it was stopped. */
    static boolean loopReachedScreen1;

    static Game start() throws Exception {
        return start(System.getProperty("jad"));
    }

    static Game start(String jad) throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad,
                    "NemoMidlet"});
            for (int i = 0; i < 800 && GameCanvas.screen < 1; i++) {
                Thread.sleep(25);
            }
            loopReachedScreen1 = GameCanvas.screen >= 1;
            game = (Game) GameCanvas.instance;
            game.stop();
            Thread.sleep(300);
            display = Image.createImage(game.getWidth(), game.getHeight());
        }
        return game;
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.lastFrameTick += 50;
            game.frame();
            game.framePending = true;
            game.paint(display.getGraphics());
        }
    }

    /** Steps until the screen is s, at most max frames; returns the screen reached. */
    static int stepTo(int s, int max) {
        for (int i = 0; i < max && GameCanvas.screen != s; i++) {
            step(1);
        }
        return GameCanvas.screen;
    }

    /** The save record as the phone keeps it. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Steps to screen s and on until it loads and takes keys; returns the screen reached. */
    static int enter(int s) {
        stepTo(s, 600);
        step(5);
        return GameCanvas.screen;
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        step(1);
        game.keyReleased(keyCode);
        step(1);
    }

    static void pressAction(int gameAction) {
        press(game.getKeyCode(gameAction));
    }

    static void fire() {
        pressAction(Canvas.FIRE);
    }

    static void softKey(boolean left) {
        Command c = left ? game.leftCommand : game.rightCommand;
        game.commandAction(c, game);
        step(1);
    }

    /** To the main menu: through the first-run language picker, or from the aquarium. */
    static void toMainMenu() {
        if (GameCanvas.screen == 9) {
            step(5);
            softKey(false);
            enter(15);
            chooseRow('7');
        }
        for (int i = 0; i < 600 && GameCanvas.screen != 4; i++) {
            if (GameCanvas.screen == 50) {
                step(5);
                fire();
            }
            step(1);
        }
        step(10);
    }

    /** Chooses a menu row by its digit. */
    static void chooseRow(char digit) {
        press(digit);
        fire();
    }

    /** From the aquarium, chooses row of the in-game menu (screen 15) by its digit. */
    static void inGameMenu(char row) {
        fire();
        enter(15);
        chooseRow(row);
    }

    /** From the main menu into the aquarium (screen 9) with tips switched off. */
    static void toAquarium() {
        Game.flags[0] = 0;
        press('1');
        fire();
        stepTo(9, 600);
        step(5);
    }
}
