// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package com.github.dart_lang.jni;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class JniPlugin implements FlutterPlugin {
}
