// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package q4;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class f implements FlutterPlugin {
}
