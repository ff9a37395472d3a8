/*
 * Decides whether a CPI campaign should be filtered by checking its bundle against the installed
 * apps and by evaluating a JSON rule carried in the campaign's advertiser name. Three static
 * collections are shared: installedPackages comes from the package manager, packageCategories from
 * OfferRepository, and categoryCounts is derived from both. shouldFilter drives the flow, filling
 * the collections lazily in that order. It then combines the rule's category-count limits and
 * bundle checks under an or or an and condition. Any Throwable raised while deciding is logged and
 * yields false.
 */
package app.sdk.core.filter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.log.FileLogger;
import b.a.e.m.AppPreferences;
import ad.campaign.model.AdCampaign;
import app.util.OfferRepository;
import app.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides whether a CPI campaign is filtered, based on the installed packages
 * and on how many of them fall into each category.
 */
public class CategoryFilter {
    /** Package name to category name, as stored from the server list. */
    public static ConcurrentHashMap<String, String> packageCategories = new ConcurrentHashMap<>();
    /** Package names of the installed applications. */
    public static List<String> installedPackages = new ArrayList<>();
    /** Category name to the number of installed packages in it. */
    public static ConcurrentHashMap<String, Integer> categoryCounts = new ConcurrentHashMap<>();

    /**
     * Counts the installed packages per category, once, when categories are known.
     */
    public static void computeCategoryCounts() {
        // Runs only while counts are empty and categories are loaded, so counts once computed are
        // not recomputed by this method; if no installed package has a category the counts stay
        // empty and the loop runs again on the next call.
        if (categoryCounts.size() == 0 && packageCategories.size() > 0) {
            for (String packageName : installedPackages) {
                if (packageCategories.containsKey(packageName)) {
                    String category = packageCategories.get(packageName);
                    if (category != null) {
                        int count = 0;
                        if (categoryCounts.containsKey(category)) {
                            count = categoryCounts.get(category).intValue();
                        }
                        // Example: installed a, b and c, with a and b mapped to Games and c
                        // unmapped, give Games:2.
                        count++;
                        categoryCounts.put(category, count);
                    }
                }
            }
            if (FileLogger.isEnabled() && categoryCounts.size() > 0) {
                for (String category : categoryCounts.keySet()) {
                    if (category != null) {
                        FileLogger.logDebug("Category Count : " + category + ":"
                                + (categoryCounts.containsKey(category) ? categoryCounts.get(category).intValue() : 0));
                    }
                }
            }
        }
    }

    public static void loadPackageCategories(Context context) {
        // Only an empty map is replaced, so the repository is asked again on each call while the
        // map stays empty.
        if (packageCategories.size() == 0) {
            packageCategories = OfferRepository.getCategories(context);
        }
    }

    /**
     * Returns true to filter the campaign. Synchronized because it fills the shared static
     * collections on first use; the other static methods are not synchronized themselves.
     */
    public static synchronized boolean shouldFilter(AdCampaign campaign, Context context) {
        try {
            // With neither a bundle nor a rule there is nothing to check.
            if (!ValidationUtils.isNonEmpty(campaign.getCampaignName()) && !ValidationUtils.isNonEmpty(campaign.getAdvertiserName())) {
                FileLogger.logDebug("CPI not applicable: Bundle " + campaign.getCampaignName() + " Rule " + campaign.getAdvertiserName());
                return false;
            }
            if (ValidationUtils.isNonEmpty(campaign.getCampaignName())) {
                FileLogger.logDebug("CPI : Bundle " + campaign.getCampaignName());
            }
            if (ValidationUtils.isNonEmpty(campaign.getAdvertiserName())) {
                FileLogger.logDebug("CPI :  Rule " + campaign.getAdvertiserName());
            }
            if (AppPreferences.getInstance(context).getAppListStatus() == 0) {
                FileLogger.logDebug("not received list from server,dont filter");
                return false;
            }
            // Fills the installed list once; later calls reuse it.
            if (installedPackages.size() == 0) {
                loadInstalledPackages(context);
            }
            // An installed bundle is filtered before the rule is read, using an exact match,
            // unlike the substring test in containsMatch below.
            if (installedPackages.contains(campaign.getCampaignName())) {
                FileLogger.logDebug("Filter:Package:" + campaign.getCampaignName());
                return true;
            }
            loadPackageCategories(context);
            computeCategoryCounts();
            String rule = campaign.getAdvertiserName();
            // A null or non-JSON rule throws here, and the catch makes the result false.
            JSONObject ruleObject = new JSONObject(rule.trim());
            // true: any matching rule filters; false: every rule has to match
            boolean isOrCondition;
            boolean result;
            // Without categories the category rules are skipped and the condition is forced to or,
            // whatever the rule says.
            if (packageCategories.size() > 0) {
                // Defaults to or when absent; any value other than or, compared without case,
                // selects and.
                String condition = ruleObject.optString("condition", "or");
                if (ValidationUtils.isNonEmpty(condition)) {
                    isOrCondition = condition.trim().equalsIgnoreCase("or");
                } else {
                    isOrCondition = true;
                }
                JSONArray categories = ruleObject.optJSONArray("category");
                result = false;
                if (categories != null && categories.length() > 0) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        if (category != null) {
                            String name = category.optString("name");
                            if (ValidationUtils.isNonEmpty(name)) {
                                String categoryName = name.trim();
                                // -1 means the limit is not set.
                                int lowerLimit = category.optInt("lowerLimit", -1);
                                int upperLimit = category.optInt("upperLimit", -1);
                                String filter = category.optString("filter");
                                int count;
                                if (categoryCounts.containsKey(categoryName)) {
                                    count = categoryCounts.get(categoryName).intValue();
                                } else {
                                    count = 0;
                                }
                                // Filter values other than 1 or 0 leave the entry out of both
                                // modes.
                                if ("1".equalsIgnoreCase(filter)) {
                                    // Count has to lie within the given limits.
                                    boolean matched = (lowerLimit > -1 || upperLimit > -1)
                                            && (lowerLimit <= -1 || count >= lowerLimit)
                                            && (upperLimit <= -1 || count <= upperLimit);
                                    // Example: lowerLimit 2 with no upper limit and a count of 3
                                    // matches; with both limits unset it never matches.
                                    if (matched) {
                                        FileLogger.logDebug("Filter:Rule1:Count:" + count + ":lowerlimit:" + lowerLimit
                                                + ":upperlimit:" + upperLimit);
                                        if (isOrCondition) {
                                            return true;
                                        }
                                    }
                                    // In and mode the first failing entry decides false; a passing
                                    // one records true in result.
                                    if (!isOrCondition) {
                                        if (!matched) {
                                            return false;
                                        }
                                        result = matched;
                                    }
                                }
                                if ("0".equalsIgnoreCase(filter)) {
                                    // Count has to lie outside the given limits.
                                    boolean matched = (lowerLimit > -1 && count < lowerLimit)
                                            || (upperLimit > -1 && count > upperLimit);
                                    // Example: limits 2 to 5 with a count of 7 match, a count of 4
                                    // does not, and with both limits unset nothing matches.
                                    if (matched) {
                                        FileLogger.logDebug("Filter:Rule0:Count:" + count + ":lowerlimit:" + lowerLimit
                                                + ":upperlimit:" + upperLimit);
                                        if (isOrCondition) {
                                            return true;
                                        }
                                    }
                                    if (!isOrCondition) {
                                        if (!matched) {
                                            return false;
                                        }
                                        result = matched;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                isOrCondition = true;
                result = false;
            }
            // Bundle entries run after the category entries in the same mode, so in and mode
            // result carries over from them.
            JSONArray bundles = ruleObject.optJSONArray("bundle_name");
            if (bundles != null && bundles.length() > 0) {
                for (int i = 0; i < bundles.length(); i++) {
                    JSONObject bundle = bundles.optJSONObject(i);
                    if (bundle != null) {
                        String name = bundle.optString("name");
                        if (ValidationUtils.isNonEmpty(name)) {
                            name = name.trim();
                        }
                        String filter = bundle.optString("filter");
                        // Filter 1 matches when any installed package contains the name; filter 0
                        // matches when none does.
                        if (filter.equalsIgnoreCase("1")) {
                            boolean matched;
                            if (containsMatch(installedPackages, name)) {
                                FileLogger.logDebug("Filter:Rule1:Package:" + name);
                                if (isOrCondition) {
                                    return true;
                                }
                                matched = true;
                            } else {
                                matched = false;
                            }
                            if (!isOrCondition) {
                                if (!matched) {
                                    return false;
                                }
                                result = matched;
                            }
                        }
                        if (filter.equalsIgnoreCase("0")) {
                            boolean matched;
                            if (!containsMatch(installedPackages, name)) {
                                FileLogger.logDebug("Filter:Rule0:Package:" + name);
                                if (isOrCondition) {
                                    return true;
                                }
                                matched = true;
                            } else {
                                matched = false;
                            }
                            if (!isOrCondition) {
                                if (!matched) {
                                    return false;
                                }
                                result = matched;
                            }
                        }
                    }
                }
            }
            // In and mode result is true only if at least one entry ran and every one matched; in
            // or mode reaching here means nothing matched, so the method returns false.
            if (!isOrCondition) {
                return result;
            }
        } catch (Throwable e) {
            FileLogger.logThrowable(e);
        }
        return false;
    }

    /**
     * Substring test, not equality: a text of com.a matches com.a.b, and empty text matches any
     * non-empty list.
     */
    public static boolean containsMatch(List<String> list, String text) {
        for (String item : list) {
            if (item.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void loadInstalledPackages(Context context) {
        // Appends without clearing, so shouldFilter calls it only while the list is empty.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            installedPackages.add(info.packageName);
        }
    }
}
