/*
 * Extends the StarDict reader with an ordering, a label, and disable and hide flags, all read from
 * DictionaryManager or the app settings, so dictionaries can be sorted and filtered by the user's
 * choices. Both constructors call initAliases after the superclass is built. When both the app
 * language and the device language are Vietnamese, initAliases passes k() to w() with shorter
 * Vietnamese titles swapped in.
 */
package com.dalvifen.dictbox;

import com.googlecode.bribenor.stardict.StarDict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseDict extends StarDict  implements Comparable<BaseDict>{

    public boolean isOnline() {
        return false;
    }


    /**
     * Returns the difference of the two positions from DictionaryManager, so the lower position
     * sorts first and equal positions compare as equal.
     */
    @Override
    public int compareTo(BaseDict other) {
        return DictionaryManager.getInstance().getDictOrder(this)-
                DictionaryManager.getInstance().getDictOrder(other);
    }

    public int getRank() {
        return DictionaryManager.getInstance().getDictOrder(this);
    }
    public String getLabel() {
        return DictionaryManager.getInstance().orderKey(l());
    }
    public boolean isDisabled() {
        return DictionaryManager.getInstance().isDisabled(l());
    }
    /** Whether the user hid this dictionary's meanings (setting "hidden-dicts"). */
    public boolean isHidden() {
        org.json.JSONArray hidden = DictBoxApp.getSettingsJson().optJSONArray("hidden-dicts");
        // When the setting array is missing, the loop never runs. A dictionary counts as hidden
        // only when an entry equals l() exactly.
        for (int i = 0; hidden != null && i < hidden.length(); i++) {
            if (hidden.optString(i).equals(l())) {
                return true;
            }
        }
        return false;
    }
    public void setDisabled(boolean disabled) {
      DictionaryManager.getInstance().setDictDisabled(this, disabled);
    }

    /**
     * getLabel() serves as the settings key. A null order stores null under it; otherwise the int
     * value is stored.
     */
    public void setOrder(Integer order) {
        if (order == null) {
            DictBoxApp.putSetting(getLabel(), null);
        } else {
            DictBoxApp.putSetting(getLabel(), order.intValue() );
        }
    }

    public BaseDict() {
        super();
        initAliases();
    }
    public BaseDict(String filename, boolean memoryMapped) {
        super(filename, memoryMapped);
        initAliases();
    }
    //language related
    List<String> aliases = new ArrayList<String>();
    public List<String> getAliases(){
        return aliases;
    }

    public void setAliases(List<String> aliases){
        this.aliases = aliases;
    }

    /**
     * Returns early on a null k(), because every step below calls replace on it. The rewrite needs
     * both the app language to equal "vi" and the default locale's language to contain "vi".
     */
    void initAliases(){
        if (k() == null) {
            return;
        }
        String lang = Locale.getDefault().getLanguage();
        if (DictBoxApp.getInstance().getAppLanguage().equals("vi") && lang.indexOf("vi")>=0) {
            w(k().replace("English Vietnamese Dictionary", "Anh Việt"));
            w(k().replace("Vietnamese English Dictionary", "Việt Anh"));
            w(k().replace("English Dictionary", "Anh Anh"));
            w(k().replace("Vietnamese - Vietnamese", "Việt Việt"));
            w(k().replace("Image Search", "Hình Ảnh"));
            w(k().replace("User Notes", "Ghi Chú"));
            w(k().replace("English to Vietnamese with Synonyms", "AV Tóm Tắt"));
            w(k().replace("Vietnamese to English with Synonyms", "VA Tóm Tắt"));
        }
    }
}
