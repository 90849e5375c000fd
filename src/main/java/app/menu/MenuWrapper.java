package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Common base class of classes that wrap menu items and submenus, caching the created wrappers.
 *
 * @see SubMenuWrapper
 * @see MenuItemWrapperICS
 */
public abstract class MenuWrapper {

    /**
     * Passed to every wrapper this class creates.
     */
    public final Context context;

    /**
     * Both maps are created on first use and stay null until a matching item or submenu is
     * wrapped.
     */
    public SimpleArrayMap<SupportMenuItem, MenuItem> menuItems;
    public SimpleArrayMap<SupportSubMenu, SubMenu> subMenus;

    /**
     * Creates a new instance of <code>MenuWrapper</code> with the specified context.
     *
     * @param context The {@link Context} of the application package.
     */
    public MenuWrapper(Context context) {
        this.context = context;
    }

    /**
     * Prepares the specified {@link MenuItem} to be returned. If it is a supported menu item,
     * returns its cached or a newly created wrapper. For all the remaining cases, returns the
     * specified object.
     *
     * @param menuItem The {@link MenuItem} to check.
     * @return The original or a wrapped {@link MenuItem}.
     */
    public final MenuItem wrapMenuItem(MenuItem menuItem) {
        // Only SupportMenuItem instances are wrapped. Any other item is returned unchanged.
        if (menuItem instanceof SupportMenuItem) {
            SupportMenuItem support = (SupportMenuItem) menuItem;
            if (menuItems == null) {
                menuItems = new SimpleArrayMap<>();
            }
            // A null result means no wrapper exists yet. Repeated calls with the same item return
            // the same cached wrapper.
            menuItem = menuItems.getOrDefault(menuItem, null);
            if (menuItem == null) {
                menuItem = new MenuItemWrapperICS(context, support);
                // Keyed by the original item, so later lookups find this wrapper.
                menuItems.put(support, menuItem);
            }
        }
        return menuItem;
    }

    /**
     * Prepares the specified {@link SubMenu} to be returned. If it is a supported submenu,
     * returns its cached or a newly created wrapper. For any other case, returns the
     * specified object.
     *
     * @param subMenu The {@link SubMenu} to check.
     * @return The original or a wrapped {@link SubMenu}.
     */
    public final SubMenu wrapSubMenu(SubMenu subMenu) {
        // Only SupportSubMenu instances are wrapped. Any other submenu is returned unchanged.
        if (subMenu instanceof SupportSubMenu) {
            SupportSubMenu support = (SupportSubMenu) subMenu;
            if (subMenus == null) {
                subMenus = new SimpleArrayMap<>();
            }
            // A null result means no wrapper exists yet. The same submenu always maps to one
            // cached wrapper.
            subMenu = subMenus.get(support);
            if (subMenu == null) {
                subMenu = new SubMenuWrapper(context, support);
                subMenus.put(support, subMenu);
            }
        }
        return subMenu;
    }

}
