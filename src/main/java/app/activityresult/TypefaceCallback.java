package app.activityresult;

import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Abstract callback with typeface, error, state and path hooks.
 *
 * @param <I> The input type.
 */
public abstract class TypefaceCallback<I> {

  /**
   * The code argument is not stored or used.
   */
  public TypefaceCallback(int code) {
  }

  public abstract void onTypefaceReady(Typeface typeface,
                                       boolean isFallback);

  public abstract void onError(int cause);

  public abstract boolean isReady();

  public abstract void reset();

  /**
   * Builds a path from the four given values.
   */
  public abstract Path createPath(final float x,
                                  final float y,
                                  final float bounds,
                                  final float scaleX);
}
