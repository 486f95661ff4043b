package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A grid of tiles in R.layout.material_dashboard_vertical_main's recycler, laid out from the
 * subclass's column, span and decoration settings, with the ad container below it.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /** The class names of the activities the tiles open. */
    public abstract String[] getClassNamesArray(Context context);

    /** Space around each tile, in dp. */
    protected abstract float getDecorationSize();

    /** 0: no decoration; otherwise getDecorationSize() of space around each tile. */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    /** True: as many columns as tiles of getLayoutMinSpanSize() dp fit the screen width. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** Largest tile width in dp, 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** Smallest tile width in dp. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() != 0) {
            final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics());
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0)
            recycler.setBackgroundResource(getBackgroundImageDrawableId());
        recycler.setAdapter(createAdapter());

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        if (getShowAdsOnDashboard()) {
            adLayout.setVisibility(View.VISIBLE);
            AdHelper.loadAds(this, adLayout);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    private int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0)
                spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }
}
