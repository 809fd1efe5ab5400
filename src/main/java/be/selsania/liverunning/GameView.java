package be.selsania.liverunning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//GameView: handels all graphic operations
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	GameThread _gthread; //draw the graphicas on other thread
	private boolean fin = false; //if the race is finished

	String speedtext = "--"; //speed
	private String finishtext;
	boolean start = false;
	private boolean ok = false;
	//position for player(p) computer(c)
	float p[] = new float[3];  	
	float c1[] = new float[3];
	float c2[] = new float[3];
	float c3[] = new float[3];
	private float speed = 0; //speed

	public GameView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap _bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg); //backgound
		Paint lpaint = new Paint(); //white for lanes
		lpaint.setColor(Color.WHITE);
		lpaint.setStrokeWidth(3);
		Paint tpaint = new Paint(); //Color for text
		tpaint.setColor(Color.BLACK);
		tpaint.setTextSize(35);
		Paint ppaint = new Paint(); //color for player
		ppaint.setColor(Color.BLUE);

		//Draw all graphics
		
		canvas.drawBitmap(_bg, 0, 0, null);
		canvas.drawLine(getWidth() / 4, 0, getWidth() / 4, getHeight(), lpaint); //lines for the lanes
		canvas.drawLine(getWidth() * 2 / 4, 0, getWidth() * 2 / 4, getHeight(),
				lpaint);
		canvas.drawLine(getWidth() * 3 / 4, 0, getWidth() * 3 / 4, getHeight(),
				lpaint);

		canvas.drawLine(0, 50, getWidth(), 50, lpaint); //line for finish

		canvas.drawCircle(p[0], p[1], 10, ppaint); //draw cars
		canvas.drawCircle(c1[0], c1[1], 10, tpaint);
		canvas.drawCircle(c2[0], c2[1], 10, tpaint);
		canvas.drawCircle(c3[0], c3[1], 10, tpaint);

		canvas.drawText(speedtext, getWidth() - 150, 30, tpaint); 
		// The gps prompt wins over the start prompt; ok only turns true after the first fix.
		if (!ok){ //look for gps
			canvas.drawText("wait for gps", (getWidth() / 4),
					(getHeight() / 2), tpaint);
		}
		else if (!start){ //wait for the user to start
			canvas.drawText("tap to start", (getWidth() / 4),
					(getHeight() / 2), tpaint);
		}
		if (fin) { //text when race is finished
			canvas.drawText(finishtext, (getWidth() / 6), (getHeight() / 2),
					tpaint);
		}
	}

	//set speed: only used for gps
	void settext(String text, float speed) {
		speedtext = text;
		this.speed = speed;
		ok = true;
	}
	
	//on a tab
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps before the first fix are ignored so a race never starts without a speed,
		// and taps after the finish so the race and its winner stay as they are.
		if (ok && !fin) {
			start = true;
			_gthread.gamestart(true);
		}
		return true;
	}

	//Move the cars according to the speed
	//		This is the important point!
	//		You have to optimize this to your needs.
	//Then there is a random speed for each computer!
	public void race() {
		// Pixels per metre: the track from start to the finish line at y=50 is taken as 500 m.
		// With height 1070, 1000 px over 500 gives 2 px per metre.
		float ppm = (getHeight() - 70) / 500.0f;
		
		p[1] -= speed*ppm;
		// Each computer moves 2 to 3 plus its own fixed bonus from c1[2], so between 2 and 4
		// metres per step.
		c1[1] -= (2 + Math.random() + c1[2]) * ppm;
		c2[1] -= (2 + Math.random() + c2[2]) * ppm;
		c3[1] -= (2 + Math.random() + c3[2]) * ppm;

		// Every car is checked in turn, so if two cross in the same step the later check sets the
		// finishtext.
		if (p[1] <= 50) {
			_gthread.gamestart(false);
			fin = true;
			finishtext = "Player 1 has won!";
		}
		if (c1[1] <= 50) {
			_gthread.gamestart(false);
			fin = true;
			finishtext = "comp 1 has won!";
		}
		if (c2[1] <= 50) {
			_gthread.gamestart(false);
			fin = true;
			finishtext = "comp 2 has won!";
		}
		if (c3[1] <= 50) {
			_gthread.gamestart(false);
			fin = true;
			finishtext = "comp 3 has won!";
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	//set starting position
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setKeepScreenOn(true);
		// Each car sits in the middle of one of the four lanes, a quarter width apart, 20 px above
		// the bottom.
		p[0] = getWidth() / 8;
		p[1] = getHeight() - 20;
		c1[0] = p[0] + getWidth() / 4;
		c1[1] = getHeight() - 20;
		c1[2] = (float) Math.random();
		c2[0] = c1[0] + getWidth() / 4;
		c2[1] = getHeight() - 20;
		c2[2] = (float) Math.random();
		c3[0] = c2[0] + getWidth() / 4;
		c3[1] = getHeight() - 20;
		c3[2] = (float) Math.random();
		
		// The thread is created here because the surface must exist before it can draw.
		_gthread = new GameThread(getHolder(), this);
		_gthread.setRunning(true);
		_gthread.start();

	}

	//end surface
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		boolean retry = true;
        _gthread.setRunning(false);
        // Keep waiting for the thread to end, even when interrupted, so it never draws on a
        // destroyed surface.
        while (retry) {
            try {
                _gthread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
	}

}
