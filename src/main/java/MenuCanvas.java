import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The launch screen: asks whether to turn sound on, then hands over to the game canvas. The left
 * soft key, 5 or FIRE answers yes; the right soft key answers no.
 */
public final class MenuCanvas extends Canvas {
    private MainPro midlet;
    private GameCanvas gameCanvas;
    private int softLeftKey;
    private int softRightKey;

    public MenuCanvas(MainPro gameMidlet, GameCanvas canvas) {
        this.midlet = gameMidlet;
        this.gameCanvas = canvas;
        this.setFullScreenMode(true);
        softLeftKey = -6;
        softRightKey = -7;
    }

    protected final void keyPressed(int key) {
        if (key == softLeftKey || key == KEY_NUM5) {
            answer(true);
        } else if (key == softRightKey) {
            answer(false);
        } else if (getGameAction(key) == FIRE) {
            answer(true);
        }
    }

    /**
     * MainPro.startGame starts the game canvas's first thread and mutes the music unless sound is
     * on. The game canvas is shown and started only once.
     */
    private void answer(boolean soundOn) {
        if (midlet.started) {
            return;
        }
        midlet.soundOn = soundOn;
        midlet.started = true;
        Display.getDisplay(midlet).setCurrent(gameCanvas);
        midlet.startGame();
    }

    protected final void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("是否开启声音？", getWidth() - font.stringWidth("是否开启声音？") >> 1, getHeight() - font.getHeight() >> 1, 0);
        g.drawString("是", 0, getHeight() - font.getHeight(), 0);
        g.drawString("否", getWidth() - font.stringWidth("否"), getHeight() - font.getHeight(), 0);
    }
}
