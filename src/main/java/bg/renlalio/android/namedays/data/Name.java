/*
 * Holds one row of the names table and builds its display meaning: getFullMeaning joins the name's
 * own meaning with the info of the name its ref points to, read through HolidaysDb.getNameMeaning.
 * Example: meaning "A" with ref 7 gives "A; " followed by name 7's info, and an empty meaning with
 * ref 0 gives "".
 */
package bg.renlalio.android.namedays.data;

import android.content.Context;

import java.util.Comparator;

public class Name {

    private int id;
    private String name;
    private String meaning;
    private int ref;

    public Name(int id, String name, String meaning, int ref) {
        this.id = id;
        this.name = name;
        this.meaning = meaning;
        this.ref = ref;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMeaning() {
        return meaning;
    }

    public String getFullMeaning(Context context) {
        String res = "";
        if (meaning != null && !meaning.equals("")) {
            res += meaning + "; ";
        }
        if (ref > 0) {
            res += HolidaysDb.getNameMeaning(context, ref);
        }
        return res;
    }

    public static Comparator<Name> getComparator() {
        return new Comparator<Name>() {
            @Override
            public int compare(Name o1, Name o2) {
                // Orders by the natural String order of the names, which is case-sensitive.
                return o1.name.compareTo(o2.name);
            }
        };
    }
}
