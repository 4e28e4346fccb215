/*
 * Unit tests for SimpleSurfaceView's touch handling, per-frame movement, bounce and size limits.
 * It uses the view laid out by MainActivity, given a 480 x 800 surface in setUp. Throws and stops
 * are read from the static ball fields through MainActivityTest.ball.
 */
package mie_u.mach.robot.bound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ball view as MainActivity lays it out, on a 480 x 800 surface at density 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleSurfaceViewTest {
  private SimpleSurfaceView view;

  @Before public void setUp() {
    view = MainActivityTest.view(MainActivityTest.activity());
    // Only surfaceChanged is called, which is enough to set the screen size used by the size
    // limits and walls.
    view.surfaceChanged(view.getHolder(), 0, 480, 800);
  }

  /** A drag from the ball throws it; released in place, or cancelled, it stops. */
  @Test public void fling() {
    touch(MotionEvent.ACTION_DOWN, 30, 30);
    // A drag of (+100, -20) from the ball gives a velocity of (50, -10), half the drag.
    touch(MotionEvent.ACTION_UP, 130, 10);
    assertEquals(50f, (float) MainActivityTest.ball("vx"), 0);
    assertEquals(-10f, (float) MainActivityTest.ball("vy"), 0);
    assertTrue(isMoving());
    touch(MotionEvent.ACTION_DOWN, 30, 30);
    touch(MotionEvent.ACTION_UP, 30, 30);
    assertFalse(isMoving());
    // resume sets the ball moving again so that the cancel below has something to stop.
    view.resume();
    touch(MotionEvent.ACTION_DOWN, 30, 30);
    touch(MotionEvent.ACTION_CANCEL, 130, 30);
    assertFalse(isMoving());
  }

  /** A touch counts within the ball's square; a drag of under 0.63 px stops the ball. */
  @Test public void touchRules() {
    // Pausing first means isMoving can only become true through the touches that follow.
    view.pause();
    // x = 61 lies just outside the square from 0 to 60 around the ball, so this press starts no
    // drag.
    touch(MotionEvent.ACTION_DOWN, 61, 30); // the ball is at 30, 30 with radius 30
    touch(MotionEvent.ACTION_UP, 161, 30);
    assertFalse(isMoving());
    // The corner (60, 60) still counts as inside the square, and a 1 px drag is enough to throw
    // the ball.
    touch(MotionEvent.ACTION_DOWN, 60, 60);
    touch(MotionEvent.ACTION_UP, 61, 60);
    assertTrue(isMoving());
    touch(MotionEvent.ACTION_DOWN, 60, 60);
    touch(MotionEvent.ACTION_UP, 60.5f, 60);
    assertFalse(isMoving());
  }

  /** A bounce sets the ball on the wall at 0.9 of its speed; other frames step with acceleration. */
  @Test public void bounce() {
    view.setGravityId(2);
    // Each array holds position, velocity and acceleration along one axis, and movePos returns
    // true when the ball hits a wall between 30 and 450. Here 445 + 10 passes 450, so the ball is
    // set on 450 and its velocity becomes -10 × 0.9.
    float[] right = { 445, 10, 0, };
    assertTrue(view.movePos(right, 30, 450));
    assertArrayEquals(new float[] { 450, -9, 0, }, right, 1e-4f);
    float[] left = { 35, -10, 0, };
    assertTrue(view.movePos(left, 30, 450));
    assertArrayEquals(new float[] { 30, 9, 0, }, left, 1e-4f);
    float[] slow = { 450, 0.05f, 0, }; // rebounds at 0.045, under 0.1: halted
    assertTrue(view.movePos(slow, 30, 450));
    assertArrayEquals(new float[] { 450, 0, 0, }, slow, 0);
    float[] away = { 460, -5, 0, };
    // At 460 and moving -5 the ball is already past the wall but heading away from it, so it
    // simply moves to 455 with no bounce.
    assertFalse(view.movePos(away, 30, 450));
    assertArrayEquals(new float[] { 455, -5, 0, }, away, 0);
    float[] accelerating = { 100, 2, 4, }; // 4 at gravity 0.5 is 2 px per frame squared
    assertFalse(view.movePos(accelerating, 30, 450));
    // The velocity goes from 2 to 4, and the position moves by 3, which is 2 + 2/2.
    assertArrayEquals(new float[] { 103, 4, 2, }, accelerating, 0);
  }

  /** setSize takes any positive size before the screen is known, then at most half of it. */
  @Test public void sizeBounds() {
    view.setSize(0);
    // A size of 0 is rejected and the default 30 stays.
    assertEquals(30, view.getSize());
    view.surfaceChanged(view.getHolder(), 0, 200, 400);
    view.setSize(101);
    // On a 200 x 400 screen half of the smaller side is 100, so 101 is rejected.
    assertEquals(30, view.getSize());
    view.surfaceChanged(view.getHolder(), 0, 400, 200);
    view.setSize(101);
    // Swapping the sides keeps the same limit of 100, which is then accepted exactly.
    assertEquals(30, view.getSize());
    view.setSize(100);
    assertEquals(100, view.getSize());
    // A new view has no known screen size, so any positive size is taken, even one larger than the
    // test's screen.
    SimpleSurfaceView fresh = new SimpleSurfaceView(view.getContext());
    fresh.setSize(300);
    assertEquals(300, fresh.getSize());
  }

  private void touch(int action, float x, float y) {
    // Down time, event time and meta state are all 0, so any drag appears to take no time.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private static boolean isMoving() {
    return MainActivityTest.ball("isMoving");
  }
}
