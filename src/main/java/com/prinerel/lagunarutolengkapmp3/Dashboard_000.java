/*
 * Overrides DashboardActivity hooks to fix this dashboard's adapter, grid sizes, toolbar, ad,
 * share and analytics settings, each as a constant or a string resource. A tap arrives through the
 * view-holder overload of onItemClick, which passes the adapter position, item id and binding on
 * to the main handler. That handler looks the position up in the activity_000_classes array,
 * starts the named activity through NavigationHelper and then resets DashboardState. The binding
 * helper and the MaterialHelper are static, so every instance of this screen shares them.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.prinerel.lagunarutolengkapmp3.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {
  private static ItemBindingHelper itemBindingUtils = null;
  private static final boolean rootDashboard = true;
  private static AndromoActivity.MaterialHelper materialHelper = new AndromoActivity.MaterialHelper();
  private boolean initialized = true;
  private boolean animating = true;

  /**
   * Builds the intent that opens this dashboard; with CLEAR_TOP, if an instance is already in the
   * task, the activities above it are finished instead of a new copy being stacked on top.
   */
  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, Dashboard_000.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  private void unbindDrawables(View view) {
    if (view != null) {
      Drawable bg = view.getBackground();
      if (bg != null) bg.setCallback(null);
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
          unbindDrawables(((ViewGroup) view).getChildAt(i));
        ((ViewGroup) view).removeAllViews();
      }
    }
  }

  @Override
  protected DashboardAdapter createAdapter() {
    return new DashboardAdapter(this, this, "16:9");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Dashboard_000_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }

  @Override
  protected int getBackgroundImageDrawableId() {
    return 0;
  }

  @Override
  protected boolean getBackgroundImageEnabled() {
    return false;
  }

  /**
   * Class.cast throws ClassCastException for any binding that is not an ItemBinding and returns
   * null for a null binding, so callers get either a typed binding or null.
   */
  public ItemBinding getBinding(ViewDataBinding binding) {
    return ItemBinding.class.cast(binding);
  }

  @Override
  public String[] getClassNamesArray(Context context) {
    // Reads the same class-name array as getParentClassNamesArray, but through the given context
    // rather than this activity's resources.
    return context.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected float getDecorationSize() {
    return 4;
  }

  @Override
  protected int getDecorationType() {
    return 1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public Class<ItemBinding> getItemBindingClass() {
    return ItemBinding.class;
  }

  @Override
  public ItemBindingUtils getItemBindingUtils() {
    // Created on first call and then reused; because the field is static, all instances and later
    // recreations of this activity share one helper.
    if (itemBindingUtils == null) {
      itemBindingUtils = new ItemBindingHelper();
    }
    return itemBindingUtils;
  }

  @Override
  protected int getLayoutColumns() {
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return 0;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 5;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return 180;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }

  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected boolean getShowAdsOnDashboard() {
    return true;
  }

  @Override
    protected boolean isDetailActivity() {
        return false;
    }

  @Override
  protected boolean isHiddenActivity() {
    return false;
  }

  @Override
    protected boolean isParentReachable() {
        // With rootDashboard fixed to true here, the left side is false and the && short-circuits,
        // so materialHelper is never consulted and the result is false.
        return !isRootDashboard() && materialHelper.isReachable(this, "material");
    }

  @Override
  protected boolean isRootDashboard() {
    return rootDashboard;
  }

  @Override
  protected boolean isShareActionEnabled() {
    return true;
  }

  @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Dashboard_000_activity_title);
  }

  /**
   * Maps a tapped position to an activity class name and launches it; positions index the
   * activity_000_classes resource directly, so its order must match the adapter's item order.
   */
  public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
    String[] titles = getResources().getStringArray(R.array.activity_000_titles);
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    // Positions at or beyond the end of the class-name array are ignored, so such a tap launches
    // nothing and leaves DashboardState untouched.
    if (position < classNames.length) {
      String className = classNames[position];

      if (transitionsEnabled) {
        className = classNames[position];

        // Pick the shared element names that match the target activity's app bar layout
            String contentName = null, appBarName = null;

            className = classNames[position];
            // Chooses shared-element names from the app bar layout declared in the target
            // activity's theme: layouts without an image map the item image to the app bar, and
            // the collapsing layouts map the title to collapsing_toolbar rather than toolbar.
            switch (ThemeUtils.getResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout)) {
              case R.layout.collapsing_app_bar_no_image:
                contentName = "app_bar_layout";
                appBarName = "collapsing_toolbar";
                break;
              case R.layout.collapsing_app_bar_with_image:
                appBarName = "collapsing_toolbar";
                break;
              case R.layout.standard_app_bar_no_image:
                contentName = "app_bar_layout";
                appBarName = "toolbar";
                break;
              default:
                appBarName = "toolbar";
                break;
            }

            ItemBinding itemBinding = getBinding(binding);

            // Set a unique transition name on each item's views
            if (itemBinding.itemRoot != null) {
              // Appending the item id keeps transition names distinct between items, e.g.
              // item_root_7 and item_root_12, so two items never claim the same name.
              ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
            }

            if (itemBinding.itemImage != null) {
              ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + id);
            }

            // Create pairs of views and transition names for the shared element transition
            View statusBg = findViewById(android.R.id.statusBarBackground);

            View navBg = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> element = new ArrayList<>(8);

            if (itemBinding.itemImage != null) {
              // A plain colour drawable, or a layout that already set a content name, maps the
              // image to app_bar_layout; e.g. collapsing_app_bar_with_image leaves contentName
              // null, so an ordinary bitmap image becomes activity_image.
              contentName = (itemBinding.itemImage.getDrawable() instanceof ColorDrawable || contentName != null) ? "app_bar_layout" : "activity_image";
              element.add(Pair.create((View) itemBinding.itemImage, contentName));
            }

            if (itemBinding.itemTitle != null) {
              ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
              element.add(Pair.create((View) itemBinding.itemTitle, appBarName));
            }

            element.add(Pair.create(statusBg, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

            element.add(Pair.create(navBg, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));

            element.add(Pair.create((View) toolbar, "toolbar"));

            className = classNames[position];

            Pair[] pairs = new Pair[element.size()];
            element.toArray(pairs);
            NavigationHelper.startActivity(this, classNames[position]);

      } else {
        className = classNames[position];
        NavigationHelper.startActivity(this, className);
      }
      // Runs after either launch path, so any successful tap leaves the shared dashboard state
      // inactive with index 0.
      DashboardState.active = false;
      DashboardState.index = 0;
    }
  }

  @Override
  public void onItemClick(View view, ItemViewHolder holder) {
    // Forwards the holder's current adapter position, its item id and its data binding, so both
    // click paths share one handler.
    onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
  }
}
