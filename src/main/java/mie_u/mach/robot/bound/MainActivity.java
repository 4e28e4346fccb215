/*
 * Hosts the bouncing-ball view and connects the menu, three dialogs and the accelerometer to it.
 * Menu items call the view's pause, resume and size setters directly, and the dialogs change size,
 * color or gravity only when OK is pressed. Colors are chosen by their position in the colorList
 * resource array and mapped to and from the view's raw color value. Accelerometer readings are
 * forwarded at most once per SENSOR_PERIOD milliseconds. Ball size and color are saved to the
 * activity's preferences in onPause and restored in onResume, which also registers the sensor
 * listener that onPause removes.
 */
package mie_u.mach.robot.bound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

/**
 * メインアクティビティ
 */
public class MainActivity extends ActionBarActivity {
  /** 変数 */
  private SimpleSurfaceView surfaceView;
  /**
   * Color values from resources; a position here is the index used by the color dialog, so its
   * order has to match the colorName array shown there.
   */
  private int[] colorList;
  private SensorManager mngSensor; /* Sensorサービスマネージャ */
  private List<Sensor> listSensor; /* Sensorリスト */
  private SensorEventListener listenSensor; /* Sensorリスナ */
  /* 時間計測 */
  private static final long SENSOR_PERIOD = 500;
  /**
   * Time of the last forwarded sensor reading; it is set in onCreate, so readings within
   * SENSOR_PERIOD of creation are dropped too.
   */
  private long ts = 0;

  /** 定数 */
  private static final String TAG = "Bound";

  /** Activityが最初に生成されたときに呼び出される */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* レイアウト設定 */
    setContentView(R.layout.activity_main);

    surfaceView = (SimpleSurfaceView) findViewById(R.id.simpleSurfaceView);
    colorList = getResources().getIntArray(R.array.colorList);

    ts = System.currentTimeMillis();
    mngSensor = (SensorManager) getSystemService(SENSOR_SERVICE);
    // The list can be empty; onPause and onResume check its size before using the first entry, so
    // a device without an accelerometer simply gets no tilt input.
    listSensor = mngSensor.getSensorList(Sensor.TYPE_ACCELEROMETER);
    listenSensor = new SensorEventListener() {
      @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

      @Override public void onSensorChanged(SensorEvent event) {
        long tn = System.currentTimeMillis();
        // Readings arriving 200 ms and 499 ms after the last forwarded one are dropped, and one at
        // 500 ms passes and moves ts, so at most two readings per second reach the view.
        if(tn - ts < SENSOR_PERIOD) { /* 時間エッジ検出 */
          return;
        }
        // setAcc reads only the x and y components and quantizes them into the view's
        // acceleration.
        surfaceView.setAcc(event.values);
        ts = tn;
      }
    };
  }

  /** オプションメニューが最初に呼び出されたときに呼び出される */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    /* menu内容の初期化 */
    getMenuInflater().inflate(R.menu.optionmenu, menu);

    return true;
  }

  /** オプションメニューのアイテムが選択されたときに呼び出される */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Only the three fixed sizes set this, so a toast with the item's title confirms those
    // choices.
    boolean showItem = false;
    switch(item.getItemId()) {
    // 実行、停止（1）
    case R.id.itemPause:
      surfaceView.pause();
      break;
    case R.id.itemResume:
      surfaceView.resume();
      break;

    // サイズ変更(2)
    case R.id.itemBig:
      // Sizes are radii in density-independent units; setSize silently rejects one larger than
      // half the surface width or height, but the toast still appears.
      surfaceView.setSize(30);
      showItem = true;
      break;
    case R.id.itemMedium:
      surfaceView.setSize(20);
      showItem = true;
      break;
    case R.id.itemSmall:
      surfaceView.setSize(10);
      showItem = true;
      break;

    // メニュー選択
    case R.id.itemSizeCustom:
      selectSize();
      break;
    case R.id.itemColor:
      selectColor();
      break;
    case R.id.itemGravity:
      selectGravity();
      break;
    default:
      break;
    }

    if(showItem) {
      /* トーストの表示 */
      Toast toast = Toast.makeText(this, item.getTitle(), Toast.LENGTH_LONG);
      toast.show();
    }
    return true;
  }

  /** 球の色 */
  public void setColorIndex(int index) { /* 色IDを色に変換して設定 */
    // Falls back to the first color; this happens when OK is pressed with no choice while
    // getColorIndex had returned -1.
    if(index < 0 || index >= colorList.length) {
      index = 0;
    }
    surfaceView.setColor(colorList[index]);
  }

  /**
   * Exact-value linear search; a color not in colorList, such as one restored from preferences,
   * gives -1, and the dialog then opens with no item checked.
   */
  public int getColorIndex() { /* 色を取得して色IDに変換 */
    int color = surfaceView.getColor();
    for(int i = 0; i < colorList.length; i++) {
      if(colorList[i] == color) {
        return i;
      }
    }
    return -1;
  }

  /**
   * ダイアログを使用して球の色を選択する
   */
  void selectColor() {
    /* 選択項目が１つのときはラジオボタン */
    final int[] selected = new int[] { getColorIndex(), };
    // A one-element array lets the anonymous listeners share the pending choice; tapping only
    // records it, and OK applies it.
    new AlertDialog.Builder(this).setTitle(R.string.ball_color)
        .setSingleChoiceItems(R.array.colorName, selected[0], new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            selected[0] = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // 色を設定する
            setColorIndex(selected[0]);
          }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Do nothing.
          }
        }).show();
  }

  /**
   * ダイアログを使用して球の大きさを選択する
   */
  void selectSize() {
    // The field is prefilled with the current radius from getSize and limited to digits; the view
    // does its own range check on OK.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText editNum = new EditText(this);
    editNum.setText(String.valueOf(surfaceView.getSize()));
    editNum.setInputType(InputType.TYPE_CLASS_NUMBER);
    builder.setTitle(R.string.ball_size).setMessage(R.string.dlg_text)
        .setView(editNum)
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            /* 文字列を数値に変換 */
            String strNum = editNum.getText().toString();
            // Empty text or a number beyond int range throws and is ignored; zero or an oversized
            // value parses but setSize rejects it.
            try {
              surfaceView.setSize(Integer.parseInt(strNum));
            } catch(NumberFormatException e) {
              /* 空欄や範囲外の数値は無視する */
            }
          }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Do nothing.
          }
        }).show();
  }

  /**
   * ダイアログを使用して重力を選択する
   */
  void selectGravity() {
    // The chosen position is used directly as the gravity table index, so the gravityName array
    // must list entries in the same order.
    final int[] selected = new int[] { surfaceView.getGravityId(), };
    new AlertDialog.Builder(this).setTitle(R.string.gravity)
        .setSingleChoiceItems(R.array.gravityName, selected[0], new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            selected[0] = which;
          }
        })
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // 重力を設定する
            surfaceView.setGravityId(selected[0]);
          }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Do nothing.
          }
        }).show();
  }

  /** Activityが一時停止される（ホームボタンを押したときなど）ときに呼び出される */
  @Override protected void onPause() {
    /* データを保存する */
    surfaceView.pause();
    // The ball is stopped first, and commit writes synchronously; color is stored as the raw color
    // value, not the list index.
    getPreferences(MODE_PRIVATE).edit()
        .putInt("BallSize", surfaceView.getSize())
        .putInt("BallColor", surfaceView.getColor()).commit();
    super.onPause();
    if(listSensor.size() > 0) {
      mngSensor.unregisterListener(listenSensor, listSensor.get(0));
    }
  }

  /** Activityが再度実行されたときに呼び出される */
  @Override protected void onResume() {
    /* データを復元する */
    surfaceView.setSize(
        getPreferences(MODE_PRIVATE).getInt("BallSize", surfaceView.getSize()));
    // Each default is the view's current value, so on first launch the view keeps its own size and
    // color.
    surfaceView.setColor(
        getPreferences(MODE_PRIVATE).getInt("BallColor", surfaceView.getColor()));
    surfaceView.resume();
    if(listSensor.size() > 0) {
      // Registers the same first accelerometer that onPause unregisters.
      mngSensor.registerListener(listenSensor, listSensor.get(0), SensorManager.SENSOR_DELAY_NORMAL);
    }
    super.onResume();
  }
}
