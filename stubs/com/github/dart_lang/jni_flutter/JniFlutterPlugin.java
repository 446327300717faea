// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package com.github.dart_lang.jni_flutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniFlutterPlugin implements FlutterPlugin {
}
