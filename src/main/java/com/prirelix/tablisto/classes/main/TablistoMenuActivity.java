/*
 * Hosts the main tabbed screen and builds a toolbar, a left navigation drawer and a right drawer
 * around the inherited view pager. Setup runs through setupTabNavigator. When the nav-drawer
 * resource flag is on, it builds the drawer list, its toggle and the notification controller;
 * otherwise it locks the drawers closed. On each onPrepareOptionsMenu, updateMenuItems decides
 * every variable entry from the account, the selected tab weight and resource flags, and
 * setMenuItemState writes each decision into both the options menu and the drawer row titles.
 * Clicks from the options menu and from the drawer list both reach handleMenuItem, which switches
 * tabs, opens dialogs or activities, or forwards to the current pager fragment, then re-syncs the
 * drawer's checked row. A broadcast receiver, registered only while the activity is resumed,
 * reloads the notification messages.
 */
package com.prirelix.tablisto.classes.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.AboutDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ContactDialogFragment;
import com.prirelix.tablisto.classes.dialogs.ExchangeCodeDialogFragment;
import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.NotificationMessageDetailDialogFragment;
import com.prirelix.tablisto.classes.filebrowser.FileBrowserActivity;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseFragment;
import com.prirelix.tablisto.classes.main.collections.browse.CollectionsBrowseListFragment;
import com.prirelix.tablisto.classes.main.collections.browse.NavBrowseItem;
import com.prirelix.tablisto.classes.main.collections.details.CollectionDetailsInMemoryFragment;
import com.prirelix.tablisto.classes.main.collections.download.CollectionDownloadFragment;
import com.prirelix.tablisto.classes.main.collections.friends.CollectionsFriendsFragment;
import com.prirelix.tablisto.classes.main.collections.license.BaseLicenseFragment;
import com.prirelix.tablisto.classes.main.collections.overview.RelatedCollectionsOverviewFragment;
import com.prirelix.tablisto.classes.main.settings.DebugSettingsActivity;
import com.prirelix.tablisto.classes.main.settings.MainSettingsActivity;
import com.prirelix.tablisto.classes.main.tab.BaseFragment;
import com.prirelix.tablisto.classes.model.user.User;
import com.prirelix.tablisto.classes.notification.NotificationOverview;
import com.prirelix.tablisto.classes.web.BrowserActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.ActionBarSyncListener;
import unnamed.CollectionHelper;
import unnamed.FacebookFriendsManager;
import unnamed.ManualLauncher;
import unnamed.MenuActivityCallback;
import unnamed.NavDrawerAdapter;
import unnamed.NotificationController;
import unnamed.ToolbarHost;
import unnamed.UserJsonMapper;
import unnamed.AccountManager;
import unnamed.ViewPagerSyncListener;

/**
 * Activity which shows the main menu.
 *
 */
public class TablistoMenuActivity extends TablistoActivity implements MenuActivityCallback, ToolbarHost,
        NotificationController.NotificationActionListener, CollectionsBrowseListFragment.BrowseCallback {

    /**
     * Root layout holding both side panels. Both branches of setupTabNavigator assign it, so
     * methods here use it without a null check and rely on that setup having run.
     */
    private DrawerLayout drawerLayout;

    /**
     * Left panel whose layout width showNotifications widens and hideNotifications shrinks back.
     * It is assigned only when the nav drawer is supported.
     */
    private LinearLayout drawerLeftContainer;

    /**
     * Right panel. updateMenuItems locks it closed or unlocks it, depending on whether the browse
     * right navigator applies to the selected tab.
     */
    private LinearLayout drawerRightContainer;

    /**
     * Left navigation drawer. Source: {@link ArrayIds#nav_drawer_items_ids}
     */
    private ListView drawerListView;

    /**
     * Stays null when the layout has no notifications overview view or the nav drawer is not
     * supported. The receiver and onSaveInstanceState check for that before using it.
     */
    private NotificationController notificationsOverview;

    /**
     * Stays null without nav-drawer support, which is why the lifecycle and indicator code test it
     * before use.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Its ids list links menu ids to row positions. notifyBackupDataChanged uses it to check the
     * row for the current tab, and setMenuItemState uses it to relabel rows by menu id.
     */
    private NavDrawerAdapter navDrawerAdapter;

    /**
     * Filled lazily by getToolbar, so other code reads the toolbar through that accessor.
     */
    private Toolbar toolbar;

    /**
     * getActionBarForTab looks up the logo views again on each call. updateLogoVisibility
     * dereferences them, so it needs that method to have run first.
     */
    private View logoWrapper;

    private TextView logoCompanyName;

    private ImageView logoImage;

    /**
     * Assigned in getActionBarForTab, or looked up by setToolbarTitleText if that has not happened
     * yet.
     */
    private TextView toolbarTitle;

    // Reloads the notification messages when a notification was sent
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reloads with true for each matching broadcast. Any exception from the reload is
            // swallowed, so it never propagates out of onReceive.
            if (notificationsOverview != null) {
                try {
                    notificationsOverview.loadMessages(true);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is live only while the activity
        // is resumed. Unregistering a receiver that is not registered throws, so these two calls
        // must stay matched.
        unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts whose action equals this exact string reach the receiver, so a sender
        // must use the same identifier.
        registerReceiver(notificationReceiver,
                new IntentFilter("NOTIFICATION_SEND_INTENT_IDENTIFIER"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState aligns the drawer indicator with the drawer's restored open or closed state.
        // It runs here, after the restored state is applied, which is why it is not in onCreate.
        if (drawerToggle != null) {
            drawerToggle.syncState();

            // Reopens the notification panel only when the saved bundle recorded it as visible,
            // under the key written by onSaveInstanceState. A fresh start has a null bundle and
            // never reopens it. The whole restore is skipped without a drawer toggle.
            final boolean showNotifications = savedInstanceState != null
                    && savedInstanceState.getBoolean("BUNDLE_NOTIFICATION_MESSAGES_VISIBLE", false);
            if (showNotifications) {
                showNotifications();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records false when there is no controller, so onPostCreate reopens the panel only if it
        // was really on screen.
        outState.putBoolean("BUNDLE_NOTIFICATION_MESSAGES_VISIBLE", notificationsOverview != null && notificationsOverview.isVisible());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its indicator for the new configuration; skipped when no
        // drawer exists.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Installs the toolbar as the support action bar again for the tab with the given weight and
     * rewires the logo and title click handlers on every call. Weight 5.0 keeps the group bar
     * view. Any other weight removes it from the toolbar, and this method never adds it back.
     * After logo visibility is set, all four display flags are cleared, and the indicator is
     * re-synced before the action bar is returned.
     */
    @SuppressLint("NewApi")
    @Override
    public final ActionBar getActionBarForTab(float position) {
        setSupportActionBar(getToolbar());
        if (position != 5.0F) {
            View groupBar = getToolbar().findViewById(R.id.group_bar_main);
            if (groupBar != null) {
                getToolbar().removeView(groupBar);
            }
        }
        // Clicking the logo or the toolbar title resets the current tab
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the clicked view is visible, so a tap on a view that is not shown
                // does not reset the tab.
                if (v.getVisibility() == View.VISIBLE) {
                    setTransparentBackground();
                }
            }
        };
        logoWrapper = getToolbar().findViewById(R.id.toolbar_logo_wrapper);
        logoCompanyName = (TextView) getToolbar().findViewById(R.id.toolbar_logo_company_name);
        logoImage = (ImageView) getToolbar().findViewById(R.id.toolbar_logo_image);
        logoWrapper.setOnClickListener(l);

        // Looked up on the activity's whole view tree, unlike the logo views, which are searched
        // inside the toolbar.
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setOnClickListener(l);

        updateLogoVisibility(position);
        ActionBar actionBar = getSupportActionBar();

        // Clears all four display flags (the value 0 under this mask), so the toolbar shows no
        // logo, home icon, up arrow or built-in title. Titles go through the toolbar_title view
        // instead (see setToolbarTitleText).
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // Re-syncs the drawer indicator after setSupportActionBar installed the toolbar again
        // above.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        return actionBar;
    }

    /**
     * Asks the fragment on the current pager page to reset through onTabReset. Nothing happens
     * when the adapter, the pager or the page fragment is missing.
     */
    public final void setTransparentBackground() {
        if (pagerAdapter != null && viewPager != null) {
            BaseFragment baseFragment = (BaseFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (baseFragment != null) {
                baseFragment.onTabReset();
            }
        }
    }

    @Override
    public final boolean handleBackPress(boolean isAffirmative) {
        // Back first closes whichever drawer is open and consumes the press. Both sides are closed
        // in one go, so the code need not know which one was open. The inherited handling runs
        // only when both drawers are closed.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            drawerLayout.closeDrawer(Gravity.RIGHT);
            return true;
        } else {
            return super.handleBackPress(isAffirmative);
        }
    }

    private void updateLogoVisibility(float position) {
        // The logo shows when tab_show_logo is set, or at tab weight 4.0 when the
        // collection-overview logo flag is set. For example, weight 2.0 with tab_show_logo false
        // hides it. When the logo is shown but the logo-title flag is off, the company name text
        // is cleared and only the image remains.
        if (getResources().getBoolean(R.bool.tab_show_logo)
                || (position == 4.0F
                && getResources().getBoolean(R.bool.tab_collection_overview_toolbar_show_logo))) {
            logoWrapper.setVisibility(View.VISIBLE);

            if (!getResources().getBoolean(
                    R.bool.tab_collection_overview_toolbar_show_logo_title)) {
                logoCompanyName.setText(null);
            }
        } else {
            logoWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Only refreshes logo visibility for the currently selected tab weight. The method shows
     * nothing else.
     */
    public final void showHelpIntroIfNeeded() {
        updateLogoVisibility(getSelectedTabWeight());
    }

    /**
     * Builds the left navigation drawer. It reads the title, id, icon, selected-icon and colour
     * arrays from resources and hands them side by side to the adapter. It then wires the drawer
     * toggle, the row click listener and the optional notification controller, and makes the
     * toolbar navigation button open or close the start drawer. Only setupTabNavigator calls it,
     * and only when the nav drawer is supported.
     */
    @SuppressLint("NewApi")
    private void unbindSingletonService() {
        // Setup left navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        drawerLeftContainer = (LinearLayout) drawerLayout.findViewById(R.id.nav_drawer_left);
        drawerRightContainer = (LinearLayout) drawerLayout.findViewById(R.id.nav_drawer_right);

        drawerListView = (ListView) drawerLayout.findViewById(R.id.nav_drawer_left_listview);

        // Set the adapter for the list view
        ArrayList<String> titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                R.array.nav_drawer_items_strings)));
        List<Integer> ids = DimensionUtils.getResourceIdsInArray(this, R.array.nav_drawer_items_ids);
        List<Integer> selectedIcons = DimensionUtils.getResourceIdsInArray(this, R.array.nav_drawer_selected_icon_ids);
        List<Integer> icons = DimensionUtils.getResourceIdsInArray(this, R.array.nav_drawer_icon_ids);
        List<Integer> overwriteColor = DimensionUtils.getResourceIdsInArray(this, R.array.nav_drawer_overwrite_unselected_color);

        navDrawerAdapter = new NavDrawerAdapter<String>(this, titles, ids, icons, selectedIcons, overwriteColor);

        drawerListView.setAdapter(navDrawerAdapter);

        // The overrides pass a slide offset of 0 to the base toggle, so the indicator stays in its
        // resting state while the drawer is dragged and after it opens.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.open,
                R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerClosed(View view) {
                // Every drawer close leaves notifications mode first: the list comes back, the
                // width is restored and the badge is updated, and only then does the toggle's own
                // close handling run.
                hideNotifications();
                super.onDrawerClosed(view);
            }
        };
        drawerListView.setOnItemClickListener(new NavDrawerItemClickListener());
        drawerLayout.setDrawerListener(drawerToggle);
        NotificationOverview notificationView = (NotificationOverview) drawerLayout
                .findViewById(R.id.notifications_overview);
        // The notifications view is optional in the layout. Without it no controller is created,
        // and the null checks elsewhere skip notification restore and reload.
        if (notificationView != null) {
            notificationsOverview = new NotificationController(this, notificationView);
            // Registers this activity as the controller's listener, so the controller's callbacks
            // come back to this activity.
            notificationsOverview.listener = this;
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        // Clicks on the toolbar navigation icon are handled here, toggling the start drawer open
        // or closed.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        // Sets the first navigation icon and notifications badge from the current user.
        updateDrawerIndicator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the nav-drawer flag on, the mini menu resource is inflated; otherwise the full one
        // is used. Either resource may lack some items, hence the null checks on findItem below.
        getMenuInflater().inflate(
                getResources().getBoolean(R.bool.option_nav_drawer_supported) ? R.menu.main_action_bar_mini
                        : R.menu.main_action_bar, menu);
        // Stored so setMenuItemState can work. Until a menu exists, setMenuItemState does nothing.
        optionsMenu = menu;
        MenuItem inbox = menu.findItem(R.id.menu_my_documents);
        if (inbox != null) {
            // The documents and notifications entries are shown only for a non-empty user.
            // updateMenuItems narrows them further by tab when the menu is prepared.
            if (!AccountManager.getUser(this).isEmptyUser()) {
                inbox.setEnabled(true);
                inbox.setVisible(true);
            } else {
                inbox.setEnabled(false);
                inbox.setVisible(false);
            }
        }
        MenuItem notifications = menu.findItem(R.id.menu_my_notifications);
        if (notifications != null) {
            if (!AccountManager.getUser(this).isEmptyUser()) {
                notifications.setEnabled(true);
                notifications.setVisible(true);
            } else {
                notifications.setEnabled(false);
                notifications.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Turns the drawer indicator on or off directly from the flag. It does nothing without a
     * toggle. updateDrawerIndicator later clears the toolbar icon while the indicator is disabled.
     */
    public final void setProgressBarVisible(boolean visible) {
        if (drawerToggle != null) drawerToggle.setDrawerIndicatorEnabled(visible);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Falls back to the menu passed in when onCreateOptionsMenu has not stored one.
        if (optionsMenu == null) {
            optionsMenu = menu;
        }
        // The order matters: the drawer's checked row is synced and the toolbar title cleared
        // first. Then every variable item and drawer label is recomputed, and its true result lets
        // the menu be shown.
        notifyBackupDataChanged();
        initServices();
        return updateMenuItems();
    }

    /**
     * Clears the toolbar title whenever the selected tab is one that shows no title.
     */
    private void initServices() {
        if (!shouldShowToolbarTitle()) {
            setToolbarTitleText(null);
        }
    }

    /**
     * Recomputes every variable entry from the account, the selected tab weight and resource
     * flags. Each result goes through setMenuItemState, so the toolbar items and drawer labels
     * stay in step. An entry passed enabled false gets an empty drawer title. For example, when
     * isOfflineUser is true, menu_login and menu_register rows go blank and the logout row gets
     * its label. Always returns true.
     */
    private boolean updateMenuItems() {
        User user = AccountManager.getUser(this);

        // Depending on circumstances, variable items can be shown/hidden (mostly
        // in nav drawer)
        setMenuItemState(R.id.menu_settings_debug, false, false);

        // This single flag flips login and register against logout, switch account, my account and
        // newsletter. With it true, logout shows and login and register hide.
        boolean offlineUser = AccountManager.getInstance(this).isOfflineUser();
        setMenuItemState(R.id.menu_login, !offlineUser, !offlineUser);
        setMenuItemState(R.id.menu_logout, offlineUser, offlineUser);
        // Exchange code is offered either when the flag holds or when the user is a guest.
        setMenuItemState(R.id.menu_exchange_code, offlineUser || user.isGuestUser(),
                offlineUser || user.isGuestUser());
        // Switch account also needs the user to have family members, checked through
        // UserJsonMapper.
        setMenuItemState(R.id.menu_switch_account, offlineUser && UserJsonMapper.hasFamilyMembers(user),
                offlineUser && UserJsonMapper.hasFamilyMembers(user));
        setMenuItemState(R.id.menu_register, !offlineUser, !offlineUser);

        // The right navigator applies only at tab weight 5.0 with its resource flag on. On every
        // other tab the right drawer is locked closed, so it cannot be swiped open there.
        boolean browseSupported = getResources().getBoolean(R.bool.tab_browse_support_right_navigator)
                && isTabSelected(5.0F);
        setMenuItemState(R.id.menu_open_right_navigator, browseSupported, browseSupported);
        if (browseSupported) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerRightContainer);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerRightContainer);
        }

        boolean canSearch = canSearch();
        setMenuItemState(R.id.menu_search, canSearch, canSearch);
        boolean canSwitchGridList = canSwitchGridList();
        setMenuItemState(R.id.menu_switch_grid_list, canSwitchGridList, canSwitchGridList);
        // My documents needs tab weight 4.0, its resource flag and a non-empty user. My
        // notifications needs only the tab and the user.
        boolean canShowMyDocuments = isTabSelected(4.0F)
                && getResources().getBoolean(R.bool.menu_support_my_document_infos)
                && !user.isEmptyUser();
        setMenuItemState(R.id.menu_my_documents, canShowMyDocuments, canShowMyDocuments);
        boolean canShowMyNotification = isTabSelected(4.0F)
                && !user.isEmptyUser();
        setMenuItemState(R.id.menu_my_notifications, canShowMyNotification, canShowMyNotification);
        // The Facebook disconnect entry shows only on tab weight 6.0 while FacebookFriendsManager
        // reports a login.
        boolean disconnectFacebook = isTabSelected(6.0F)
                && FacebookFriendsManager.isLoggedIn();
        setMenuItemState(R.id.menu_disconnect_from_facebook, disconnectFacebook, disconnectFacebook);
        // Friends needs a registered user who is authenticated at the server, and a tab of weight
        // 6.0 present in the pager adapter. That tab need not be the selected one.
        boolean showFriendsPage = user.isRegistedNormalUser() && user.isAuthenticatedAtServer(AccountManager.getInstance(this))
                && pagerAdapter.indexOfTab(Float.valueOf(6.0F)) >= 0;
        setMenuItemState(R.id.menu_friends, showFriendsPage, showFriendsPage);
        boolean canSelectItems = hasSelectedItems();
        setMenuItemState(R.id.menu_select_items, canSelectItems, canSelectItems);
        final boolean showMyAccountItem = offlineUser && getResources().getBoolean(R.bool.menu_show_my_account);
        setMenuItemState(R.id.menu_my_account, showMyAccountItem, showMyAccountItem);
        final boolean showSubscribeToNewsletterItem = offlineUser && getResources().getBoolean(R.bool.menu_show_subscribe_newsletter);
        setMenuItemState(R.id.menu_subscribe_to_newsletter, showSubscribeToNewsletterItem, showSubscribeToNewsletterItem);

        boolean canBrowse = isTabSelected(4.0F)
                && getResources().getBoolean(R.bool.menu_support_action_bar_browse_item);
        // Browse passes enabled true, so its drawer label stays even while the toolbar item is
        // hidden.
        setMenuItemState(R.id.menu_browse, canBrowse, true);
        boolean canImportFromDisk = !user.isEmptyUser()
                && getResources().getBoolean(R.bool.option_import_from_disk_supported);
        setMenuItemState(R.id.menu_import_from_disk, canImportFromDisk, canImportFromDisk);

        // notifications
        boolean canShowNotifications = !offlineUser ? false : user.getNotifyTotal() > 0;
        setMenuItemState(R.id.menu_notifications, canShowNotifications, canShowNotifications);
        if (canShowNotifications) {
            updateDrawerIndicator();
        }
        // refresh
        boolean canSync = getResources().getBoolean(R.bool.option_show_refresh_button)
                && user.getStoreType() == 2
                && (isTabSelected(4.0F)
                || isTabSelected(2.0F) || isTabSelected(6.0F) || isTabSelected(7.0F));
        int id = R.id.menu_refresh;
        // sync
        if (getSynchronizer().isBound() && getSynchronizer().getCollectionService()
                .isSyncing()) {
            setMenuItemState(id, false, false);
            setImportProgressVisible(true);
        } else {
            setMenuItemState(id, canSync, canSync);
            setImportProgressVisible(false);
        }
        return true;
    }

    /**
     * Syncs the left drawer's checked row to the selected tab. It clears all choices, maps the tab
     * weight to a menu id, looks that id up in the adapter's ids and checks the matching row. If
     * the id is not among the drawer ids, indexOf gives -1 and no row stays checked. Nothing
     * happens without a drawer list.
     */
    private void notifyBackupDataChanged() {
        if (drawerListView != null) {
            findActionBarSpinner();
            int item = navItemForTab(getSelectedTabWeight());
            int position = navDrawerAdapter.ids.indexOf(item);
            if (position >= 0) {
                drawerListView.setItemChecked(position, true);
            }
            navDrawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a tab weight to the drawer entry that selects it: 5.0 gives browse, 6.0 friends and 2.0
     * library. Any other weight, such as 4.0 or 7.0, falls back to the home nav entry.
     */
    private static int navItemForTab(float tabPosition) {
        if (tabPosition == 5.0F) {
            return R.id.menu_browse;
        } else if (tabPosition == 6.0F) {
            return R.id.menu_friends;
        } else if (tabPosition == 2.0F) {
            return R.id.menu_library;
        } else {
            return R.id.menu_home_nav;
        }
    }

    /**
     * Clears every checked row in the left drawer list, so notifyBackupDataChanged can check
     * exactly one afterwards.
     */
    private void findActionBarSpinner() {
        if (drawerListView != null) {
            drawerListView.clearChoices();
        }
    }

    @Override
    public final Toolbar getToolbar() {
        // A successful lookup is cached. A null result is not kept, so a later call tries the
        // lookup again.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    /**
     * Shows the given title only on tabs that allow a toolbar title. On any other tab the text is
     * cleared, whatever was passed.
     */
    @Override
    public final void setToolbarTitleText(String title) {
        if (toolbarTitle == null) {
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        }
        if (shouldShowToolbarTitle()) {
            toolbarTitle.setText(title);
        } else {
            toolbarTitle.setText(null);
        }
    }

    /**
     * True for tab weights 2.0, 6.0 and 7.0. Weight 5.0 counts only when doc types are not shown
     * on the main toolbar. Because && binds tighter than ||, that flag affects weight 5.0 alone.
     */
    private boolean shouldShowToolbarTitle() {
        return isTabSelected(2.0F)
                || isTabSelected(6.0F)
                || isTabSelected(7.0F)
                || isTabSelected(5.0F) && !getResources().getBoolean(R.bool.tab_browse_show_doc_types_on_main_toolbar);
    }

    /**
     * Applies one decision to both places an entry can appear. The toolbar item uses the visible
     * argument for both its enabled and visible state. The drawer row is relabelled by menu id:
     * enabled true gives the label from getMenuItemLabel, false gives an empty string. Nothing
     * happens before an options menu exists.
     */
    private void setMenuItemState(int menuId, boolean visible, boolean enabled) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(menuId);
            if (item != null) {
                item.setEnabled(visible);
                item.setVisible(visible);
            }
            if (drawerListView != null) {
                String itemTitle = enabled ? getMenuItemLabel(menuId) : "";
                // getMenuItemLabel returns null for ids outside its list. Such a row gets an ERROR
                // title built from the toolbar item's title, or N/A when the toolbar menu lacks
                // the item.
                if (itemTitle == null) {
                    new StringBuilder("Cannot find label for menu id ").append(Integer.toHexString(menuId));
                    itemTitle = "ERROR " + (item == null ? "N/A" : item.getTitle());
                }
                ((NavDrawerAdapter) drawerListView.getAdapter()).setTitleById(menuId,
                        itemTitle);
            }
        }
    }

    /**
     * Returns the label for the menu entry with the given menu id
     *
     * @param menuId menu id
     * @return item label or null if no item was found
     */
    private String getMenuItemLabel(int menuId) {
        // The first matching branch wins. Ids that match no branch fall through to null.
        // menu_switch_grid_list always maps to the grid label, whichever mode is currently shown.
        int id;
        if (menuId == R.id.menu_register) {
            id = R.string.menu_register;
        } else if (menuId == R.id.menu_my_account) {
            id = R.string.menu_my_account;
        } else if (menuId == R.id.menu_library) {
            id = R.string.element_library;
        } else if (menuId == R.id.menu_browse) {
            id = R.string.menu_browse;
        } else if (menuId == R.id.menu_home || menuId == R.id.menu_home_nav) {
            id = R.string.menu_home;
        } else if (menuId == R.id.menu_login) {
            id = R.string.menu_login;
        } else if (menuId == R.id.menu_logout) {
            id = R.string.menu_logout;
        } else if (menuId == R.id.menu_switch_account) {
            id = R.string.menu_switch_account;
        } else if (menuId == R.id.menu_import_from_disk) {
            id = R.string.menu_import_user_pdf;
        } else if (menuId == R.id.menu_settings) {
            id = R.string.settings;
        } else if (menuId == R.id.menu_help) {
            id = R.string.menu_help;
        } else if (menuId == R.id.menu_friends) {
            id = R.string.menu_friends;
        } else if (menuId == R.id.menu_whats_new) {
            id = R.string.menu_whats_new;
        } else if (menuId == R.id.menu_search) {
            id = R.string.menu_search;
        } else if (menuId == R.id.menu_whats_new) {
            id = R.string.menu_whats_new;
        } else if (menuId == R.id.menu_settings_debug) {
            id = R.string.menu_settings_debug;
        } else if (menuId == R.id.menu_switch_grid_list) {
            id = R.string.menu_switch_to_grid;
        } else if (menuId == R.id.menu_my_documents) {
            id = R.string.menu_my_documents;
        } else if (menuId == R.id.menu_my_notifications) {
            id = R.string.menu_my_notifications;
        } else if (menuId == R.id.menu_privacy) {
            id = R.string.menu_privacy;
        } else if (menuId == R.id.menu_refresh) {
            id = R.string.menu_refresh;
        } else if (menuId == R.id.menu_context_archive) {
            id = R.string.menu_context_inbox_archive;
        } else if (menuId == R.id.menu_exchange_code) {
            id = R.string.menu_exchange_code;
        } else if (menuId == R.id.menu_select_items) {
            id = R.string.select;
        } else if (menuId == R.id.menu_notifications) {
            id = R.string.menu_notifications;
        } else if (menuId == R.id.menu_disconnect_from_facebook) {
            id = R.string.friends_facebook_disconnect;
        } else if (menuId == -1122334455) {
            id = R.string.menu_settings_debug;
        } else if (menuId == R.id.menu_privacy) {
            id = R.string.menu_privacy;
        } else {
            return null;
        }
        // Resolved through the activity's resources, so the label follows the current locale.
        return getResources().getString(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clicks are consumed only while an adapter and a pager exist; otherwise false hands them
        // back to the framework. False is also returned when the current page is a licensed-list
        // fragment whose search is collapsible.
        if (pagerAdapter != null && viewPager != null) {
            BaseFragment fragment = (BaseFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment instanceof BaseLicenseFragment) {
                BaseLicenseFragment licensedFragment = (BaseLicenseFragment) fragment;
                if (licensedFragment.isSearchCollapsible()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        // The home button tries to close an open drawer only when showLoginDialog returns true. If
        // handleBackPress declines, processing goes on to the toggle.
        if (item.getItemId() == android.R.id.home && showLoginDialog()) {
            if (handleBackPress(false)) {
                return true;
            }
        }
        // The toggle claims the clicks it handles. Every other item goes to handleMenuItem and is
        // reported as handled.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        handleMenuItem(item.getItemId());
        return true;
    }

    @Override
    public final void onDismiss() {
        // Closing the left drawer also triggers the toggle's onDrawerClosed, which leaves
        // notifications mode.
        closeDrawer(Gravity.LEFT);
    }

    @Override
    public final void onEanSelected(String productId, String ean) {
        // Opens the in-memory details dialog with a search key built from the product id and the
        // EAN. The download fragment's tag is used as the dialog tag.
        CollectionDetailsInMemoryFragment.newInstance(0,
                CollectionHelper.buildQuerySearchKey(productId, ean), 0, null, null, null, null, false, false)
                .show(getSupportFragmentManager(), CollectionDownloadFragment.TAG);
    }

    @Override
    public final void onLinkSelected(String msgId, String linkText, String link, String msg) {
        // Passes the message id, link text, link and message unchanged into the detail dialog.
        NotificationMessageDetailDialogFragment.newInstance(msgId, linkText, link, msg).show(
                getSupportFragmentManager(), NotificationMessageDetailDialogFragment.TAG);
    }

    @Override
    public final void onRefreshed() {
        // Works out the navigation icon and notifications badge again from the current user.
        updateDrawerIndicator();
    }

    /**
     * Picks the toolbar navigation icon. It is none when there is no toggle or the indicator is
     * disabled. It is the notification variant when isOfflineUser holds and the user has unviewed
     * notifications, and the plain drawer icon otherwise. The notifications badge is capped at 20:
     * for example, 7 unviewed shows 7, 35 shows 20, and a null user also shows 20.
     */
    private void updateDrawerIndicator() {
        // Show a notification symbol only for offline users which got new
        // notifications not yet read
        User user = AccountManager.getUser(this);
        User user2 = user;
        if (drawerToggle == null || !drawerToggle.isDrawerIndicatorEnabled()) {
            getToolbar().setNavigationIcon(null);
        } else if (user != null && AccountManager.getInstance(this).isOfflineUser() && user.getNotifyUnviewed() > 0) {
            getToolbar().setNavigationIcon(R.drawable.ic_drawer_menu_notification);
        } else {
            getToolbar().setNavigationIcon(R.drawable.ic_drawer_menu);
        }
        if (navDrawerAdapter != null) {
            navDrawerAdapter
                    .setBadgeCount(
                            R.id.menu_notifications,
                            user2 == null ? 20
                                    : user2.getNotifyUnviewed() < 20 ? Integer.valueOf(user2.getNotifyUnviewed()) : 20);
        }
    }

    /**
     * Each drawer row's view tag carries its menu id, so drawer clicks share handleMenuItem with
     * the options menu. The drawer closes after every item except notifications, which keeps the
     * drawer open and switches it to the notification panel.
     */
    private class NavDrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final int menuId = (Integer) view.getTag();
            handleMenuItem(menuId);
            if (menuId != R.id.menu_notifications) {
                drawerLayout.closeDrawers();
            }
        }
    }

    @Override
    public final void openWebView(String productID) {
        // The productID argument goes into the URI extra as it is. The other extras turn off sync
        // on close, show a close button and start in overview mode.
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        browserIntent.putExtra("webview_uri", productID);
        browserIntent.putExtra("syn_on_close", false);
        browserIntent.putExtra("show_close_button", true);
        browserIntent.putExtra("start_in_overview_mode", true);

        startActivity(browserIntent);
    }

    /**
     * Handles a click on the menu item with the given id
     *
     * @param item id of the clicked menu item
     */
    public final void handleMenuItem(int item) {
        // Refresh depends on the tab: friends and related collections reload themselves, and every
        // other tab starts a sync.
        if (item == R.id.menu_refresh) {
            // Refresh depends on the tab weight: 6.0 goes to the friends page, 7.0 to related
            // collections, and every other weight starts a sync.
            if (isTabSelected(6.0F)) {
                refreshFriendsFragment();
            } else if (isTabSelected(7.0F)) {
                refreshRelatedCollections();
            } else {
                startSync();
            }
        } else if (item == R.id.menu_home_nav) {
            // Tab switches go through tabNavigator with the target weight, for example 4.0 for
            // home nav and 5.0 for browse.
            tabNavigator.onScroll(4.0F);
        } else if (item == R.id.menu_friends) {
            tabNavigator.onScroll(6.0F);
        } else if (item == R.id.menu_select_items) {
            selectItems();
        } else if (item == R.id.menu_browse) {
            tabNavigator.onScroll(5.0F);
        } else if (item == R.id.menu_coffee) {
            tabNavigator.onScroll(1.0F);
        } else if (item == R.id.menu_library) {
            tabNavigator.onScroll(2.0F);
        } else if (item == R.id.menu_my_account) {
            ManualLauncher.openMyAccount(this, false);
        } else if (item == R.id.menu_my_documents) {
            showMyDocuments();
        } else if (item == R.id.menu_my_notifications) {
            showMyNotifications();
        } else if (item == R.id.menu_login) {
            // Login and logout both call onLoginClicked, which decides from the current user what
            // to do.
            onLoginClicked();
        } else if (item == R.id.menu_logout) {
            onLoginClicked();
        } else if (item == R.id.menu_switch_account) {
            showSwitchAccountDialog();
        } else if (item == R.id.menu_import_from_disk) {
            openFileBrowser();
        } else if (item == R.id.menu_open_right_navigator) {
            // The right-navigator entry opens the right drawer through refreshToolbar.
            refreshToolbar();
        } else if (item == R.id.menu_settings) {
            startActivity(new Intent(this, MainSettingsActivity.class));
        } else if (item == R.id.menu_help) {
            showHelpManual();
        } else if (item == R.id.menu_register) {
            ManualLauncher.openRegisterForm(this);
        } else if (item == R.id.menu_whats_new) {
            ManualLauncher.openWhatsNewPage(this);
        } else if (item == R.id.menu_contact_feedback) {
            showContactDialog();
        } else if (item == R.id.menu_about) {
            showAboutDialog();
        } else if (item == R.id.menu_switch_grid_list) {
            toggleGridList();
        } else if (item == R.id.menu_settings_debug) {
            startActivity(new Intent(this, DebugSettingsActivity.class));
        } else if (item == R.id.menu_subscribe_to_newsletter) {
            ManualLauncher.openMyAccount(this, true);
        } else if (item == R.id.menu_privacy) {
            // The privacy URL is read from the config properties with its [lan] placeholder
            // replaced by the device language code, such as en.
            String privacyUrl = AppConfig.configProperties.getProperty("url_privacy");
            String productUrl = privacyUrl.replace("[lan]", Locale.getDefault().getLanguage());
            ManualLauncher.openPrivacyPage(this, productUrl);
        } else if (item == R.id.menu_notifications) {
            showNotifications();
        } else if (item == R.id.menu_exchange_code) {
            showExchangeCodeDialog();
        } else if (item == R.id.menu_disconnect_from_facebook) {
            disconnectFacebook();
        } else if (item == R.id.menu_select_items) {
            selectItems();
        }

        // After any id, including one that matches no branch, the drawer's checked row is
        // re-synced to the selected tab.
        notifyBackupDataChanged();
    }

    /**
     * Turns the left drawer into the notification panel. It hides the nav list, widens the
     * container to the notification width capped at the screen width, shows the controller and
     * opens the drawer if it is closed. For example, a 400px preferred width on a 360px-wide
     * screen gives 360px, and a container already that wide is left unchanged. This method only
     * ever increases the width.
     */
    private void showNotifications() {
        drawerListView.setVisibility(View.GONE);
        int preferedWidth = getResources().getDimensionPixelSize(
                R.dimen.notification_overview_width);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels < preferedWidth) {
            preferedWidth = metrics.widthPixels;
        }
        int currentWidth = drawerLeftContainer.getWidth();
        if (currentWidth < preferedWidth) {
            android.support.v4.widget.DrawerLayout.LayoutParams params = (android.support.v4.widget.DrawerLayout.LayoutParams) drawerLeftContainer
                    .getLayoutParams();
            params.width = preferedWidth;
            drawerLeftContainer.setLayoutParams(params);
        }
        notificationsOverview.show();
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Reverses showNotifications: the list is shown again and a container wider than the nav
     * drawer width is shrunk back. The badge is then refreshed, capped at 20 (so 25 unviewed shows
     * 20), and the controller is hidden. It runs from onDrawerClosed on every drawer close, even
     * when notifications were not showing.
     */
    private void hideNotifications() {
        drawerListView.setVisibility(View.VISIBLE);
        int prefWidth = getResources().getDimensionPixelSize(
                R.dimen.nav_drawer_left_width);
        int navWidth = drawerLeftContainer.getWidth();
        if (navWidth > prefWidth) {
            android.support.v4.widget.DrawerLayout.LayoutParams params = (android.support.v4.widget.DrawerLayout.LayoutParams) drawerLeftContainer
                    .getLayoutParams();
            params.width = prefWidth;
            drawerLeftContainer.setLayoutParams(params);
        }
        User user = AccountManager.getUser(this);
        if (navDrawerAdapter != null) {
            navDrawerAdapter
                    .setBadgeCount(
                            R.id.menu_notifications,
                            Integer.valueOf(user.getNotifyUnviewed() > 20 ? 20 : user
                                    .getNotifyUnviewed()));
        }
        notificationsOverview.hide();
    }

    /**
     * Offers the family members other than the current user. The list is copied into a new
     * ArrayList first, so the removal does not change the mapper's own list. remove relies on
     * equals, so the current user is dropped only if a member compares equal to it. Nothing is
     * shown unless isResumable holds.
     */
    private void showSwitchAccountDialog() {
        if (isResumable()) {
            User currentUser = AccountManager.getUser(this);
            ArrayList<User> members = new ArrayList<User>(
                    UserJsonMapper.getFamilyMembers(currentUser));
            members.remove(currentUser);
            LoginDialogFragment.newInstance(members,
                    currentUser.getUserName()).show(getSupportFragmentManager(),
                    LoginDialogFragment.TAG);
        }
    }

    @Override
    public final void onAuthenticationResult() {
        // Forwards to the inherited handling only while isResumable holds.
        if (isResumable()) {
            super.onAuthenticationResult();
        }
    }

    /**
     * On refresh, calls onPermissionsDenied on the current page if it is a friends fragment. Any
     * other page type is ignored.
     */
    private void refreshFriendsFragment() {
        int currentTab = viewPager.getCurrentItem();
        Fragment currentTabFragment = pagerAdapter.getFragment(currentTab);
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof CollectionsFriendsFragment) {
                ((CollectionsFriendsFragment) currentTabFragment).onPermissionsDenied();
            }
        }
    }

    /**
     * Same pattern as refreshFriendsFragment, for a related-collections overview page.
     */
    private void refreshRelatedCollections() {
        int currentTab = viewPager.getCurrentItem();
        Fragment currentTabFragment = pagerAdapter.getFragment(currentTab);
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof RelatedCollectionsOverviewFragment) {
                ((RelatedCollectionsOverviewFragment) currentTabFragment).onPermissionsDenied();
            }
        }
    }

    @Override
    public final void refreshToolbar() {
        // Opens the right drawer, whose lock mode updateMenuItems controls.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public final void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }

    /**
     * Asks a licensed-list page to switch between grid and list. It then invalidates the options
     * menu, so onPrepareOptionsMenu recomputes the items and drawer labels.
     */
    private void toggleGridList() {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) currentTabFragment).toggleGridList();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Starts multi-choice mode on a licensed-list page. Other page types ignore the request.
     */
    private void selectItems() {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof BaseLicenseFragment) {
                ((BaseLicenseFragment) currentTabFragment).startMultiChoice();
            }
        }
    }

    /**
     * True only at tab weight 2.0 when the current page is a licensed-list fragment whose
     * filterDocumentType is positive. A value of 0 therefore hides the select entry.
     */
    private boolean hasSelectedItems() {
        if (isTabSelected(2.0F)) {
            BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                    .getFragment(viewPager.getCurrentItem());
            if (currentTabFragment != null) {
                if (currentTabFragment instanceof BaseLicenseFragment) {
                    BaseLicenseFragment browseFragment = (BaseLicenseFragment) currentTabFragment;
                    return browseFragment.filterDocumentType > 0;
                }
            }

        }
        return false;
    }

    /**
     * Search is offered on tab weights 0.0, 1.0 and 2.0; every other weight returns false.
     */
    private boolean canSearch() {
        if (isTabSelected(1.0F) || isTabSelected(0.0F)
                || isTabSelected(2.0F)) {
            pagerAdapter.getFragment(viewPager.getCurrentItem());
            return true;
        }
        return false;
    }

    /**
     * Uses the same tab weights as canSearch, further gated by the grid/list resource flag.
     */
    private boolean canSwitchGridList() {
        if (isTabSelected(1.0F) || isTabSelected(0.0F)
                || isTabSelected(2.0F)) {
            return getResources().getBoolean(R.bool.tab_general_enable_switch_grid_list_button);
        }
        return false;
    }

    /**
     * Shows the contact dialog only while isResumable holds. The tag lets the fragment manager
     * find it again.
     */
    private void showContactDialog() {
        if (isResumable()) {
            ContactDialogFragment.newInstance().show(getSupportFragmentManager(),
                    ContactDialogFragment.TAG);
        }
    }

    /**
     * Shows the exchange code dialog only while isResumable holds.
     */
    public final void showExchangeCodeDialog() {
        if (isResumable()) {
            ExchangeCodeDialogFragment.newInstance().show(getSupportFragmentManager(),
                    ExchangeCodeDialogFragment.TAG);
        }
    }

    /**
     * Shows the user's own documents.
     */
    private void showMyDocuments() {
        // Uses the fixed search key MYDOCS_1 with the my documents label as the dialog title.
        CollectionDetailsInMemoryFragment.newInstance(0,
                "MYDOCS_1", 0, null, getString(R.string.menu_my_documents), null, null,
                false, false).show(getSupportFragmentManager(), CollectionDownloadFragment.TAG);
    }

    /**
     * Shows the user's notifications.
     */
    private void showMyNotifications() {
        // Uses an empty search key from CollectionHelper with the my notifications label as the
        // dialog title.
        CollectionDetailsInMemoryFragment.newInstance(0,
                CollectionHelper.emptySearchKey(), 0, null, getString(R.string.menu_my_notifications),
                null, null, false, false).show(getSupportFragmentManager(),
                CollectionDownloadFragment.TAG);
    }

    private void showHelpManual() {
        // The manual type name comes from a string resource and is passed with 0 as the second
        // argument.
        String helpName = getString(R.string.manual_type_main);
        ManualLauncher.openManual(this, 0, helpName);
    }

    private void showAboutDialog() {
        if (isResumable()) {
            AboutDialogFragment.newInstance().show(getSupportFragmentManager(),
                    AboutDialogFragment.TAG);
        }
    }

    /**
     * Starts the file browser for a result with request code 3. It starts in the last import
     * directory when one is stored. A null or empty directory leaves the extra out.
     */
    private void openFileBrowser() {
        String startDir = syncStatus.getImportLastDir();
        final Intent intent = new Intent(
                "com.prirelix.tablisto.reader.external.filebrowseractivity.SELECT_FILE_ACTION", null, this,
                FileBrowserActivity.class);
        if (startDir != null && !startDir.isEmpty()) {
            intent.putExtra("paramStartDir", startDir);
        }
        startActivityForResult(intent, 3);
    }

    /**
     * With an empty user or a user of type 1, this goes through isResumable and then
     * onAuthenticationResult, which checks isResumable again. Any other user has their data
     * cleared, which is how the logout entry takes effect.
     */
    private void onLoginClicked() {
        if (AccountManager.getUser(this).isEmptyUser()
                || AccountManager.getUser(this).getType() == 1) {
            if (isResumable()) {
                onAuthenticationResult();
            }
        } else {
            clearUserData();
        }
    }

    /**
     * Chooses how tabs are driven. With the nav-drawer flag on, it uses an ActionBarSyncListener
     * and builds the full left drawer. Otherwise it uses a ViewPagerSyncListener and locks the
     * drawers closed, leaving the toggle, the list and the left container null. handleBackPress
     * and updateMenuItems run in both modes and rely on drawerLayout and drawerRightContainer
     * being set in each branch.
     */
    @Override
    protected final void setupTabNavigator() {
        if (getResources().getBoolean(R.bool.option_nav_drawer_supported)) {
            tabNavigator = new ActionBarSyncListener(getSupportActionBar(), viewPager);
            unbindSingletonService();
        } else {
            tabNavigator = new ViewPagerSyncListener(getSupportActionBar(), viewPager);
            drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
            drawerRightContainer = (LinearLayout) drawerLayout.findViewById(R.id.nav_drawer_right);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * On a friends page this clears its search through clearSearch; other page types ignore it.
     */
    private void disconnectFacebook() {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof CollectionsFriendsFragment) {
                ((CollectionsFriendsFragment) currentTabFragment).clearSearch();
            }
        }
    }

    /**
     * Browse callbacks are passed to the current page only when it is a CollectionsBrowseFragment.
     * Nothing happens when the page is missing or of another type.
     */
    @Override
    public final void onItemSelected(NavBrowseItem item) {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof CollectionsBrowseFragment) {
                ((CollectionsBrowseFragment) currentTabFragment).onItemSelected(item);
            }
        }
    }

    /**
     * Forwards the chosen item in the same way as onItemSelected.
     */
    @Override
    public final void onItemChosen(NavBrowseItem item) {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof CollectionsBrowseFragment) {
                ((CollectionsBrowseFragment) currentTabFragment).onItemChosen(item);
            }
        }
    }

    /**
     * Forwards the categories-shown event to a browse page, or does nothing for any other page.
     */
    @Override
    public final void onCategoriesShown() {
        BaseFragment currentTabFragment = (BaseFragment) pagerAdapter
                .getFragment(viewPager.getCurrentItem());
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof CollectionsBrowseFragment) {
                ((CollectionsBrowseFragment) currentTabFragment).onCategoriesShown();
            }
        }
    }
}
