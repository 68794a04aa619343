/*
 * MIDlet lifecycle that drives the game canvas singleton: the first start creates it, shows it
 * full screen, loads saved data and starts its timer. Later starts resume only when requested, and
 * pause and destroy forward to it.
 */
package com.ea.kungfupanda;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MonkeyGameCanvas;

public class MonkeyApp extends MIDlet
{
	protected void startApp()
	{
		MonkeyGameCanvas gc = MonkeyGameCanvas.getInstance();
		// a second startApp is a resume after pauseApp (as showNotify does it)
		if (gc != null)
		{
			if (gc.isResumeRequested())
			{
				gc.resumeGame();
				gc.startTimer();
			}
			return;
		}
		// Reached only on the first start, when getInstance returned null.
		MonkeyGameCanvas.initialize(this);
		gc = MonkeyGameCanvas.getInstance();
		gc.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(gc);
		gc.loadSavedData();
		gc.startTimer();
	}

	protected void pauseApp()
	{
		MonkeyGameCanvas.getInstance().pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		MonkeyGameCanvas.getInstance().destroyGame();
	}
}
