package be.selsania.liverunning;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

//GameThread: draws the GameView and steps the race once a second
public class GameThread extends Thread {
	private SurfaceHolder _holder;
	private GameView _view;
	private volatile boolean running = false; //draw while true
	private volatile boolean started = false; //race while true
	private long laststep = 0; //time of the last race step

	public GameThread(SurfaceHolder holder, GameView view) {
		_holder = holder;
		_view = view;
	}

	void setRunning(boolean run) {
		running = run;
	}

	void gamestart(boolean start) {
		started = start;
	}

	@Override
	public void run() {
		// The flags are volatile because setRunning and gamestart are called from other threads,
		// and this loop must see the change to stop or start racing.
		while (running) {
			// race speed is in metres per second, so the race takes one step a second
			long now = System.currentTimeMillis();
			// laststep starts at 0, so the first step comes as soon as the race starts, not a
			// second later.
			if (started && now - laststep >= 1000) {
				laststep = now;
				_view.race();
			}
			Canvas c = _holder.lockCanvas();
			if (c != null) { //null while there is no surface
				try {
					_view.onDraw(c);
				} finally {
					// Posting in finally releases the surface lock even when onDraw throws; a held
					// lock would make later lockCanvas calls fail.
					_holder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
