/*
 * Runs a local search within one category passed in the launching intent. putCategory writes the
 * category in binary form under a prefixed key, along with the destination page. onCreate reads
 * the category back, titles the screen with it and starts a SearchCategory search.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.core.model.SearchCategory;
import se.pridatra.model.Page;
import se.pridatra.model.TreeItem;
import se.pridatra.support.Services;

public class FindCategoryActivity extends LocalSearchBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

        setContentView(R.layout.activity_find_places);

        TreeItem category = readDestinationExtra();
        if (category != null)
        {
            setTitle(category.toString());
            startSearch(new SearchCategory(category));
        }
    }

    private TreeItem readDestinationExtra()
    {
        try
        {
            // A read failure yields null, so the screen stays untitled and no search starts.
            return ActivityIntents.getBinary(getIntent(), extraKey("category"), TreeItem.class);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static void putCategory(Intent intent, TreeItem category, Page page)
    {
        try
        {
            ActivityIntents.putBinary(intent, extraKey("category"), category);
        }
        catch (IOException e)
        {
            // A failed write is only logged, and the destination page is still stored.
            Services.logger.error("Failed to put category in intent", e);
        }

        putDestinationExtra(intent, page);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!restarting && checkReady())
            return;
    }
}
