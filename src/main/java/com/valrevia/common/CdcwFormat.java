/*
 * Static helpers for text handling and display formatting: null-safe string tests, lenient number
 * parsing with fallbacks, hex and UUID byte conversion, XML entity escaping, and conversion
 * between raw stored values and human-readable sizes, durations and dates. The display pair
 * strToDisplayStr and displayStrToStr choose a branch from a VIEWTYPE_* key. They delegate to
 * toDisplayBytes/fromDisplayBytes and toDisplayTimeMS/fromDisplayTimeMS, which share the
 * byte-scale and TIMEMS_* constants. Most parsing helpers return a caller-supplied fallback or
 * null instead of throwing. The class holds only static final fields; the date helpers read the
 * clock, the default time zone and the default locale.
 */
package com.valrevia.common;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * String and format methods as a purely static class.
 */
public class CdcwFormat {
	/**
	 * The private constructor prevents instantiation; every member is static.
	 */
	private CdcwFormat() {}
	
	public static final String EMPTY_STR = ""; 
	public static final String SEPARATOR_LIST = ";"; 
	/**
	 * Byte scales are binary multiples of 1024, so Mbytes is 1,048,576 and Gbytes is
	 * 1,073,741,824. toDisplayBytes and fromDisplayBytes both use them, which keeps the two
	 * conversions consistent.
	 */
	public static final double Kbytes = 1024.0; 
	public static final double Mbytes = Kbytes*1024; 
	public static final double Gbytes = Mbytes*1024; 
	public static final double Tbytes = Gbytes*1024; 
	public static final double Pbytes = Tbytes*1024; 
	public static final String BytesAbr_Bytes = "bytes"; 
	public static final String BytesAbr_KB = "KB"; 
	public static final String BytesAbr_MB = "MB"; 
	public static final String BytesAbr_GB = "GB"; 
	public static final String BytesAbr_TB = "TB"; 
	public static final String BytesAbr_PB = "PB"; 
	public static final String TIMEMS_AUTO = "auto"; 
	/**
	 * These are the millisecond lengths of each time unit. toDisplayTimeMS divides by them and
	 * fromDisplayTimeMS multiplies by them. The week product, 604,800,000, still fits in an int.
	 */
	public static final long TIMEMS_MS = 1; 
	public static final long TIMEMS_SEC = 1000; 
	public static final long TIMEMS_MIN = 1000*60; 
	public static final long TIMEMS_HR = 1000*60*60; 
	public static final long TIMEMS_DAY = 1000*60*60*24; 
	public static final long TIMEMS_WK = 1000*60*60*24*7; 
	/**
	 * A month is fixed at 28 days, or 2,419,200,000 ms. That exceeds the int range, so the 1000L
	 * makes the product long arithmetic; without it the value would wrap.
	 */
	public static final long TIMEMS_MO = 1000L*60*60*24*28; 
	/**
	 * A year here is 13 of those 28-day months: 364 days, or 31,449,600,000 ms, not a calendar
	 * year. dateRangeDefinedPeriod also uses it to step back one year.
	 */
	public static final long TIMEMS_YR = 1000L*60*60*24*28*13; 
	/**
	 * toDisplayTimeMS appends these abbreviations after the number and accepts them,
	 * case-insensitively, as its preferredScale. TIMEMS_AUTO instead makes it pick the scale from
	 * the magnitude.
	 */
	public static final String TIMEMS_ABR_MS = "ms"; 
	public static final String TIMEMS_ABR_SEC = "sec"; 
	public static final String TIMEMS_ABR_MIN = "min"; 
	public static final String TIMEMS_ABR_HR = "hr"; 
	public static final String TIMEMS_ABR_DAY = "day"; 
	public static final String TIMEMS_ABR_WK = "wk"; 
	public static final String TIMEMS_ABR_MO = "mo"; 
	public static final String TIMEMS_ABR_YR = "yr";
	/**
	 * These are the input aliases per unit that fromDisplayTimeMS accepts. Matching is exact and
	 * case-insensitive, so 'm' means minutes and 'mo' means months.
	 */
	public static final String TIMEMS_UNITS_MS[] = {"ms", "millisecond", "milliseconds"}; 
	public static final String TIMEMS_UNITS_SEC[] = {"s", "sec", "secs", "second", "seconds"}; 
	public static final String TIMEMS_UNITS_MIN[] = {"m", "min", "mins", "minute", "minutes"}; 
	public static final String TIMEMS_UNITS_HR[] = {"h", "hr", "hrs", "hour", "hours"}; 
	public static final String TIMEMS_UNITS_DAY[] = {"d", "day", "days"}; 
	public static final String TIMEMS_UNITS_WK[] = {"w", "wk", "wks", "week", "weeks"}; 
	public static final String TIMEMS_UNITS_MO[] = {"mo", "mos", "month", "months"}; 
	public static final String TIMEMS_UNITS_YR[] = {"y", "yr", "yrs", "year", "years"};
	/**
	 * Each position must line up with TIMEMS_UNITS_VALS, so adding an alias means adding its value
	 * at the same index in both arrays.
	 */
	public static final String TIMEMS_UNITS_ABRS[] = { /* The total list of aliases for the various units */ 
			TIMEMS_UNITS_MS[0],		TIMEMS_UNITS_MS[1],		TIMEMS_UNITS_MS[2], 
			TIMEMS_UNITS_SEC[0],	TIMEMS_UNITS_SEC[1],	TIMEMS_UNITS_SEC[2],	TIMEMS_UNITS_SEC[3],	TIMEMS_UNITS_SEC[4],
			TIMEMS_UNITS_MIN[0],	TIMEMS_UNITS_MIN[1],	TIMEMS_UNITS_MIN[2],	TIMEMS_UNITS_MIN[3],	TIMEMS_UNITS_MIN[4],
			TIMEMS_UNITS_HR[0],		TIMEMS_UNITS_HR[1],		TIMEMS_UNITS_HR[2],		TIMEMS_UNITS_HR[3],		TIMEMS_UNITS_HR[4],
			TIMEMS_UNITS_DAY[0],	TIMEMS_UNITS_DAY[1],	TIMEMS_UNITS_DAY[2],
			TIMEMS_UNITS_WK[0],		TIMEMS_UNITS_WK[1],		TIMEMS_UNITS_WK[2],		TIMEMS_UNITS_WK[3],		TIMEMS_UNITS_WK[4],
			TIMEMS_UNITS_MO[0],		TIMEMS_UNITS_MO[1],		TIMEMS_UNITS_MO[2],		TIMEMS_UNITS_MO[3],
			TIMEMS_UNITS_YR[0],		TIMEMS_UNITS_YR[1],		TIMEMS_UNITS_YR[2],		TIMEMS_UNITS_YR[3],		TIMEMS_UNITS_YR[4]
	};
	/**
	 * This array is parallel to TIMEMS_UNITS_ABRS: index 8 is 'm' and holds TIMEMS_MIN.
	 * fromDisplayTimeMS takes the index of the first matching alias and reads that unit's length
	 * here.
	 */
	public static final long TIMEMS_UNITS_VALS[] = { /* The list of values corresponding to TIMEMS_UNITS_ABRS */
			TIMEMS_MS,	TIMEMS_MS,	TIMEMS_MS,
			TIMEMS_SEC,	TIMEMS_SEC,	TIMEMS_SEC,	TIMEMS_SEC,	TIMEMS_SEC,
			TIMEMS_MIN,	TIMEMS_MIN,	TIMEMS_MIN,	TIMEMS_MIN,	TIMEMS_MIN,
			TIMEMS_HR,	TIMEMS_HR,	TIMEMS_HR,	TIMEMS_HR,	TIMEMS_HR,
			TIMEMS_DAY,	TIMEMS_DAY,	TIMEMS_DAY,
			TIMEMS_WK,	TIMEMS_WK,	TIMEMS_WK,	TIMEMS_WK,	TIMEMS_WK,
			TIMEMS_MO,	TIMEMS_MO,	TIMEMS_MO,	TIMEMS_MO,
			TIMEMS_YR,	TIMEMS_YR,	TIMEMS_YR,	TIMEMS_YR,	TIMEMS_YR,
	};
	
	/**
	 * This is the charset name that strGetBytes passes to String.getBytes.
	 */
	public static final String zsCharSet = "UTF-8";
	

	/**
	 * Null and whitespace-only strings both count as empty, so '  ' returns true.
	 */
	public static boolean isEmpty(String str) {
	    return (str == null || str.trim().length() == 0);
	}
	
	/**
	 * Two nulls are equal and a single null never equals a string. Only after those checks is the
	 * case-sensitive or case-insensitive equals applied.
	 */
	public static boolean isEqual(String str1, String str2, boolean ignoreCase) {
	    if (str1 == null && str2 == null) return true;
	    if (str1 == null && str2 != null) return false;
	    if (str1 != null && str2 == null) return false;
	    if (ignoreCase)
	    	return str1.equalsIgnoreCase(str2);
	    return str1.equals(str2);
	}
	
	 
    /**
     * The fallback replaces only null; an empty string is returned as it is.
     */
    public static String ifNull(String str, String ifNull) {
        if (str == null) return ifNull;
        return str;
    }
    
    // dividers <key>[divider]<value>
    static public String joinPair(String str1, String str2, String divider) {
        // Parts are tested with isEmpty, so a blank part counts as missing. ('k','v','=') gives
        // 'k=v', ('k',' ','=') gives 'k', (' ','v','=') gives '=v', and two blank parts give null.
        if (!isEmpty(str1) && !isEmpty(str2))
            return str1 + divider + str2;
        if (!isEmpty(str1) && isEmpty(str2))
            return str1;
        if (isEmpty(str1) && !isEmpty(str2))
            return divider + str2; /* in this case, it's not a true key/value, but we'll make the best of it */
        return null;
    }
    
    static public String getPair1(String str, String divider) {
        // String.split treats the divider as a regular expression, so characters such as '.' or
        // '|' act as regex syntax, not literal text. For '=b' with '=' the first piece is the
        // empty string, not null.
        if (isEmpty(str) || isEmpty(divider)) return null;
        String[] ab = str.split(divider);
        if (ab.length > 0) return ab[0];
        return null;
    }
    
    static public String getPair2(String str, String divider) {
        if (isEmpty(str) || isEmpty(divider)) return null;
        // Only the second piece is returned, so 'a=b=c' split on '=' yields 'b' and drops 'c'. A
        // string without the divider gives one piece and therefore null.
        String[] ab = str.split(divider);
        if (ab.length > 1) return ab[1];
        return null;
    }
    
    public static long longFromString(String str, long ifInvalid) {
        long r = ifInvalid;
        // parseLong accepts no surrounding whitespace. So ' 5', '', '5.0' and values beyond the
        // long range all reach the catch and return ifInvalid.
        if (str == null) return r;
        try {
            r = Long.parseLong(str);
        } catch (Exception e) { }
        return r;
    }

    public static String longToString(long value, String ifInvalid) {
        String r = ifInvalid;
        try {
            r = Long.toString(value);
        } catch (Exception e) { }
        return r;
    }

    static public long longFromObject(Object o, long ifFailed) {
    	// Only boxed Long and Integer are unboxed. Null, Short, Double, String or any other type
    	// returns ifFailed.
    	if (o instanceof Long) return (Long)o;
    	if (o instanceof Integer) return (Integer)o;
    	return ifFailed;
    }
    
    public static int intFromString(String str, int ifInvalid) {
        int r = ifInvalid;
        // The rules match longFromString, but input outside the int range, such as '3000000000',
        // yields ifInvalid.
        if (str == null) return r;
        try {
            r = Integer.parseInt(str);
        } catch (Exception e) { }
        return r;
    }

    public static String intToString(int value, String ifInvalid) {
        String r = ifInvalid;
        try {
            r = Integer.toString(value);
        } catch (Exception e) { }
        return r;
    }
    
    public static double doubleFromString(String str, double ifInvalid) {
        double r = ifInvalid;
        // parseDouble ignores surrounding whitespace and accepts forms such as '1e3', 'NaN' and
        // 'Infinity'. Anything else yields ifInvalid.
        if (str == null) return r;
        try {
            r = Double.parseDouble(str);
        } catch (Exception e) { }
        return r;
    }

    public static String doubleToString(double value, String ifInvalid) {
        String r = ifInvalid;
        try {
            r = Double.toString(value);
        } catch (Exception e) { }
        return r;
    }
    
    public static byte[] strGetBytes(String str) {
    	byte[] r = null;
    	// Blank input, including whitespace-only text, returns null rather than an empty array,
    	// because isEmpty trims.
    	if (CdcwFormat.isEmpty(str)) return r;
    	try {
    		r = str.getBytes(zsCharSet);
    	} catch (UnsupportedEncodingException e) { }
    	return r;
    }
    
    /* convert b to a string representation */
    public static String toHex(byte b) {
    	// The byte is sign-extended when promoted to int, so masking with 0xF0 before shifting
    	// keeps the index within 0..15. For example, (byte)0xA5 gives 'a' then '5'. HEXES is lower
    	// case, so the output is too.
    	StringBuilder hex = new StringBuilder(2);
    	hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
    	return hex.toString();
    }
    
    /* convert array of bytes to a string representation */
    public static String toHex(byte[] b) {
    	if (b == null) return null;
    	// Each byte becomes two characters, high nibble first, so {0x0F, 0xA0} becomes '0fa0' and
    	// an empty array gives ''.
    	StringBuilder hex = new StringBuilder(2*b.length);
    	for (byte bb : b)
    		hex.append(HEXES.charAt((bb & 0xF0) >> 4)).append(HEXES.charAt((bb & 0x0F)));
    	return hex.toString();
    }
    
    public static byte[] fromHex(String pStr) {
        int i, j;
        // The input must be a non-null string of even length. Each two-character slice is parsed
        // in base 16, which accepts either case, so 'A5' and 'a5' both give 165. The cast stores
        // 165 as the byte -91.
        byte[] bytes = new byte[pStr.length() / 2];
        for (i = 0; i < pStr.length(); i += 2) {
            j = Integer.parseInt(pStr.substring(i, i + 2), 16);
            bytes[i / 2] = (byte) (j & 0xFF);
        }
        return bytes;
    }

    private static final String HEXES = "0123456789abcdef";
    /**
     * Only lower-case hex digits are mapped, matching HEXES. 'A' and every other character return
     * -1, so callers must check for it.
     */
    public static int hexCharToInt(char c) {
    	switch (c) {
    		case '0': return 0;
    		case '1': return 1;
    		case '2': return 2;
    		case '3': return 3;
    		case '4': return 4;
    		case '5': return 5;
    		case '6': return 6;
    		case '7': return 7;
    		case '8': return 8;
    		case '9': return 9;
    		case 'a': return 10;
    		case 'b': return 11;
    		case 'c': return 12;
    		case 'd': return 13;
    		case 'e': return 14;
    		case 'f': return 15;
    	}
    	return -1;
    }
    
    public static byte[] fromUUID(String pStr) {
        int i;
        // Every '-' is removed before decoding, wherever it appears. A 36-character 8-4-4-4-12
        // string therefore becomes 32 hex digits and 16 bytes.
        StringBuilder sb = new StringBuilder(pStr);
        do {
	        i = sb.indexOf("-");
	        if (i >= 0) sb.delete(i, i+1);
        } while (i >= 0);
        return fromHex(sb.toString());
    }
    public static String toUUID(byte[] b) {
		// The input is expected to be 16 bytes, giving 32 hex digits. Dashes are inserted from the
		// highest offset down, so each insert leaves the lower offsets 16, 12 and 8 pointing into
		// the untouched prefix. The result is 8-4-4-4-12 groups.
		StringBuilder sb = new StringBuilder(toHex(b));
		sb.insert(20, "-");
		sb.insert(16, "-");
		sb.insert(12, "-");
		sb.insert(8, "-");
		return sb.toString();
    }
		
	/*
	 * utility methods used to escape HTML entity characters for XML
	 * Note: these methods are not robust enough to escape mal-formatted strings
	 */
	
	public static final String XML_AMP = "&";
	/**
	 * xmlEscape and xmlUnescape share these entity pairs; each raw character maps to exactly one
	 * entity.
	 */
	public static final String XML_ESCAPE_AMP = "&amp;";
	public static final String XML_GT = ">";
	public static final String XML_ESCAPE_GT = "&gt;";
	public static final String XML_LT = "<";
	public static final String XML_ESCAPE_LT = "&lt;";
	public static final String XML_QUOT = "\"";
	public static final String XML_ESCAPE_QUOT = "&quot;";
	
	public static String xmlEscape(String str) {
		// Each character is handled once, so existing entities are escaped again: '&amp;' becomes
		// '&amp;amp;'. Only &, >, < and the double quote are replaced; apostrophes and all other
		// characters are copied unchanged.
		if (str == null) return null;
	    StringBuilder sb = new StringBuilder();
	    int len = str.length();
	    for (int i = 0; i < len; ++i) {
	        char c = str.charAt(i);
	        switch (c) {
	        case '&':
	            sb.append(XML_ESCAPE_AMP);
	            break;
	        case '>':
	            sb.append(XML_ESCAPE_GT);
	            break;
	        case '<':
	            sb.append(XML_ESCAPE_LT);
	            break;
	        case '"':
	            sb.append(XML_ESCAPE_QUOT);
	            break;
	        default:
	            sb.append(c);
	        }
	    }
	    return sb.toString();	
	}

	public static String xmlUnescape(String str) {
		// The input must be non-null, since the StringBuilder constructor throws on null. The loop
		// ends once no further '&' is found: indexOf returns -1 and n becomes negative.
		StringBuilder sb = new StringBuilder(str);
		int n = 0;
		int e = 0;
		do {
			n = sb.indexOf("&", n);
			e = sb.indexOf(";", n);
			// Each "&...;" span is removed; the four known entities are replaced by their character
			// and any other span is put back as it was. n then moves one character past the
			// insertion point, so an inserted '&' is not scanned again.
			if (n >= 0 && e > n) {
				// For example, 'a&lt;b' finds n=1 and e=4, so es is '&lt;'. It is deleted and '<'
				// is inserted at 1, giving 'a<b', and n moves to 2.
				String es = sb.substring(n, e+1);
				sb.delete(n, e+1);
				if (es.equals(XML_ESCAPE_AMP)) sb.insert(n, XML_AMP);
				else if (es.equals(XML_ESCAPE_GT)) sb.insert(n, XML_GT);
				else if (es.equals(XML_ESCAPE_LT)) sb.insert(n, XML_LT);
				else if (es.equals(XML_ESCAPE_QUOT)) sb.insert(n, XML_QUOT);
				else sb.insert(n, es);
				n++;
			} else if (n >= 0) {
				// '&' without a terminating ';', skip past it
				n++;
			}
		} while (n >= 0);		
		return sb.toString();	
	}
	
	/*
	 * Takes a string and filters out any characters that are not allowable in variable identifiers
	 */
	public static String identifierLimiter(String identifier) {
		// Only ASCII digits, ASCII letters, the space and the punctuation listed below are kept.
		// Everything else, including accented letters, is dropped rather than replaced, so 'a/b#c'
		// becomes 'abc'.
		if (identifier == null) return null;
	    char[] cs = identifier.toCharArray();
	    StringBuilder sb = new StringBuilder();
	    for (char c : cs) {
	    	boolean accept = false;
	    	if (
	    			(c >= '0' && c <= '9') ||
	    			c == '.' || 
	    			c == ',' || 
	    			c == '-' || 
	    			c == '_' || 
	    			c == '@' || 
	    			c == '$' || 
	    			c == '%' || 
	    			c == '^' || 
	    			c == '*' ||
	    			c == ':' ||
	    			c == '?' ||
	    			c == ' ' ||
	    			(c >= 'A' && c <= 'Z') || 
	    			(c >= 'a' && c <= 'z')	)
	    	accept = true;
	    	if (accept) sb.append(c);	
	    }	    
	    return sb.toString();
	}

	/**
	 * These are the period keys for dateRangeDefinedPeriod; any other value makes it return false.
	 */
	public static final int DATE_DEFINEDPERIOD_TODAY = 0;
	public static final int DATE_DEFINEDPERIOD_YESTERDAY = 1;
	public static final int DATE_DEFINEDPERIOD_THISWEEK = 10;
	public static final int DATE_DEFINEDPERIOD_LASTWEEK = 11; 
	public static final int DATE_DEFINEDPERIOD_THISMONTH = 20;
	public static final int DATE_DEFINEDPERIOD_LASTMONTH = 21; 
	public static final int DATE_DEFINEDPERIOD_THISYEAR = 50; 
	public static final int DATE_DEFINEDPERIOD_MORETHANYEAR = 100; 

	public static String numberLimiter(String num) {
		// Leading characters outside the accepted set are skipped. Once something has been
		// collected, the first such character ends the scan, while periods after the first are
		// dropped without ending it. So 'x12.3.4y5' gives '12.34'. Because 'e' is accepted, 'rate
		// 5' gives 'e'.
		if (num == null) return null;
	    char[] cs = num.toCharArray();
	    StringBuilder sb = new StringBuilder();
	    int periods = 0;
	    for (char c : cs) {
	    	boolean accept = false;
	    	if (
	    			(c >= '0' && c <= '9') ||
	    			c == '.' || 
	    			c == '+' ||
	    			c == '-' || 
	    			c == 'e' || 
	    			c == 'E') {
	    				if (c == '.') {
	    					periods++;
	    					accept = (periods <= 1);
	    				} else {
	    					accept = true;
	    				}
	    				if (accept) sb.append(c);
	    	} else {
	    		if (sb.length() > 0) return sb.toString();
	    	}
	    }	    
	    return sb.toString();
	}
	
	public static String hostNameIpFromAddress(String address) {
		// The last colon splits host from port, so 'host:8080' gives 'host' and '::1:80' gives
		// '::1'. A missing colon, or one only at index 0, returns null.
		if (isEmpty(address)) return null;
		int n = address.lastIndexOf(':');
		if (n > 0) {
			String hn = address.substring(0, n);
			return hn.trim();
		}
		return null;
	}
	
	public static int portFromAddress(String address) {
		// The text after the last colon is trimmed and parsed, so 'host: 80 ' gives 80. 'host:',
		// 'host:abc' or no colon give -1.
		if (isEmpty(address)) return -1;
		int n = address.lastIndexOf(':');
		if (n > 0) {
			String hn = address.substring(n+1);
			try {
				return Integer.parseInt(hn.trim());
				
			} catch (Exception e) {}
		}
		return -1;
	}
	
	public static String addressFromHostIPPort(String hostIP, int port) {
		// This is plain concatenation with no bracketing, so an IPv6 host keeps its own colons.
		// Only the last-colon rule in portFromAddress and hostNameIpFromAddress separates host and
		// port again.
		return hostIP + ":" + Integer.toString(port);
	}
	
    public static String stackTrace() {
    	// Element 0, the top of the stack, is skipped. Each remaining frame is written as
    	// class.method followed by its line number, with no separator between frames.
    	StringBuilder sb = new StringBuilder();
    	try {
    		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    		for (int i=1;i<ste.length;i++) {
    			sb.append(ste[i].getClassName() + "." + ste[i].getMethodName()  + " " + ste[i].getLineNumber());
    		}
    	} catch (Exception e) {
    	}
    	return sb.toString();
    }
    
	public static String strFromList(List<String> list, String separator) {
		// The separator follows every element, including the last, so ['a','b'] with ';' gives
		// 'a;b;'. A null separator just concatenates, and a null list throws. listFromStr reads
		// this back because split drops the trailing empty piece.
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(s);
			if (separator != null) sb.append(separator);
		}
		return sb.toString();
	}

	public static String strFromArray(String[] arr, String separator) {
		// The layout matches strFromList, with a trailing separator after the last element.
		StringBuilder sb = new StringBuilder();
		for (String s : arr) {
			sb.append(s);
			if (separator != null) sb.append(separator);
		}
		return sb.toString();
	}
	
	public static List<String> listFromStr(String str, String separator, boolean keepSeparator) {		
		// The separator is a regular expression. With keepSeparator the pattern becomes a
		// lookbehind, so the split falls after each match and keeps it: 'a;b' gives ['a;', 'b']
		// instead of ['a', 'b'].
		String spt = separator;
		if (keepSeparator) spt = "(?<=" + separator + ")";
		// Blank input returns a new empty list rather than a list holding ''.
		if (CdcwFormat.isEmpty(str)) return new ArrayList<String>();
		String[] arr = str.split(spt);
		// The pieces are copied into an ArrayList because Arrays.asList is fixed-size, so callers
		// can add or remove elements.
		return new ArrayList<String>(Arrays.asList(arr));
	}
	
	public static String stringMixer(String str1, String str2) {
		// Characters alternate from str1 and str2 up to the shorter length, so 'abc' and '12' give
		// 'a1b2'. A blank argument returns null.
		if (isEmpty(str1) || isEmpty(str2)) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<str1.length() && i<str2.length(); i++) {
			sb.append(str1.charAt(i));
			sb.append(str2.charAt(i));
		}
		return sb.toString();
	}
		
	/* transfer speed in mb/s 
	 * bytes : number of bytes received
	 * ns : nanoseconds for the receipt of those bytes 
	 * */
	public static double netSpeed(long bytes, long ns) {
		double mb;
		double ps;
		try {
			// Speed is megabits over seconds, in decimal units: 1,250,000 bytes is 10.0 megabits,
			// and 1,000,000,000 ns is 1.0 s, giving 10.0. Zero or negative ns returns -1.
			mb = (bytes * 8.0) / 1000000d; /* megabits */
			ps = ns / 1000000000d; /* seconds */
			if (ps > 0)
				return mb/ps;
		} catch (Exception e) { }
		return -1;
	}
	
	/** 
	 * Returns a human-readable date with time
	 * @param dt
	 * @return
	 */
    public static String datetimeToString(long dt) {
    	// SimpleDateFormat() uses the default locale's short date-and-time pattern and the default
    	// time zone. displayStrToStr parses with the same pattern, so text produced here can be
    	// read back there within that pattern's precision.
    	DateFormat dfm = new SimpleDateFormat();
    	Date d = new Date(dt);
    	return dfm.format(d);
    }
    
    /** 
     * Returns bytes in a shortened human-readable format
     * @param b
     * @param showAbr appends an byte naming abbr 
     * @return
     */
    public static String toDisplayBytes(double b, boolean showAbr) {
        // Negative input returns '0' with no unit, even when showAbr is set.
        String scaleAbr = BytesAbr_Bytes;
        double scale = 0;
        if (b < 0) return "0";
        // The bounds are inclusive, so exactly 1024 stays in bytes as '1024.00 bytes', while 1536
        // becomes '1.50 KB'. Anything above Tbytes is still shown in TB.
        if (b <= Kbytes) {
            scale = 1; 
            scaleAbr = BytesAbr_Bytes;
        } else if (b <= Mbytes) {
            scale = Kbytes; 
            scaleAbr = BytesAbr_KB;
        } else if (b <= Gbytes) {
            scale = Mbytes; 
            scaleAbr = BytesAbr_MB;
        } else if (b <= Tbytes) {
            scale = Gbytes; 
            scaleAbr = BytesAbr_GB;
        } else {
            scale =Tbytes; 
            scaleAbr = BytesAbr_TB;
        }

        // %2.2f rounds to two decimals and uses the default locale's decimal separator.
        if (showAbr)
        	return String.format("%2.2f", b / scale) + " " + scaleAbr;
        else
        	return String.format("%2.2f", b / scale);
    	
	}
    
    /** 
     * returns a string like '5456 bytes', or '44 KB' into a byte value
     * @param str
     * @return byte value, or null if cannot be parsed
     */
    public static Double fromDisplayBytes(String str) {
    	// str must be non-null. For example, '2 MB' yields nums '2' and units 'MB', so the result
    	// is 2 × 1,048,576 = 2,097,152.0.
    	char[] cs = str.toUpperCase().toCharArray();
    	StringBuilder nums = new StringBuilder();
    	StringBuilder units = new StringBuilder();
    	for (char c : cs) {
    		// Digits and the decimal point are taken only until the first letter, so "5 KB 3"
    		// parses as 5 KB and "1.50 KB" as 1536 bytes. Commas and signs are dropped.
    		if (((c >= '0' && c <= '9') || c == '.') && units.length() == 0) { // only digits, and only before unit notations
    			nums.append(c);
    		} else if ((c >= 'A' && c <= 'Z')) {
    			units.append(c);
    		}
    	}
        Double d = null;
        if (nums.length() > 0) {
        	try {
	            // Two periods, as in '1.2.3', make parseDouble throw, so null is returned.
	            d = Double.parseDouble(nums.toString());
	            // Unit text other than KB, MB, GB or TB leaves the number unscaled as bytes; this
	            // includes 'BYTES', 'B', 'PB' and no unit at all.
	            String us = units.toString();
	            if (us.equalsIgnoreCase(BytesAbr_KB))
	            	d = d * Kbytes;
	            else if (us.equalsIgnoreCase(BytesAbr_MB))
	            	d = d * Mbytes;
	            else if (us.equalsIgnoreCase(BytesAbr_GB))
	            	d = d * Gbytes;
	            else if (us.equalsIgnoreCase(BytesAbr_TB))
	            	d = d * Tbytes;
        	} catch (Exception e) {
        		d = null;
        	}
        }
        return d; 
    }
    
    /** 
     * returns time in a human-readable format
     * @param ms time in milliseconds
     * @param showAbr appends a time unit type 
     * @return
     */
    public static String toDisplayTimeMS(long ms, String preferredScale, boolean showAbr) {
        // These defaults apply when preferredScale is none of the abbreviations below, such as
        // 's'; the value is then shown as whole milliseconds.
        String scaleAbr = TIMEMS_ABR_MS;
        double scale = 1;
        String per = "0";
        if (isEmpty(preferredScale) || preferredScale.equalsIgnoreCase(TIMEMS_AUTO)) {
	        // Auto picks the largest unit the value reaches and uses more decimals for coarser
	        // units. 90,000 ms is under an hour, so it shows as 1.5 min. 1,500 ms uses seconds
	        // with no decimals and shows as 2 sec, since %f rounds half up.
	        if (ms < CdcwFormat.TIMEMS_SEC) {
	            scale = CdcwFormat.TIMEMS_MS; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MS;
	            per = "0";
	        } else if (ms < CdcwFormat.TIMEMS_MIN) {
	            scale = CdcwFormat.TIMEMS_SEC; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_SEC;
	            per = "0";
	        } else if (ms < CdcwFormat.TIMEMS_HR) {
	            scale = CdcwFormat.TIMEMS_MIN; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MIN;
	            per = "1";
	        } else if (ms < CdcwFormat.TIMEMS_DAY) {
	            scale = CdcwFormat.TIMEMS_HR; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_HR;
	            per = "1";
	        } else if (ms < CdcwFormat.TIMEMS_WK) {
	            scale = CdcwFormat.TIMEMS_DAY; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_DAY;
	            per = "2";
	        } else if (ms < CdcwFormat.TIMEMS_MO) {
	            scale = CdcwFormat.TIMEMS_WK; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_WK;
	            per = "2";
	        } else if (ms < CdcwFormat.TIMEMS_YR) {
	            scale = CdcwFormat.TIMEMS_MO; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MO;
	            per = "2";
	        } else {
	            scale = CdcwFormat.TIMEMS_YR; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_YR;
	            per = "2";
	        }
        } else {
        	if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_MS)) {
        		scale = CdcwFormat.TIMEMS_MS; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MS;
	            per = "0";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_SEC)) {
        		scale = CdcwFormat.TIMEMS_SEC; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_SEC;
	            per = "0";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_MIN)) {
        		scale = CdcwFormat.TIMEMS_MIN; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MIN;
	            per = "1";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_HR)) {
        		scale = CdcwFormat.TIMEMS_HR; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_HR;
	            // An explicit hour scale uses two decimals, while the auto hour scale uses one.
	            per = "2";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_DAY)) {
        		scale = CdcwFormat.TIMEMS_DAY; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_DAY;
	            per = "2";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_WK)) {
        		scale = CdcwFormat.TIMEMS_WK; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_WK;
	            per = "2";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_MO)) {
        		scale = CdcwFormat.TIMEMS_MO; 
	            scaleAbr = CdcwFormat.TIMEMS_ABR_MO;
	            per = "2";
        	} else if (preferredScale.equalsIgnoreCase(TIMEMS_ABR_YR)) {
        		 scale = CdcwFormat.TIMEMS_YR; 
		         scaleAbr = CdcwFormat.TIMEMS_ABR_YR;
		         per = "2";
        	}
        }

        // per turns the pattern into '%1.0f', '%1.1f' or '%1.2f'. ms / scale is double division,
        // so fractions survive until formatting.
        String v = String.format(new StringBuilder("%1.").append(per).append("f").toString(), (ms / scale));
    	// Trailing fractional zeros are removed, and the point too if nothing is left: '2.50'
    	// becomes '2.5' and '2.00' becomes '2'. This runs only when the formatted text uses '.' as
    	// its decimal separator, since the split looks for a literal period.
    	String[] vArr = v.split("\\.");
    	if (vArr.length>1) {
    		StringBuilder vsb = new StringBuilder(vArr[1]);
    		while (vsb.length()>0 && vsb.charAt(vsb.length()-1)=='0') vsb.deleteCharAt(vsb.length()-1);
    		if (vsb.length()>0) {
    			v = new StringBuilder(vArr[0]).append(".").append(vsb.toString()).toString();
    		} else {
    			v = vArr[0];
    		}
    	}
    	if (showAbr) v = new StringBuilder(v).append(" ").append(scaleAbr).toString();
    	return v;
	}
    
    /** 
     * returns a string like '4.5 min' into time milliseconds
     * @param str
     * @return millisecond value, or null if cannot be parsed
     */
    public static Long fromDisplayTimeMS(String str) {
    	// For example, '4.5 min' gives nums '4.5' and units 'MIN', which matches the 'min' alias,
    	// so the result is 4.5 × 60,000 = 270,000.
    	if (isEmpty(str)) return null;
    	char[] cs = str.toUpperCase().toCharArray();
    	StringBuilder nums = new StringBuilder();
    	StringBuilder units = new StringBuilder();
    	// Letters keep being collected after the digits stop, so '4 min 30 s' reads as 4 with unit
    	// 'MINS' and returns 240,000.
    	for (char c : cs) {
    		if (((c >= '0' && c <= '9') || 
    				c == '.' ||
    				c == ',' ||
    				c == '+' ||
    				c == '-') && units.length() == 0) { // only numeric characters, and only before unit notations
    			nums.append(c);
    		} else if ((c >= 'A' && c <= 'Z')) {
    			units.append(c);
    		}
    	}
        Double d = null;
        String us = units.toString();
        // A number without a unit, such as '500', returns null rather than being taken as
        // milliseconds.
        if (isEmpty(us)) return null;
        long uv = -1;
        // translate units into ms
        for(int i=0;i<TIMEMS_UNITS_ABRS.length;i++)
        	if (us.equalsIgnoreCase(TIMEMS_UNITS_ABRS[i])) {
        		uv = TIMEMS_UNITS_VALS[i];
        		break;
        	}
        if (uv < 0) return null; // units must be defined
        if (nums.length() > 0) {
        	try {
	            // If parseDouble fails on text such as '1,5' or '--2', the result is null.
	            d = Double.parseDouble(nums.toString());
            	d = d * uv;
        	} catch (Exception e) {
        		d = null;
        	}
        }
        if (d == null) return null;
        // longValue truncates toward zero, so '1.5 ms' gives 1.
        return new Long(d.longValue());
    }
    
    /**
     * Compare two values
	 * @param v1
	 * @param v2
	 * @param viewType one of the VIEWTYPE_* values
	 * @return -1 v1<v2, 0 v1==v2, 1 v1>v2
	 */
	public static int strCompareDisplayStr(String v1, String v2, String viewType) {
		// A null v1 sorts after anything, even a null v2, and a null v2 sorts after any non-null
		// v1.
		if (v1 == null) return 1;
		if (v2 == null) return -1;
		try {
			// A null viewType throws inside the try and ends in the catch, returning 0; any
			// unknown viewType also returns 0.
			if (viewType.equalsIgnoreCase(VIEWTYPE_STR)) {
				return v1.compareTo(v2);
			} else if (viewType.equalsIgnoreCase(VIEWTYPE_INT) 
					|| viewType.equalsIgnoreCase(VIEWTYPE_BYTES) 
					|| viewType.equalsIgnoreCase(VIEWTYPE_TIMEMS)
					|| viewType.equalsIgnoreCase(VIEWTYPE_DATETIME) 
					|| viewType.equalsIgnoreCase(VIEWTYPE_TIME)
				) {
				// Integer-like types compare as longs, and a value that does not parse sorts after
				// one that does, so '12' against 'abc' gives -1. Display text such as '1.5 KB'
				// does not parse, so these branches expect raw stored values.
				long l1 = 0;
				long l2 = 0;
				try {l1 = Long.parseLong(v1);} catch (Exception e) { return 1;}
				try {l2 = Long.parseLong(v2);} catch (Exception e) { return -1;}
				return Long.signum(l1-l2);
			} else if (viewType.equalsIgnoreCase(VIEWTYPE_PERC) 
					|| viewType.equalsIgnoreCase(VIEWTYPE_REAL)) {
				// Values compare as floats, so '0.5' against '0.25' gives 1. When both values are
				// unparseable, the first failure returns 1.
				float f1 = 0;
				float f2 = 0;
				try {f1 = Float.parseFloat(v1);} catch (Exception e) {return 1;}
				try {f2 = Float.parseFloat(v2);} catch (Exception e) {return -1;}
				if (f1 > f2) {
					return 1;
				} else if (f1 < f2) { 
					return -1;
				} else {
					return 0; 
				}
			}
		} catch (Exception e) { }
		return 0;
	}
	
	/**
	 * These are the view-type keys that the three viewType methods compare case-insensitively.
	 */
	public static final String VIEWTYPE_STR = "str";
	public static final String VIEWTYPE_PERC = "perc";
	public static final String VIEWTYPE_INT = "int";
	public static final String VIEWTYPE_REAL = "real";
	public static final String VIEWTYPE_BYTES = "bytes";
	public static final String VIEWTYPE_TIMEMS = "timems";
	public static final String VIEWTYPE_DATETIME = "datetime";
	public static final String VIEWTYPE_TIME = "time";
	 /**
     * This function will make a presentation-ready string value based on native data and the viewType
	 * @param viewType one of the VIEWTYPE_* values
	 * @param v 
	 * @return a transformed string for display (not a parsable value)
	 * This function is the opposite of displayStrToStr
	 */
	public static String strToDisplayStr(String viewType, String v) {
		// viewType must be non-null. Unparseable input falls back to 0 for the numeric types, so
		// 'abc' as int shows '0'.
		if (viewType.equalsIgnoreCase(VIEWTYPE_INT)) {
			long n = 0;
			try { n = Long.parseLong(v);} catch (Exception e) { n=0;}
			return Long.toString(n);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_BYTES)) {
			double d = 0.0;
			try { d = Double.parseDouble(v);} catch (Exception e) {d=0.0;}
			return toDisplayBytes(d, true);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_TIMEMS)) {
			long l = 0;
			try { l = Long.parseLong(v);} catch (Exception e) {l=0;}
			return toDisplayTimeMS(l, null, true);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_DATETIME)) {
			long n = 0;
			try { n = Long.parseLong(v);} catch (Exception e) { n=0;}
			// A value of 0, or unparseable text, means no date and shows as an empty string.
			if (n == 0) return "";
			return datetimeToString(n);
			
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_TIME)) {
			long n = 0;
			try { n = Long.parseLong(v);} catch (Exception e) { n=0;}
			if (n == 0) return "";
	    	// The pattern 'h:mm a' gives 12-hour time with AM/PM in the default time zone, such as
	    	// '3:15 PM'.
	    	DateFormat dfm = new SimpleDateFormat("h:mm a");
	    	Date d = new Date(n);
	    	return dfm.format(d);
			
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_REAL)){
			double d = 0.0;
			try { d = Double.parseDouble(v);} catch (Exception e) {d=0.0;}
			return Double.toString(d);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_PERC)){
			double d = 0;
			// Stored percentages are fractions, so '0.25' becomes '25.0%'.
			try { d = Double.parseDouble(v);} catch (Exception e){ d=0;}
			d = d * 100;
			return Double.toString(d) + "%";
		} else { // totally covers: viewType.equalsIgnoreCase(VIEWTYPE_STR)
			return v;
		}
	}
	
	 /**
     * This function will make a raw string value as it would be needed for database storage based on displayed data and viewType - the opposite of strToDisplayStr
	 * @param viewType one of the VIEWTYPE_* values
	 * @param v 
	 * @return a raw string needed for storage in a database
	 * 
	 */
	public static String displayStrToStr(String viewType, String v) {
		// Failures give '' for bytes and timems, null for datetime and '0.0' for real.
		if (viewType.equalsIgnoreCase(VIEWTYPE_INT)) {
			long n = 0;
			try { n = Long.parseLong(v);} catch (Exception e) { n=0;}
			return Long.toString(n);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_BYTES)) {
			Double d = fromDisplayBytes(v);
			if (d == null) return "";
			// %2.0f rounds to a whole number with no decimals, so '1.5 KB' gives '1536'.
			return String.format("%2.0f", d);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_TIMEMS)) {
			Long l = fromDisplayTimeMS(v);
			if (l == null) return "";
			return Long.toString(l);
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_DATETIME)) {
			try {
		    	// The full default pattern is tried first. If it fails, ' 12:00 AM' is appended so
		    	// that date-only text can match the date-and-time pattern as midnight. Which texts
		    	// parse depends on the default locale.
		    	DateFormat dfm = new SimpleDateFormat();
		    	Date d = null;
		    	try { d = dfm.parse(v); } catch (Exception e) { d = null; }
		    	if (d == null) {
		    		try { d = dfm.parse( new StringBuilder(v).append(" 12:00 AM").toString() ); } catch (Exception e) { d = null; }
		    	}
		    	if (d == null) return null;
				long t = d.getTime();
				return Long.toString(t);
			} catch (Exception e) {
				return "";
			}
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_REAL)){
			double d = doubleFromString(v, 0);
			return doubleToString(d, "");
		} else if (viewType.equalsIgnoreCase(VIEWTYPE_PERC)){
			// Percentage text is returned unchanged; no '%' is removed and nothing is divided by
			// 100.
			return v;
		} else { // totally covers: viewType.equalsIgnoreCase(VIEWTYPE_TIME)
			// no translation necessary
			return v;
		}
	}
	
    public static String netSpeedToDisplay(long bytes, long ns, boolean showAbr) {
    	// netSpeed returns -1 for non-positive ns, and the negated >= test turns negative results
    	// and NaN into null. The '0.00' pattern gives two fixed decimals, so 10 Mb/s shows as
    	// '10.00 Mb/s'.
    	DecimalFormat df = new DecimalFormat("0.00");
    	try {
	    	double spd = netSpeed(bytes, ns);
	    	if (!(spd >= 0)) return null;
	    	String s = df.format(spd); 
	    	if (showAbr)
	    		return s + " Mb/s";
	    	else
	    		return s;
    	} catch (Exception e) { 
    		return null; 
    	}
    }
    
    /**
     * fills date[0] and date[1] with a date range for the specified time period
     * e.g., if DATE_DEFINEDPERIOD_TODAY was specified, then the range would be from
     * 00:00:00 to 23:59:59 as millisecond numbers
     * @param definedPeriod 
     * @param date
     * @return false for an unknown period, or if date is null or not of length 2
     */
    public static boolean dateRangeDefinedPeriod(int definedPeriod, long date[]) {
    	// Calendar uses the default time zone and locale. Most cases move a copy of now to the
    	// first day of the period at 00:00:00 for date[0], then to its last day at 23:59:59 for
    	// date[1].
    	if (date == null || date.length != 2) return false;
    	Calendar cal = Calendar.getInstance();
    	switch (definedPeriod) {
    	case DATE_DEFINEDPERIOD_TODAY:
		    Date d = new Date(System.currentTimeMillis());
		    // The range is the current date from 00:00:00 to 23:59:59.
		    cal.setTime(d); cal.setTimeInMillis(System.currentTimeMillis());
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
    	case DATE_DEFINEDPERIOD_YESTERDAY:
		    // This steps back 24 hours of milliseconds, then takes the bounds of the day that
		    // instant falls on.
		    d = new Date(System.currentTimeMillis() - TIMEMS_DAY);
		    cal.setTime(d);
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
    	case DATE_DEFINEDPERIOD_THISWEEK:
		    d = new Date(System.currentTimeMillis());
		    cal.setTime(d);
		    // getMinimum and getMaximum of DAY_OF_WEEK are Sunday and Saturday, regardless of the
		    // locale's first day of the week, so the week is made to start on Sunday.
		    cal.setFirstDayOfWeek(Calendar.SUNDAY);
		    cal.set(Calendar.DAY_OF_WEEK, cal.getMinimum(Calendar.DAY_OF_WEEK));
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    // With Sunday as the first day, setting DAY_OF_WEEK to Saturday moves to the end of
		    // the same week, so date[1] falls six days after date[0].
		    cal.set(Calendar.DAY_OF_WEEK, cal.getMaximum(Calendar.DAY_OF_WEEK));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
    	case DATE_DEFINEDPERIOD_LASTWEEK:
		    // Subtracting 7 days lands in the previous week, and its Sunday-to-Saturday bounds are
		    // taken the same way as for this week.
		    d = new Date(System.currentTimeMillis() - TIMEMS_WK);
		    cal.setTime(d);
		    cal.setFirstDayOfWeek(Calendar.SUNDAY);
		    cal.set(Calendar.DAY_OF_WEEK, cal.getMinimum(Calendar.DAY_OF_WEEK));
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    cal.set(Calendar.DAY_OF_WEEK, cal.getMaximum(Calendar.DAY_OF_WEEK));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;    		
		case DATE_DEFINEDPERIOD_THISMONTH:
		    d = new Date(System.currentTimeMillis());
		    cal.setTime(d);
		    cal.set(Calendar.DAY_OF_MONTH, 1);
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    // getActualMaximum is the last day of this month; getMaximum would be 31 for every month.
		    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;	    		
    	case DATE_DEFINEDPERIOD_LASTMONTH:
		    d = new Date(System.currentTimeMillis());
		    cal.setTime(d);
		    // The month is stepped back before the day is set. add clamps the day, so March 31
		    // becomes the last day of February before day 1 is set.
		    cal.add(Calendar.MONTH, -1);
		    cal.set(Calendar.DAY_OF_MONTH, 1);
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    // getActualMaximum is evaluated on the previous month, so February ends on the 28th or
		    // 29th.
		    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
		    cal.set(Calendar.SECOND, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
    	case DATE_DEFINEDPERIOD_THISYEAR:			
		    d = new Date(System.currentTimeMillis());
		    cal.setTime(d);
		    // The year starts on January 1 at 00:00:00.
		    cal.set(Calendar.MONTH, 0);
		    cal.set(Calendar.DAY_OF_MONTH, 1);
		    cal.set(Calendar.HOUR_OF_DAY, 0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    date[0] = cal.getTimeInMillis();
		    // December has 31 days, so getMaximum gives the right day. Seconds are not set again
		    // and keep the 0 from the start-of-year step, so the end is December 31 at 23:59:00.
		    cal.set(Calendar.MONTH, 11);
		    cal.set(Calendar.DAY_OF_MONTH, cal.getMaximum(Calendar.DAY_OF_MONTH));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
		case DATE_DEFINEDPERIOD_MORETHANYEAR:
		    // The range runs from the epoch to December 31 at 23:59 of the year containing the
		    // instant 364 days ago. A mid-year 'now' therefore ends on the last day of the
		    // previous year.
		    date[0] = 0;
		    d = new Date(System.currentTimeMillis() - TIMEMS_YR);
		    cal.setTime(d);
		    cal.set(Calendar.MONTH, 11);
		    cal.set(Calendar.DAY_OF_MONTH, cal.getMaximum(Calendar.DAY_OF_MONTH));
		    cal.set(Calendar.HOUR_OF_DAY, 23);
		    cal.set(Calendar.MINUTE, 59);
    		date[1] = cal.getTimeInMillis();
    		return true;
    	default:
    		date[0] = 0;
    		date[0] = 0;
    		return false;
    	}
    }

}
