/*
 * Provides a fixed catalogue of countries and lets a single Country travel between Android
 * components as a Parcelable. Each entry pairs a two-letter lower-case region code, an
 * international dialling prefix without the plus sign, and an English display name. The static
 * COUNTRIES list is filled once, when the class is initialised, and every caller shares it. A
 * Country is never changed after construction: the public constructor or the Parcel constructor
 * sets the three fields, and after that they are only read. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor reads them back in that same order.
 */
package com.dalmenix.app.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Plain value holder that does not override equals or hashCode, so two Country objects with the
 * same fields are only equal if they are the same instance; matching against COUNTRIES should
 * compare codes rather than rely on contains or indexOf.
 */
public class Country implements Parcelable {

    /**
     * An anonymous ArrayList subclass runs the add calls below in its instance initialiser, so the
     * list holds its entries in exactly this order once the class loads. The reference is final,
     * but the list is an ordinary mutable ArrayList, so a change any caller makes is seen by every
     * other user. The order is the one written here and is not strictly by name; for example, Hong
     * Kong comes before Holy See. A caller that needs alphabetical order has to sort a copy.
     */
    public static final ArrayList<Country> COUNTRIES = new ArrayList<Country>() {
        {
            // Arguments are region code, dialling prefix and name, in that order, which differs
            // from the order the constructor assigns the fields and the order they are parcelled.
            add(new Country("af", "93", "Afghanistan"));
            add(new Country("al", "355", "Albania"));
            add(new Country("dz", "213", "Algeria"));
            add(new Country("ad", "376", "Andorra"));
            add(new Country("ao", "244", "Angola"));
            add(new Country("aq", "672", "Antarctica"));
            add(new Country("ar", "54", "Argentina"));
            add(new Country("am", "374", "Armenia"));
            add(new Country("aw", "297", "Aruba"));
            add(new Country("au", "61", "Australia"));
            add(new Country("at", "43", "Austria"));
            add(new Country("az", "994", "Azerbaijan"));
            add(new Country("bh", "973", "Bahrain"));
            add(new Country("bd", "880", "Bangladesh"));
            add(new Country("by", "375", "Belarus"));
            add(new Country("be", "32", "Belgium"));
            add(new Country("bz", "501", "Belize"));
            add(new Country("bj", "229", "Benin"));
            add(new Country("bt", "975", "Bhutan"));
            add(new Country("bo", "591", "Bolivia, Plurinational State Of"));
            add(new Country("ba", "387", "Bosnia And Herzegovina"));
            add(new Country("bw", "267", "Botswana"));
            add(new Country("br", "55", "Brazil"));
            add(new Country("bn", "673", "Brunei Darussalam"));
            add(new Country("bg", "359", "Bulgaria"));
            add(new Country("bf", "226", "Burkina Faso"));
            add(new Country("bi", "257", "Burundi"));
            add(new Country("kh", "855", "Cambodia"));
            add(new Country("cm", "237", "Cameroon"));
            // Dialling prefixes are not unique across entries: 1 belongs to Canada, Puerto Rico
            // and the United States. A search by phone code alone therefore matches several
            // countries and reaches Canada first, because it appears earliest in the list.
            add(new Country("ca", "1", "Canada"));
            add(new Country("cv", "238", "Cape Verde"));
            add(new Country("cf", "236", "Central African Republic"));
            add(new Country("td", "235", "Chad"));
            add(new Country("cl", "56", "Chile"));
            add(new Country("cn", "86", "China"));
            // 61 appears three times, for Australia, Christmas Island and the Cocos Islands; only
            // the two-letter code tells them apart.
            add(new Country("cx", "61", "Christmas Island"));
            add(new Country("cc", "61", "Cocos (keeling) Islands"));
            add(new Country("co", "57", "Colombia"));
            add(new Country("km", "269", "Comoros"));
            add(new Country("cg", "242", "Congo"));
            add(new Country("cd", "243", "Congo, The Democratic Republic Of The"));
            add(new Country("ck", "682", "Cook Islands"));
            add(new Country("cr", "506", "Costa Rica"));
            add(new Country("ci", "225", "Côte D'ivoire"));
            add(new Country("hr", "385", "Croatia"));
            add(new Country("cu", "53", "Cuba"));
            add(new Country("cy", "357", "Cyprus"));
            add(new Country("cz", "420", "Czech Republic"));
            add(new Country("dk", "45", "Denmark"));
            add(new Country("dj", "253", "Djibouti"));
            add(new Country("ec", "593", "Ecuador"));
            add(new Country("eg", "20", "Egypt"));
            add(new Country("sv", "503", "El Salvador"));
            add(new Country("gq", "240", "Equatorial Guinea"));
            add(new Country("er", "291", "Eritrea"));
            add(new Country("ee", "372", "Estonia"));
            add(new Country("et", "251", "Ethiopia"));
            add(new Country("fk", "500", "Falkland Islands (malvinas)"));
            add(new Country("fo", "298", "Faroe Islands"));
            add(new Country("fj", "679", "Fiji"));
            add(new Country("fi", "358", "Finland"));
            add(new Country("fr", "33", "France"));
            add(new Country("pf", "689", "French Polynesia"));
            add(new Country("ga", "241", "Gabon"));
            add(new Country("gm", "220", "Gambia"));
            add(new Country("ge", "995", "Georgia"));
            add(new Country("de", "49", "Germany"));
            add(new Country("gh", "233", "Ghana"));
            add(new Country("gi", "350", "Gibraltar"));
            add(new Country("gr", "30", "Greece"));
            add(new Country("gl", "299", "Greenland"));
            add(new Country("gt", "502", "Guatemala"));
            add(new Country("gn", "224", "Guinea"));
            add(new Country("gw", "245", "Guinea-bissau"));
            add(new Country("gy", "592", "Guyana"));
            add(new Country("ht", "509", "Haiti"));
            add(new Country("hn", "504", "Honduras"));
            add(new Country("hk", "852", "Hong Kong"));
            add(new Country("va", "39", "Holy See (vatican City State)"));
            add(new Country("hu", "36", "Hungary"));
            add(new Country("in", "91", "India"));
            add(new Country("id", "62", "Indonesia"));
            add(new Country("ir", "98", "Iran, Islamic Republic Of"));
            add(new Country("iq", "964", "Iraq"));
            add(new Country("ie", "353", "Ireland"));
            // 44 is shared with the United Kingdom entry further down, and Isle Of Man comes first
            // in list order.
            add(new Country("im", "44", "Isle Of Man"));
            add(new Country("il", "972", "Israel"));
            // 39 is shared with the Holy See entry above.
            add(new Country("it", "39", "Italy"));
            add(new Country("jp", "81", "Japan"));
            add(new Country("jo", "962", "Jordan"));
            // 7 is shared with the Russian Federation entry below.
            add(new Country("kz", "7", "Kazakhstan"));
            add(new Country("ke", "254", "Kenya"));
            add(new Country("ki", "686", "Kiribati"));
            add(new Country("kw", "965", "Kuwait"));
            add(new Country("kg", "996", "Kyrgyzstan"));
            add(new Country("kp", "850", "Korea, Democratic People's Republic Of"));
            add(new Country("kr", "82", "Korea, Republic Of"));
            add(new Country("la", "856", "Lao People's Democratic Republic"));
            add(new Country("lv", "371", "Latvia"));
            add(new Country("lb", "961", "Lebanon"));
            add(new Country("ls", "266", "Lesotho"));
            add(new Country("lr", "231", "Liberia"));
            add(new Country("ly", "218", "Libya"));
            add(new Country("li", "423", "Liechtenstein"));
            add(new Country("lt", "370", "Lithuania"));
            add(new Country("lu", "352", "Luxembourg"));
            add(new Country("mo", "853", "Macao"));
            add(new Country("mk", "389", "Macedonia, The Former Yugoslav Republic Of"));
            add(new Country("mg", "261", "Madagascar"));
            add(new Country("mw", "265", "Malawi"));
            add(new Country("my", "60", "Malaysia"));
            add(new Country("mv", "960", "Maldives"));
            add(new Country("ml", "223", "Mali"));
            add(new Country("mt", "356", "Malta"));
            add(new Country("mh", "692", "Marshall Islands"));
            add(new Country("mr", "222", "Mauritania"));
            add(new Country("mu", "230", "Mauritius"));
            add(new Country("yt", "262", "Mayotte"));
            add(new Country("mx", "52", "Mexico"));
            add(new Country("fm", "691", "Micronesia, Federated States Of"));
            add(new Country("md", "373", "Moldova, Republic Of"));
            add(new Country("mc", "377", "Monaco"));
            add(new Country("mn", "976", "Mongolia"));
            add(new Country("me", "382", "Montenegro"));
            add(new Country("ma", "212", "Morocco"));
            add(new Country("mz", "258", "Mozambique"));
            add(new Country("mm", "95", "Myanmar"));
            add(new Country("na", "264", "Namibia"));
            add(new Country("nr", "674", "Nauru"));
            add(new Country("np", "977", "Nepal"));
            add(new Country("nl", "31", "Netherlands"));
            add(new Country("nc", "687", "New Caledonia"));
            add(new Country("nz", "64", "New Zealand"));
            add(new Country("ni", "505", "Nicaragua"));
            add(new Country("ne", "227", "Niger"));
            add(new Country("ng", "234", "Nigeria"));
            add(new Country("nu", "683", "Niue"));
            add(new Country("no", "47", "Norway"));
            add(new Country("om", "968", "Oman"));
            add(new Country("pk", "92", "Pakistan"));
            add(new Country("pw", "680", "Palau"));
            add(new Country("pa", "507", "Panama"));
            add(new Country("pg", "675", "Papua New Guinea"));
            add(new Country("py", "595", "Paraguay"));
            add(new Country("pe", "51", "Peru"));
            add(new Country("ph", "63", "Philippines"));
            add(new Country("pn", "870", "Pitcairn"));
            add(new Country("pl", "48", "Poland"));
            add(new Country("pt", "351", "Portugal"));
            add(new Country("pr", "1", "Puerto Rico"));
            add(new Country("qa", "974", "Qatar"));
            add(new Country("ro", "40", "Romania"));
            add(new Country("ru", "7", "Russian Federation"));
            add(new Country("rw", "250", "Rwanda"));
            add(new Country("bl", "590", "Saint Barthélemy"));
            add(new Country("ws", "685", "Samoa"));
            add(new Country("sm", "378", "San Marino"));
            add(new Country("st", "239", "Sao Tome And Principe"));
            add(new Country("sa", "966", "Saudi Arabia"));
            add(new Country("sn", "221", "Senegal"));
            add(new Country("rs", "381", "Serbia"));
            add(new Country("sc", "248", "Seychelles"));
            add(new Country("sl", "232", "Sierra Leone"));
            add(new Country("sg", "65", "Singapore"));
            add(new Country("sk", "421", "Slovakia"));
            add(new Country("si", "386", "Slovenia"));
            add(new Country("sb", "677", "Solomon Islands"));
            add(new Country("so", "252", "Somalia"));
            add(new Country("za", "27", "South Africa"));
            add(new Country("es", "34", "Spain"));
            add(new Country("lk", "94", "Sri Lanka"));
            add(new Country("sh", "290", "Saint Helena, Ascension And Tristan Da Cunha"));
            add(new Country("pm", "508", "Saint Pierre And Miquelon"));
            add(new Country("sd", "249", "Sudan"));
            add(new Country("sr", "597", "Suriname"));
            add(new Country("sz", "268", "Swaziland"));
            add(new Country("se", "46", "Sweden"));
            add(new Country("ch", "41", "Switzerland"));
            add(new Country("sy", "963", "Syrian Arab Republic"));
            add(new Country("tw", "886", "Taiwan, Province Of China"));
            add(new Country("tj", "992", "Tajikistan"));
            add(new Country("tz", "255", "Tanzania, United Republic Of"));
            add(new Country("th", "66", "Thailand"));
            add(new Country("tl", "670", "Timor-leste"));
            add(new Country("tg", "228", "Togo"));
            add(new Country("tk", "690", "Tokelau"));
            add(new Country("to", "676", "Tonga"));
            add(new Country("tn", "216", "Tunisia"));
            add(new Country("tr", "90", "Turkey"));
            add(new Country("tm", "993", "Turkmenistan"));
            add(new Country("tv", "688", "Tuvalu"));
            add(new Country("ae", "971", "United Arab Emirates"));
            add(new Country("ug", "256", "Uganda"));
            add(new Country("gb", "44", "United Kingdom"));
            add(new Country("ua", "380", "Ukraine"));
            add(new Country("uy", "598", "Uruguay"));
            add(new Country("us", "1", "United States"));
            add(new Country("uz", "998", "Uzbekistan"));
            add(new Country("vu", "678", "Vanuatu"));
            add(new Country("ve", "58", "Venezuela, Bolivarian Republic Of"));
            add(new Country("vn", "84", "Viet Nam"));
            add(new Country("wf", "681", "Wallis And Futuna"));
            add(new Country("ye", "967", "Yemen"));
            add(new Country("zm", "260", "Zambia"));
            add(new Country("zw", "263", "Zimbabwe"));
        }
    };

    /**
     * English display name exactly as passed in; this class does no localisation.
     */
    private String mName;
    /**
     * Two-letter lower-case region code. Unlike the prefixes, the codes are all distinct across
     * COUNTRIES, so this is the field to use as a lookup key.
     */
    private String mCode;
    /**
     * Dialling prefix held as text without a leading plus, for example 355 for Albania; a caller
     * that needs the +355 form has to prepend the sign.
     */
    private String mPhoneCode;

    /**
     * Parameter order is code, phone code, name. All three are String, so swapping two of them
     * still compiles, and new entries must keep this order.
     */
    public Country(String code, String phoneCode, String name) {
        this.mName = name;
        this.mCode = code;
        this.mPhoneCode = phoneCode;
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    public String getPhoneCode() {
        return mPhoneCode;
    }

    /**
     * Output carries the internal field names, for example Country{mName='Albania', mCode='al',
     * mPhoneCode='355'}, so it is not suitable as display text; getName gives the plain name.
     */
    public String toString() {
        return "Country{" +
                "mName='" + mName + '\'' +
                ", mCode='" + mCode + '\'' +
                ", mPhoneCode='" + mPhoneCode + '\'' +
                '}';
    }

    // region Parcelable

    @Override
    public int describeContents() {
        // Zero because the parcel carries only strings and no file descriptors.
        return 0;
    }

    /**
     * Writes name, code and phone code in that order. The Parcel constructor reads them back by
     * position, so adding or reordering a field needs the same change there, or values end up in
     * the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mCode);
        dest.writeString(this.mPhoneCode);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild Country objects from a
     * Parcel; removing or renaming it makes unparcelling fail at run time.
     */
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            // Called by the framework when unparcelling typed arrays; it returns an array of the
            // requested size filled with nulls.
            return new Country[size];
        }
    };

    /**
     * Reads the three strings in the same order writeToParcel wrote them; a string written as null
     * comes back as null.
     */
    protected Country(Parcel in) {
        this.mName = in.readString();
        this.mCode = in.readString();
        this.mPhoneCode = in.readString();
    }

    // endregion
}
