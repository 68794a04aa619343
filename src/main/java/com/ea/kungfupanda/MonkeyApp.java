package com.ea.kungfupanda;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MonkeyGameCanvas;

public class MonkeyApp extends MIDlet
{
	protected void startApp()
	{
		// a second startApp is a resume: the canvas' showNotify restarts the timer
		if (MonkeyGameCanvas.getInstance() != null)
			return;
		MonkeyGameCanvas.initialize(this);
		MonkeyGameCanvas gc = MonkeyGameCanvas.getInstance();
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
