// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package g6;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class bb implements FlutterPlugin {
}
