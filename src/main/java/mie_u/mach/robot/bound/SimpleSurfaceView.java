/*
 * Draws a shaded ball on a SurfaceView and animates it on a background thread at about FPS frames
 * per second. Each frame, while the ball is moving, moveCircle advances x and y separately through
 * movePos. movePos adds tilt acceleration scaled by the chosen gravity and reflects the ball with
 * energy loss at the walls, and any wall hit plays a sound. Pressing on the ball and lifting
 * elsewhere throws it with a velocity proportional to the drag. Ball state, size, color and
 * gravity choice are static and shared by all instances; sizes are stored in pixels and converted
 * with the display density at the public setters and getters.
 */
package mie_u.mach.robot.bound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 簡潔化したSurfaceView処理
 */
public class SimpleSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
  private SurfaceHolder surfaceHolder = null;
  /**
   * Volatile so the drawing thread promptly sees the UI thread clear or replace it; run exits once
   * this no longer refers to itself.
   */
  private volatile Thread thread = null;
  private ShapeDrawable ballShape; // 球
  private long t1 = 0;
  private long t2 = 0;
  private SoundPool player; /* 効果音プレイヤー */
  private int playerId;
  private int screenWidth, screenHeight;
  private static final long FPS = 20; /* フレームレート */
  /**
   * 1000 / 20 gives 50 ms per frame.
   */
  private static final long FRAME_TIME = 1000 / FPS; /* １フレームの時間(msec) */
  private boolean isTouched = false; /* 球をタッチしたかどうか(しっぱなし用) */
  private float tx, ty; /* タッチしたときの位置 */
  private float density; /* スケール変換用 */

  /** 変数 */
  private static int ballRad = SimpleSurfaceView.BALL_RAD; // 球の半径
  private static int ballColor = Color.BLUE; // 球の色
  private static boolean isMoving = true; /* 球が動いているかどうか */
  /**
   * Ball center in surface pixels; init overwrites both with the scaled radius, putting the ball
   * in the top-left corner.
   */
  private static float px = SimpleSurfaceView.BALL_RAD, py = SimpleSurfaceView.BALL_RAD; /* 球の現在の位置(初期値は半径と同じにすると良い) */
  private static float vx = 0, vy = 0; /* 球の速度: 左上ほど座標が小さい */
  private static float ax = 0, ay = 0; /* 球の加速度 */
  private static float vel_sc = SimpleSurfaceView.VEL_SC; /* 速度スケール用 */
  /**
   * Compared with the squared speed in onTouchEvent and with the absolute speed in movePos.
   */
  private static float vel_eps = SimpleSurfaceView.VEL_EPS; /* 速度と判断する最低値 */

  /** 定数 */
  private static final String TAG = "Bound";
  private static final int BALL_RAD = 30;
  private static final float ELASTICITY = 0.9f; /* 弾性 */
  private static final float VEL_SC = 0.5f; /* タッチした際の速度スケーリング */
  private static final float VEL_EPS = 0.1f; /* タッチした際の判断する速度 */
  /**
   * Multipliers for tilt acceleration, indexed by gravityId; index 0 cancels tilt, so the ball
   * keeps its speed between bounces.
   */
  private static final float[] gravity = new float[] { 0, 0.1f, 0.5f, }; /* 重力の加速度 */
  private static int gravityId = 1; /* 選択した重力 */

  public SimpleSurfaceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public SimpleSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SimpleSurfaceView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);

    density = getResources().getDisplayMetrics().density; // スケール変換
    // At density 2 the radius becomes 60 px, vel_sc 1.0 and vel_eps 0.2.
    ballRad = (int) (BALL_RAD * density);
    px = py = ballRad;
    vel_sc = VEL_SC * density; // 速度スケール
    vel_eps = VEL_EPS * density;

    /* ボールを作る */
    makeBall();

    /* サウンドファイルのリソース */
    try {
      // playerId from load is what run plays on each bounce; the pool allows one stream at a time.
      player = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      playerId = player.load(context, R.raw.ding, 0);
    } catch(Exception e) {
    }

    // 　フォーカスを取得
    setFocusable(true);
  }

  /** Releases the sound pool when the view leaves its window, as the activity is destroyed. */
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    player.release();
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    /* SurfaceViewのサイズが決まったら変数を更新する */
    screenWidth = width;
    screenHeight = height;

    /* 範囲外だと外れてしまうため範囲内に合わせる */
    insideView();
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    /* スレッド */
    thread = new Thread(this);
    // A new thread is started on every creation, and any older one stops because the thread field
    // no longer refers to it.
    thread.start();
  }

  /**
   * Clearing thread, or replacing it with a new one, makes the run loop exit at its next check.
   */
  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    thread = null;
  }

  public void pause() {
    isMoving = false;
  }

  public void resume() {
    isMoving = true;
  }

  /**
   * タッチした際のイベント処理
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    switch(event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      tx = event.getX();
      ty = event.getY();
      // The hit test uses the bounding square, so touches in its corners outside the circle also
      // count.
      if(tx >= px - ballRad && tx <= px + ballRad && ty >= py - ballRad && ty <= py + ballRad) {
        /* 球の上をタッチした場合のみ有効 */
        isTouched = true;
      } else {
        isTouched = false;
      }
      break;
    case MotionEvent.ACTION_UP:
      if(isTouched) {
        /* タッチ位置の移動で速度を決定する */
        vx = (event.getX() - tx) * vel_sc;
        vy = (event.getY() - ty) * vel_sc;
        px = tx;
        py = ty;
        /* タッチしたまま離すと止まってしまうので判定する */
        if(vx * vx + vy * vy > vel_eps) {
          isMoving = true;
        } else {
          isMoving = false;
        }
      }
      isTouched = false;
      break;
    case MotionEvent.ACTION_CANCEL:
      // A cancelled gesture stops the ball until resume or a new throw.
      isMoving = false;
      isTouched = false;
      break;
    default:
      break;
    }
    return true; // ダウンイベントを受け取るにはtrueにする必要がある
  }

  /*
   * スレッド処理
   * 
   * @see java.lang.Runnable#run()
   */
  @Override public void run() {
    while(thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
      t1 = System.currentTimeMillis();
      if(isMoving && moveCircle()) {
        /* 動いている かつ 跳ね返ったときに効果音 */
        player.play(playerId, 1.0f, 1.0f, 0, 0, 1.0f);
      }
      doDraw();
      // If the frame took 50 ms or more, the next starts at once; if it took 12 ms, the thread
      // sleeps 38 ms.
      t2 = System.currentTimeMillis() - t1;
      if(t2 >= FRAME_TIME) {
        continue;
      }
      try {
        Thread.sleep(FRAME_TIME - t2);
      } catch(InterruptedException e) {
        break; // 抜けないと抜け出せないのでinterruptedでbreak
      }
    }
    // Clears the field only if no newer thread has replaced this one.
    if(thread == Thread.currentThread()) {
      thread = null;
    }
  }

  /** 
   * ボールの移動
   * 
   * @return 跳ね返ったかどうか
   */
  boolean moveCircle() {
    boolean isBound = false; // 画面端に来たかどうか
    // A position, velocity and acceleration array lets one routine serve both axes; the scaled
    // acceleration written back is discarded, so ax stays unscaled.
    float[] pvax = new float[] { px, vx, ax, };
    isBound = movePos(pvax, ballRad, screenWidth - ballRad);
    px = pvax[0];
    vx = pvax[1];
    float[] pvay = new float[] { py, vy, ay, };
    // The |= still evaluates movePos, so the y axis always moves, and a hit on either axis is
    // reported.
    isBound |= movePos(pvay, ballRad, screenHeight - ballRad);
    py = pvay[0];
    vy = pvay[1];
    return isBound;
  }

  /** 
   * ボールが移動したときの反転と減速
   * 
   * @return 境界にぶつかったかどうか
   */
  boolean movePos(float[] pva, float lower, float upper) {
    boolean isBound = false; // 画面端に来たかどうか
    float pos = pva[0];
    float vel = pva[1];
    // A tilt of 9.5 with gravity 0.1 at density 2 gives 1.9 px per frame squared.
    float accel = pva[2] * gravity[gravityId] * density;
    // Constant-acceleration step over one frame: p + v + a/2.
    float posNext = pos + vel + accel / 2;
    // Bounces only when crossing a wall while heading into it. Resting at upper with velocity 0
    // and acceleration 1, the ball first moves to upper + 0.5 with velocity 1, then the next frame
    // clamps it to upper with velocity -0.9.
    if((posNext < lower && vel < 0) || (posNext > upper && vel > 0)) {
      /* 端に来た場合は反転して減速する */
      if(posNext < lower) {
        pos = lower;
      } else {
        pos = upper;
      }
      // Keeps 90% of the speed, so 10 becomes -9, and speeds below vel_eps stop.
      vel = -vel * ELASTICITY;
      if(Math.abs(vel) < vel_eps) {
        /* halting */
        vel = 0;
      }
      isBound = true;
    } else {
      /* アクセルに従って移動 */
      pos = posNext;
      vel += accel;
    }
    pva[0] = pos;
    pva[1] = vel;
    pva[2] = accel;
    return isBound;
  }

  /** 
   * ボールの移動範囲
   */
  void insideView() {
    if(px >= screenWidth - ballRad) {
      px = screenWidth - ballRad;
    } else if(px < ballRad) {
      px = ballRad;
    }
    if(py >= screenHeight - ballRad) {
      py = screenHeight - ballRad;
    } else if(py < ballRad) {
      py = ballRad;
    }
  }

  /** 
   * 描画
   * 
   * 書き換えのときに消すため背景部分を白くする 
   */
  void doDraw() {
    // lockCanvas gives null when the surface is unavailable, and that frame is skipped.
    Canvas canvas = surfaceHolder.lockCanvas();
    if(canvas != null) {
      canvas.drawColor(Color.WHITE);
      canvas.save(); // ---------- 保存
      // Shifts the origin so the drawable's 0 to 2r square is centered on the ball position.
      canvas.translate(px - ballRad, py - ballRad); // 原点を移動させる
      ballShape.draw(canvas); // 描画
      canvas.restore(); // ---------- 復元
      surfaceHolder.unlockCanvasAndPost(canvas);
    }
  }

  /** 
   * 球の大きさ
   * 
   * 半径
   * 
   * @param size 0は無効
   */
  public void setSize(int size) {
    // Size must be positive. Once the screen size is known, it must also be at most half the width
    // and height. Before surfaceChanged, any positive size passes. The check uses the size scaled to
    // pixels.
    if(size > 0 && (screenWidth * screenHeight == 0 || size * density <= screenWidth / 2 && size * density <= screenHeight / 2)) {
      ballRad = (int) (size * density);
      makeBall();
    }
    // Runs even when the size was rejected; after growth it pulls the ball back inside the walls.
    insideView();
  }

  /**
   * Rounded, so a size truncated to whole pixels reads back as set.
   */
  public int getSize() {
    // Rounded, so a size truncated to whole pixels reads back as set. At density 1.5, size 15
    // becomes 22 px and reads back as 15.
    return Math.round(ballRad / density);
  }

  /** 
   * 球の色
   * 
   * 色コード
   */
  public void setColor(int color) {
    ballColor = color;
    makeBall();
  }

  public int getColor() {
    return ballColor;
  }

  /**
   * 加速度を設定する
   * 
   * @param e センサーの値
   */
  public void setAcc(float[] e) {
    // Quantizes down to multiples of 0.5: x = 1.3 gives -2.6, floored to -3, so -1.5, and y = 1.3
    // gives 1.0.
    double threshold = VEL_SC; // 閾値
    /* 丸めて設定する 画面と座標系が異なるのでxは反転させる */
    ax = (float) (threshold * Math.floor(-e[0] / threshold));
    ay = (float) (threshold * Math.floor(e[1] / threshold));
  }

  /**
   * 重力選択を設定する
   * 
   * @param id
   */
  public void setGravityId(int id) {
    // Out-of-range indices leave the gravity choice unchanged.
    if(id < 0 || id >= gravity.length) {
      return;
    }
    gravityId = id;
  }

  public int getGravityId() {
    return gravityId;
  }

  /**
   * ボールの作成
   */
  public void makeBall() {
    /* 球体を作る（立体効果つき：別途でペイントを設定） */
    OvalShape circle = new OvalShape();
    // Sized to the diameter so it fills the square that doDraw translates into place.
    circle.resize(ballRad * 2, ballRad * 2);

    ballShape = new ShapeDrawable(circle);
    int red = Color.red(ballColor);
    int green = Color.green(ballColor);
    int blue = Color.blue(ballColor);
    // Each channel is divided by 3, so (90, 180, 255) becomes (30, 60, 85).
    int darkColor = Color.rgb(red / 3, green / 3, blue / 3);
    int lightColor = ballColor;
    // Near-black colors with a channel sum under 16 get a gray highlight so the shading stays
    // visible.
    if(red + green + blue < 16) {
      /* 暗すぎない配慮 */
      lightColor = 0xff888888;
    }
    // The highlight sits at (1.5r, 0.5r), the upper right of the ball, and fades to the dark color
    // over radius 2r.
    RadialGradient gradient = new RadialGradient(ballRad * 3 / 2, ballRad / 2, ballRad * 2, lightColor, darkColor, Shader.TileMode.CLAMP);
    Paint paint = ballShape.getPaint();
    paint.setShader(gradient);
  }
}
