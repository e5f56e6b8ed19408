import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runs the ad manager first and the game only once VservManager.startMainApp is set; startApp and
 * pauseApp route on that flag.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public BattleCanvas gameCanvas;
    public GameLoop canvas;
    public Form scoreForm;
    public TextField usernameField;
    public Command loginCommand;
    public Command cancelCommand;
    public TextField inviteEmailField;
    public TextField invitePasswordField;
    public Command inviteCommand;
    public String inviteEmail;
    public String invitePassword;
    public static boolean mainAppPending = true;
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning;

    public void startMainApp() throws MIDletStateChangeException {
        // mainAppPending makes this a one-shot: later resumes must not spawn a second game-loop
        // thread.
        if (mainAppPending) {
            mainAppPending = false;
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
            display.setCurrent(canvas);
        } else if (gameCanvas != null) {
            // This host shows and hides no screen on resume and pause, so the MIDlet hands both on.
            gameCanvas.showNotify();
        }
    }

    public void pauseMainApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyMainApp(boolean unconditional) {
        try {
            // The timer may not exist yet if the app is destroyed before the game starts, so any
            // failure here is ignored.
            gameCanvas.timer.cancel();
        } catch (Exception e) {
        }
        System.gc();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Cancel skips both actions but still falls through to show the game canvas again.
        if (command != cancelCommand) {
            if (command == loginCommand) {
                // An empty username leaves the login form on screen instead of returning to the
                // game.
                if (usernameField.getString().equals("")) {
                    return;
                }
                gameCanvas.scoreStore.username = usernameField.getString();
                gameCanvas.startTransition(93);
            } else {
                if (command != inviteCommand) {
                    return;
                }
                inviteEmail = inviteEmailField.getString();
                // An empty email keeps the invite form showing; the password may be empty.
                if (inviteEmail.equals("")) {
                    return;
                }
                invitePassword = invitePasswordField.getString();
                gameCanvas.startTransition(94);
            }
        }
        display.setCurrent(gameCanvas);
    }

    protected void pauseApp() {
        // Until the ad manager hands over, there is no game state to pause.
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    protected void destroyApp(boolean unconditional) {
        destroyMainApp(unconditional);
    }

    public void constructorMainApp() {
        loginCommand = new Command("Login", Command.HELP, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        inviteCommand = new Command("Invite", Command.HELP, 1);
        usernameField = new TextField("Username", "", 20, TextField.ANY);
        inviteEmailField = new TextField("Invite e-mail", "", 64, TextField.EMAILADDR);
        invitePasswordField = new TextField("Password", "", 20, TextField.PASSWORD);
        // The hall of fame opens this form with its left soft key.
        scoreForm = new Form("Online scores");
        scoreForm.append(usernameField);
        scoreForm.append(inviteEmailField);
        scoreForm.append(invitePasswordField);
        scoreForm.addCommand(loginCommand);
        scoreForm.addCommand(inviteCommand);
        scoreForm.addCommand(cancelCommand);
        scoreForm.setCommandListener(this);
        display = Display.getDisplay(this);
        canvas = new GameLoop(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        // Guards against a second showAtStart when the platform calls startApp again while the ad
        // screen is up.
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        new VservManager(this, configHashTable).showAtStart();
    }
}
