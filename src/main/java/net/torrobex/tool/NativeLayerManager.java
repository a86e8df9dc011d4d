/*
 * Shows base64-encoded images as native ImageView layers inside a container view, keyed by string
 * ID. Each decode runs on its own new background thread. Every change to the layer map and to the
 * views is posted to the main-thread Handler, so those changes run one at a time in posting order.
 * addLayer registers a layer at once, but its view appears only after decoding finishes. Position
 * values that arrive earlier are held in the layer record and applied then. Views start at zero
 * size, so a layer stays invisible until updateLayerPosition supplies a positive width and height.
 */
package net.torrobex.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 原生图片图层管理器。
 *
 * 核心设计：
 * - 每个图层由一个 {@link ImageView} 原生组件实现，添加到图层容器中
 * - 位置和尺寸通过 LayoutParams 的 margin/width/height 设置，旋转和透明度通过 setRotation/setAlpha 设置
 * - 对视图和图层表的修改通过主线程 Handler 执行
 */
public class NativeLayerManager {

    private static final String TAG = "NativeLayerMgr";

    private final NativeLayerContainerView container;
    private final Handler mainHandler;
    /**
     * Entries are put, removed and cleared only inside runnables posted to mainHandler. A record
     * can sit here with a null view while its image is still decoding or after decoding failed.
     */
    private final HashMap<String, NativeLayerInfo> layerMap = new HashMap<>();

    public NativeLayerManager(NativeLayerContainerView container) {
        this.container = container;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Per-layer record shared by the posted runnables. The pending fields keep the last values
     * given to updateLayerPosition, so they can be applied when the view is created later.
     * pendingOpacity starts at 1 so a layer placed without an explicit opacity is fully opaque.
     */
    private static class NativeLayerInfo {
        ImageView view;
        String base64Data;
        Bitmap bitmap;
        int originalWidth;
        int originalHeight;
        // 保存已设置的位置属性（视图就绪后应用）
        boolean positionSet = false;
        float pendingLeft, pendingTop, pendingWidth, pendingHeight;
        float pendingRotation;
        float pendingOpacity = 1.0f;
    }

    private float getDensity() {
        // The display scale factor (for example 2.0 or 3.0) used by applyPosition to turn the
        // caller's units into physical pixels.
        return container.getResources().getDisplayMetrics().density;
    }

    /**
     * 添加新的原生图片图层。
     * 在后台线程解码图片，主线程创建 ImageView 并添加到容器。
     * 若尚未设置位置，ImageView 初始尺寸为 0，等 updateLayerPosition 设置位置后才显示。
     *
     * @param layerId  图层 ID
     * @param base64Data  base64 编码的图片数据（可带或不带 data:image/... 前缀）
     */
    public void addLayer(final String layerId, final String base64Data) {
        // A fresh record is created on every call. Its identity is what the decode callback checks
        // later to tell whether this call is still the current one for the ID.
        final NativeLayerInfo info = new NativeLayerInfo();
        info.base64Data = base64Data;
        // This post is queued before the decode thread starts, so the registration always runs
        // before the decode result is posted. An older layer with the same ID is torn down first,
        // and its bitmap is recycled.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 如果已存在同 ID 图层，先移除旧的
                NativeLayerInfo old = layerMap.get(layerId);
                if (old != null) {
                    if (old.view != null) {
                        container.removeView(old.view);
                    }
                    if (old.bitmap != null && !old.bitmap.isRecycled()) {
                        old.bitmap.recycle();
                    }
                }
                layerMap.put(layerId, info);
            }
        });

        // 在后台线程解码图片（避免阻塞主线程）
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 解析 base64
                    String b64 = base64Data;
                    // Everything up to the first comma is dropped, so a "data:image/png;base64,"
                    // style prefix is stripped. A string without a comma is decoded whole.
                    if (b64.contains(",")) {
                        b64 = b64.substring(b64.indexOf(",") + 1);
                    }
                    // Invalid base64 or a null string throws here and reaches the catch below. The
                    // record stays registered with no view, and later position or visibility calls
                    // are stored or ignored.
                    byte[] imageBytes = Base64.decode(b64, Base64.DEFAULT);

                    // 先获取图片尺寸（不解码）
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    final int origW = options.outWidth;
                    final int origH = options.outHeight;

                    // 解码 bitmap
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    // 限制最大尺寸到 4096 以避免内存问题
                    int maxDim = Math.max(origW, origH);
                    // Doubles the sample size until the longer side divided by it is at most 4096,
                    // using integer division. For a 10000x3000 image: 10000/1 and 10000/2=5000 are
                    // both too large, and 10000/4=2500 fits, so the decoded bitmap is about
                    // 2500x750. An 8193-pixel side gives 8193/2=4096 and stops at 2.
                    while (maxDim / options.inSampleSize > 4096) {
                        options.inSampleSize *= 2;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                    // A null result means the bytes were not a decodable image. The layer keeps
                    // its registered record but never gets a view.
                    if (bitmap == null) {
                        Log.e(TAG, "Failed to decode bitmap for layer: " + layerId);
                        return;
                    }

                    // 主线程创建 ImageView 并添加到容器
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 确认图层仍是本次添加的（可能在此期间被删除或替换）
                            if (layerMap.get(layerId) != info) {
                                bitmap.recycle();
                                return;
                            }

                            info.bitmap = bitmap;
                            // These are the image's full dimensions from the bounds pass, taken
                            // before sampling, so they can be larger than the bitmap itself.
                            info.originalWidth = origW;
                            info.originalHeight = origH;

                            ImageView view = new ImageView(container.getContext());
                            // FIT_XY stretches the bitmap to whatever box applyPosition sets,
                            // without keeping its aspect ratio.
                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                            view.setClickable(false);
                            view.setFocusable(false);
                            view.setImageBitmap(bitmap);
                            info.view = view;

                            // 如果位置已经通过 updateLayerPosition 设置过，直接应用
                            if (info.positionSet) {
                                // FrameLayout params are set before applyPosition runs because
                                // applyPosition casts the view's existing params to
                                // FrameLayout.LayoutParams and edits them in place.
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
                                info.view.setLayoutParams(lp);
                                container.addView(view);
                                applyPosition(info);
                            } else {
                                // 初始状态：尺寸为 0，等待 updateLayerPosition 设置
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
                                lp.leftMargin = 0;
                                lp.topMargin = 0;
                                view.setLayoutParams(lp);
                                container.addView(view);
                            }

                            Log.d(TAG, "Added native layer: " + layerId + " bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " (orig=" + origW + "x" + origH + ") positionSet=" + info.positionSet);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error adding native layer: " + layerId, e);
                }
            }
        }).start();
    }

    /**
     * 更新图层的位置和变换属性。
     * 直接修改 ImageView 的原生属性。
     *
     * @param left      图层左边距（乘以 density 后为像素）
     * @param top       图层上边距（乘以 density 后为像素）
     * @param width     图层宽度（乘以 density 后为像素）
     * @param height    图层高度（乘以 density 后为像素）
     * @param rotation  旋转角度（度）
     * @param opacity   不透明度 0-1
     */
    public void updateLayerPosition(final String layerId, final float left, final float top,
                                    final float width, final float height,
                                    final float rotation, final float opacity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An update for an ID that is not registered is dropped rather than stored. This
                // includes an ID already removed, or one whose addLayer registration post has not
                // run yet.
                NativeLayerInfo info = layerMap.get(layerId);
                if (info == null) return;

                // 保存属性值
                info.pendingLeft = left;
                info.pendingTop = top;
                info.pendingWidth = width;
                info.pendingHeight = height;
                info.pendingRotation = rotation;
                info.pendingOpacity = opacity;
                info.positionSet = true;

                // With no view yet, the values wait in the record. The decode callback in addLayer
                // applies them when it sees positionSet.
                if (info.view != null) {
                    // bitmap 已就绪，直接应用
                    applyPosition(info);
                }
                // 如果 bitmap 还没就绪，属性会在 addLayer 完成后通过 positionSet 应用
            }
        });
    }

    /**
     * 应用图层位置（内部方法，主线程调用）。
     * 使用 LayoutParams + setRotation + setAlpha 的组合实现位置、旋转和透明度控制。
     */
    private void applyPosition(NativeLayerInfo info) {
        if (info.view == null) return;

        float density = getDensity();
        // left/top/width/height 乘以 density 转换为物理像素
        int w = Math.round(info.pendingWidth * density);
        int h = Math.round(info.pendingHeight * density);

        // A zero or negative size leaves the view untouched, including its rotation and alpha. A
        // new layer therefore keeps its initial 0x0 size until a positive size arrives.
        if (w <= 0 || h <= 0) return;

        // 更新尺寸和位置（使用 leftMargin/topMargin）
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) info.view.getLayoutParams();
        lp.leftMargin = Math.round(info.pendingLeft * density);
        lp.topMargin = Math.round(info.pendingTop * density);
        lp.width = w;
        lp.height = h;
        info.view.setLayoutParams(lp);

        // 应用旋转和透明度
        info.view.setRotation(info.pendingRotation);
        info.view.setAlpha(info.pendingOpacity);
    }

    /**
     * 移除图层。
     *
     * @param layerId  图层 ID
     */
    public void removeLayer(final String layerId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the record before the view exists also covers an image still decoding:
                // its callback finds the map no longer holds that record and recycles the bitmap.
                NativeLayerInfo info = layerMap.remove(layerId);
                if (info != null) {
                    if (info.view != null) {
                        container.removeView(info.view);
                    }
                    if (info.bitmap != null && !info.bitmap.isRecycled()) {
                        info.bitmap.recycle();
                    }
                    Log.d(TAG, "Removed native layer: " + layerId);
                }
            }
        });
    }

    /**
     * 设置图层可见性。
     *
     * @param layerId  图层 ID
     * @param visible  true=可见，false=隐藏
     */
    public void setLayerVisibility(final String layerId, final boolean visible) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NativeLayerInfo info = layerMap.get(layerId);
                if (info != null && info.view != null) {
                    // GONE, not INVISIBLE, is used for hiding. Layers that have no view yet are
                    // ignored, and the flag is not stored for later.
                    info.view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * 设置图层 Z 轴顺序。
     *
     * @param layerIdsJson  图层 ID 的 JSON 数组（从底到顶的顺序）
     */
    public void setLayerZOrder(final String layerIdsJson) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed JSON string throws here, before any view moves, and is only
                    // logged.
                    JSONArray ids = new JSONArray(layerIdsJson);

                    // 按数组顺序重新添加以设置 Z 顺序
                    int index = 0;
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.getString(i);
                        NativeLayerInfo info = layerMap.get(id);
                        // Only views that exist are moved into slots 0, 1, 2 and so on. Any child
                        // of the container not named in the array is pushed above all the listed
                        // layers. For example, with children [A, B, C] and the array ["C", "A"],
                        // the order becomes [C, A, B].
                        if (info != null && info.view != null) {
                            container.removeView(info.view);
                            // The index counts only the layers placed so far, so unknown or
                            // not yet decoded IDs leave no gap. Later children draw above
                            // earlier ones, so the last ID ends on top.
                            container.addView(info.view, index++);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error setting Z-order", e);
                }
            }
        });
    }

    /**
     * 获取图层的 base64 图片数据。
     *
     * @param layerId  图层 ID
     * @return base64 图片数据，不存在返回 null
     */
    public String getLayerImageData(String layerId) {
        // Reads the map from the caller's thread without posting. It returns the string stored by
        // the latest addLayer or updateLayerImage whose main-thread post has already run.
        NativeLayerInfo info = layerMap.get(layerId);
        return info != null ? info.base64Data : null;
    }

    /**
     * 更换图层图片。
     * 在后台线程解码新图片，主线程替换 bitmap 并回收旧 bitmap。
     *
     * @param layerId     图层 ID
     * @param base64Data  新的 base64 编码图片数据
     */
    public void updateLayerImage(final String layerId, final String base64Data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String b64 = base64Data;
                    if (b64.contains(",")) {
                        b64 = b64.substring(b64.indexOf(",") + 1);
                    }
                    byte[] imageBytes = Base64.decode(b64, Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Same size cap as addLayer: read the bounds, then halve until the longer
                    // side fits in 4096.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    // The bounds pass has already filled outWidth and outHeight. They stay set
                    // when inJustDecodeBounds is turned off, so the same halving rule as in
                    // addLayer applies.
                    int maxDim = Math.max(options.outWidth, options.outHeight);
                    while (maxDim / options.inSampleSize > 4096) {
                        options.inSampleSize *= 2;
                    }
                    final Bitmap newBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                    if (newBitmap == null) {
                        Log.e(TAG, "Failed to decode updated bitmap for layer: " + layerId);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The new image goes to whichever record is registered under the ID
                            // when this post runs. If the ID was removed in the meantime, the
                            // decoded bitmap is recycled instead.
                            NativeLayerInfo info = layerMap.get(layerId);
                            if (info != null) {
                                Bitmap oldBitmap = info.bitmap;
                                info.bitmap = newBitmap;
                                info.base64Data = base64Data;
                                // Unlike addLayer, these sizes are taken from the decoded bitmap,
                                // so they are after any sampling.
                                info.originalWidth = newBitmap.getWidth();
                                info.originalHeight = newBitmap.getHeight();
                                // The view's current layout box is kept, so the new image is
                                // stretched into the existing position and size.
                                if (info.view != null) {
                                    info.view.setImageBitmap(newBitmap);
                                }
                                // 回收旧 bitmap
                                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                                    // The old bitmap is recycled only after the view has switched
                                    // to the new one, so the view never draws a recycled bitmap.
                                    oldBitmap.recycle();
                                }
                                Log.d(TAG, "Updated native layer image: " + layerId);
                            } else {
                                newBitmap.recycle();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error updating native layer image: " + layerId, e);
                }
            }
        }).start();
    }

    /**
     * 清空所有图层。
     */
    public void clearAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Views are detached and bitmaps recycled while iterating. The map is emptied only
                // after the loop, so the entry set is not changed during iteration.
                for (Map.Entry<String, NativeLayerInfo> entry : layerMap.entrySet()) {
                    NativeLayerInfo info = entry.getValue();
                    if (info.view != null) {
                        container.removeView(info.view);
                    }
                    if (info.bitmap != null && !info.bitmap.isRecycled()) {
                        info.bitmap.recycle();
                    }
                }
                // Images still decoding lose their records here, so their callbacks recycle the
                // decoded bitmaps instead of adding views.
                layerMap.clear();
                Log.d(TAG, "Cleared all native layers");
            }
        });
    }
}
