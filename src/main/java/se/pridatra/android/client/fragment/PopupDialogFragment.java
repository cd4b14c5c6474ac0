/*
 * Shows a non-cancelable popup built from a notification pair: a web page as its body, an optional
 * checkbox and up to two buttons. newInstance unpacks the pair's value array into fragment
 * arguments. onCreateView reads them back, loads the page into a web view kept across view
 * recreation, and wires the controls. A button without an action just closes the popup; one with
 * an action first starts an intent built by NotificationIntents. Either way, handleResult clears
 * the pending flag for popup types 1 and 2, schedules a settings save and tells the listener
 * whether the popup was closed or dismissed.
 */
package se.pridatra.android.client.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.notification.NotificationIntents;
import se.pridatra.android.client.util.Pair;
import se.pridatra.android.client.util.PopupListener;
import se.pridatra.android.client.widget.CustomWebView;
import se.pridatra.core.AppCore;

/**
 * Fragment to handle popup messages
 */

public class PopupDialogFragment extends DialogFragment {

    /**
     * Kept across onCreateView calls, so the page is created and loaded only once.
     */
    private WebView webView;
    /**
     * Stays visible until onPageFinished sees a usable page title.
     */
    private ProgressBar progressBar;
    /**
     * The pair's code. Types 1 and 2 select which pending flag handleResult clears; any other
     * value clears none.
     */
    private int popupMessageType;

    /**
     * Optional; when it is null, results are not reported to anyone.
     */
    private PopupListener listener;

    /**
     * Expects value to be an Object[] of at least eight entries, in this order: url, checkbox flag
     * (Boolean), negative text, action and data, then positive text, action and data. A wrong
     * element type throws ClassCastException, and a null checkbox entry throws
     * NullPointerException on unboxing.
     */
    public static PopupDialogFragment newInstance(Pair notificationPair) {

        String url = (String) ((Object[]) notificationPair.value)[0];
        boolean haveDontShowAgainCheckbox = (Boolean) ((Object[]) notificationPair.value)[1];
        String negativeButtonText = (String)  ((Object[])notificationPair.value)[2];
        String negativeButtomAction = (String)  ((Object[])notificationPair.value)[3];
        String negativeButtonActionData = (String)  ((Object[])notificationPair.value)[4];
        String positiveButtonText = (String)  ((Object[])notificationPair.value)[5];
        String positiveButtonAction = (String)  ((Object[])notificationPair.value)[6];
        String positiveButtonActionData = (String)  ((Object[])notificationPair.value)[7];
        int popupMessageType = notificationPair.code;

        PopupDialogFragment f = new PopupDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("haveDontShowAgainCheckbox",haveDontShowAgainCheckbox);
        args.putString("negativeButtonText",negativeButtonText);
        args.putString("negativeButtonAction",negativeButtomAction);
        args.putString("negativeButtonActionData",negativeButtonActionData);
        args.putString("positiveButtonText",positiveButtonText);
        args.putString("positiveButtonAction",positiveButtonAction);
        args.putString("positiveButtonActionData",positiveButtonActionData);
        args.putInt("popupMessageType",popupMessageType);

        // The type is also kept in args, from which onCreateView restores this field on a fragment
        // recreated from arguments.
        f.popupMessageType = popupMessageType;
        f.setArguments(args);

        // Back presses and outside touches do not close the dialog, so closing is left to the
        // buttons.
        f.setCancelable(false);

        return f;
    }

    /**
     * The listener is not stored in the arguments, so a fragment rebuilt from arguments reports
     * nothing until this is called again.
     */
    public void setListener(PopupListener l) {
        listener = l;
    }

    private CustomWebView createWebView(FragmentActivity activity) {
        CustomWebView webView = new CustomWebView(activity);

        // No cache is used and the cache is cleared, so each popup fetches a fresh copy of its
        // page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        webView.setMaxHeight(150);
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // http and https links are handed to an external activity through ACTION_VIEW and
                // not loaded inside the popup. Other schemes and null URLs return false and load
                // in the web view itself.
                if (view != null && view.getContext() != null && url != null && (url.startsWith("http://")|| url.startsWith("https://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Any exception in this callback is swallowed, so a page event cannot crash the
                // popup.
                try {
                    CustomWebView customWebView = null;
                    if (view instanceof CustomWebView) {
                        customWebView = (CustomWebView)view;
                    }
                    // The spinner stays while the page title is missing or "Pridatra"; it is hidden
                    // only once a different title arrives.
                    if (customWebView == null || customWebView.getTitle() == null || "Pridatra".equals(customWebView.getTitle())) {
                        return;
                    }
                    // The cache is cleared again once a page with a real title has loaded.
                    view.clearCache(true);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
        return webView;
    }

    /**
     * true means a button without an action was pressed and is reported as closed. false means an
     * action intent was started and is reported as dismissed.
     */
    public void handleResult(boolean b){
        // Only types 1 and 2 have pending flags. The save is scheduled through the settings object
        // rather than done here.
        if (popupMessageType == 1) {
            AppCore.getInstance().locationSettings.popupTypeOnePending = false;
            AppCore.getInstance().locationSettings.scheduleSave();
        } else if (popupMessageType == 2){
            AppCore.getInstance().locationSettings.popupTypeTwoPending = false;
            AppCore.getInstance().locationSettings.scheduleSave();
        }

        if (listener != null) {
            if (b) {
                listener.onPopupClosed();
            } else {
                listener.onPopupDismissed();
            }
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Restored from the arguments because a fragment rebuilt by the system skips newInstance
        // and starts with this field at 0.
        popupMessageType = args.getInt("popupMessageType");
        String url = 							args.getString("url");
        final boolean haveDontShowAgainCheckbox = 	args.getBoolean("haveDontShowAgainCheckbox");
        final String negativeButtonText = 			args.getString("negativeButtonText");
        final String negativeButtonAction = 		args.getString("negativeButtonAction");
        final String negativeButtonActionData = 	args.getString("negativeButtonActionData");
        final String positiveButtonText = 			args.getString("positiveButtonText");
        final String positiveButtonAction = 		args.getString("positiveButtonAction");
        final String positiveButtonActionData = 	args.getString("positiveButtonActionData");

        View v = inflater.inflate(R.layout.fragment_popup_dialog, container);


        // Removes the title and uses a transparent window background, so only the inflated layout
        // is drawn, sized to wrap its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        LinearLayout webViewContainer = (LinearLayout) v.findViewById(R.id.webViewContainer);
        // On a later onCreateView call, the existing web view and its page are reused. It must be
        // removed from its old parent first, because addView rejects a view that still has a
        // parent.
        if (webView == null) {
            webView = createWebView(getActivity());
            webView.loadUrl(url);
        }
        if (webView.getParent() != null)
            ((ViewGroup)webView.getParent()).removeView(webView);
        webViewContainer.addView(webView);

        // Set up checkbox
        View checkBoxView = v.findViewById(R.id.checkboxView);
        if (haveDontShowAgainCheckbox) {
            checkBoxView.setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle writes the setting and schedules a save, so unchecking the box
                    // sets it back to false.
                    if(isChecked){
                        AppCore.getInstance().locationSettings.dontShowPopupAgain = true;
                    }else{
                        AppCore.getInstance().locationSettings.dontShowPopupAgain = false;
                    }
                    AppCore.getInstance().locationSettings.scheduleSave();
                }
            });
        } else {
            checkBoxView.setVisibility(View.GONE);
        }

        // Set up negative button
        Button negativeButton = (Button) v.findViewById(R.id.negativeButton);
        // A null text hides the button entirely; text without an action makes it a plain close
        // button.
        if (negativeButtonText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeButtonAction == null) { // no action - just dismiss
                        handleResult(true);
                        dismiss();
                    } else {
                        // The action goes in as "type" and the optional data as "category", and
                        // both are handed to NotificationIntents.createIntent to build the intent
                        // that is started.
                        Bundle b = new Bundle();
                        b.putString("type", negativeButtonAction);
                        if (negativeButtonActionData != null) {
                            b.putString("category", negativeButtonActionData);
                        }
                        Intent intent = NotificationIntents.createIntent(getActivity().getApplicationContext(), b);
                        startActivity(intent);

                        // The intent is started first, then the result is reported as dismissed
                        // and the dialog closes.
                        handleResult(false);
                        dismiss();
                    }
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        // Set up non-negative button
        Button nonNegativeButton = (Button) v.findViewById(R.id.positiveButton);
        // Mirrors the negative button exactly, reading the positive arguments instead.
        if (positiveButtonText != null) {
            nonNegativeButton.setVisibility(View.VISIBLE);
            nonNegativeButton.setText(positiveButtonText);
            nonNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveButtonAction == null) { // no action - just dismiss
                        handleResult(true);
                        dismiss();
                    } else {
                        Bundle b = new Bundle();
                        b.putString("type", positiveButtonAction);
                        if (positiveButtonActionData != null) {
                            b.putString("category", positiveButtonActionData);
                        }
                        Intent intent = NotificationIntents.createIntent(getActivity().getApplicationContext(), b);
                        startActivity(intent);

                        handleResult(false);
                        dismiss();
                    }
                }
            });
        } else {
            nonNegativeButton.setVisibility(View.GONE);
        }

        // Measures with unspecified specs so the view computes its natural size before it is
        // returned.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v;
    }

    /**
     * Returns 0 until newInstance or onCreateView has set it.
     */
    public int getPopupMessageType() {
        return popupMessageType;
    }
}
