/*
 * Serves as a FrameLayout that adds nothing, holding the ImageView of each layer that
 * NativeLayerManager lays out by margins.
 */
package net.torrobex.tool;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 原生图层容器。
 *
 * {@link NativeLayerManager} 把每个图层的 ImageView 添加到这里，并用 FrameLayout.LayoutParams 布局。
 */
public class NativeLayerContainerView extends FrameLayout {

    public NativeLayerContainerView(Context context) {
        super(context);
    }
}
