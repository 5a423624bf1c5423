package tech.renvozo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Android shell. Registers the RenvozoNative plugin before the Capacitor bridge
 * starts; see RenvozoNativePlugin.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate starts the bridge.
    registerPlugin(RenvozoNativePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
