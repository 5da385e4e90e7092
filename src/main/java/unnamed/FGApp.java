/*
 * Drives the game from one background loop thread that is started from the subscription check. The
 * constructor creates the game and marks the app paused. The first startApp hands control to
 * SubscriptionScreen, which calls launch, and later calls only raise the resumed flag that the
 * loop polls. Each pass of the loop takes the pending key and queues a press, processes events,
 * repaints, then waits until the frame clears the running flag. It then starts any requested MIDI
 * clip, queues the key release and sleeps before the next pass. The paused and resumed flags are
 * shared between the lifecycle callbacks and the loop thread.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class FGApp extends MIDlet implements Runnable
{
    protected Display display;
	/**
	 * The game object is a GameCanvas2; its screen, sound player and running and quitting flags
	 * are read on every pass of the loop.
	 */
	private GameCore game;
    private Thread thread;
	private boolean firstStart = true; 
	/** current application paused state */  
    boolean paused;
	/** <code>true</code> once a resume has been requested */
    private boolean resumed;
	/** the application midlet instance */
    public static FGApp instance;

	/**
	* Inits the application.
	*/
    public FGApp()
    {
		instance = this;
        this.display = Display.getDisplay(this);
		this.game = new GameCanvas2();
        // Because the app starts paused, the loop's first pass goes through the pause branch and
        // waits for resumed before it handles any input.
        this.paused = true;
    }

	/**
	 * Notifies the app that it needs to start. On the first start the subscription check is run,
	 * otherwise resume is signalled to internal game loop thread.
	 */
    public void startApp() 
    {    	      
		// The subscription check runs only on the very first start; it calls launch itself when
		// play is allowed.
		if(this.firstStart)
		{
            SubscriptionScreen.checkSubscription(this, this);           
			this.firstStart = false;                       
		}
		else
		{						       
            // Later starts only signal the loop thread, which is polling this flag while it is
            // paused.
            this.resumed = true;   
		}   
    }

	/**
	 *	Launches the internal game loop thread. If the thread does not exist yet the thread
	 *	is created, otherwise game screen is set as current.
	 */
    public final void launch()
    {  
        // The first launch creates and starts the loop thread. Later launches, for example after
        // the subscription screen has been shown, only put the game screen back on the display.
        if(this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();            
        }
        else
        {
            this.display.setCurrent(this.game.screen);                       
        } 
    }        

	/**
	 *	Marks the application as paused.
	 */
    public void pauseApp() 
    {
        this.paused = true;          
        
        if(this.game!=null)
        {            
            SoundPlayer sp = this.game.getSoundPlayer();
            // If clip 18 was the last sound started and it began less than 23 s ago, startTime is
            // set one day (86,400,000 ms) ahead. That non-zero value marks it for replay: on
            // resume it becomes now + 2000, so the clip is selected again about 2 s later.
            if (sp.repeatCount == 18 && sp.lastTime + 23000 > System.currentTimeMillis())
                sp.startTime = System.currentTimeMillis() + 86400000;

            // The stop request is flagged before stop is called, so playback is halted while the
            // app is paused.
            sp.stopRequested = true;
            sp.stop();
        }       
    }
    
    /** called before the Midlet is terminated */
    public void destroyApp(boolean unconditional)
    {        
        // quit runs while holding GameCore.lock, so it cannot interleave with other code that
        // synchronizes on the same lock.
        synchronized(GameCore.lock)
        {        
            this.game.quit();
        }
    }
    
    /** application loop. */
    public void run()
    {
        // Any exception from the loop ends the thread; it is reported through GameCore.fatal and a
        // fatal alert.
        try
        {
            this.game.start();                 
        
	        while (true)
	        {
				if (this.paused)
				{
					this.game.pause();                    
                    // The thread polls every 100 ms until startApp sets resumed.
                    while (!this.resumed)
                    {
                        Thread.sleep(100);
                    }
                    System.gc();
                    
                    this.game.resume();
                    
                    SoundPlayer sp = this.game.getSoundPlayer();
                    // A pending replay time set at pause, such as the one-day marker, is
                    // rescheduled to 2 s after the resume.
                    if (sp.startTime != 0)
                        sp.startTime = System.currentTimeMillis() + 2000;
                    Thread.sleep(100);
                    
				    // Both flags are cleared only after the resume is complete, and continue skips
				    // input for this pass.
				    this.paused = false;
			        this.resumed = false;
                    continue;
				}

                //take the pending key, if there was one
                int keycode = this.game.screen.lastKey;
                // Clearing the key as soon as it is read means each key is handled once, on one
                // pass.
                this.game.screen.lastKey = 0;

                if (keycode != 0)
                {
                    GameCanvas screen = this.game.screen;
                    // Keys that arrive before the screen is ready are dropped; they are neither
                    // pressed nor released.
                    if (screen.ready)
                    {
                        // The raw key code is normalized before it is mapped to a game action.
                        int mapped = GameCanvas.normalizeKey(keycode);
                        try
                        {
                            screen.game.queuePress(screen.getGameAction(mapped));
                        }
                        catch (Exception e)
                        {
                            GameCore.fatal(e.toString());
                        }
                    }
                }

                this.game.processEvents();
                // running is set before the repaint, and the loop below spins in 5 ms steps until
                // it is set false again, which ties each pass to one drawn frame.
                this.game.running = true;             
                this.game.screen.repaint();
                this.game.screen.serviceRepaints();

                while (this.game.running)
                {
                    Thread.sleep(5);
                }
                
                SoundPlayer sp = this.game.getSoundPlayer();
                // When the scheduled replay time has passed, clip 18 is selected for playback.
                if (sp.startTime != 0 && sp.startTime < System.currentTimeMillis())
                {
                    sp.select(18);
                }
                sp.stop();
                
                //start the requested sound, if any
                int sound = sp.currentIndex;
                // The requested index is consumed here; -1 means nothing was requested, and only
                // indexes 0 to 20 are played.
                sp.currentIndex = -1;
                if (sound >= 0 && sound <= 20)
                {
                    sp.stopRequested = true;
                    sp.stop();
                    // An index whose clip is null is consumed without any effect, and the replay
                    // bookkeeping stays unchanged.
                    if (sp.clips[sound] != null)
                    {
                        try
                        {
                            // The clip is played as MIDI straight from its byte array, with short
                            // sleeps between create, prefetch and start; a failure at any of these
                            // steps is swallowed.
                            sp.player = Manager.createPlayer(new ByteArrayInputStream(sp.clips[sound]), "audio/midi");
                            Thread.sleep(10);
                            sp.player.prefetch();
                            Thread.sleep(10);
                            sp.player.start();
                            Thread.sleep(10);
                        }
                        catch (Throwable e)
                        {
                        }
                        // These fields are recorded even if the player failed to start, and any
                        // pending replay is cancelled.
                        sp.repeatCount = sound;
                        sp.lastTime = System.currentTimeMillis();
                        sp.startTime = 0;
                    }
                }
                                                                            
                //process key release
                if (keycode != 0)
                {
                    GameCanvas screen = this.game.screen;
                    int mapped = GameCanvas.normalizeKey(keycode);
                    if (screen.ready)
                    {
                        try
                        {
                            screen.game.queueRelease(screen.getGameAction(mapped));
                        }
                        catch (Exception e)
                        {
                            GameCore.fatal(e.toString());
                        }
                    }
                }
                
                // A fixed 25 ms sleep paces each pass after the frame has been drawn.
                Thread.sleep(25);
                
		        // quitting is checked only at the end of a full pass, so a pass that has already
		        // started always finishes.
		        if (this.game.quitting)
		        	return;
            }
        }
         catch(Exception e)
        {
            e.printStackTrace();
            GameCore.fatal(e.toString());
            this.game.showFatalAlert();
        }
    }    
}
