/*
 * Runs the MIDlet lifecycle around one game canvas. The first start seeds the random generator,
 * builds the canvas, shows it and starts the game. Later starts only show the canvas again and
 * mark it shown, and a pause marks it hidden. Destruction shuts the canvas down, and showError
 * either shows a modal alert that ends the app when dismissed or ends the app at once.
 */
package com.ea.monopoly;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Rng;
import unnamed.MonopolyCanvas;

public class MonopolyMIDlet extends MIDlet implements CommandListener
{
    private Display display;  
    private MonopolyCanvas gameScreen;
    public String errorMessage = "no error string set";
    private Alert errorAlert;
        
    public MonopolyMIDlet() 
    {
    }

    public void startApp() 
    {
        // A null display means this is the first start, so the setup below runs once; later calls
        // take the resume branch.
        if (this.display == null)
        {
            // The random generator is seeded before the canvas is created and the game is started.
            Rng.init();
            this.display = Display.getDisplay(this);
            this.gameScreen = new MonopolyCanvas(this, this.display);
            this.display.setCurrent(this.gameScreen);
            this.gameScreen.startGame();
            return;
        }
        if (this.gameScreen != null)
        {
            // The display is fetched again and the canvas is set as current only if another screen
            // replaced it while the app was paused.
            this.display = Display.getDisplay(this);
            if (this.display.getCurrent() != this.gameScreen)
                this.display.setCurrent(this.gameScreen);
            MonopolyCanvas.markShown();
        }
    }

    public void pauseApp() 
    {
        if (this.gameScreen != null)
            MonopolyCanvas.markHidden();
    }

    public void destroyApp(boolean unconditional) 
    {
        if (this.gameScreen != null)
        {
            MonopolyCanvas.shutdown();
            this.gameScreen = null;
        }
        // The app tells the platform it has ended even when the platform itself called destroyApp.
        super.notifyDestroyed();
    }
    
    public final void showError(int error)
    {
        // A zero code ends the app without showing an alert.
        if (error != 0)
        {
            this.errorAlert = new Alert(new StringBuffer().append("Error (").append(error).append(")").toString(), new StringBuffer().append("Reboot your handset then restart the game. Error:").append(error).append(" ").append(this.errorMessage).toString(), null, AlertType.ERROR);
            // -2 is Alert.FOREVER, so the alert stays up until the user dismisses it.
            this.errorAlert.setTimeout(-2); 
            // The MIDlet listens to the alert so that its dismiss command reaches commandAction
            // and ends the app.
            this.errorAlert.setCommandListener(this);
            this.display.setCurrent(this.errorAlert);
            return;
        }
        else
        {
            this.destroyApp(false);
            return;
        }
    }

    public void commandAction(Command c, Displayable d) 
    {
        // Only dismissing the error alert ends the app; other commands are ignored.
        if (d == this.errorAlert && c == Alert.DISMISS_COMMAND)
           this.destroyApp(false);
    }
}
