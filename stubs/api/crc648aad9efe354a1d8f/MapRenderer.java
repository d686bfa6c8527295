// Stand-in for Xamarin.Forms' generated map renderer (crc648aad9efe354a1d8f.MapRenderer), a
// renderer of its host app that can't be had here: a plain View with the constructors its
// subclass calls.
package crc648aad9efe354a1d8f;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapRenderer extends View {
    public MapRenderer(Context context) {
        super(context);
    }

    public MapRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
