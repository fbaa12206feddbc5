/*
 * Checks the trending home-screen widget end to end: its factory fills rows from the server's
 * trending list, and a tap on a row starts the main activity, which forwards to that panorama's
 * detail screen. Robolectric's widget manager supplies the host layout. The factory is taken from
 * the service and driven by hand, and each row's RemoteViews is applied into the host grid so its
 * click can merge the fill-in intent.
 */
package com.welletor.panoraman.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.welletor.panorama.R;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.nearme.Panorama;
import app.nearme.ServerCalls;

/** The trending home-screen widget: its rows come from the server, and a tap opens that panorama. */
@RunWith(RobolectricTestRunner.class)
public class TrendingWidgetTest {

	@Test
	public void showsTrendingPanoramasAndATapOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(TrendingAppWidgetProvider.class, R.layout.appwidget_trending);
		AdapterView<?> grid = shadowOf(manager).getViewFor(id).findViewById(R.id.gridViewWidgetTrending);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TrendingWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();

		// The same five trending items the widget loads; expected names, owners and ids are taken
		// from here.
		JSONArray trending = new JSONObject(ServerCalls.get("https://www.panorama.example/api/browse/trending/0/5")).getJSONArray("panos");
		// Waits for both the row count and the last row's image, whose bitmap width must reach 870
		// pixels.
		assertTrue(Ui.idleUntil(() -> factory.getCount() == trending.length() && image(factory, grid, trending.length() - 1) == 870));
		View[] rows = new View[trending.length()];
		for (int i = 0; i < rows.length; i++) {
			RemoteViews row = factory.getViewAt(i);
			// The widget host marks its grid's rows so that their fill-in intents are kept.
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			// Applied with the grid as parent, giving a real row view whose click carries the
			// row's fill-in intent.
			rows[i] = row.apply(app, grid);
			assertEquals(trending.getJSONObject(i).getString("name"),
					((TextView) rows[i].findViewById(R.id.textViewWidgetTrendingItem)).getText().toString());
		}

		// The host's grid holds the rows; a tap merges the row's fill-in into the provider's template.
		((GridView) grid).setAdapter(new BaseAdapter() {
			public int getCount() { return rows.length; }
			public Object getItem(int i) { return rows[i]; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convertView, ViewGroup parent) { return rows[i]; }
		});
		// A fixed 1000 by 2000 layout makes the grid take its rows from the adapter as children,
		// so a row's click can find its collection.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1000, 2000);
		rows[1].findViewById(R.id.imageViewWidgetTrendingItem).performClick();
		// The merged intent is started from the application context.
		Intent tap = shadowOf(app).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Given that intent, the main activity starts the detail screen with the panorama as an
		// extra.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(trending.getJSONObject(1).getString("publicid"), ((Panorama) detail.getSerializableExtra("panorama_item")).getPublicId());
		ImageDetailActivity shown = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		// The detail screen must show the panorama's name and its owner's username.
		assertTrue(Ui.texts(shown.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList(
				trending.getJSONObject(1).getString("name"), trending.getJSONObject(1).getString("owner_username"))));
	}

	private static int image(RemoteViewsService.RemoteViewsFactory factory, View grid, int position) {
		// Inflates a standalone copy of the row to read its image's bitmap width.
		ImageView image = factory.getViewAt(position).apply(grid.getContext(), null).findViewById(R.id.imageViewWidgetTrendingItem);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}
}
