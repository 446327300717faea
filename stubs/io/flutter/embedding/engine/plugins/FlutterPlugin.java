// Stand-in for the Flutter embedding's plugin type: a plugin the engine holds.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
