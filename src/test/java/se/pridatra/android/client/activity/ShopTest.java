package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.android.client.BehindCheck;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.standin.StandInServer;

/** The shop behind the licence check: the catalogue from the stand-in, a product and its payment channels. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		PurchaseManager.getInstance().reset();
		server = BehindCheck.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void catalogueListedAndProductOpened() throws Exception {
		ShopActivity shop = BehindCheck.open(ShopActivity.class, new Intent());
		ListView products = (ListView) shop.findViewById(android.R.id.list);
		System.out.println(texts(products));
		shadowOf(products).performItemClick(1);
		Intent next = shadowOf(shop).getNextStartedActivity();
		ShopProductActivity product = BehindCheck.open(ShopProductActivity.class, next);
		System.out.println(texts(product.getWindow().getDecorView()));
	}
}
