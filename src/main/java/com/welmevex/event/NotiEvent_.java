/*
 * Reads and writes the eight integer counters declared by NotiEvent in the default
 * SharedPreferences of the given Context. Each read accessor returns a field bound to a key
 * spelled exactly like its method name, with default 0, so a key never written reads as 0. Writes
 * go through edit(), whose editor exposes the same eight keys as fields typed to return the
 * editor, so several setters can be chained on one editor.
 */
package com.welmevex.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class NotiEvent_ extends SharedPreferencesHelper {
  public  NotiEvent_(Context context) {
    // Using the default preferences means these keys share one store with any other
    // default-preference code in the app.
    super(PreferenceManager.getDefaultSharedPreferences(context));
  }

 /**
  * Each call builds a new editor over the same preferences.
  */
 public NotiEventEditor_ edit() {
    return new NotiEventEditor_(getSharedPreferences());
  }

  public IntPrefField notiEvent() {
    // The key string must match the one in NotiEventEditor_; for example, after the editor writes
    // 5 to notiEvent, this field reads 5, while a mismatched key would still read 0.
    return intField("notiEvent", 0);
  }

  public IntPrefField leaveEvent() {
    return intField("leaveEvent", 0);
  }

  public IntPrefField exEvent() {
    return intField("exEvent", 0);
  }

  public IntPrefField myExEvent() {
    return intField("myExEvent", 0);
  }

  public IntPrefField trackEvent() {
    return intField("trackEvent", 0);
  }

  public IntPrefField signEvent() {
    return intField("signEvent", 0);
  }

  public IntPrefField friendEvent() {
    return intField("friendEvent", 0);
  }

  public IntPrefField applyEvent() {
    return intField("applyEvent", 0);
  }

  /**
   * The self-referencing type parameter lets each field method hand back this editor type, which
   * is what makes setter chaining type-check.
   */
  public static final class NotiEventEditor_ extends EditorHelper<NotiEventEditor_> {
     NotiEventEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }

    public IntPrefEditorField<NotiEventEditor_> notiEvent() {
      return intField("notiEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> leaveEvent() {
      return intField("leaveEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> exEvent() {
      return intField("exEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> myExEvent() {
      return intField("myExEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> trackEvent() {
      return intField("trackEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> signEvent() {
      return intField("signEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> friendEvent() {
      return intField("friendEvent");
    }

    public IntPrefEditorField<NotiEventEditor_> applyEvent() {
      return intField("applyEvent");
    }
  }
}
