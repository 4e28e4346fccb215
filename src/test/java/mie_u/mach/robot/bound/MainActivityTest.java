/*
 * Robolectric tests that drive MainActivity and its SimpleSurfaceView through launch,
 * accelerometer input, the options menu, its dialogs and a restart. Each test builds a fresh
 * activity, picks menu items by calling the activity's own menu callbacks, and reads results back
 * from the view's getters or from the ball's static fields. Because the ball state is static, it
 * is read by field name rather than from a view instance. The helpers at the end are shared with
 * SimpleSurfaceViewTest.
 */
package mie_u.mach.robot.bound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity on Robolectric, which stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The start: the launcher entry opens MainActivity with its action bar, ball view
   * and accelerometer listener; the test plays the device's surface, throws the ball, and waits
   * for the ding of a bounce.
   */
  @Test public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The sensor must be added after the activity exists but before setup, so it is already there
    // when the activity registers its listener; the listener count asserted below depends on this
    // order.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
    SensorManager sensors = addAccelerometer(controller.get());
    MainActivity activity = controller.setup().get();
    assertNotNull(activity.getSupportActionBar());
    assertEquals(1, shadowOf(sensors).getListeners().size());

    SimpleSurfaceView view = view(activity);
    SurfaceHolder holder = view.getHolder();
    // The shadow never creates a real surface, so the test invokes every registered callback by
    // hand, first created and then changed to a 480 x 800 frame.
    for(SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
    }
    // The touch lands at (r, r), with r being the size scaled to pixels; for the default size of
    // 30 at density 1 that is (30, 30).
    float r = view.getSize() * app.getResources().getDisplayMetrics().density;
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r, r, 0));
    // A 100 px drag to the right released 100 ms after the press throws the ball sideways.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, r + 100, r, 0));
    SoundPool player = ReflectionHelpers.getField(view, "player");
    // The wait is polled rather than fixed: at most 100 waits of 50 ms, about 5 s, ending early
    // once the ding has played.
    for(int i = 0; i < 100 && !shadowOf(player).wasResourcePlayed(R.raw.ding); i++) {
      Thread.sleep(50);
    }
    float px = ball("px");
    boolean dinged = shadowOf(player).wasResourcePlayed(R.raw.ding);
    // The surface is torn down before the assertions, so this cleanup runs even when one of them
    // fails.
    for(SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(holder);
    }
    System.out.println("Bound started: ball at x=" + px + ", ding played: " + dinged);
    assertTrue(dinged);
    // Passes only if the ball's x has moved more than 1 px away from where it was pressed.
    assertNotEquals(r, px, 1);
  }

  /** Readings reach the view at most every 500 ms, rounded down to steps of 0.5, x negated. */
  @Test public void tilt() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    SensorManager sensors = addAccelerometer(controller.get());
    controller.setup();
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Thread.sleep(500); // MainActivity reads the real clock.
    // -3.7 negated is 3.7, which rounds down to 3.5; -0.2 rounds down to -0.5.
    shadowOf(sensors).sendSensorEventToListeners(reading(accelerometer, -3.7f, -0.2f));
    // This second reading arrives within 500 ms of the first and is dropped, which is why ax and
    // ay still hold the first reading's values.
    shadowOf(sensors).sendSensorEventToListeners(reading(accelerometer, 5f, 5f));
    assertEquals(3.5f, (float) ball("ax"), 0);
    assertEquals(-0.5f, (float) ball("ay"), 0);
  }

  /** Pause stops the ball, Resume starts it again. */
  @Test public void pauseAndResume() {
    MainActivity activity = activity();
    pick(activity, R.id.itemPause);
    assertFalse(ball("isMoving"));
    pick(activity, R.id.itemResume);
    assertTrue(ball("isMoving"));
  }

  /** Big, Medium and Small set the radius, scaled by the density, and toast the title. */
  @Config(qualifiers = "xhdpi")
  @Test public void fixedSizes() {
    MainActivity activity = activity();
    // Each row holds a menu id and the size it should give; at xhdpi the density is 2, so a size
    // of 30 gives a ballRad of 60.
    int[][] items = { { R.id.itemBig, 30, }, { R.id.itemMedium, 20, }, { R.id.itemSmall, 10, }, };
    for(int[] item : items) {
      MenuItem picked = pick(activity, item[0]);
      assertEquals(item[1], view(activity).getSize());
      assertEquals(item[1] * 2, (int) ball("ballRad"));
      assertEquals(picked.getTitle().toString(), ShadowToast.getTextOfLatestToast());
    }
  }

  /** The size dialog shows the size; OK sets it, an empty field and Cancel change nothing. */
  @Test public void sizeDialog() {
    MainActivity activity = activity();
    AlertDialog dialog = open(activity, R.id.itemSizeCustom);
    EditText field = (EditText) shadowOf(dialog).getView();
    // The field opens showing the default size of 30.
    assertEquals("30", field.getText().toString());
    field.setText("25");
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(25, view(activity).getSize());
    // OK with an empty field and Cancel with "12" must both leave the size at 25.
    for(int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, }) {
      dialog = open(activity, R.id.itemSizeCustom);
      ((EditText) shadowOf(dialog).getView()).setText(button == DialogInterface.BUTTON_POSITIVE ? "" : "12");
      click(dialog, button);
      assertEquals(25, view(activity).getSize());
    }
  }

  /** The colour dialog lists colorName; OK sets the chosen colour, Cancel keeps the old. */
  @Test public void colorDialog() {
    MainActivity activity = activity();
    int[] colors = activity.getResources().getIntArray(R.array.colorList);
    view(activity).setColor(Color.BLUE);
    AlertDialog dialog = open(activity, R.id.itemColor);
    assertEquals(activity.getResources().getStringArray(R.array.colorName).length, colors.length);
    assertEquals(colors.length, dialog.getListView().getAdapter().getCount());
    // The checked row is the position of the view's current colour within colorList.
    assertEquals(Color.BLUE, colors[dialog.getListView().getCheckedItemPosition()]);
    // Choosing a row alone does not apply it; Cancel then discards the choice.
    shadowOf(dialog).clickOnItem(1);
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(Color.BLUE, view(activity).getColor());
    dialog = open(activity, R.id.itemColor);
    shadowOf(dialog).clickOnItem(1);
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(colors[1], view(activity).getColor());
  }

  /** A colour not in colorList opens the dialog with nothing checked; OK then sets the first. */
  @Test public void colorOutsideTheList() {
    MainActivity activity = activity();
    view(activity).setColor(0xff123456);
    AlertDialog dialog = open(activity, R.id.itemColor);
    // No row matches 0xff123456, so no row is checked.
    assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getResources().getIntArray(R.array.colorList)[0], view(activity).getColor());
  }

  /** The gravity dialog offers the three gravities and OK sets the chosen one. */
  @Test public void gravityDialog() {
    MainActivity activity = activity();
    view(activity).setGravityId(1);
    AlertDialog dialog = open(activity, R.id.itemGravity);
    assertEquals(3, dialog.getListView().getAdapter().getCount());
    assertEquals(1, dialog.getListView().getCheckedItemPosition());
    shadowOf(dialog).clickOnItem(2);
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(2, view(activity).getGravityId());
  }

  /** Leaving saves size and colour; a new activity restores them, at a density of 2.625. */
  @Config(qualifiers = "420dpi")
  @Test public void keeping() {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    // A size of 15 lies below half of the 420dpi screen, so setSize keeps it.
    view(first.get()).setSize(15);
    view(first.get()).setColor(Color.RED);
    first.pause().stop().destroy();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
    // This blue is set between create and start, yet the assertions expect red, so the saved
    // values are applied during start or resume and overwrite whatever was set after create.
    view(second.get()).setColor(Color.BLUE);
    second.start().resume();
    assertEquals(15, view(second.get()).getSize());
    assertEquals(Color.RED, view(second.get()).getColor());
  }

  static MainActivity activity() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** A static field of the ball's state. */
  static <T> T ball(String name) {
    return ReflectionHelpers.getStaticField(SimpleSurfaceView.class, name);
  }

  private static SensorManager addAccelerometer(MainActivity activity) {
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    return sensors;
  }

  private static SensorEvent reading(Sensor sensor, float x, float y) {
    return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, 9.8f, }).build();
  }

  static SimpleSurfaceView view(MainActivity activity) {
    return (SimpleSurfaceView) activity.findViewById(R.id.simpleSurfaceView);
  }

  /** Picks an item of the options menu as AppCompat's action bar would. */
  private static MenuItem pick(MainActivity activity, int id) {
    // The PopupMenu is only a source of an empty Menu; onCreateOptionsMenu fills it with the
    // activity's own items.
    Menu menu = new PopupMenu(activity, view(activity)).getMenu();
    activity.onCreateOptionsMenu(menu);
    MenuItem item = menu.findItem(id);
    activity.onOptionsItemSelected(item);
    return item;
  }

  private static AlertDialog open(MainActivity activity, int id) {
    pick(activity, id);
    // Returns the dialog the picked item just showed; if the item shows none, this is whichever
    // dialog was shown last.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling the main looper runs anything the button handler posted before the test checks the
    // view.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
