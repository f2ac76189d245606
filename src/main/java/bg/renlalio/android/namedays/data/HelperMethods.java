/*
 * Static helpers for text. transliterate turns lowercase Latin input into Bulgarian Cyrillic by
 * applying an ordered table of replacements to the whole string, one entry after another.
 * Multi-letter patterns come before single letters so that they match first. The class also holds
 * lookup tables and a two-digit number formatter.
 */
package bg.renlalio.android.namedays.data;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class HelperMethods{
	
	//Insertion order matters: patterns are replaced in the order they are added
	private static final LinkedHashMap<String, String> lat2cyr = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{			
			//Those must be first so no problem if other patterns are subset
			put("zh", "ж");
			put("x", "кс");
			put("ya", "я");
			put("ja", "я");
			put("ia", "ия");
			put("yu", "ю");
			put("ju", "ю");
			put("iu", "ю");
			put("ay", "ай");
			put("iy", "ий");
			put("oy", "oй");
			put("uy", "уй");
			put("ey", "ей");

			put("ai", "ай");
			put("ii", "ий");
			put("oi", "oй");
			put("ui", "уй");
			put("ei", "ей");

			put("yi", "ъй");

			put("tz", "ц");
			put("tc", "ц");
			put("ts", "ц");
			put("ch", "ч");

			// "sht" must run before "sh", otherwise "sht" would become "шт" instead of "щ".
			put("sht", "щ");
			put("sh","ш");

			//Those must be shorter than previous patterns, so previous are not "eaten"
			put("a","а");
			put("b","б");
			put("v","в");
			put("g","г");
			put("d","д");
			put("e","е");
			put("j","ж");
			put("z","з");
			put("i","и");
			// A repeated key keeps its first position in the LinkedHashMap but takes the later
			// value, so "j" maps to "й" at the place of the first "j".
			put("j","й");
			put("k","к");
			put("l","л");
			put("m","м");
			put("n","н");
			put("o","о");
			put("p","п");
			put("r","р");
			put("s","с");
			put("t","т");
			put("u","у");
			put("y","у");
			put("f","ф");
			put("h","х");
			put("c","ц");
			
			// Same effect for "y": it stays in its earlier slot but now maps to "ъ".
			put("y","ъ");
		}};	
	
	private static final HashMap<String, String> cyr2lat = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{	
			put("а","a");
			put("б","b");
			put("в","v");
			put("г","g");
			put("д","d");
			put("е","e");
			put("ж","zh");
			put("з","z");
			put("и","i");
			put("й","i");
			put("к","k");
			put("л","l");
			put("м","m");
			put("н","n");
			put("о","o");
			put("п","p");
			put("р","r");
			put("с","s");
			put("т","t");
			put("у","u");
			put("ф","f");
			put("х","h");
			put("ц","c");
			put("ч","ch");
			put("ш","sh");
			put("щ","sht");
			put("ъ","y");
			put("ь","i");
			put("ю","yu");
			put("я","ya");
		}};	

	/**
	 * Single-character strings, checked by set membership.
	 */
	public final static HashSet<String> special_chars = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{	
			//Whitespace
			add(" ");
			
			//Separators
			add(";");
			add("/");
			add("\\");
			//Numbers
			add("1");
			add("2");
			add("3");
			add("4");
			add("5");
			add("6");
			add("7");
			add("8");
			add("9");
			add("0");
			//Tel num specific
			add("#");
			add(",");
			add(".");
			add("|");
			add("^");
			add(":");
			
			//Rarely used whitespace and special chars
			add("\n");
			add("\t");
			}
	};
	
	//Used to format "08:4" as "08:04" and similar situations
	public static DecimalFormat timeFormatter = new DecimalFormat("00");
	
	public static String transliterate(String lat){
		String cyr = null;
		// Null input returns null.
		if(lat != null){
			cyr = lat.toLowerCase();
			Set<String> keys = lat2cyr.keySet();
			for (String key: keys){
			    // Each key is used as a regex over the whole string, and later keys see the output
			    // of earlier ones. For example, "sasha" becomes "saшa" after "sh", "sаша" after
			    // "a" and "саша" after "s".
			    cyr = cyr.replaceAll(key, lat2cyr.get(key));
			}
		}
		return cyr;
	}

}
