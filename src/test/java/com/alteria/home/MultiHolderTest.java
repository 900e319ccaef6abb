/*
 * Tests of MultiHolder in three roles: as a helper that applies src, tint and tint mode to an
 * ImageView, as a status line built from an OkHttp Protocol, code and message, and as a body built
 * from a string and a media type. Each role is checked through different members: the view's
 * state, toString, and the owner, payload and generation fields.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.TintInfo;

import okhttp3.MediaType;
import okhttp3.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiHolderTest {
    /**
     * Built once per test instance and used by the first test only; ic_delete is a platform
     * drawable, so the src resolves without app resources.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.src, "@android:drawable/ic_delete")
            .addAttribute(android.R.attr.tint, "#ff0000ff")
            .addAttribute(android.R.attr.tintMode, "multiply")
            .build();

    @Test
    public void loadAttributesAppliesSrcTintAndModeButKeepsAnExistingDrawable() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The 0 passed here is a default style attribute of none, so only the explicit attributes
        // apply.
        new MultiHolder(view).loadAttributes(attrs, 0);
        assertNotNull(view.getDrawable());
        assertEquals(0xff0000ff, view.getImageTintList().getDefaultColor());
        assertEquals(PorterDuff.Mode.MULTIPLY, view.getImageTintMode());

        ImageView preset = new ImageView(RuntimeEnvironment.getApplication());
        ColorDrawable own = new ColorDrawable(Color.GREEN);
        preset.setImageDrawable(own);
        // A drawable that is already set must not be replaced by the src attribute.
        new MultiHolder(preset).loadAttributes(attrs, 0);
        assertSame(own, preset.getDrawable());
    }

    @Test
    public void refreshTintAppliesTheKeptTintOnlyWhenThereIsOne() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        MultiHolder holder = new MultiHolder(view);
        holder.refreshTint(); // no drawable: nothing to do
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        view.setImageDrawable(drawable);
        // A drawable with no tint held in owner leaves the color filter unset.
        holder.refreshTint();
        assertNull(drawable.getColorFilter());

        TintInfo tint = new TintInfo();
        tint.tintList = ColorStateList.valueOf(Color.RED);
        tint.hasTintList = true;
        // owner is set directly to a TintInfo whose hasTintList is true; refreshTint then puts a
        // color filter on the drawable.
        holder.owner = tint;
        holder.refreshTint();
        assertNotNull(drawable.getColorFilter());
    }

    @Test
    public void statusLineNamesHttp10OrElseHttp11() {
        // With a last argument of 3, HTTP/1.0 prints as such, and any other protocol, here HTTP_2,
        // prints as HTTP/1.1.
        assertEquals("HTTP/1.0 200 OK", new MultiHolder(Protocol.HTTP_1_0, 200, "OK", 3).toString());
        assertEquals("HTTP/1.1 404 Not Found", new MultiHolder(Protocol.HTTP_2, 404, "Not Found", 3).toString());
        // With 2 as the last argument, toString falls back to the default Object form.
        assertTrue(new MultiHolder(Protocol.HTTP_2, 404, "x", 2).toString().startsWith("com.alteria.home.MultiHolder@"));
    }

    @Test
    public void fromStringAddsUtf8UnlessTheTypeNamesACharset() {
        // A type without a charset gets charset=utf-8; "é" is two bytes in UTF-8, matching
        // generation 2.
        MultiHolder utf8 = MultiHolder.fromString("é", MediaType.get("application/json"));
        assertEquals(MediaType.get("application/json; charset=utf-8"), utf8.payload);
        assertEquals(2, utf8.generation);
        MultiHolder latin1 = MultiHolder.fromString("é", MediaType.get("text/plain; charset=iso-8859-1"));
        // A charset named in the type is kept: "é" becomes one byte in ISO-8859-1, and those bytes
        // are held in owner.
        assertEquals(1, ((byte[]) latin1.owner).length);
    }
}
