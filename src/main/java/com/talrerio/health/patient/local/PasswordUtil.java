/*
 * Checks a candidate password against length, banned-word and character-class rules, and turns a
 * password into an MD5 string through Toolbox. isComplexEnough returns null when the password
 * passes, or otherwise a user-facing Chinese message for the first rule it breaks. The private is*
 * helpers classify a single character at a time against the three static tables.
 */
package com.talrerio.health.patient.local;

import com.talrerio.health.patient.base.toolbox.Toolbox;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class PasswordUtil {
	
	/**
	 * Only these ASCII punctuation characters count as symbols; space is not among them, and
	 * spaces are rejected by the banned-substring check before classification.
	 */
	private final static String [] allowedSymbols = new String [] {".", ",", "?", "'", ":", "@", "/", ";", "\"", "!", "(", ")", "*", "&", "[", "]", "\\", "`", "~", "#", "$", "%", "^", "_", "+", "-", "=", "{", "}", "|", "<", ">" };
	
	private final static String [] allNumbers = new String [] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	
	/**
	 * Lowercase a to z; both isCapitalLetter and isSmallLetter derive their case from this one
	 * table.
	 */
	private final static String [] allCharacters = new String [] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
	
	/**
	 * The password is encoded as UTF-8 before hashing, so non-ASCII input always yields the same
	 * bytes; a null password throws NullPointerException from getBytes.
	 */
	public static String wrap(String password) {
		final Toolbox toolbox = new Toolbox();
		String wrappedPassword = null;
		try {
			wrappedPassword = toolbox.md5(password.getBytes("utf-8"), false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return wrappedPassword;
	}
	
	/**
	 * Rules are checked in order and the first failure wins: length 6 to 20, no banned substring,
	 * only ASCII letters, digits and listed symbols, and at least two of the four character
	 * classes. Example: "abc123" has small letters and digits, two classes, so null comes back;
	 * "abcdef" has one class and fails.
	 */
	public static String isComplexEnough(String password) {
		// A null password counts as length 0, so it fails the length rule before anything
		// dereferences it.
		final int length = password != null ? password.length() : 0;
		final int lengthMin = 6;
		final int lengthMax = 20;
		if (length < lengthMin || length > lengthMax) {
			return "长度必须在" + lengthMin + "到" + lengthMax + "之间";
		} else {
			String [] forbiddens = new String [] {" ", "select", "insert", "update", "delete"};
			final int lengthForbidden = forbiddens.length;
			// Lowercasing lets the banned words match in any case, so "SELECT" is rejected too.
			final String lcPassword = password.toLowerCase(Locale.getDefault());
			for (int i = 0; i < lengthForbidden; i++) {
				final String forbidden = forbiddens[i];
				if (lcPassword.indexOf(forbidden) >= 0) {
					return "不可使用字符'" + forbidden + "'";
				}
			}
			boolean capitalLetterExist = false;
			boolean smallLetterExist = false;
			boolean numberExist = false;
			boolean symbolExist = false;
			boolean invalidExist = false;
			for (int i = 0; i < length; i++) {
				// Each character is tested as symbol, capital, small letter, then digit; anything
				// else, such as an accented letter, marks the password invalid.
				final String charactor = password.substring(i, i + 1);
				if (isSymbol(charactor)) {
					symbolExist = true;
				} else if (isCapitalLetter(charactor)) {
					capitalLetterExist = true;
				} else if (isSmallLetter(charactor)) {
					smallLetterExist = true;
				} else if (isNumber(charactor)) {
					numberExist = true;
				} else {
					invalidExist = true;
				}
			}
			if (invalidExist) {
				return "只可包含大小写字母、数字及常用英文符号";
			} else {
				int typesCount = 0;
				if (capitalLetterExist) {
					typesCount++;
				}
				if (smallLetterExist) {
					typesCount++;
				}
				if (numberExist) {
					typesCount++;
				}
				if (symbolExist) {
					typesCount++;
				}
				// typesCount ranges from 0 to 4; a single class alone fails.
				if (typesCount < 2) {
					return "至少需包含大写字母、小写字母、数字、英文字符中两类";
				} else {
					return null;
				}
			}
		}
	}
	
	private static boolean isSymbol(String arg) {
		boolean result = false;
		final int allowedSymbolsLength = allowedSymbols.length;
		for (int i = 0; i < allowedSymbolsLength; i++) {
			if (allowedSymbols[i].equals(arg)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private static boolean isCapitalLetter(String arg) {
		boolean result = false;
		final int allCharactersLength = allCharacters.length;
		for (int i = 0; i < allCharactersLength; i++) {
			// Upper-casing the table entry with Locale.ROOT gives plain A to Z whatever the device
			// locale.
			if (allCharacters[i].toUpperCase(Locale.ROOT).equals(arg)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private static boolean isSmallLetter(String arg) {
		boolean result = false;
		final int allCharactersLength = allCharacters.length;
		for (int i = 0; i < allCharactersLength; i++) {
			if (allCharacters[i].toLowerCase(Locale.getDefault()).equals(arg)) {
				result = true;
				break;
			}
		}
		return result;		
	}
	
	private static boolean isNumber(String arg) {
		boolean result = false;
		final int allNumbersLength = allNumbers.length;
		for (int i = 0; i < allNumbersLength; i++) {
			if (allNumbers[i].equals(arg)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
