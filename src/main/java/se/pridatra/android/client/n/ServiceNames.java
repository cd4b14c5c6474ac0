/*
 * Maps a notice to a key string. It first matches the notice text exactly against fixed labels,
 * then falls back to the notice type, and finally to "services_sic".
 */
package se.pridatra.android.client.n;

import se.pridatra.model.Notice;

public class ServiceNames {
	public static String getServiceKey(Notice notice) {
		// Matching is exact and case sensitive; only Radarfalle accepts two spellings. A null text
		// matches no label and goes on to the type switch.
		if ("ÖAMTC Nothilfe".equals(notice.text)) {
			return "a1_service_nothilfe_sic";
		} else if ("Routenziele laden".equals(notice.text) || "Meine Ziele".equals(notice.text)) {
			return "a1_service_routenziele_sic";
		} else if ("GPS Sender".equals(notice.text) || "Problembericht".equals(notice.text)) {
			return "a1_service_g_p_s_sender_sic";
		} else if ("Position senden".equals(notice.text)) {
			return "a1_service_position_senden_sic";
		} else if ("Geisterfahrer melden".equals(notice.text)) {
			return "a1_service_geisterfahrer_sic";
		} else if ("Verkehrsstörung".equals(notice.text)) {
			return "a1_service_verkehrsstorung_sic";
		} else if ("Radarfalle".equals(notice.text)|| "RadarFalle".equals(notice.text)) {
			return "a1_service_radarfalle_sic";
		} else if ("Gefahrenstelle".equals(notice.text)) {
			return "a1_service_gefahrenstelle_sic";
		} else if ("ARBÖ-Panne".equals(notice.text)) {
			return "a1_service_a_r_b_o_panne_sic";
		} else if ("Wetterwarnung".equals(notice.text)) {
			return "a1_service_wetterwarnung_sic";
		} else if ("Kartenfehler".equals(notice.text)) {
			// The same key is also returned for type 11 below, so either the text or the type can
			// select it.
			return "report_map_error_sic";
		} else {
			// Reached only when no text matched. For example, type 20 gives "track_me_sic", and
			// type 5 falls out of the switch to "services_sic".
			switch(notice.type) {
			case 13:
				return "invite_sic";
			case 20:
				return "track_me_sic";
			case 11:
				return "report_map_error_sic";
			}
			return "services_sic";
		}
	}
}
