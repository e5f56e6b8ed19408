import java.util.Hashtable;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the ad SDK's VservManager (an ad service is not rebuilt here). showAtStart() shows
 * no ad and hands over to the MIDlet at once: it sets startMainApp, then calls the MIDlet's
 * constructorMainApp() and startMainApp().
 */
public class VservManager {
    public static boolean startMainApp;
    private final MainMidlet midlet;

    public VservManager(MainMidlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() throws MIDletStateChangeException {
        startMainApp = true;
        midlet.constructorMainApp();
        midlet.startMainApp();
    }
}
