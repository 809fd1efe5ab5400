/*
 * Runs the Game activity under Robolectric and checks what its GameView draws, how GPS fixes and
 * taps start and step the race, and how leaving the activity cleans up. open builds the activity
 * before each test, finds the view and passes it the surface callback itself, and close destroys
 * the surface after. fix pushes a location through the shadow location manager and advances the
 * main looper, and tap sends a touch. drawn records onDraw's calls as strings, so tests compare
 * plain lists. Some tests wait for the real GameThread in wall-clock time, while others call race
 * directly.
 */
package be.selsania.liverunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLocationManager.RoboLocationRequest;
import org.robolectric.shadows.ShadowToast;

//Runs the launcher activity Game as the host would; the test does the host's part for the surface
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	ActivityController<Game> controller;
	Game game;
	GameView view;
	ShadowLocationManager gps;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		// Taking the first child of the content frame assumes the GameView is Game's only content
		// view.
		view = (GameView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		gps = shadowOf(game.mlocManager);
		view.surfaceCreated(view.getHolder()); //Robolectric never creates the surface
	}

	@After
	public void close() {
		view.surfaceDestroyed(view.getHolder());
	}

	void fix(float speed) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setSpeed(speed);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); //fixes come 100 ms apart
	}

	void tap() {
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	//what onDraw draws, in order
	List<String> drawn() {
		List<String> calls = new ArrayList<>();
		// Only these four methods are overridden, so any other Canvas call from onDraw is neither
		// drawn nor recorded, and positions are cut to ints.
		view.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				calls.add("bg " + b.getWidth() + "x" + b.getHeight() + " at " + (int) x + "," + (int) y);
			}
			public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
				calls.add("line " + (int) x1 + "," + (int) y1 + " " + (int) x2 + "," + (int) y2);
			}
			public void drawCircle(float x, float y, float r, Paint p) {
				calls.add("runner " + (int) x + "," + (int) y);
			}
			public void drawText(String text, float x, float y, Paint p) {
				calls.add(text);
			}
		});
		return calls;
	}

	//the texts, after the background, four lines and four runners
	List<String> texts() {
		List<String> calls = drawn();
		// With fewer than nine drawing calls before the texts, subList throws and the test fails.
		return calls.subList(9, calls.size());
	}

	@Test
	public void startShowsTrackAndAsksGps() {
		Window window = game.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		RoboLocationRequest request = gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(100, request.getIntervalMillis());
		assertEquals(0, request.getMinUpdateDistanceMeters(), 0);
		assertEquals(newTrack(), drawn());
	}

	List<String> newTrack() {
		// For a width of 1440, the lane lines fall at 360, 720 and 1080, and the runners sit
		// mid-lane at 180, 540, 900 and 1260, 20 px above the bottom.
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		return Arrays.asList("bg 1440x3200 at 0,0",
				"line " + w / 4 + ",0 " + w / 4 + "," + h,
				"line " + w / 2 + ",0 " + w / 2 + "," + h,
				"line " + w * 3 / 4 + ",0 " + w * 3 / 4 + "," + h,
				"line 0,50 " + w + ",50",
				"runner " + w / 8 + "," + (h - 20),
				"runner " + (w / 8 + w / 4) + "," + (h - 20),
				"runner " + (w / 8 + w / 2) + "," + (h - 20),
				"runner " + (w / 8 + w * 3 / 4) + "," + (h - 20),
				"--", "wait for gps");
	}

	@Test
	public void fixShowsSpeedInKmh() {
		fix(4.5f);
		// 4.5 m/s times 3.6 is 16.2 km/h, which is drawn as 16.
		assertEquals(Arrays.asList("16km/h", "tap to start"), texts());
	}

	@Test
	public void tapStartsRaceOnlyAfterFix() {
		// This tap comes before any fix, and "tap to start" still showing proves it was ignored.
		tap();
		fix(4.5f);
		assertEquals(Arrays.asList("16km/h", "tap to start"), texts());
		tap();
		assertEquals(Arrays.asList("16km/h"), texts());
	}

	@Test
	public void threadStepsRaceOnceASecondUntilAWinner() throws Exception {
		// The runners start at height - 20 and the finish line is at 50, so 500 m spans height -
		// 70 px.
		float start = view.p[1], ppm = (view.getHeight() - 70) / 500.0f;
		fix(1);
		tap();
		long end = System.currentTimeMillis() + 3000;
		while (view.p[1] == start && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The extra 300 ms stays well short of the next step a second later, so exactly one 1 m
		// step is expected.
		Thread.sleep(300);
		assertEquals(start - ppm, view.p[1], 0.001); //one step of 1 m
		// At 600 m/s one step covers 500 m, so the player finishes in a single step while the
		// computers cover only 2 to 4 m.
		fix(600);
		end = System.currentTimeMillis() + 3000;
		while (!texts().contains("Player 1 has won!") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(Arrays.asList("2160km/h", "Player 1 has won!"), texts());
		float comp = view.c1[1];
		tap();
		// 1.2 s is longer than one step interval, so any further racing would have moved computer
		// 1.
		Thread.sleep(1200);
		assertEquals(comp, view.c1[1], 0); //the race stopped, and a tap does not go on with it
	}

	@Test
	public void computersRun2To4MetresAStepOver500Metres() {
		float ppm = (view.getHeight() - 70) / 500.0f;
		float[][] comps = {view.c1, view.c2, view.c3};
		int winner = 0;
		// At no less than 2 m a step, 260 steps reach 500 m, so someone must win within the loop.
		for (int step = 0; step < 260 && winner == 0; step++) {
			float[] before = {view.c1[1], view.c2[1], view.c3[1]};
			view.race();
			for (int i = 0; i < 3; i++) {
				float metres = (before[i] - comps[i][1]) / ppm;
				assertTrue(metres + " m", metres >= 1.999 && metres < 4.001);
				if (comps[i][1] <= 50)
					winner = i + 1;
			}
			// At no more than 4 m a step, 500 m needs at least 125 steps, so no computer can win
			// before step index 124.
			assertTrue(step >= 124 || winner == 0);
		}
		assertEquals(view.getHeight() - 20, view.p[1], 0); //no gps speed: the player stands
		assertEquals(Arrays.asList("--", "wait for gps", "comp " + winner + " has won!"), texts());
	}

	@Test
	public void newGameAfterAFinishedRaceStartsAfresh() {
		fix(600);
		view.race();
		assertEquals(Arrays.asList("2160km/h", "tap to start", "Player 1 has won!"), texts());
		// The whole activity is torn down and rebuilt, so the fresh track shows that no race state
		// carries over.
		controller.pause().stop();
		close();
		open();
		assertEquals(newTrack(), drawn());
	}

	@Test
	public void gpsSwitchShowsToastAndOpensSettings() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling the main looper delivers the provider change, which makes Game show a toast and
		// open location settings.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gps Disabled", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(game).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gps Enabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingStopsGpsAndThreadAndEnds() {
		controller.pause();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		controller.resume().pause().stop();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertTrue(game.isFinishing());
		// The thread is read before surfaceDestroyed, and isAlive is checked right after it
		// returns, so surfaceDestroyed must wait for the thread to end.
		GameThread thread = view._gthread;
		view.surfaceDestroyed(view.getHolder());
		assertFalse(thread.isAlive());
	}
}
