/*
 * Abstract screen base tied to an OfflineMapActivity through a(OfflineMapActivity); e() asks that
 * activity to show its screen, and a(float) converts dp to pixels from its display metrics.
 */
package com.amap.api.b;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.offlinemap.OfflineMapActivity;

public abstract class b {

	protected OfflineMapActivity a = null;

	public abstract void a();

	public abstract void c();

	public abstract RelativeLayout b();

	public abstract void a(View contentView);

	public boolean d() {
		return true;
	}

	public final void e() {
		this.a.showScr();
	}

	public final void a(OfflineMapActivity activity) {
		this.a = activity;
	}

	/**
	 * 将dp转换为与之相等的px
	 */
	public final int a(float dip) {
		if (null != this.a) {
			DisplayMetrics dm = this.a.getResources().getDisplayMetrics();
			float density = dm.densityDpi;
			// Scale is densityDpi over the 160 dpi default, rounded half up: at 480 dpi, 10 dp
			// gives 10*3+0.5=30.5, cast to 30; with no activity set, the dp value is only
			// truncated.
			final float scale = density / DisplayMetrics.DENSITY_DEFAULT;
			return (int) (dip * scale + 0.5f);
		}
		return (int) dip;
	}

}
