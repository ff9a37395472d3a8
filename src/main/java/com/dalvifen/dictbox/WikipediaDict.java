/*
 * Dictionary plugin for one Wikipedia language edition: lookup hands queries to the shared web
 * lookup service, and the other overrides build this edition's label, id and HTML placeholder.
 */
package com.dalvifen.dictbox;

public class WikipediaDict extends DictionaryPlugin {
    public String langCode ="";

    /**
     * @param code language code of the Wikipedia edition
     */
    public WikipediaDict( String code, String title, String path){

        // Only the code is kept; title and path are not used.
        this.langCode = code;

    }
    @Override
    public void lookup(String queryString, ResultListener resultListener) {
        // A null query starts no lookup, so the listener is never called.
        if(queryString != null) {
            WebLookupService.getInstance().lookUpWikipedia(resultListener,this,queryString);
        }
    }




    @Override
    public String e(String queryString) {
        String formatStr = "<div style='text-align:left' id='__DICTID__-def'> "+
                "<img style='max-width:95%; max-height:300px'  class='db' /> " +
                "</div>";
        // The id from l() replaces the marker, so code "de" gives the div id "wikipedia_de-def".
        formatStr = formatStr.replace("__DICTID__", l());
        return formatStr;
    }



    @Override
    public String k() {
        if(langCode==null) return null;
        // For example, "de" gives "Wikipedia (DE)".
        return "Wikipedia (" + langCode.toUpperCase() +")";
    }




    @Override
    public String l() {
        if(langCode==null) return null;
        return "wikipedia_"+ langCode;
    }

}
