/*
 * Supplies cluster icons to the maps extension library. For a cluster of n markers it picks one of
 * five bundled badge bitmaps by size band, draws n centred in white on a mutable copy, and caches
 * the resulting descriptor per count. The constructor decodes the badges and sets up the paint
 * once. getClusterOptions reuses that paint, a scratch Rect and a single ClusterOptions anchored
 * at the icon centre, replacing only its icon on each call.
 */
package com.dorrebex.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.dorrebex.android.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

public class ClusterIconProvider implements ClusterOptionsProvider {
    private static final int[] iconDrawables = new int[]{R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4, R.drawable.n5};
    /**
     * Upper bounds paired by index with iconDrawables; the last one, Integer.MAX_VALUE, covers
     * every larger count.
     */
    private static final int[] clusterThresholds = new int[]{10, 100, 500, 1000, Integer.MAX_VALUE};
    private LruCache<Integer, BitmapDescriptor> iconCache;
    private Paint textPaint;
    private Rect textBounds;
    private ClusterOptions clusterOptions;
    private Bitmap[] clusterBitmaps;

    public ClusterIconProvider(Resources resources) {
        // Keeps icons for up to 128 distinct counts; evicted ones are rebuilt on demand.
        iconCache = new LruCache<>(128);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();
        clusterOptions = new ClusterOptions().anchor(0.5F, 0.5F);
        clusterBitmaps = new Bitmap[iconDrawables.length];
        for (int i = 0; i < iconDrawables.length; ++i) {
            clusterBitmaps[i] = BitmapFactory.decodeResource(resources, iconDrawables[i]);
        }

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(resources.getDimension(R.dimen.text_s));
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        int markerCount = markers.size();
        BitmapDescriptor icon = iconCache.get(markerCount);
        if (icon == null) {
            // Pick the first icon whose threshold exceeds the marker count
            Bitmap baseBitmap = null;
            // Stops at the first bound above the count: 9 markers get the first badge, 10 the
            // second, 250 the third and 5000 the fifth.
            for (int i = 0; i < clusterBitmaps.length; ++i) {
                baseBitmap = clusterBitmaps[i];
                if (markerCount < clusterThresholds[i]) {
                    break;
                }
            }

            // Drawing happens only on a mutable copy, so the decoded badges stay unchanged for
            // later counts.
            Bitmap mutableBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            String sizeText = String.valueOf(markerCount);
            textPaint.getTextBounds(sizeText, 0, sizeText.length(), textBounds);

            float centerX = mutableBitmap.getWidth() / 2.0f;
            // Places the baseline so the text's bounds sit centred vertically, with top negative
            // above the baseline. For example, height 60, text height 20 and top -20 give
            // (60-20)/2+20 = 40, so the text spans 20 to 40.
            float centerY = (mutableBitmap.getHeight() - textBounds.height()) / 2f - textBounds.top;

            Canvas canvas = new Canvas(mutableBitmap);
            canvas.drawText(sizeText, centerX, centerY, textPaint);

            icon = BitmapDescriptorFactory.fromBitmap(mutableBitmap);
            iconCache.put(markerCount, icon);
        }

        // Every call returns the same ClusterOptions instance with only its icon replaced.
        return clusterOptions.icon(icon);
    }
}
