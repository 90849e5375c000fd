/*
 * Checks three library helpers under Robolectric without a server. ActivityResult must survive a
 * Parcel round trip and print its result code. ThemeOverlay.wrapWithOverlay must wrap a context at
 * most once, and MenuWrapper must hand back one cached wrapper per menu item or submenu. The theme
 * and menu tests build a bare Activity only to get a Context.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.internal.view.SupportSubMenu;

import app.activityresult.ActivityResult;
import app.menu.MenuWrapper;
import app.theme.ThemeOverlay;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 12: the library pieces. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static ActivityResult roundTrip(ActivityResult result) {
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so CREATOR reads from where writeToParcel began;
        // the parcel is recycled once read.
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityResult read = ActivityResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void activityResultParcelsAndPrintsItself() {
        ActivityResult withData = roundTrip(new ActivityResult(Activity.RESULT_OK, new Intent("x.ACTION")));
        assertEquals(Activity.RESULT_OK, withData.resultCode);
        assertEquals("x.ACTION", withData.data.getAction());
        // A null Intent must come back as null, not as an empty Intent.
        ActivityResult without = roundTrip(new ActivityResult(5, null));
        assertEquals(5, without.resultCode);
        assertNull(without.data);
        // RESULT_OK and RESULT_CANCELED, the platform's -1 and 0, print by name; another code such
        // as 5 prints as its number.
        assertTrue(withData.toString().contains("resultCode=RESULT_OK"));
        assertTrue(new ActivityResult(Activity.RESULT_CANCELED, null).toString().contains("resultCode=RESULT_CANCELED"));
        assertTrue(without.toString().contains("resultCode=5"));
    }

    @Test
    public void themeOverlayWrapsOnce() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        context.setTheme(R.style.AppTheme);
        int overlay = com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dark;
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        // The materialThemeOverlay attribute selects the overlay. A context already wrapped comes
        // back unchanged, and with no such attribute the original context is returned.
        Context wrapped = ThemeOverlay.wrapWithOverlay(context, attrs, 0, 0);
        assertEquals(overlay, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertSame(wrapped, ThemeOverlay.wrapWithOverlay(wrapped, attrs, 0, 0));
        assertSame(context, ThemeOverlay.wrapWithOverlay(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }

    @Test
    public void menuWrapperCachesOneWrapperPerItem() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        MenuWrapper wrapper = new MenuWrapper(context) {
        };
        MenuBuilder menu = new MenuBuilder(context);
        MenuItem item = menu.add("a");
        // An item from MenuBuilder gets a new wrapper, the same one on each later call, while a
        // different item gets its own.
        MenuItem wrappedItem = wrapper.wrapMenuItem(item);
        assertNotSame(item, wrappedItem);
        assertSame(wrappedItem, wrapper.wrapMenuItem(item));
        assertNotSame(wrappedItem, wrapper.wrapMenuItem(menu.add("b")));
        // appcompat's own submenus are not SupportSubMenus: a proxy stands for one.
        SubMenu subMenu = (SubMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SupportSubMenu.class},
                (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : method.getName().equals("equals") ? proxy == args[0] : null);
        // The proxy's hashCode and equals follow identity and every other method returns null,
        // which is enough for wrapSubMenu to wrap it and return the same wrapper again.
        SubMenu wrappedSubMenu = wrapper.wrapSubMenu(subMenu);
        assertNotSame(subMenu, wrappedSubMenu);
        assertSame(wrappedSubMenu, wrapper.wrapSubMenu(subMenu));
        // A MenuBuilder submenu and a RoboMenuItem are returned as they are, unwrapped.
        SubMenu plainSubMenu = menu.addSubMenu("c");
        assertSame(plainSubMenu, wrapper.wrapSubMenu(plainSubMenu));
        RoboMenuItem plain = new RoboMenuItem(context);
        assertSame(plain, wrapper.wrapMenuItem(plain));
    }
}
