// Stand-in for the Flutter plugin that MainActivity adds under this name: a plain plugin.
package com.umeng.umeng_common_sdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class UmengCommonSdkPlugin implements FlutterPlugin {
}
