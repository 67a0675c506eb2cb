/*
 * Runs the game as a MIDlet: startApp creates the race canvas, shows it full screen and opens its
 * start scene, and destroyApp stops the game before telling the host the MIDlet is done.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceCanvas;

public final class MonkeyApp extends MIDlet
{
	public static MonkeyApp instance;
	public boolean debugMode = false;

	public MonkeyApp()
	{
		instance = this;
	}

	protected final void startApp()
	{
		RaceCanvas.create( this );
		RaceCanvas canvas = RaceCanvas.getInstance();
		canvas.setFullScreenMode( true );
		Display.getDisplay( this ).setCurrent( canvas );
		canvas.showStartScene();
	}

	protected final void pauseApp()
	{
	}

	public final void destroyApp( boolean unconditional )
	{
		RaceCanvas.getInstance().stopGame();
		notifyDestroyed();
	}

	public final void stopSound()
	{
		RaceCanvas.getInstance().sound.stopAll();
	}
}
