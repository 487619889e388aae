// Stand-in for the Fabric SDK, which no registry serves: it starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
  private Fabric() {}

  public static void with(Context context, Object... kits) {}
}
