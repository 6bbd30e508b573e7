/*
 * Declares eight integer keys that AndroidAnnotations backs with the application's default shared
 * preferences, one key per method name.
 */
package com.welmevex.event;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface NotiEvent {
    int notiEvent();

    int leaveEvent();

    int exEvent();

    int myExEvent();

    int trackEvent();

    int signEvent();

    int friendEvent();

    int applyEvent();
}
