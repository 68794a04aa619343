package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

// The game loop: scheduled by MonkeyGameCanvas.startTimer every 15 ms.
final class GameTickTask extends TimerTask
{
	GameTickTask(MonkeyGameCanvas canvas)
	{
		gc = canvas;
		lastTime = System.currentTimeMillis();
	}

	public final void run()
	{
		// nothing runs while paused, away on a platform request or behind another screen
		if (!MonkeyGameCanvas.isScreenActive(gc) || MonkeyGameCanvas.isResumeRequestedFor(gc)
				|| Display.getDisplay(MonkeyGameCanvas.getApp(gc)).getCurrent() != gc)
			return;
		// one frame at a time: paint() clears the flag once it has drawn
		if (MonkeyGameCanvas.isRepaintPending(gc))
			return;
		// lastTime only moves here. After skipped runs (inactive, another screen, frame pending)
		// the next dt holds the whole gap.
		long now = System.currentTimeMillis();
		gc.tick((int)(now - lastTime));
		lastTime = now;
		MonkeyGameCanvas.markRepaintPending(gc);
		gc.repaint();
	}

	private final MonkeyGameCanvas gc;
	private long lastTime;
}
