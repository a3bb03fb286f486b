/*
 * Recognises and parses iMelody text ringtones, whether given as plain text or as a hex string of
 * that text, into a MonoRingtone. Both accepts and parse hex-decode the input first when it is a
 * hex string. parse then has getData split the text into lines and getToken split each line at its
 * first colon into a known key and a value, gathering name, composer, beat, style, volume and
 * melody with defaults. The beat, style and volume strings are turned into numbers, and the melody
 * text goes with volume, bpm and style to _IMHelper to build the note list. Any exception during
 * parsing is rethrown as RingtoneParseException with the same message.
 */
package com.norvitra.rtcreator.codecs;

import com.norvitra.common.NumericUtils;
import com.norvitra.common.StringUtils;
import com.norvitra.rtcreator.MonoRingtone;
import com.norvitra.rtcreator.Ringtone;
import com.norvitra.rtcreator.RingtoneParseException;
import com.norvitra.rtcreator.RingtoneParser;

import java.util.StringTokenizer;

public class IMelodyParser implements RingtoneParser{

    /**
     * Returns the run of decimal digits at the start of aValue, or aDefaultValue when the string
     * is empty or its first character is not a digit; "120bpm" gives "120", "96" gives "96" and
     * "fast" gives the default.
     */
    private String getNumber(String aValue, String aDefaultValue) {
        int i = 0;
        while (i < aValue.length()) {
            char currentChar = aValue.charAt(i);
            if (currentChar >= '0' && currentChar <= '9')
                i++;
            else
                break;
        }
        if (i == 0)
            return aDefaultValue;
        else if (i < aValue.length())
            return aValue.substring(0, i);
        else
            return aValue;
    }

    /**
     * Slots are fixed by index: 0 name, 1 composer, 2 beat, 3 style, 4 volume, 5 melody;
     * presetting them lets text without those lines still parse.
     */
    private static String[] getData(String aData) {
        String[] result = new String[6];
        for ( int i = 0; i < result.length; i++)
            result[i] = "";

        result[0] = "Untitled";
        result[1] = "Unknown";
        result[2] = "120";
        result[3] = "S1";
        result[4] = "V7";

        StringTokenizer tokenizer = new StringTokenizer(aData, "\n");
        while (tokenizer.hasMoreTokens()) {
            String currentToken = tokenizer.nextToken();
            String[] tokenValue = getToken(currentToken);
            if (tokenValue[0].equalsIgnoreCase("NAME"))
                result[0] = tokenValue[1];
            if (tokenValue[0].equalsIgnoreCase("COMPOSER"))
                result[1] = tokenValue[1];
            // BEAT, STYLE and VOLUME replace their default only with a non-empty value, so "BEAT:"
            // keeps "120" and parse can still read a number.
            if (tokenValue[0].equalsIgnoreCase("BEAT"))
                if (!tokenValue[1].equals(""))
                    result[2] = tokenValue[1];

            if (tokenValue[0].equalsIgnoreCase("STYLE"))
                if (!tokenValue[1].equals(""))
                    result[3] = tokenValue[1];

            if (tokenValue[0].equalsIgnoreCase("VOLUME"))
                if (!tokenValue[1].equals(""))
                    result[4] = tokenValue[1];

            // A MELODY line replaces any melody text gathered so far, while lines with an empty
            // key from getToken are appended untrimmed, joining a melody split over several lines;
            // BEGIN and END lines match no branch and are dropped.
            if (tokenValue[0].equalsIgnoreCase("MELODY"))
                result[5] = tokenValue[1];

            if (tokenValue[0].equals(""))
                result[5] = result[5] + tokenValue[1];
        }
        return result;

    }

    /**
     * The trimmed text before the first colon becomes the key only if it is one of the listed
     * iMelody keys, and the value is the trimmed rest, so "MELODY: c2d2" gives {"MELODY", "c2d2"};
     * null gives two empty strings, and a line with no colon or an unknown key comes back whole
     * with an empty key, which getData treats as melody continuation.
     */
    private static String[] getToken(String aString) {
        String[] result = new String[2];
        if (aString == null) {
            result[0] = "";
            result[1] = "";
            return result;
        }

    // ищем разделитель
        if (aString.indexOf(":") == -1) {
            result[0] = "";
            result[1] = aString;
            return result;
        }

    // отрезаем ключ и его значение
        String key = aString.substring(0, aString.indexOf(":")).trim();

    // значение из списка допустимых токенов?
        if (!StringUtils.in(key, new String[]{"BEGIN", "END", "NAME", "COMPOSER", "MELODY", "BEAT", "STYLE", "VOLUME"})) {
            result[0] = "";
            result[1] = aString;
            return result;
        }

        result[0] = key;
        result[1] = aString.substring(aString.indexOf(":") + 1).trim();
        return result;
    }


    /**
     * Non-ASCII content is refused here only when longer than 2000 bytes; shorter content still
     * goes to the text check, after hex input is decoded so the search runs on the real text.
     */
    public boolean accepts(byte[] content) {
    if ((content.length > 2000)&&(!StringUtils.isAsciiText(content)))
            return false;

        String value = new String(content);

        if (NumericUtils.isHexString(value)) {
            // Value is a 'hex'
            value = new String(NumericUtils.getBytesFromHex(value));
            return isImelodyString(value);
        } else {
            return isImelodyString(value);
        }

    }

    /**
     * Matches case-insensitively on ":IMELODY", as in a BEGIN:IMELODY header, or else on a
     * "MELODY:" line in text with no "BEGIN:" and no "EMELODY", so headerless melody text is
     * accepted while EMELODY text is not.
     */
    private boolean isImelodyString(String aValue) {
        return (((aValue.toUpperCase().indexOf(":IMELODY") != -1)||
                 ((aValue.toUpperCase().indexOf("MELODY:") != -1)&&
                  (aValue.toUpperCase().indexOf("BEGIN:") == -1)&&
                  (aValue.toUpperCase().indexOf("EMELODY") == -1))));
    }

    public Ringtone parse(byte[] content) throws RingtoneParseException {
        try {
            if (!StringUtils.isAsciiText(content))
                throw new RingtoneParseException("Invalid iMelody data specified");

            String stringValue = new String(content);

            // The ASCII check above runs on the raw input, which for hex data is the hex digits
            // themselves.
            if (NumericUtils.isHexString(stringValue)) {
                // Value is a 'hex'
                content = NumericUtils.getBytesFromHex(stringValue);
            }
            MonoRingtone ringtone = new MonoRingtone();
            String imelody = new String(content);

            String[] params = getData(imelody);
            ringtone.setSongName(params[0]);
            ringtone.setSongComposer(params[1]);

            // Only the leading digits of BEAT count, with 120 when it starts otherwise, so
            // "BEAT:90x" gives 90 bpm.
            String lBPM = "120";
            lBPM = getNumber(params[2], lBPM);
            ringtone.setBpm(Integer.parseInt(lBPM));

            ringtone.setScale(6);

            // Style and volume accept a prefixed or bare number: "S1" gives 1, "2" gives 2, "V7"
            // gives 7; other text throws NumberFormatException, turned into RingtoneParseException
            // by the catch below.
            String style = params[3];
            if (style.substring(0, 1).equalsIgnoreCase("S"))
                ringtone.setSongStyle(Integer.parseInt(style.substring(1)));
            else
                ringtone.setSongStyle(Integer.parseInt(style));

            String lVolume = params[4];
            int volume = 7;
            if (lVolume.substring(0, 1).equalsIgnoreCase("V"))
                volume = Integer.parseInt(lVolume.substring(1));
            else
                volume = Integer.parseInt(lVolume);

            _IMHelper helper = new _IMHelper(volume, 4);
            ringtone.setNotes(helper.getNotes(params[5], ringtone.getBpm(), ringtone.getSongStyle()));
            return ringtone;
        } catch (Exception e) {
            throw new RingtoneParseException(e.getMessage());
        }
    }


    /**
     * Searches case-sensitively for VERSION:1.0, then VERSION:1.2, giving "IMELODY 10", "IMELODY
     * 12", or plain "IMELODY" when neither appears.
     */
    public String getFormatInfo(byte[] bytes) {
	String formatName = "IMELODY";
	String imelodyString = new String(bytes);

	if (imelodyString.indexOf("VERSION:1.0") != -1) 
	    formatName = formatName + " 10";
	else if (imelodyString.indexOf("VERSION:1.2") != -1) formatName = formatName + " 12";

	return formatName;
    }
}
