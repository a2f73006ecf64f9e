// Stand-in for the Flutter embedding (io.flutter): FlutterView, the view a FlutterFragment shows. It
// draws nothing.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
