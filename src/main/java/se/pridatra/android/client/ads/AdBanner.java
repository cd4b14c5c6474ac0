/*
 * Requests banner ads, shows the result through a UI handler and turns banner events into reports
 * and screen changes. loadBanner sends an ad request with this object as listener. onEvent stores
 * the first returned ad, tells the host or posts its bitmap to the handler, and schedules event
 * 2407 for when the ad expires. onShortEvent turns 2407 into the next loadBanner and hands every
 * other event to the current AdLoader, which reports it and opens a destination, shop, link or
 * search screen. The static host must be set before loading or clicking, and the paused flag gates
 * which results and impressions are accepted.
 */
package se.pridatra.android.client.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.request.MessageListener;
import se.pridatra.request.RetryPolicy;
import se.pridatra.request.Request;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.model.Advertisement;
import se.pridatra.model.ExpiringBlob;
import se.pridatra.model.InfoPage;
import se.pridatra.model.Page;
import se.pridatra.model.Waypoint;
import se.pridatra.util.SpeedSample;
import se.pridatra.util.Util;
import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Reporter;
import se.pridatra.core.Settings;
import se.pridatra.android.common.Constants;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.FindGeneralActivity;
import se.pridatra.android.client.activity.FindPlacesActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.ClientUtils;

public class AdBanner implements MessageListener, ShortMessageListener {

    /**
     * Shared by every banner. loadBanner, openDestination, openShop and the click handlers read it
     * without a null check, while onEvent copies it to a local and checks that copy before
     * notifying.
     */
    public static AdHost host;

    /**
     * Receives every short event except 2407 in onShortEvent. It is replaced each time an image ad
     * arrives, and it stays null after the handler constructor until then.
     */
    AdLoader loader;

    /**
     * When set, a text-only result calls onAdStale on the host and returns before any expiry is
     * scheduled.
     */
    public boolean pendingReload = false;

    private Handler handler;
    private Advertisement currentAd = null;
    /**
     * Gates loadBanner. It is reset after an accepted result and marked after an empty or paused
     * one.
     */
    private RetryPolicy adRequestState = new RetryPolicy();
    /**
     * Passed as the geo id to loadBanner by both resume and the expiry event. Nothing in this
     * class assigns it after initialisation.
     */
    private int adSpaceType = 0;
    private long lastLoadTime = 0;
    /**
     * Taken from the loaded bitmap's height, and set back to 0 by pause.
     */
    private int bannerHeight = 0;

    /**
     * While true, onEvent treats incoming results as failed attempts and AdLoader sends no
     * impression for event 2402.
     */
    private boolean paused = false;
    
    /**
     * Wraps an ad that is already known and has no handler. Its loader therefore posts nothing for
     * event 2402, because that branch checks for a null handler.
     */
    public AdBanner(Advertisement ad) {
        this.currentAd = ad;
        loader = new AdLoader(ad, null);
    }

    /**
     * Keeps only the handler. currentAd and loader stay null until onEvent accepts the first
     * non-empty result.
     */
    public AdBanner(Handler handler, int topBanner) {
        this.handler = handler;
    }

    /**
     * Stores the page in the intent and starts DestinationInfoActivity from the host's activity.
     */
    static public void openDestination(Page page, boolean disableTour, int tab, int offset) {
        Intent intent = ActivityIntents.createIntent(host.getActivity(), DestinationInfoActivity.class);
        DestinationInfoActivity.putPage(intent, page);
        ActivityIntents.startActivity(host.getActivity(), intent);
    }

    /**
     * Resets the purchase manager before choosing a screen. A null productId opens the general
     * shop, and any other value opens the product screen with that id stored as the category id.
     */
    static public void openShop(String productId) {
        PurchaseManager.getInstance().reset();
        Intent intent;
        if (productId == null) {
            intent = ActivityIntents.createIntent(host.getActivity(), ShopActivity.class);
        } else {
            intent = ActivityIntents.createIntent(host.getActivity(), ShopProductActivity.class);
            ShopProductActivity.putCategoryId(intent, productId);
        }
        ActivityIntents.startActivity(host.getActivity(), intent);
    }

    /**
     * Clears the paused flag and requests a new banner.
     */
    public void resume() {
        // paused is cleared before the request so that the reply is accepted by onEvent.
        paused = false;
        loadBanner(adSpaceType, null);
    }

    /**
     * Requests an ad for the current position if the retry policy allows it.
     *
     * @param geoId
     * @param ctr
     */
    private void loadBanner(int geoId, String ctr) {
        // Nothing is sent unless the retry policy allows it. The request carries the last map
        // position and the banner's pixel size from resources, and passes this object so the reply
        // reaches onEvent and byte events reach onByteEvent.
        if (adRequestState.shouldRetry()) {
            Request.adRequest(
                    geoId, AppCore.getInstance().mapController.getLastPosition(),
                    1, ctr,
                    host.getActivity().getResources().getDimensionPixelSize(R.dimen.banner_width),
                    host.getActivity().getResources().getDimensionPixelSize(R.dimen.banner_height),
                    true,
                    false,
                    this);
        }
    }

    @Override
    public void onEvent(Request request, int type, Object aux) {
        // aux is cast directly to an ad array. An empty array counts as a failed attempt, just
        // like any reply that arrives while paused.
        Advertisement[] ads = (Advertisement[]) aux;

        if (ads.length != 0 && !paused) {
            // A usable reply clears the retry backoff, so the next loadBanner is not held back.
            adRequestState.reset();

            // setCurrentAd recycles the previous ad's bitmap, so nothing may keep drawing the old
            // bitmap after this line.
            setCurrentAd(ads[0]);
            String adId = ads[0].tag;

            // A text-only ad that arrives while a reload is pending only tells the host it is
            // stale. No expiry is scheduled, so no further load follows until something calls
            // resume or loadBanner.
            if (getCurrentAd().textOnly && pendingReload) {
                AdHost currentHost = host;
                if (currentHost != null) {
                    currentHost.onAdStale();
                }
                return;
            }

            if (getCurrentAd().textOnly) {
                // reschedule next ad load when current expires
                AppCore.getInstance().events.schedule(currentAd.getExpiresAt() - System.currentTimeMillis(), (short) 2407, this);
                return;
            }

            // Load image
            new AdLoader(currentAd, handler).startLoad(currentAd);

            // From here on, short events other than 2407 act on this ad.
            loader = new AdLoader(ads[0], handler);

            // Assumes imageTop is a CachedBitmap that already holds a bitmap. Its height becomes
            // the banner height.
            Bitmap bitmap = ((CachedBitmap) getCurrentAd().imageTop).getBitmap();
            setBannerHeight(bitmap.getHeight());
            Message msg = handler.obtainMessage();
            // adId was read from the same ad just above, and both branches set 2406, so the
            // handler always receives 2406 with the bitmap as its object.
            if (adId == getCurrentAd().tag) {
                msg.what = 2406;
            } else {
                msg.what = 2406;
            }

            msg.obj = bitmap;
            handler.sendMessage(msg);

            // Like the text-only branch, this schedules the next load for the moment the ad
            // expires.
            AppCore.getInstance().events.schedule(currentAd.getExpiresAt() - System.currentTimeMillis(), (short) 2407, this);

            AdHost currentHost = host;
            if (currentHost != null) {
                currentHost.onAdLoaded();
            }

        } else {
            // Also reached while paused, so replies that arrive during a pause are discarded and
            // counted as failures.
            adRequestState.markAttempt();
        }
    }

    @Override
    public void onByteEvent(Request req, int id, byte type, Object param) {
        AppCore.getInstance().notifyListener(type, param);
    }

    public Advertisement getCurrentAd() {
        return currentAd;
    }

    public void setCurrentAd(Advertisement currentAd) {
        // The old bitmap is recycled before it is replaced. Passing in the ad that is already
        // current recycles that ad's own bitmap.
        if (this.currentAd != null && this.currentAd.imageTop != null) {
            ((CachedBitmap) this.currentAd.imageTop).recycle();
        }
        this.currentAd = currentAd;
    }

    /**
     * @param bannerHeight
     */
    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    /**
     * Resets the banner height and marks the banner as paused.
     */
    public void pause() {
        bannerHeight = 0;
        paused = true;
    }

    /**
     * @param eventType
     * @param source
     */
    @Override
    public void onShortEvent(short eventType, Object source) {
        // An expiry only triggers a new request while Settings.isReady() is false. The expiring
        // ad's tag goes as the ctr argument, so currentAd must be non-null here.
        if (2407 == eventType) {
            // ad expired: request the next one
            if (!Settings.getInstance().isReady()) {
                loadBanner(adSpaceType, currentAd.tag);
            }
        } else if (loader != null) {
            // this is passed as the source, so handleEvent never sees an Integer source on this
            // path.
            loader.onShortEvent(eventType, this);
        }
    }

    /**
     * An inner class, so handleEvent reads the enclosing banner's paused flag.
     */
    public class AdLoader implements MessageListener, ShortMessageListener {

        /**
         * This may be any Page. Only Advertisement pages are cast, and the 2403 and 2408 branches
         * dereference the cast ad without a null check.
         */
        private Page ad;
        private Handler handler;

        public AdLoader(Page ad, Handler handler) {
            this.ad = ad;
            this.handler = handler;
        }

        /**
         * The result of an adImage request is dispatched synchronously, as message 2, to
         * DestinationInfoActivity's static handler. It is dropped when that handler is null.
         */
        @Override
        public void onEvent(Request request, int type, Object param) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = param;
            if (DestinationInfoActivity.handler != null) {
                DestinationInfoActivity.handler.dispatchMessage(msg);
            }
        }

        @Override
        public void onShortEvent(short eventType, Object source) {
            handleEvent(ad, eventType, source);
        }

        public void handleEvent(Page page, short eventType, Object source) {
            Settings settings = Settings.getInstance();
            NavigationService navigation = AppCore.getInstance().navigation;
            Reporter reporter = AppCore.getInstance().dataMiner;
            int level = settings.detailLevel;
            Advertisement ad;

            if (page instanceof Advertisement) {
                ad = (Advertisement) page;
            } else {
                ad = null;
            }

            String adId = null;
            if (ad != null) {
                adId = ad.tag;
            }

            int position = -1;
            Waypoint waypoint = AppCore.getInstance().mapController.getLastPosition();

            if (source instanceof Integer) {
                position = ((Integer) source).intValue();
            }

            switch (eventType) {

                // Event 2402 is scheduled by startLoad. When not paused, it sends report 0 and
                // posts 2402 to this loader's handler if it has one.
                case 2402:
                    if (!paused) {
                        reporter.sendEvent((short) 0, null, adId, waypoint);
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = 2402;
                            handler.sendMessage(msg);
                        }
                    }
                    break;

                case 2403:
                    // the ad was clicked: act according to its placement
                    switch (ad.placement) {
                        case 0:
                            // An ad that is not live gets a generated loading bitmap as its data.
                            if (!ad.isLive()) {
                                ad.data = new ExpiringBlob(createLoadingImage());
                            } else if ((ad.imageInfo == null) && (ad.hasSection("image"))) {
                                // A live ad with an image section but no image info requests the
                                // image with kind 0. Meanwhile an error bitmap is set as its data,
                                // and the image response goes to the new AdLoader's onEvent.
                                Request.adImage(adId, 0, Constants.values[56], new AdLoader(ad, this.handler));
                                ad.data = new ExpiringBlob(createErrorImage());
                            } else {
                                ad.data = new ExpiringBlob(ad.imageInfo);
                            }

                            // priority2 is used once as the starting tab. For example, 5 opens tab
                            // 5 and is then set back to -1, so the next click opens tab 0.
                            int top = 0;
                            if (ad.priority2 != -1) {
                                top = ad.priority2;
                                ad.priority2 = -1;
                            }
                            if (ad.isLive()) {
                                reporter.sendEvent((short) 1, null, adId, waypoint);
                            }

                            openDestination(ad, true, top, 0);
                            break;
                        case 2:
                            // A blank link such as "  " becomes null, so openShop shows the
                            // general shop instead of a product.
                            if (ad.linkUrl == null || ad.linkUrl.trim().length() <= 0) {
                                ad.linkUrl = null;
                            }
                            reporter.sendEvent((short) 12, ad.linkUrl, adId, waypoint);
                            openShop(ad.linkUrl);
                            break;
                        // Placement 3 only sends a report and opens nothing.
                        case 3:
                            reporter.sendEvent((short) 13, ad.linkUrl, adId, waypoint);
                            break;
                        case 1:
                            reporter.sendEvent((short) 10, ad.linkUrl, adId, waypoint);
                            ClientUtils.openUrl(AdBanner.host.getActivity(), ad.linkUrl);
                            break;
                        case 4:
                            reporter.sendEvent((short) 14, null, adId, waypoint);
                            // Placements 4 and 5 both open FindGeneralActivity. They differ only
                            // in the activity type (6 or 4) and the context (2 or 3) stored in the
                            // intent.
                            Intent intent = ActivityIntents.createIntent(AdBanner.host.getActivity(), FindGeneralActivity.class);
                            BaseActivity.putActivityType(intent, 6);
                            ActivityIntents.setActivityContext(intent, 2);
                            ActivityIntents.startActivity(AdBanner.host.getActivity(), intent);
                            break;
                        case 5:
                            reporter.sendEvent((short) 15, null, adId, waypoint);
                            Intent intent2 = ActivityIntents.createIntent(AdBanner.host.getActivity(), FindGeneralActivity.class);
                            BaseActivity.putActivityType(intent2, 4);
                            ActivityIntents.setActivityContext(intent2, 3);
                            ActivityIntents.startActivity(AdBanner.host.getActivity(), intent2);
                            break;
                        case 6:
                            reporter.sendEvent((short) 16, null, adId, waypoint);
                            Intent intent3 = ActivityIntents.createIntent(AdBanner.host.getActivity(), FindPlacesActivity.class);
                            ActivityIntents.startActivity(AdBanner.host.getActivity(), intent3);
                            break;
                        default:
                            break;
                    }
                    break;

                case 2408:
                    reporter.sendEvent((short) 6, null, adId, waypoint);
                    // The nested ad must be present. When it has no footer image, the image is
                    // requested with kind 1 and an error bitmap is shown meanwhile.
                    Advertisement promo = ad.nested;
                    if (promo.imageFooter == null) {
                        Request.adImage(adId, 1, Constants.values[56], new AdLoader(ad, this.handler));
                        promo.data = new ExpiringBlob(createErrorImage());
                    } else {
                        promo.data = new ExpiringBlob(promo.imageFooter);
                    }
                    openDestination(promo, true, 0, 0);
                    break;

                case 2410:
                    // source must be a String here. It becomes an info page titled with the page's
                    // name and typed 7.
                    Page ip = new InfoPage((String) source, page.getName());
                    ip.type = 7;
                    openDestination(ip, true, 0, 0);
                    break;
            }
        }

        /**
         * Draws resource string 1042 at (10, 10) with a default Paint onto an ARGB bitmap sized
         * from the constants table.
         */
        private SpeedSample createLoadingImage() {
            Bitmap bitmap = Bitmap.createBitmap(Constants.values[61], Constants.values[62], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(Util.getString(1042), 10, 10, new Paint());
            return new CachedBitmap(bitmap);
        }

        /**
         * Same as createLoadingImage, but draws string 1032.
         */
        private SpeedSample createErrorImage() {
            Bitmap bitmap = Bitmap.createBitmap(Constants.values[61], Constants.values[62], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(Util.getString(1032), 10, 10, new Paint());
            return new CachedBitmap(bitmap);
        }

        /**
         * The active flag makes repeated calls for the same ad schedule only one 2402 event. That
         * event is delivered to a new AdLoader that shares this loader's handler.
         */
        public void startLoad(Advertisement ad) {
            if (!ad.active) {
                ad.active = true;
                AppCore.getInstance().events.schedule(Advertisement.timeoutMillis, (short) 2402, new AdLoader(ad, this.handler));
            }
        }

        @Override
        public void onByteEvent(Request req, int id, byte type, Object param) {
            AppCore.getInstance().notifyListener(type, param);
        }
    }
}
