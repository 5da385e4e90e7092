/*
 * Decides whether the game may start, based on a subscription check. checkSubscription loads
 * property overrides and the saved state once, then by state starts a background HTTP check,
 * launches the game or shows the last message again. run asks the server. A '1' saves a new expiry
 * and launches. Any other answer launches only within the first-run grace period, and otherwise
 * shows the unsubscribed message. Network or HTTP failures still launch while retries remain. All
 * state is static and shared by the single screen instance, the worker thread and the command
 * handler, and it is kept in one RMS record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subscription check screen. The subscription state is kept in RMS.
 * Sequence of format for the record store is:
 * -expiry time: long
 * -current state: int
 * -grace period start time. long
 * -number of retries left
 *
 */
public final class SubscriptionScreen extends Canvas implements Runnable,CommandListener
{
	private static MIDlet midlet;
	private static RecordStore record=null;
	private static FGApp game;
	/**
	 * Built from MIDlet-Name; the bare prefix means the name could not be read, and in that case
	 * nothing is loaded from RMS.
	 */
	private static String storeName="";
	private static String message="";
	private static Displayable currentScreen;
	private static final String propertyPrefix="Subscription_";
	private static final Command exitCommand = new Command("Exit", Command.SCREEN, 1);
	private static final Command yesCommand = new Command("Yes",Command.SCREEN, 2);
	private static final Command noCommand = new Command("No",Command.SCREEN, 1);
	private static final Command backCommand = new Command("Back",Command.SCREEN, 1);
	/**
	 * -1 means the grace period has not started; the first check sets it to the current time and
	 * saves it.
	 */
	private static long graceTimeStart=-1;
	private static int state=0;
	private static final int IDLE=0;
	private static final int CHECKING=1;
	private static final int SUBSCRIBED=3;
	private static final int UNSUBSCRIBED=6;
	private static final int CONFIRM_NO=4;
	private static final int CONFIRM_CANCEL=7;
	private static SubscriptionScreen instance;
	private static int choice=-1;
	/**
	 * The number of failed server checks still allowed to launch the game; each such failure uses
	 * one, and a confirmed subscription restores it to 5.
	 */
	private static int retriesLeft=5;
	private static long timeToAdd=1000*60*60*24;//1 day
	/**
	 * -1 means no successful check has been recorded; grace time applies only while it stays -1.
	 */
	private static long expiryTime=-1;
	/**
	 * These names line up index by index with messages, and the JAD property "Subscription_" +
	 * name overrides the default at that index. Index 5 is the server URL, 6 the grace time in ms
	 * and 7 the time to add in ms.
	 */
	private static final String[] propertyNames={"CancelConfirm","Error","CancellationURL","Enable","UnsubMsg","ServerUrl","GRACETIME","TimeToAdd"};
	private static String[] messages={"Are you sure? Make sure browser window opens \"My Accounts\" or call customer care.","Unable to connect.  Please try again later.","http://billing.example/0/0au1","1","You are no longer subscribed.",
		"http://billing.example/prodmgr2/subscription",
		Long.toString(1000*60*60*12),Long.toString(1000*60*60*24)};

	/**
	 *
	 * Check subscription state and act based on it. If necessary pass the flow to the current screen. Should be called from midlet's startApp.
	 *
	 * @param midlet source of the application properties
	 * @param capsa - application to launch when the subscription is valid
	 */
	public static void checkSubscription(MIDlet midlet,FGApp capsa)
	{
		// Settings and saved state are loaded once per run; later calls go straight to the state
		// dispatch.
		if(SubscriptionScreen.midlet==null)
		{
			SubscriptionScreen.midlet=midlet;
			String value;
			for(int i=0;i<SubscriptionScreen.propertyNames.length;i++)
			{
				value=SubscriptionScreen.midlet.getAppProperty(SubscriptionScreen.propertyPrefix+SubscriptionScreen.propertyNames[i]);
				if(null!=value)
				{
					SubscriptionScreen.messages[i]=value;
				}
			}
			SubscriptionScreen.timeToAdd=Long.parseLong(SubscriptionScreen.messages[7]);
			SubscriptionScreen.game=capsa;
			SubscriptionScreen.storeName=buildStoreName();
			//set the graceTimeStart
			if(!"subs_".equals(SubscriptionScreen.storeName))
			{
				try
				{
					SubscriptionScreen.record=RecordStore.openRecordStore(SubscriptionScreen.storeName, true);
					// An empty store is closed with the default fields kept; saveState creates the
					// record later.
					if(0==SubscriptionScreen.record.getNumRecords())
					{
						SubscriptionScreen.record.closeRecordStore();
					}
					else
					{
						try
						{
							// Record 1 is the only one saveState writes. If reading stops partway,
							// the fields read before the error keep their new values.
							byte[] data=SubscriptionScreen.record.getRecord(1);//there could be only one
							DataInputStream dataIn=new DataInputStream(new ByteArrayInputStream(data));
							SubscriptionScreen.expiryTime=dataIn.readLong();
							SubscriptionScreen.state=dataIn.readInt();
							SubscriptionScreen.graceTimeStart=dataIn.readLong();
							SubscriptionScreen.retriesLeft=dataIn.readInt();
						}
						catch(Exception e)
						{
							//always enable - no state is set
						}
						SubscriptionScreen.record.closeRecordStore();
					}
				}
				catch(RecordStoreFullException e)
				{
					//always enable - no state is set
				}
				catch(RecordStoreNotFoundException e)
				{
					//always enable - no state is set
				}
				catch(IllegalArgumentException e)
				{
					//always enable - no state is set
				}
				catch(RecordStoreException e)
				{
					//always enable - no state is set
				}
			}

			if(useRms())
			{
				// An expired or missing expiry resets the state to IDLE, so a new server check
				// runs. With RMS disabled the state is always IDLE.
				if(SubscriptionScreen.expiryTime<=System.currentTimeMillis()||-1==SubscriptionScreen.expiryTime)
				{
					SubscriptionScreen.state=SubscriptionScreen.IDLE;
				}
			}
			else
			{
				state=SubscriptionScreen.IDLE;
			}
		}
		// The grace period starts on the first run and is saved right away, so restarting the app
		// does not restart it.
		if(SubscriptionScreen.graceTimeStart==-1)
		{
			SubscriptionScreen.graceTimeStart=System.currentTimeMillis();
			saveState(SubscriptionScreen.expiryTime,SubscriptionScreen.state,graceTimeStart,SubscriptionScreen.retriesLeft);
		}
		// Unless the Enable property is exactly "1", the game is marked subscribed and launched
		// with no check.
		if(SubscriptionScreen.isEnabled())
		{
			switch(SubscriptionScreen.state)
			{
			case IDLE:
				// IDLE starts one check: the screen carries only Exit, and run executes on a new
				// thread.
				SubscriptionScreen.state=SubscriptionScreen.CHECKING;
				SubscriptionScreen.instance=new SubscriptionScreen();
				SubscriptionScreen.instance.addCommand(SubscriptionScreen.exitCommand);
				SubscriptionScreen.instance.setCommandListener(SubscriptionScreen.instance);
				(new Thread(SubscriptionScreen.instance)).start();
				break;
			// CONFIRM_NO is treated the same as a valid subscription. Any state without a case
			// here, such as CHECKING, does nothing.
			case SUBSCRIBED:
			case CONFIRM_NO:
				SubscriptionScreen.game.launch();
				break;
			case UNSUBSCRIBED:
			case CONFIRM_CANCEL:
				// These states show again the message screen that was last displayed.
				Display.getDisplay(SubscriptionScreen.midlet).setCurrent(SubscriptionScreen.currentScreen);
				break;
			}
		}
		else
		{
			SubscriptionScreen.state=SubscriptionScreen.SUBSCRIBED;
			SubscriptionScreen.game.launch();
		}
	}
	/**
	 * Shows the given message on this screen.
	 */
	private void showMessage(String message)
	{
		SubscriptionScreen.message=message;
		// The screen is recorded as current so that a later checkSubscription in an unsubscribed
		// or cancel state can show it again.
		SubscriptionScreen.currentScreen=this;
		Display.getDisplay(SubscriptionScreen.midlet).setCurrent(this);
		this.repaint();
		this.serviceRepaints();
	}
	protected final void paint(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		int line=0;
		String message=SubscriptionScreen.message;
		// Each pass either strips one leading space or draws one wrapped line, until the text is
		// used up.
		while (message.length() > 0)
		{
			if(message.startsWith(" "))
			{
				message = message.substring(1);
			}
			else
			{
				final int maxWidth = getWidth();
				int width = 0;
				int lastSpace = 0;
				int length = 0;
				boolean addx = false;
				// Counts how many characters fit the screen width and remembers the last space
				// among them. addx is set when the whole remaining text fits.
				for (int i = 0; i < message.length(); i++)
				{
					final char c = message.charAt(i);
					final int cw = g.getFont().charWidth(c);
					if (width + cw > maxWidth)
					{
						break;
					}
					width += cw;
					if (message.charAt(i) == ' ')
					{
						lastSpace = i;
					}
					length++;
					if (i == message.length() - 1)
					{
						addx = true;
					}
				}
				// A line that does not fit is cut at its last space. For example, if only "Unable
				// to co" fits, the space at index 9 gives "Unable to", and the leading space of
				// the rest is stripped on the next pass. With no space, the line breaks mid-word
				// at the width.
				if (lastSpace > 0 && addx==false)
				{
					length = lastSpace;
				}			
				// Lines are spaced by the font height plus one pixel, starting at the top.
				final int hh = g.getFont().getHeight() + 1;
				int y = hh * line;
				g.drawSubstring(message, 0, length, 0, y, Graphics.TOP | Graphics.LEFT);
				if (length >= message.length() - 1)
				{
					message = "";
				}
				else
				{
					message = message.substring(length);
				}
				line++;
			}
		}
	}


	/**
	 * Returns <code>true</code> if the property "Subscription_Enable" is "1",
	 * <code>false</code> otherwise
	 * @return <code>true</code> if the property "Subscription_Enable" is "1",
	 * <code>false</code> otherwise
	 */
	public static boolean isEnabled()
	{
		// Reads the property directly instead of using messages, and only the exact string "1"
		// counts; a missing property gives false.
		String enabled = midlet.getAppProperty(SubscriptionScreen.propertyPrefix+"Enable");
		try
		{
			if("1".equals(enabled))
			{
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Checks status of subscription, performs the events depending on the response
	 */
	public final void run()
	{
		InputStream iStrm=null;
		HttpConnection conn=null;
		//shows waiting message
		Form waiting=new Form("Validating License");
		Display.getDisplay(SubscriptionScreen.midlet).setCurrent(waiting);
		try
		{
			// The query carries the sellable entity id and the device id from the application
			// properties.
			String url=SubscriptionScreen.messages[5]+"?sellId="+SubscriptionScreen.midlet.getAppProperty("Subscription_SellableEntityId")+
			"&subNo="+SubscriptionScreen.midlet.getAppProperty("CarrierDeviceId");
			conn= (HttpConnection)Connector.open(url);
			iStrm=conn.openInputStream();

			// Responses 200 and 100 are accepted; any other code is thrown so that it takes the
			// same retry path as a network error.
			if(conn.getResponseCode()==HttpConnection.HTTP_OK||conn.getResponseCode()==100)// - 200 or 100
			{
				
				// Only the first byte of the body is read, and only the character '1' means
				// subscribed.
				char subbed=(char)iStrm.read();
				if(subbed=='1')
				{
					SubscriptionScreen.state=SubscriptionScreen.SUBSCRIBED;
					SubscriptionScreen.retriesLeft=5;
					// The saved expiry is now plus timeToAdd. With the default of one day, the
					// first start after 24 hours finds it expired and checks again.
					SubscriptionScreen.saveState(System.currentTimeMillis()+SubscriptionScreen.timeToAdd,SubscriptionScreen.state,SubscriptionScreen.graceTimeStart,SubscriptionScreen.retriesLeft);
					game.launch();
				}
				else
				{
					long currentTime=System.currentTimeMillis();
					// Grace applies only while no expiry was ever saved and less than messages[6]
					// ms have passed since the grace start. For example, with the 12-hour default,
					// a first run 13 hours earlier is outside it. This grace result is not saved.
					boolean graceTimeGoing=(currentTime-SubscriptionScreen.graceTimeStart)<=Long.parseLong(SubscriptionScreen.messages[6])&& SubscriptionScreen.expiryTime==-1;
					if(graceTimeGoing)
					{
						System.out.println("in grace time ");
						SubscriptionScreen.state=SubscriptionScreen.SUBSCRIBED;
						SubscriptionScreen.game.launch();
					}
					else
					{
						//grace time is over, show unsubscribed message
						System.out.println("outside grace time show unsubscribe");
						SubscriptionScreen.state=SubscriptionScreen.UNSUBSCRIBED;
						showMessage(SubscriptionScreen.messages[4]);
					}
				}
			}
			else
			{
				throw new Exception();
			}
		}
		catch(Exception e)
		{
			// Each failure uses one retry and still launches. Starting from 5, five failed checks
			// launch the game and the sixth shows the error message.
			if(SubscriptionScreen.retriesLeft>0)
			{
				SubscriptionScreen.state=SubscriptionScreen.SUBSCRIBED;
				saveState(SubscriptionScreen.expiryTime,SubscriptionScreen.state,SubscriptionScreen.graceTimeStart,--SubscriptionScreen.retriesLeft);
				game.launch();
			}
			else
			{
				showMessage(SubscriptionScreen.messages[1]);
			}
		}
		finally
		{
                    // Each close is wrapped separately, so a null or failing stream still lets the
                    // connection close.
                    try{iStrm.close();}catch(Exception e){}
                    try{conn.close();}catch(Exception e){}
		}
	}

	/**
	 * Handles user actions
	 */
	public final void commandAction(Command cmd, Displayable d)
	{
		if(cmd==exitCommand)
		{
			SubscriptionScreen.game.notifyDestroyed();
		}
		else if(cmd==SubscriptionScreen.noCommand||cmd==SubscriptionScreen.backCommand)
		{
			// No and Back remove all confirmation commands and send play back to the game with a
			// subscribed-type state.
			SubscriptionScreen.instance.removeCommand(SubscriptionScreen.backCommand);
			SubscriptionScreen.instance.removeCommand(SubscriptionScreen.noCommand);
			SubscriptionScreen.instance.removeCommand(SubscriptionScreen.yesCommand);
			state=choice==0?SubscriptionScreen.SUBSCRIBED:SubscriptionScreen.CONFIRM_NO;
			game.launch();
		}
		else if(cmd==SubscriptionScreen.yesCommand)
		{
			SubscriptionScreen.instance.removeCommand(SubscriptionScreen.yesCommand);
			SubscriptionScreen.instance.removeCommand(SubscriptionScreen.noCommand);

			try
			{
				// Opens the cancellation URL through the platform; if that succeeds, the app ends.
				SubscriptionScreen.midlet.platformRequest(SubscriptionScreen.messages[2]);
				SubscriptionScreen.game.notifyDestroyed();
			}
			catch(ConnectionNotFoundException e)
			{
				showErrorWithLink("We are unable to open browser.\n Please visit the following link to cancel subscription.");
			}
			catch(SecurityException e)
			{
				showErrorWithLink("The application is not signed.");
			}
			catch(Exception e)
			{
				showErrorWithLink("Some unknown error occured while launching browser.");
			}
			// The state becomes CONFIRM_CANCEL after either outcome, so the next startApp shows
			// the last message screen again.
			SubscriptionScreen.state=SubscriptionScreen.CONFIRM_CANCEL;
		}
	}
	/**
	 * Shows message with a link and adds back command
	 */
	private void showErrorWithLink(String message)
	{
		// Back is added so the user can return to the game after seeing the link.
		SubscriptionScreen.instance.addCommand(SubscriptionScreen.backCommand);
		showMessage(message+"\n "+SubscriptionScreen.messages[2]);
	}

	private static boolean useRms()
	{
		try
		{
			String useRms=midlet.getAppProperty(SubscriptionScreen.propertyPrefix+"USE_RMS");
			if(null==useRms)
			{
				// Only a value of "no", ignoring case and surrounding spaces, turns RMS off; a
				// missing value or an error keeps it on.
				return true;
			}
			if("no".equals(useRms.trim().toLowerCase()))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			return true;
		}
	}
	private static void saveState(long expiryTime,int state,long graceTimeStart,int retries)
	{
		try
		{
			SubscriptionScreen.record=RecordStore.openRecordStore(SubscriptionScreen.storeName, true);
			ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
			DataOutputStream dataOut=new DataOutputStream(byteOut);
			// The record is 24 bytes: expiry long, state int, grace-start long and retries int, in
			// the order checkSubscription reads them.
			dataOut.writeLong(expiryTime);
			dataOut.writeInt(state);
			dataOut.writeLong(graceTimeStart);
			dataOut.writeInt(retries);
			byte[] data=byteOut.toByteArray();
			// The first save adds the record, and later saves overwrite record 1.
			if(0==record.getNumRecords())
			{
				SubscriptionScreen.record.addRecord(data, 0, data.length);
			}
			else
			{
				SubscriptionScreen.record.setRecord(1, data, 0, data.length);
			}
			SubscriptionScreen.record.closeRecordStore();
		}
		catch(IOException e)
		{
			//ignore and keep going, state will not be saved
		}
		catch(RecordStoreFullException e)
		{
			//ignore and keep going
		}
		catch(RecordStoreNotFoundException e)
		{
			//ignore and keep going
		}
		catch(IllegalArgumentException e)
		{
			//ignore and keep going
		}
		catch(RecordStoreException e)
		{
			//ignore and keep going
		}
	}
	private static String buildStoreName()
	{
		String storeName="subs_";
		try
		{							
			// The name part is lowercased and cut to 25 characters, so the store name is at most
			// 30 characters, within MIDP's 32-character limit.
			if(midlet.getAppProperty("MIDlet-Name").trim().length()>25)
			{								
				storeName+=midlet.getAppProperty("MIDlet-Name").trim().toLowerCase().substring(0,25);								
			}
			else
			{
				storeName+=midlet.getAppProperty("MIDlet-Name").trim().toLowerCase();
			}
		}
		catch(Exception e)
		{
			//fall back to the bare prefix
		}
		// If MIDlet-Name is missing, the exception is caught and only the bare prefix is returned.
		return storeName;
	}

	/** Shows the subscription cancellation confirmation */
	public static void showCancelConfirm()
	{
		// Reuses the screen created by a check when there is one, so the command listener and
		// message state carry over.
		if(SubscriptionScreen.instance==null)
		{
			SubscriptionScreen.instance=new SubscriptionScreen();
		}
		SubscriptionScreen temp=SubscriptionScreen.instance;
		
		// Exit is swapped for Yes and No while the confirmation text is shown.
		SubscriptionScreen.instance.removeCommand(SubscriptionScreen.exitCommand);
		SubscriptionScreen.instance.addCommand(SubscriptionScreen.yesCommand);
		SubscriptionScreen.instance.addCommand(SubscriptionScreen.noCommand);

		temp.showMessage(SubscriptionScreen.messages[0]);

		SubscriptionScreen.instance.setCommandListener(SubscriptionScreen.instance);
		SubscriptionScreen.state=SubscriptionScreen.CONFIRM_CANCEL;				
	}
}
