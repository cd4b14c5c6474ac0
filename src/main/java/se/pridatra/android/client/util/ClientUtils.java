package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.loader.ResourceStrings;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Page;
import se.pridatra.route.TrafficMessage;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SampleNode;

/**
 * Klassen innehåller hjälpmetoder för ikoner, formatering, tangentbord och nätverk.
 */
public class ClientUtils {

    /**
     * Retur 0 null, 1 heltal, 2 flyttal, 3 övrigt, 4 byte[]
     */
    public static int valueKind(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof byte[]) {
            return 4;
        } else if (obj instanceof Float || obj instanceof Double) {
            return 2;
        } else if (obj instanceof Long || obj instanceof Integer
                || obj instanceof Short || obj instanceof Byte) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Öppnar url.
     */
    public static void openUrl(Context context, String url) {
        // Att visa en vanlig url kräver att den inleds med http(s)://
        // Att öppna android market kräver att den inleds med market://
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("market://")) {
            url = "http://" + url;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String encodeMessage(Page msg) {
        if (msg == null) {
            return null;
        }
        try {
            Class.forName("android.util.Base64");
            DataWriter writer = new DataWriter();
            msg.visit(writer);
            return Base64.encodeToString(writer.toByteArray(), 0);// inte NO_WRAP
        } catch (ClassNotFoundException e) {// Anropa aldrig metoden om base64 saknas
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static Page decodeMessage(String str) {
        if (str == null) {
            return null;
        }
        try {
            Class.forName("android.util.Base64");
            byte[] buf = Base64.decode(str, 0);
            DataReader reader = new DataReader(buf, false);
            Page msg = new Page();
            msg.read(reader);
            return msg;
        } catch (ClassNotFoundException e) {// Anropa aldrig metoden om base64 saknas
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Ikon för en via-punkt eller destinationen.
     *
     * @param verbose Om true används de äldre flaggikonerna.
     */
    public static CachedBitmap getViaFlagIcon(boolean continueIcon, boolean verbose, int index) {
        if (!continueIcon) {
            return CachedBitmap.forResource(R.drawable.destination_flag_ic);
        }
        if (verbose) {
            switch (index) {
                case 1:
                    return CachedBitmap.forResource(R.drawable.old_via_flag1_ic);
                case 2:
                    return CachedBitmap.forResource(R.drawable.old_via_flag2_ic);
                case 3:
                    return CachedBitmap.forResource(R.drawable.old_via_flag3_ic);
                case 4:
                    return CachedBitmap.forResource(R.drawable.old_via_flag4_ic);
                case 5:
                    return CachedBitmap.forResource(R.drawable.old_via_flag5_ic);
                case 6:
                    return CachedBitmap.forResource(R.drawable.old_via_flag6_ic);
                case 7:
                    return CachedBitmap.forResource(R.drawable.old_via_flag7_ic);
                case 8:
                    return CachedBitmap.forResource(R.drawable.old_via_flag8_ic);
                default:
                    return CachedBitmap.forResource(R.drawable.old_via_flag9_ic);
            }
        } else {
            switch (index) {
                case 1:
                    return CachedBitmap.forResource(R.drawable.via_flag1_ic);
                case 2:
                    return CachedBitmap.forResource(R.drawable.via_flag2_ic);
                case 3:
                    return CachedBitmap.forResource(R.drawable.via_flag3_ic);
                case 4:
                    return CachedBitmap.forResource(R.drawable.via_flag4_ic);
                case 5:
                    return CachedBitmap.forResource(R.drawable.via_flag5_ic);
                case 6:
                    return CachedBitmap.forResource(R.drawable.via_flag6_ic);
                case 7:
                    return CachedBitmap.forResource(R.drawable.via_flag7_ic);
                case 8:
                    return CachedBitmap.forResource(R.drawable.via_flag8_ic);
                default:
                    return CachedBitmap.forResource(R.drawable.via_flag9_ic);
            }
        }
    }

    public static CachedBitmap getMessageIcon(Page msg) {
        SampleNode extra = msg.getExtra();
        if (extra != null) {
            return (CachedBitmap) extra.sample;
        }
        switch (msg.type) {
            case 3:
            case 10:
                return CachedBitmap.forResource(R.drawable.address);
            case 5:
                return CachedBitmap.forResource(R.drawable.search_history_pin_ic);
            case 4:
            case 6:
                return CachedBitmap.forResource(R.drawable.favourite_ic);
            default:
                return CachedBitmap.forResource(R.drawable.sms_sic);
        }
    }

    public static Bitmap getEventBitmap(TrafficMessage e) {
        int resId = getEventIconId(e);
        return BitmapFactory.decodeResource(((ResourceStrings) Services.stringTable).getResources(), resId);
    }

    public static CachedBitmap getEventIcon(TrafficMessage e) {
        int id = getEventIconId(e);
        return CachedBitmap.forResource(id);
    }

    public static int getEventIconId(TrafficMessage e) {
        int resId;
        switch (e.eventType) {
            case 1:
                resId = getRoadWorkIcon(e.level);
                break;

            case 2:
                resId = getAccidentIcon(e.level);
                break;

            case 3:
                resId = getQueueIcon(e.level);
                break;

            case 4:
                resId = getRoadConditionsIcon(e.level);
                break;

            case 5:
                resId = getAnimalIcon(e.level);
                break;

            case 7:
                resId = getPoliceIcon(e.level);
                break;

            case 9:
                resId = getQueueIcon(e.level);
                break;

            case 10:
                resId = getReducedAccessibilityIcon(e.level);
                break;

            case 11:
                resId = getClosedRoadIcon(e.level);
                break;

            default:
                resId = getOtherIcon(e.level);
                break;
        }
        return resId;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = activity.getCurrentFocus().getWindowToken();
            if (imm != null && binder != null)
                imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = view.getWindowToken();
            if (imm != null && binder != null)
                imm.showSoftInput(view, 0);
        }
    }

    public static String stripPhoneFormatting(String phoneNumber) {
        int size = phoneNumber.length();
        StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < size; i++) {
            char chr = phoneNumber.charAt(i);
            if (chr == ' ' || chr == '-' || chr == '\n' || chr == '\u000b' || chr == '\r') { // 0x0b = vertical tab.
                // Skip formatting parts of a phone number.
            } else {
                buffer.append(chr);
            }
        }
        return buffer.toString();
    }

    public static final int getTurnIconId(TurnInstruction turn, boolean shortIcon, boolean night) {
        int id = -1;
        int baseType = turn.baseType();
        switch (baseType) {
            case -1:
                id = -1;
                break;

            case 0:
            case 1:
                break;

            case 20:
            case 24:
                if (shortIcon) {
                    if (night) {
                        id = R.drawable.exit_right_sn;
                    } else {
                        id = R.drawable.exit_right_sd;
                    }
                } else {
                    if (night) {
                        id = R.drawable.exit_right_ln;
                    } else {
                        id = R.drawable.exit_right_ld;
                    }
                }
                break;

            case 32:
                if (shortIcon) {
                    if (night) {
                        id = R.drawable.traffic_circle_sn;
                    } else {
                        id = R.drawable.traffic_circle_sd;
                    }
                } else {
                    if (night) {
                        id = R.drawable.traffic_circle_ln;
                    } else {
                        id = R.drawable.traffic_circle_ld;
                    }
                }
                break;

            default:
                switch (baseType) {
                    case 2:
                    case 4:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.turn_right_sn;
                            } else {
                                id = R.drawable.turn_right_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.turn_right_ln;
                            } else {
                                id = R.drawable.turn_right_ld;
                            }
                        }
                        break;

                    case 16:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.keep_right_sn;
                            } else {
                                id = R.drawable.keep_right_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.keep_right_ln;
                            } else {
                                id = R.drawable.keep_right_ld;
                            }
                        }
                        break;

                    case 40:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.continue_sn;
                            } else {
                                id = R.drawable.continue_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.continue_ln;
                            } else {
                                id = R.drawable.continue_ld;
                            }
                        }
                        break;

                    case 44:
                    case 64:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.destination_sn;
                            } else {
                                id = R.drawable.destination_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.destination_ln;
                            } else {
                                id = R.drawable.destination_ld;
                            }
                        }
                        break;

                    case 28:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.u_turn_sn;
                            } else {
                                id = R.drawable.u_turn_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.u_turn_ln;
                            } else {
                                id = R.drawable.u_turn_ld;
                            }
                        }
                        break;

                    case 56:
                    case 60:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.ferry_sn;
                            } else {
                                id = R.drawable.ferry_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.ferry_ln;
                            } else {
                                id = R.drawable.ferry_ld;
                            }
                        }
                        break;

                    case 36:
                        switch (turn.getTurnIcon()) {
                            case 7:
                                if (shortIcon) {
                                    if (night) {
                                        id = R.drawable.fork3_1_sn;
                                    } else {
                                        id = R.drawable.fork3_1_sd;
                                    }
                                } else {
                                    if (night) {
                                        id = R.drawable.fork3_1_ln;
                                    } else {
                                        id = R.drawable.fork3_1_ld;
                                    }
                                }
                                break;
                            case 8:
                                if (shortIcon) {
                                    if (night) {
                                        id = R.drawable.fork3_2_sn;
                                    } else {
                                        id = R.drawable.fork3_2_sd;
                                    }
                                } else {
                                    if (night) {
                                        id = R.drawable.fork3_2_ln;
                                    } else {
                                        id = R.drawable.fork3_2_ld;
                                    }
                                }
                                break;
                            case 9:
                                if (shortIcon) {
                                    if (night) {
                                        id = R.drawable.fork4_1_sn;
                                    } else {
                                        id = R.drawable.fork4_1_sd;
                                    }
                                } else {
                                    if (night) {
                                        id = R.drawable.fork4_1_ln;
                                    } else {
                                        id = R.drawable.fork4_1_ld;
                                    }
                                }
                                break;
                            case 10:
                                if (shortIcon) {
                                    if (night) {
                                        id = R.drawable.fork4_2_sn;
                                    } else {
                                        id = R.drawable.fork4_2_sd;
                                    }
                                } else {
                                    if (night) {
                                        id = R.drawable.fork4_2_ln;
                                    } else {
                                        id = R.drawable.fork4_2_ld;
                                    }
                                }
                                break;
                        }
                        break;

                    case 8:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.bear_right_sn;
                            } else {
                                id = R.drawable.bear_right_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.bear_right_ln;
                            } else {
                                id = R.drawable.bear_right_ld;
                            }
                        }
                        break;

                    case 12:
                        if (shortIcon) {
                            if (night) {
                                id = R.drawable.merge_right_sn;
                            } else {
                                id = R.drawable.merge_right_sd;
                            }
                        } else {
                            if (night) {
                                id = R.drawable.merge_right_ln;
                            } else {
                                id = R.drawable.merge_right_ld;
                            }
                        }
                        break;
                }
                break;
        }
        return id;
    }

    public static final String formatSize(Context context, long size) {
        if (size < 1024) {
            return size + " " + context.getString(R.string.GENERAL_KILOBYTE);
        } else {
            return size / 1024 + " " + context.getString(R.string.GENERAL_MEGABYTE);
        }
    }

    public static final String formatSizeAuto(Context context, long size) {
        if (size >= 1024 * 1024) {
            float mega = size / (1024f * 1024f);
            return Long.toString((long) mega) + " " + context.getString(R.string.GENERAL_MEGABYTE);
        } else if (size >= 1024) {
            float kbyte = size / 1024f;
            return Long.toString((long) kbyte) + " " + context.getString(R.string.GENERAL_KILOBYTE);
        } else {
            return size + " " + context.getString(R.string.GENERAL_BYTE);
        }
    }

    public static String formatSpeed(Context context, float speed, boolean intermediateDecimals, boolean appendUnit) {
        return formatSpeedRounded(context, speed, intermediateDecimals, appendUnit, false);
    }

    public static String formatSpeedRounded(Context context, float speed, boolean intermediateDecimals, boolean appendUnit,
                                            boolean roundBut5) {
        boolean imperial = Settings.getInstance().isImperialUnits();
        String strSpeed;
        if (speed == -1) {
            strSpeed = "-";
        } else {
            if (imperial) {
                speed = speed * 62.0F / 100.0F;
            }
            if (speed < 10 && intermediateDecimals) {
                int whole = Services.mathUtil.roundToInt(speed * 10) / 10;
                int tenth = Services.mathUtil.roundToInt(speed * 10) - (whole * 10);
                strSpeed = whole + "." + tenth;
            } else if (roundBut5) {
                speed = speed + 2.0F;
                strSpeed = Integer.toString(((int) (speed / 5.0F)) * 5);
            } else {
                strSpeed = Integer.toString(Services.mathUtil.roundToInt(speed));
            }
        }

        if (appendUnit) {
            strSpeed += " " + context.getResources().getString(imperial ? R.string.UNIT_MPH
                    : R.string.UNIT_KMH);
        }
        return strSpeed;
    }

    public static String formatDate(Context ctx, Date date) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        return dateFormat.format(date);
    }

    public static String formatTime(Context ctx, Date date) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        return timeFormat.format(date);
    }

    /**
     * Kontrollera om telefonen har access till nätet.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        // Kontroll om det finns ett "data connection" eller om det finns någon trådlös router.
        ConnectivityManager mgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = mgr.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * Skickar ett meddelande till konfigurationsserverns klientlogg i en egen tråd.
     */
    public static void logRemotely(final String logger, final String message) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    int userId = AppCore.getInstance().networkHandler.getUserId();
                    String request = "http://" + AppCore.getInstance().settings.getString("configServerHost") + "/" + AppCore.getInstance().settings.getString("configServerContext") + "/clientlogger.jsp?message=" + URLEncoder.encode(message, "UTF8") + "&userId=" + URLEncoder.encode("" + userId, "UTF8") + "&logger=" + URLEncoder.encode(logger, "UTF8");
                    con = (HttpURLConnection) new URL(request).openConnection();
                    BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                    in.close();
                } catch (Exception e) {
                    // Fel ignoreras.
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Strip alpha channel from an ARGB color.
     */
    public static int stripAlpha(int color) {
        int r = ((color >> 16) & 0xff);
        int g = ((color >> 8) & 0xff);
        int b = ((color >> 0) & 0xff);
        return (r << 16) | (g << 8) | (b << 0);
    }

    /**
     * Returns drawable id for icon.
     */
    public static int getMyTripsIcon(int iconId) {
        switch (iconId) {
            case 0:
                return R.drawable.my_trips_car_private;
            case 1:
                return R.drawable.my_trips_car_company;
            case 2:
                return R.drawable.my_trips_walking;
            case 3:
                return R.drawable.my_trips_bike;
            case 4:
                return R.drawable.my_trips_running;
            case 5:
                return R.drawable.my_trips_other;
            case 6:
                return R.drawable.my_trips_other;
            default:
                return R.drawable.my_trips_car_private;
        }
    }

    public static int getQueueIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_queue_low_trl;
            case 2:
                return R.drawable.icon_queue_medium_trl;
            case 3:
                return R.drawable.icon_queue_high_trl;
            default:
                return R.drawable.icon_queue_low_trl;
        }
    }

    private static int getRoadWorkIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_road_work_low_trl;
            case 2:
                return R.drawable.icon_road_work_medium_trl;
            case 3:
                return R.drawable.icon_road_work_high_trl;
            default:
                return R.drawable.icon_road_work_low_trl;
        }
    }

    private static int getClosedRoadIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_closed_road_low_trl;
            case 2:
                return R.drawable.icon_closed_road_medium_trl;
            case 3:
                return R.drawable.icon_closed_road_high_trl;
            default:
                return R.drawable.icon_closed_road_low_trl;
        }
    }

    private static int getReducedAccessibilityIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_reduced_accessibility_low_trl;
            case 2:
                return R.drawable.icon_reduced_accessibility_medium_trl;
            case 3:
                return R.drawable.icon_reduced_accessibility_high_trl;
            default:
                return R.drawable.icon_reduced_accessibility_low_trl;
        }
    }

    private static int getPoliceIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_police_low_trl;
            case 2:
                return R.drawable.icon_police_medium_trl;
            case 3:
                return R.drawable.icon_police_high_trl;
            default:
                return R.drawable.icon_police_low_trl;
        }
    }

    private static int getOtherIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_other_low_trl;
            case 2:
                return R.drawable.icon_other_medium_trl;
            case 3:
                return R.drawable.icon_other_high_trl;
            default:
                return R.drawable.icon_other_low_trl;
        }
    }

    private static int getAnimalIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_animal_low_trl;
            case 2:
                return R.drawable.icon_animal_medium_trl;
            case 3:
                return R.drawable.icon_animal_high_trl;
            default:
                return R.drawable.icon_animal_low_trl;
        }
    }

    private static int getRoadConditionsIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_road_conditions_low_trl;
            case 2:
                return R.drawable.icon_road_conditions_medium_trl;
            case 3:
                return R.drawable.icon_road_conditions_high_trl;
            default:
                return R.drawable.icon_road_conditions_low_trl;
        }
    }

    private static int getAccidentIcon(int level) {
        switch (level) {
            case 1:
                return R.drawable.icon_accident_low_trl;
            case 2:
                return R.drawable.icon_accident_medium_trl;
            case 3:
                return R.drawable.icon_accident_high_trl;
            default:
                return R.drawable.icon_accident_medium_trl;
        }
    }
}
