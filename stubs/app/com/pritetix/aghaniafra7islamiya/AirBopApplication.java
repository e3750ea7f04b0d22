package com.pritetix.aghaniafra7islamiya;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging SDK's application class, which no registry serves.
 * AndromoApplication calls no AirBop member, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
