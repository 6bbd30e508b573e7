// Stand-in for the payment SDK's close step of its auth page.
package com.alipay.sdk.app;

import android.app.Activity;

import java.lang.reflect.Field;

/**
 * It finishes the page's activity, found as the web client's enclosing instance.
 */
class h implements Runnable {

    private final Object client;

    h(Object client) {
        this.client = client;
    }

    @Override
    public void run() {
        for (Field field : client.getClass().getDeclaredFields()) {
            if (Activity.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    ((Activity) field.get(client)).finish();
                } catch (IllegalAccessException ignored) {
                }
                return;
            }
        }
    }
}
