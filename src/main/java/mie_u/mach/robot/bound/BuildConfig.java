package mie_u.mach.robot.bound;

/** 自動生成ファイル。編集しないこと！ */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
