/*
 * Robolectric tests for the package's own views, each built on an activity set up for the test
 * instance. They cover AspectRatioImageView sizing, TintableImageView's tint for each state, the
 * track title keeping focus while another view holds it, SlidingPanel's hide animation and
 * restored visibility, and SelectiveDividerItemDecoration's spacing and drawing for only the rows
 * that ask for a divider.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The package's own views. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioSizesFromWidthOrHeight() {
        // The drawable is 100x50, a ratio of 2:1. With an exact width of 200, the height is 200 *
        // 50 / 100 = 100. With an exact height of 300, the width is 300 * 100 / 50 = 600.
        assertEquals("200x100", measure("widthBased", MeasureSpec.EXACTLY, 200, MeasureSpec.UNSPECIFIED, 0));
        assertEquals("600x300", measure("heightBased", MeasureSpec.UNSPECIFIED, 0, MeasureSpec.EXACTLY, 300));
    }

    /**
     * Builds the view with the given aspectRatioFlags and measures it with the given spec modes
     * and sizes, returning "widthxheight".
     */
    private String measure(String flags, int widthMode, int width, int heightMode, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, flags).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void tintFollowsState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_light").build());
        // The same color state list the attribute names is read here, so the expected colors come
        // from the same source as the view's tint.
        ColorStateList tint = AppCompatResources.getColorStateList(activity, android.R.color.primary_text_light);
        int enabled = tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        int disabled = tint.getColorForState(new int[0], 0);
        // If both states resolved to one color, the disabled check below would prove nothing.
        assertNotEquals(enabled, disabled);
        activity.setContentView(view);
        // The filter is expected to use SRC_IN with the color for the current state, and to change
        // when the state changes.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void trackTitleKeepsScrolling() {
        LinearLayout layout = new LinearLayout(activity);
        EditText other = new EditText(activity);
        // The controls are inflated without being attached and then given a width of 50 px, so the
        // long title cannot fit.
        View controls = activity.getLayoutInflater().inflate(R.layout.music_controls, layout, false);
        TextView title = (TextView) controls.findViewById(R.id.track_title);
        title.setText("a track title far too long to be shown in the width the controls give it");
        layout.addView(other);
        layout.addView(controls, new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(layout);
        // other takes focus first. The title must still report focus after the window loses focus,
        // while other holds focus as well.
        assertTrue(other.requestFocus());
        title.onWindowFocusChanged(false);
        assertTrue(title.isFocused());
        assertTrue(other.isFocused());
    }

    @Test
    public void slidingPanelFadesOutAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "200").build());
        activity.setContentView(panel, new ViewGroup.LayoutParams(100, 100));
        panel.hide();
        assertEquals(200, panel.getAnimation().getDuration());
        // The panel stays VISIBLE while its animation runs.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 500 ms is longer than the 200 ms animation, so it has ended and the panel is GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so that reading starts at the saved state, not at
        // its end.
        parcel.setDataPosition(0);
        SlidingPanel recreated = new SlidingPanel(activity, null);
        recreated.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(View.GONE, recreated.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividerOnlyForItemsThatAskForIt() {
        RecyclerView playlist = new RecyclerView(activity);
        playlist.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio180223));
        // Setting this adapter is expected to add exactly one item decoration to the RecyclerView.
        assertEquals(1, playlist.getItemDecorationCount());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            public Row onCreateViewHolder(ViewGroup parent, int type) {
                TextView text = new TextView(parent.getContext());
                text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new Row(text);
            }

            public void onBindViewHolder(Row row, int position) {
                // Only the third row, at position 2, asks for a divider.
                row.divided = position == 2;
            }

            public int getItemCount() {
                return 3;
            }
        });
        // The list is 100x400 and each row is 40 px tall, so all three rows are laid out.
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 400));
        shadowOf(Looper.getMainLooper()).idle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The divider height comes from the theme's listDivider drawable. It must be positive, or
        // the pixel check would not show a drawn line.
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        assertTrue(divider > 0);
        Rect offsets = new Rect();
        list.getDecoratedBoundsWithMargins(list.getChildAt(1), offsets);
        // Row 0 takes no space below it, since row 1 starts at 40. Row 1's decorated bounds are 40
        // + padding tall.
        assertEquals(new Rect(0, 40, 100, 40 + padding + 40), offsets);
        list.getDecoratedBoundsWithMargins(list.getChildAt(2), offsets);
        int top = 80 + padding;
        // Row 2 starts at 40 + 40 + padding. Its decorated height adds padding and the divider
        // above the row, and padding below it.
        assertEquals(new Rect(0, top, 100, top + padding + divider + 40 + padding), offsets);

        Bitmap bitmap = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        list.draw(canvas);
        // The divider is expected directly above row 2's view, divider pixels high.
        int dividerTop = list.getChildAt(2).getTop() - divider;
        assertNotEquals(Color.WHITE, bitmap.getPixel(50, dividerTop));
        // Every pixel above the divider in column 50 stays white, so rows 0 and 1 got no divider.
        for (int y = 0; y < dividerTop; y++) {
            assertEquals("row " + y, Color.WHITE, bitmap.getPixel(50, y));
        }
    }

    /**
     * Test holder whose divided flag, set while binding, is what the decoration reads through
     * isDividerEnabled.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        boolean divided;

        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return divided;
        }
    }
}
