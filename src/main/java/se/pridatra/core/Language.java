/*
 * Holds a static table of language entries. Each entry bundles names and codes, speech and unit
 * flags, and two int arrays. The table holds one entry, built through the private constructor.
 */
package se.pridatra.core;

public class Language
{
	/**
	 * The constructor is private, so entries come only from this initializer, although the array
	 * and its fields stay public and writable.
	 */
	public static Language[] languages = {
		new Language("Deutsch", "de", false, false, false, "de", "au", "de", false, false,
			new int[] { 7489, 7965, 7773, 8364, 10894, 8703, 8060, 8686, 8474, 8534, 6680, 10616, 7097, 7143, 6740, 7355, 7419, 7191, 7229, 6836, 7590, 7097, 8095, 6517, 7219, 6776, 0, 6998, 6974, 8347, 13090, 8137, 7447, 6057, 10041, 11193, 13371, 5326, 7683, 7773, 7068, 6251, 0, 0, 0, 6680, 0, 5679, 9691, 4757, 8652, 6245, 6671, 8151, 6526, 6526 },
			new int[] { 707, 809, 767, 837, 1369, 924, 786, 901, 887, 901, 551, 1315, 635, 669, 567, 696, 700, 663, 664, 594, 717, 644, 833, 521, 640, 592, 0, 596, 632, 883, 1743, 806, 721, 453, 1201, 1393, 1800, 288, 775, 773, 613, 462, 0, 0, 0, 551, 0, 520, 1204, 231, 1054, 497, 624, 900, 699, 699 }
		)
	};

	public String name, code, countryCode, voiceId, ttsCode;
	public boolean usesAbbreviatedUnits, usesSpokenNumbers, usesSpeechPrompts, shortSpeech, phoneticNumbers, externalSounds;
	public int[] charWidths, charHeights;

	/**
	 * The parameters differ in order from the fields: voiceLocale is stored in voiceId, and
	 * phoneticNumbers comes before shortSpeech. The arrays are kept by reference. externalSounds
	 * is not set here and keeps its default of false.
	 */
	private Language(String name, String code, boolean abbreviatedUnits, boolean spokenNumbers, boolean speechPrompts, String voiceLocale, String countryCode, String ttsCode, boolean phoneticNumbers, boolean shortSpeech, int[] widths, int[] heights)
	{
		this.name = name;
		this.code = code;
		this.usesAbbreviatedUnits = abbreviatedUnits;
		this.usesSpokenNumbers = spokenNumbers;
		this.usesSpeechPrompts = speechPrompts;
		this.voiceId = voiceLocale;
		this.countryCode = countryCode;
		this.ttsCode = ttsCode;
		this.charWidths = widths;
		this.charHeights = heights;
		this.shortSpeech = shortSpeech;
		this.phoneticNumbers = phoneticNumbers;
	}
}
