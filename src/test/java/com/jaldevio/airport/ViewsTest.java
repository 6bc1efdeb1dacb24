/*
 * Checks custom views from the about layout and a few app-wide helpers under Robolectric:
 * AspectRatioImageView sizing, MaxTextureSizeLinearLayout recording the hardware texture limits,
 * and the decode format Glide is built with. It also checks that InterstitialAdHelper runs its
 * action and that InterstitialHelperBase keeps the current item from state broadcasts. The about
 * layout is inflated with the app theme for each test, and measure and image supply the specs and
 * bitmaps the sizing checks use.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The layout is inflated with the app theme so its theme attributes resolve; JUnit creates a
     * new instance, and so a fresh layout, for each test method.
     */
    private final View about = LayoutInflater.from(new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(R.layout.about_layout, null);

    private static void measure(View view, int width, int height) {
        // AT_MOST lets each view choose any size up to the limit, which is the room the
        // aspect-ratio logic decides within.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    private static BitmapDrawable image(int width, int height) {
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // Setting the target density to the bitmap's own density keeps the drawable's intrinsic
        // size equal to its pixel size, so 600 by 400 measures as 600 by 400.
        drawable.setTargetDensity(drawable.getBitmap().getDensity());
        return drawable;
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsAttributesSay() {
        AspectRatioImageView banner = (AspectRatioImageView) about.findViewById(R.id.andromo_banner);
        // Padding is added to the limits and subtracted from the results, so the assertions see
        // only the content size.
        int padding = banner.getPaddingLeft() + banner.getPaddingRight();
        measure(banner, 300 + padding, 300 + padding);
        // With no drawable, the banner's content width is 0.
        assertEquals(0, banner.getMeasuredWidth() - padding);
        banner.setImageDrawable(image(600, 400));
        measure(banner, 300 + padding, 300 + padding);
        // A 600 by 400 image within a 300 limit keeps its 3:2 ratio: width 300, and height 300 *
        // 400 / 600 = 200.
        assertEquals(300, banner.getMeasuredWidth() - padding);
        assertEquals(200, banner.getMeasuredHeight() - padding);

        // Width alone, capped by half of the ancestor's measured size.
        View content = about.findViewById(R.id.about_content);
        // The ancestor is measured first because the logo's cap comes from that measured size.
        measure(content, 800, 800);
        AspectRatioImageView logo = (AspectRatioImageView) about.findViewById(R.id.andromo_logo);
        logo.setImageDrawable(image(400, 200));
        measure(logo, 800, 800);
        // For example, if the content measures 800 wide, the logo's width cap is 400, and the 2:1
        // image of 400 by 200 gives a height of 800 / 2 / 2 = 200.
        assertEquals(content.getMeasuredWidth() / 2 / 2, logo.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOnItsFirstHardwareDraw() {
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) about.findViewById(R.id.about_content);
        // A canvas that reports hardware acceleration stands for the first hardware draw, and its
        // two limits are expected in TextureLimits afterwards.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // After recording the limits, the layout turns off its own drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideIsBuiltWithTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so reflection reads the format of the built Glide
        // instance.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        // PREFER_ARGB_8888 is expected because, as the test name states, that setting comes from
        // the module declared in the manifest.
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void interstitialRunsItsActionAtOnceAndKeepsTheFirstPausedItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] ran = new int[1];
        int events = InterstitialAdHelper.events;
        // The action must run at once, and the static event counter must rise by exactly one.
        new InterstitialAdHelper().show(activity, () -> ran[0]++);
        assertEquals(1, ran[0]);
        assertEquals(events + 1, InterstitialAdHelper.events);

        // Registers the state receiver and sets awaitingCurrentItem, so the next Paused
        // broadcast's item is stored.
        InterstitialHelperBase.registerStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.awaitingCurrentItem = true;
        AudioItem first = new AudioItem("a.ogg", "A", "", AudioItem.Type.ASSET);
        for (AudioItem item : new AudioItem[] { first, new AudioItem("b.ogg", "B", "", AudioItem.Type.ASSET) }) {
            // Each broadcast carries the default category, the Paused state and an item, as the
            // receiver expects.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.jaldevio.airport.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.airport.extra.STATE", "Paused")
                    .putExtra("com.jaldevio.airport.extra.CURRENT_ITEM", item));
            // Idling after each send delivers each broadcast before the next is sent, so they
            // arrive as first, then second.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The second Paused broadcast does not replace the item kept from the first.
        assertEquals(first, InterstitialHelperBase.currentItem);
    }
}
