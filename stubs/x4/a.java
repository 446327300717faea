// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package x4;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class a implements FlutterPlugin {
}
