/*
 * Turns navigation instructions into short byte sequences and hands them, with at most one queued
 * speech item, to Services.frameSink for playback; it also builds paths to sound files. The
 * constructor and loadLanguage set two static fields, the language index and the voice folder,
 * which every encoder and getSoundFile read, so a language must be loaded before anything is
 * encoded or looked up. Each play method fills a 25-byte buffer through encodeSound, which adds a
 * distance part through encodeSpeed and a manoeuvre part through encodeUnit (German only) or
 * encodeSwitch. During simulation playback the play methods send a one-byte toggle command
 * instead.
 */
package se.pridatra.core;

import se.pridatra.speech.SpeechItem;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.support.Services;

public class Sound {
	/**
	 * Position in this array is the sound index that getSoundFile takes; indexes from 47
	 * ("speedLimitBeep") onward count as extended sounds.
	 */
	public static final String[] soundNames = new String[]{ "30", "50", "70", "100", "150", "200", "300", "400", "500", "600",
		"1", "1point5", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "exit", "meters", "kilometer", "in", "turn",
		"bear", "keep", "left", "right", "performU", "toExitMotorway", "mergeOntoMotorway", "toDestination", "then",
		"atRoundabout", "embarkFerry", "youHaveReachedYourDestination", "take", "forkOnThe", "special1", "special2", "special3",
		"special4", "special5", "special6", "special7", "special8", "speedLimitBeep", "wrongWayBeep", "signBeep", "speedCamera",
		"silent", "naviBeep", "naviBeep2", "roaming", "trafficInfo"
	};
	
	
	/**
	 * Static, so every Sound instance and the static getSoundFile share the last loaded language;
	 * -1 until a language is set.
	 */
	private static int languageIndex = -1;
	private static String voiceFolder = null;
	
	/**
	 * Holds at most one speech item between encodeSound and the next frameSink.play call.
	 */
	private SpeechItem pendingSound = null;
	
	public Sound( Language language )
	{
		voiceFolder = language.countryCode;
		setLanguage( language.ttsCode );
	}
	
	public void loadLanguage( Language language )
	{
		voiceFolder = language.countryCode;
		setLanguage( language.ttsCode );
	}
	
	/**
	 * Maps a TTS code to the index the encoders branch on; the indexes do not follow the order of
	 * the checks ("ru" is 21, "lt" is 24). Any unknown code is logged and falls back to index 0,
	 * the same as "en".
	 */
	private void setLanguage( String soundCode )
	{
		if ( soundCode.equals( "en" ) )
			languageIndex = 0;
		else if ( soundCode.equals( "sv" ) )
			languageIndex = 1;
		else if ( soundCode.equals( "de" ) )
			languageIndex = 2;
		else if ( soundCode.equals( "fr" ) )
			languageIndex = 3;
		else if ( soundCode.equals( "it" ) )
			languageIndex = 4;
		else if ( soundCode.equals( "es" ) )
			languageIndex = 5;
		else if ( soundCode.equals( "fi" ) )
			languageIndex = 6;
		else if ( soundCode.equals( "nl" ) )
			languageIndex = 7;
		else if ( soundCode.equals( "pt" ) )
			languageIndex = 8;
		else if ( soundCode.equals( "dk" ) )
			languageIndex = 9;
		else if ( soundCode.equals( "no" ) )
			languageIndex = 10;
		else if ( soundCode.equals( "bg" ) )
			languageIndex = 11;
		else if ( soundCode.equals( "el" ) )
			languageIndex = 12;
		else if ( soundCode.equals( "lt" ) )
			languageIndex = 24;
		else if ( soundCode.equals( "ar" ) )
			languageIndex = 13;
		else if ( soundCode.equals( "pl" ) )
			languageIndex = 14;
		else if ( soundCode.equals( "ru" ) )
			languageIndex = 21;
		else if ( soundCode.equals( "cs" ) )
			languageIndex = 15;
		else if ( soundCode.equals( "hr" ) )
			languageIndex = 16;
		else if ( soundCode.equals( "sl" ) )
			languageIndex = 17;
		else if ( soundCode.equals( "hi" ) )
			languageIndex = 18;
		else if ( soundCode.equals( "ms" ) )
			languageIndex = 19;
		else if ( soundCode.equals( "id" ) )
			languageIndex = 20;
		else if ( soundCode.equals( "zh-Hans" ) )
			languageIndex = 22;
		else if ( soundCode.equals( "zh-Hant" ) )
			languageIndex = 23;
		else if ( soundCode.equals( "tr" ) )
			languageIndex = 25;
		else
		{
			Services.logger.log( "ERROR: Sound.setLanguage: Unknown soundCode "+soundCode );
			languageIndex = 0;
		}
	}
	
	/**
	 * Extended sounds come from the shared "general" folder, all others from the loaded voice
	 * folder. For sound 50 with absolute true the result is "/general/general_signBeep" followed
	 * by the extension from the "configSoundFileExtension" setting.
	 */
	public static String getSoundFile( int sound, boolean absolute )
	{
		StringBuffer filename = new StringBuffer();
		String folder = null;
		if ( isExtendedSound( sound ) )
			folder = "general";
		else
			folder = voiceFolder;
		if ( absolute )
			filename.append( "/" );
		return filename
			.append(folder)
			.append("/")
			.append(folder + "_" + soundNames[sound])
			.append( AppCore.getInstance().settings.getString( "configSoundFileExtension" ) )
			.toString();
	}
	
	/**
	 * Reading and clearing together free the slot, so the next encodeSound can queue a new speech
	 * item.
	 */
	private SpeechItem takePendingSound()
	{
		SpeechItem speechItem = pendingSound;
		pendingSound = null;
		return speechItem;
	}
	
	/**
	 * Adds fixed counts per base type to a base of 1 for offsetExit and 3 more for offsetRoad. For
	 * type 32 with offsetRoad set and offsetExit clear this gives 0 + 3 + 4 = 7; type 44 with
	 * offsetExit gives 1 - 1 = 0.
	 */
	public int getSoundLength( TurnInstruction instruction, boolean offsetRoad, boolean offsetExit )
	{
		int soundLength = offsetExit ? 1 : 0;
		if ( offsetRoad )
			soundLength += 3;
		switch ( instruction.baseType() )
		{
			case 12:
			case 28:
				soundLength += 1;
				break;
			case 20:
			case 24:
				soundLength += 3;
				break;
			case 32:
				soundLength += offsetExit ? 3 : 4;
				break;
			case 36:
				soundLength += 4;
				break;
			case 44:
				soundLength += offsetExit ? -1 : 1;
				break;
			default:
				soundLength += 2;
				break;
		}
		return soundLength;
	}

	public void playToggle( boolean on )
	{
		// Passing 0 as overrideProtected makes sendCommand play the command even while other sound
		// is playing.
		sendCommand( on ? (byte)52 : (byte)53, (byte)0 );
	}
	
	public void playInstruction( TurnInstruction instruction, int metersUntilInstruction )
	{
		if ( AppCore.getInstance().locationSettings.simulationPlaying )
			playToggle( true );
		else
		{
			byte[] allData = new byte[25];
			int offset = 0;
			offset = encodeSound( allData, offset, metersUntilInstruction, instruction, false );
			Services.frameSink.play(allData, offset, takePendingSound() );
		}
	}
	
	public void playInstructionWithNext( TurnInstruction instruction, int metersUntilInstruction, TurnInstruction next )
	{
		if ( AppCore.getInstance().locationSettings.simulationPlaying )
			playToggle( true );
		else
		{
			byte[] allData = new byte[25];
			int offset = 0;
			offset = encodeSound( allData, offset, metersUntilInstruction, instruction, false );
			// The second instruction is encoded with noWaitingOnly set, so it carries no distance
			// and never queues its own speech item.
			offset = encodeSound( allData, offset, 0, next, true );
			Services.frameSink.play(allData, offset, takePendingSound() );
		}
	}
	
	public void playInstructionPair( TurnInstruction next1, TurnInstruction next2 )
	{
		// Skips the pair entirely rather than interrupting sound already playing.
		if ( !Services.frameSink.isPlaying() )
		{
			if ( AppCore.getInstance().locationSettings.simulationPlaying )
				playToggle( true );
			else
			{
				byte[] allData = new byte[25];
				int offset = 0;
				offset = encodeSound( allData, offset, 0, next1, false );
				offset = encodeSound( allData, offset, 0, next2, true );
				
				Services.frameSink.play(allData, offset, takePendingSound() );
			}
		}
	}
	
	/**
	 * A nonzero overrideProtected means the command yields to sound already playing and false is
	 * returned; otherwise the single command byte is played with no speech item.
	 */
	public boolean sendCommand( byte command, byte overrideProtected )
	{
		if ( overrideProtected != 0 && Services.frameSink.isPlaying() )
			return false;
		else
		{
			byte[] buffer = new byte[3];
			buffer[0] = command;
			Services.frameSink.play(buffer, 1, null);
			return true;
		}
	}
	
	public void playInstructionIfAllowed( TurnInstruction instruction )
	{
		if ( !Services.frameSink.isPlaying() )
		{
			if ( AppCore.getInstance().locationSettings.simulationPlaying )
				playToggle( false );
			else
			{
				byte[] allData = new byte[25];
				int offset = 0;
				offset = encodeSound( allData, offset, 0, instruction, false );
				// encodeSwitch writes nothing for unlisted base types, so without distance or
				// speech the buffer can stay empty and nothing is played.
				if ( offset > 0 )
					Services.frameSink.play(allData, offset, takePendingSound() );
			}
		}
	}
	
	private int encodeSound( byte[] dst, int offset, int metersUntilInstruction, TurnInstruction instruction, boolean noWaitingOnly )
	{
		// A distance of 0 means no distance part is spoken at all, not a distance of zero meters.
		boolean isMetric = metersUntilInstruction != 0;
		boolean exit = instruction.baseType() == 44;
		if ( noWaitingOnly && isSoundAllowed( instruction, isMetric ) )
			dst[offset++] = 33;
		// Languages differ on where the byte 23 goes: "nl" puts it before any distance, "lt" only
		// before an exit distance, "hi" after the distance, and "fi", "hi" and "tr" never before
		// it.
		if ( languageIndex == 7 ) //nl
		{
			if ( isMetric )
				dst[offset++] = 23;
		}
		else if ( languageIndex == 24 && exit && isMetric ) //lt
			dst[offset++] = 23;
		else if ( languageIndex != 6 && languageIndex != 18 && languageIndex != 25 ) //fi, hi, tr
			if ( isMetric && !exit )
				dst[offset++] = 23;
		if ( isMetric )
			offset = encodeSpeed( dst, offset, metersUntilInstruction, exit );
		if ( !exit && languageIndex == 18 ) //hi
			if ( isMetric )
				dst[offset++] = 23;
		if ( languageIndex == 2 ) //de
			offset = encodeUnit( dst, offset, instruction, isMetric, noWaitingOnly );
		else
			offset = encodeSwitch( dst, offset, instruction, isMetric, noWaitingOnly );
		SpeechItem si = instruction.getSpeech();
		// Speech is attached only to a leading instruction, only when voice is enabled, and at
		// most twice per instruction, because each attachment increments its count.
		if ( si != null && si.getText() != null && AppCore.getInstance().locationSettings.isVoiceEnabled() && !noWaitingOnly && instruction.getCount() < 2 )
		{
			if ( pendingSound == null )
			{
				pendingSound = si;
				// marker telling the player to speak the pending item here
				dst[offset++] = 127;
				instruction.incrementCount();
			}
			else
				Services.logger.log("extra sound overflow");
		}
		return offset;
	}
	
	/**
	 * For "sv" and "dk", instructions of base types 4, 8, 16, 20 and 24 spoken without a distance
	 * get no leading 33 byte.
	 */
	private boolean isSoundAllowed( TurnInstruction instruction, boolean isMetric )
	{
		if ( languageIndex == 1 || languageIndex == 9 ) //sv, dk
		{
			int baseType = instruction.baseType();
			if ( !isMetric && ( baseType == 4 || baseType == 8 || baseType == 20 || baseType == 16 || baseType == 24 ) )
				return false;
		}
		return true;
	}
	
	/**
	 * Differs from encodeSwitch mainly in word order: the direction byte comes before the
	 * manoeuvre byte, and types 32 and 36 end with 41. Type 44 and any unlisted type fall through
	 * to encodeSwitch.
	 */
	private int encodeUnit( byte[] dst, int offset, TurnInstruction instruction, boolean isMetric, boolean noWaitingOnly )
	{
		boolean right = instruction.getDirection() == 2;
		switch ( instruction.baseType() )
		{
			case 4:
				dst[offset++] = (byte)(right ? 28 : 27);
				dst[offset++] = 24;
				break;
			case 8:
			case 16:
				dst[offset++] = (byte)(right ? 28 : 27);
				dst[offset++] = 25;
				break;
			case 12:
				dst[offset++] = 31;
				break;
			case 20:
			case 24:
				dst[offset++] = (byte)(right ? 28 : 27);
				dst[offset++] = 25;
				dst[offset++] = 30;
				break;
			case 28:
				dst[offset++] = 29;
				break;
			case 32:
				if ( isMetric || noWaitingOnly )
					dst[offset++] = 34;
				dst[offset++] = 37;
				dst[offset++] = (byte)(instruction.variantA + 11);
				dst[offset++] = 20;
				dst[offset++] = 41;
				break;
			case 36:
			{
				int exitNumber = instruction.variantA;
				int exitCount = instruction.variantB;
				// Example: exit 3 of 5 turning left gives ordinal 4, which exceeds (1 + 5) / 2 =
				// 3, so it is counted back as 5 - 3 = 2.
				int ordinal = exitNumber + 1;
				// past the middle the exit is counted from the other side
				boolean countBack = ordinal > ( ( right ? 0 : 1 ) + exitCount ) / 2;
				if ( countBack )
					ordinal = exitCount - exitNumber;
				dst[offset++] = 37;
				dst[offset++] = (byte)(ordinal + 11);
				dst[offset++] = 38;
				dst[offset++] = (byte)(countBack ? 28 : 27);
				dst[offset++] = 41;
				break;
			}
			default:
				offset = encodeSwitch(dst, offset, instruction, isMetric, noWaitingOnly);
		}
		return offset;
	}
	
	/**
	 * Picks one distance byte and one unit byte. 1500 m gives 11 then 22 (39 for an exit); 1000 m
	 * gives 10 (45 for an exit) then 22; 700 m meets the 550 step and gives 9 then 21 (40 for an
	 * exit). Anything under 40 m gives 0.
	 */
	private int encodeSpeed( byte[] dst, int offset, int metersUntilInstruction, boolean exit )
	{
		if ( metersUntilInstruction > 1200 )
		{
			dst[offset++] = 11;
			dst[offset++] = (byte)(exit ? 39 : 22);
		}
		else if ( metersUntilInstruction > 900 )
		{
			dst[offset++] = (byte)(exit ? 45 : 10);
			dst[offset++] = 22;
		}
		else
		{
			if ( metersUntilInstruction >= 550 )
				dst[offset++] = 9;
			else if ( metersUntilInstruction >= 450 )
				dst[offset++] = 8;
			else if ( metersUntilInstruction >= 350 )
				dst[offset++] = 7;
			else if ( metersUntilInstruction >= 250 )
				dst[offset++] = 6;
			else if ( metersUntilInstruction >= 175 )
				dst[offset++] = 5;
			else if ( metersUntilInstruction >= 125 )
				dst[offset++] = 4;
			else if ( metersUntilInstruction >= 85 )
				dst[offset++] = 3;
			else if ( metersUntilInstruction >= 60 )
				dst[offset++] = 2;
			else if ( metersUntilInstruction >= 40 )
				dst[offset++] = 1;
			else
				dst[offset++] = 0;
			dst[offset++] = (byte)(exit ? 40 : 21);
		}
		return offset;
	}
	
	/**
	 * Writes the manoeuvre bytes for all languages but German; unlisted base types add nothing.
	 * Type 44 uses 32 when a distance was spoken and 36 otherwise.
	 */
	private int encodeSwitch( byte[] dst, int offset, TurnInstruction instruction, boolean isMetric, boolean noWaitingOnly )
	{
		boolean right = instruction.getDirection() == 2;
		switch ( instruction.baseType() )
		{
			case 4:
				dst[offset++] = 24;
				dst[offset++] = (byte)(right ? 28 : 27);
				break;
			case 8:
			case 16:
				dst[offset++] = 25;
				dst[offset++] = (byte)(right ? 28 : 27);
				break;
			case 12:
				dst[offset++] = 31;
				break;
			case 20:
			case 24:
				dst[offset++] = 25;
				dst[offset++] = (byte)(right ? 28 : 27);
				dst[offset++] = 30;
				break;
			case 28:
				dst[offset++] = 29;
				break;
			case 32:
				if ( isMetric || noWaitingOnly )
					dst[offset++] = 34;
				dst[offset++] = 37;
				dst[offset++] = (byte)(instruction.variantA + 11);
				dst[offset++] = 20;
				break;
			case 36:
			{
				int exitNumber = instruction.variantA;
				int exitCount = instruction.variantB;
				int ordinal = exitNumber + 1;
				// past the middle the exit is counted from the other side
				boolean countBack = ordinal > ( ( right ? 0 : 1 ) + exitCount ) / 2;
				if ( countBack )
					ordinal = exitCount - exitNumber;
				dst[offset++] = 37;
				dst[offset++] = (byte)(ordinal + 11);
				dst[offset++] = 20;
				dst[offset++] = (byte)(countBack ? 28 : 27);
				break;
			}
			case 44:
				dst[offset++] = (byte)(isMetric ? 32 : 36);
				break;
			case 56:
				dst[offset++] = 35;
				break;
		}
		return offset;
	}
	
	/**
	 * Decides only the folder getSoundFile uses; the sound index itself is unchanged.
	 */
	public static boolean isExtendedSound( int sound )
	{
		return sound >= 47;
	}

}
