/*
 * Holds one billing product entry parsed from its JSON text, keeping the raw JSON for toString.
 * Missing fields become empty strings through optString, while malformed JSON makes the
 * constructor throw JSONException.
 */
package se.pridatra.android.client.iab.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;
    String productId;

    public SkuDetails(String sku, String jsonSkuDetails) throws JSONException
    {
        // The sku argument is stored as given and is not checked against the productId parsed from
        // the JSON.
        this.sku = sku;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId()
    {
        return productId;
    }

    @Override
    public String toString()
    {
        return "SkuDetails:" + json;
    }
}
