/*
 * Checks two parts on their own under Robolectric. First, AspectRatioImageView must size itself to
 * a 200x100 drawable's 2:1 ratio, whether one side is fixed or a partner view's ratio caps it.
 * Second, the Glide singleton must prefer ARGB_8888 decoding. Each view is built from an attribute
 * set, so the fit and ratio attributes reach its constructor as they would from a layout.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String fit, String partnerRatio) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        // Without a ratio the partner attributes are left off entirely, so single-side fits are
        // measured against the drawable alone.
        if (partnerRatio != null)
            attrs.addAttribute(R.attr.ratioViewId, "@android:id/content").addAttribute(R.attr.widthRatio, partnerRatio);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A 200x100 bitmap gives the 2:1 ratio that every expected size below follows from.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        AspectRatioImageView byWidth = imageView("width", null);
        // Width is fixed at 300 and height left open, so height is 300 / 2 = 150.
        byWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = imageView("height", null);
        // Height is fixed at 150, so width is 150 * 2 = 300.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(150));
        assertEquals(300, byHeight.getMeasuredWidth());
        assertEquals(150, byHeight.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", "0.5");
        FrameLayout partner = new FrameLayout(context);
        // The id matches the @android:id/content that the attributes name, so this parent is the
        // partner view.
        partner.setId(android.R.id.content);
        partner.addView(both);
        partner.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Though offered 300x300, the expected width is 200, which is 0.5 of the partner's 400,
        // and the height of 100 keeps 2:1.
        both.measure(exactly(300), exactly(300));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void glideTakesTheModulesDecodeFormat() {
        Glide glide = Glide.get(context);
        // decodeFormat is private, so it is read by reflection, and the name must match Glide's
        // own field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
