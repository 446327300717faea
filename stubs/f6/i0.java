// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package f6;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class i0 implements FlutterPlugin {
}
