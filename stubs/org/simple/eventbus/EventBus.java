// Stand-in for AndroidEventBus's EventBus: delivers posted events by tag and parameter type to @Subscriber methods, on the main thread.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {

    /** The tag of an untagged post and of a @Subscriber without a tag. */
    public static final String DEFAULT_TAG = "default_tag";

    private static final EventBus DEFAULT = new EventBus();

    /** Subscribers are held weakly: an object that is never unregistered is dropped once collected. */
    private final List<WeakReference<Object>> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /** Registering an object that is already registered does nothing. */
    public synchronized void register(Object subscriber) {
        for (WeakReference<Object> ref : subscribers) {
            Object registered = ref.get();
            if (registered == null) {
                subscribers.remove(ref);
            } else if (registered == subscriber) {
                return;
            }
        }
        subscribers.add(new WeakReference<>(subscriber));
    }

    public synchronized void unregister(Object subscriber) {
        for (WeakReference<Object> ref : subscribers) {
            Object registered = ref.get();
            if (registered == null || registered == subscriber) {
                subscribers.remove(ref);
            }
        }
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(final Object event, final String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        for (WeakReference<Object> ref : subscribers) {
            Object subscriber = ref.get();
            if (subscriber == null) {
                continue;
            }
            Set<String> seen = new HashSet<>();
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscriber annotation = method.getAnnotation(Subscriber.class);
                    Class<?>[] params = method.getParameterTypes();
                    if (annotation == null || params.length != 1 || !annotation.tag().equals(tag)
                            || !boxed(params[0]).isInstance(event)
                            || !seen.add(method.getName() + "(" + params[0].getName() + ")")) {
                        continue;
                    }
                    method.setAccessible(true);
                    // An exception thrown by a subscriber is rethrown here and stops delivery to
                    // the remaining subscribers, unlike AndroidEventBus, whose handler prints the
                    // stack trace and goes on.
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    }
                }
            }
        }
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }
}
