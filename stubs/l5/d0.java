// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package l5;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class d0 implements FlutterPlugin {
}
