package com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The MIDlet: creates the one MainCanvas and holds the version and the connection type that
 * MainCanvas, ServerConnectionThread and GatewayConnection share.
 */
public class Main extends MIDlet
{
	/** "major.minor"; sendLogin sends it as major * 100 + minor. */
	public static String version = "1.0";

	public static final int connectionHttp = 0;
	public static final int connectionTcp = 1;
	/** HTTP or TCP; -1 until a type is chosen on screen 42. */
	public static int connectionType = -1;

	private MainCanvas canvas;

	//function: startApp - called again after a pause, so the canvas is created once
	protected void startApp()
	{
		if (canvas == null)
		{
			connectionType = MainCanvas.loadConnectionType();
			canvas = new MainCanvas(this);
		}
		canvas.display.setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	//function: exitApp - ends the MIDlet
	public void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
