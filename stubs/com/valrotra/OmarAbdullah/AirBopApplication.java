package com.valrotra.OmarAbdullah;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's application class: a plain Application. The SDK and its
 * server are not part of this build, so nothing registers for push messages.
 */
public class AirBopApplication extends Application {
}
