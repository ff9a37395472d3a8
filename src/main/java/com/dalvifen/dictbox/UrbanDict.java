/*
 * Plugin whose lookup passes a non-null word, itself and the listener to WebLookupService; a null
 * word is ignored. e() returns a fixed HTML container holding an empty image element, whatever the
 * word.
 */
package com.dalvifen.dictbox;

public class UrbanDict extends DictionaryPlugin {

    @Override
    public void lookup(String word, ResultListener resultListener) {
        if (word == null) { return; }
        WebLookupService.getInstance().lookUpUrbanDictionary(resultListener, this, word);
    }

    @Override
    public String e(String word) {
        return "<div style='text-align:left' id='urbandict-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";
    }

    @Override
    public String k() {
        return "Urban Dictionary";
    }

    @Override
    public String l() {
        return "urbandict";
    }
}
