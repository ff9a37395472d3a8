/*
 * Stores and reads per-offer cache records in tbl_offer and the package-to-category map in
 * tbl_category, each through a short-lived SdkDatabase. Every method creates its own SdkDatabase,
 * calls open() before any query and closes it in a finally block, so no connection is kept between
 * calls. saveOffer either updates an existing offer row or calls insertOffer, and deletes cached
 * media files when the offer's URL has changed. Read methods log failures and return defaults (0,
 * an empty map, or "0"). saveOffer and insertOffer turn failures into SdkException carrying an
 * ErrorCode name.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import ad.campaign.model.AdCampaign;
import app.ad.DownloadType;
import app.ad.ErrorCode;
import b.a.e.m.AppPreferences;
import app.log.FileLogger;
import app.exception.SdkException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfferRepository {

    /**
     * Returns use_date of the first tbl_offer row whose offer_id equals adCampaign.getAppName().
     * It returns 0 when no row matches or when any step throws, since every Throwable is logged
     * and swallowed.
     */
    public static long getCampaignUseDate(Context appContext, AdCampaign adCampaign) {
        long useDate = 0;
        Cursor cursor = null;
        SdkDatabase sdkDatabase = new SdkDatabase(appContext);
        try {
            sdkDatabase.open();
            // Table index 1 selects the offer column list from SdkDatabase.COLUMNS, so use_date is
            // part of the projection.
            cursor = sdkDatabase.queryWithArgs("tbl_offer", 1, "offer_id = ?", new String[]{String.valueOf(adCampaign.getAppName())}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                useDate = cursor.getLong(cursor.getColumnIndex("use_date"));
            }
        } catch (Throwable ex) {
            FileLogger.logErrorThrowable("failed to getCampaignUseDate", ex);
        } finally {
            sdkDatabase.close();
            if (cursor != null) {
                cursor.close();
            }
        }
        return useDate;
    }

    /**
     * Records a finished download for offerId by updating an existing row in place, or else
     * inserting a new row. The return value differs by path: the affected-row count from update,
     * or the new row id (-1 on insert error) from insertOffer. filePath goes into video_file_name
     * for VIDEO_DOWNLOAD and into image_file_name for any other type. SQLException maps to
     * ERROR_DATABASE_OPEN and any other exception to ERROR_OFFER_TABLE_UPDATE.
     */
    public static long saveOffer(final Context appContext, final String offerId, final String expiryDays, final String url, final String filePath, final DownloadType type) throws SdkException {
        Cursor cursor = null;
        long result = 0;
        SdkDatabase sdkDatabase = new SdkDatabase(appContext);
        try {
            sdkDatabase.open();
            cursor = sdkDatabase.queryWithArgs("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                FileLogger.logError("Offers count: " + cursor.getCount());
                // Only the first matching row is read. The count is logged because offer_id has no
                // unique constraint, so several rows can share it.
                cursor.moveToFirst();
                String offerUrl = cursor.getString(cursor.getColumnIndex("url"));
                // When the stored URL differs (ignoring case), both previously cached files are
                // deleted before the row is overwritten. A null url throws here and surfaces as
                // ERROR_OFFER_TABLE_UPDATE.
                if (!url.equalsIgnoreCase(offerUrl)) {
                    String videoFile = cursor.getString(cursor.getColumnIndex("video_file_name"));
                    String imageFile = cursor.getString(cursor.getColumnIndex("image_file_name"));
                    if (CommonUtils.isValidString(videoFile) && CacheUtils.deleteFile(videoFile)) {
                        FileLogger.logError("Deleted file: " + videoFile + "for offer id: " + offerId);
                    }
                    if (CommonUtils.isValidString(imageFile) && CacheUtils.deleteFile(imageFile)) {
                        FileLogger.logError("Deleted file: " + imageFile);
                    }
                }
                // use_date is reset to now on every save, and only the file column for this
                // download type is overwritten; the other file column keeps its value.
                if (type == DownloadType.VIDEO_DOWNLOAD) {
                    result = sdkDatabase.update("tbl_offer", new String[]{"use_date", "video_file_name", "url", "expiry_days"}, new String[]{Long.toString(System.currentTimeMillis()), filePath, url, expiryDays}, "offer_id=?", new String[]{offerId});
                } else {
                    result = sdkDatabase.update("tbl_offer", new String[]{"use_date", "image_file_name", "url", "expiry_days"}, new String[]{Long.toString(System.currentTimeMillis()), filePath, url, expiryDays}, "offer_id=?", new String[]{offerId});
                }
            } else {
                if (type == DownloadType.VIDEO_DOWNLOAD) {
                    // insertOffer opens its own SdkDatabase while this one is still open, and
                    // leaves the unused file column null.
                    result = insertOffer(appContext, offerId, expiryDays, url, filePath, null);
                } else {
                    result = insertOffer(appContext, offerId, expiryDays, url, null, filePath);
                }
            }
        } catch (android.database.SQLException ce) {
            FileLogger.logThrowable(ce);
            throw new SdkException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            FileLogger.logThrowable(e);
            throw new SdkException(ErrorCode.ERROR_OFFER_TABLE_UPDATE.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sdkDatabase.close();
        }
        return result;
    }


    /**
     * Inserts one tbl_offer row with use_date set to the current time. The six values line up with
     * offer COLUMNS entries 1 to 6 (offer_id, use_date, expiry_days, url, video_file_name,
     * image_file_name) because insert skips sr_no, and event_uri keeps its default. Returns the
     * row id, or -1 if SQLite rejects the row.
     */
    public static long insertOffer(final Context appContext, final String offerId, final String expiryDays, final String url, final String videoFilePath, final String imageFilePath) throws SdkException {
        long result = 0;
        SdkDatabase dataProvider = new SdkDatabase(appContext);
        try {
            dataProvider.open();
            int length = 6;
            String[] values = new String[length];
            values[0] = offerId;
            values[1] = Long.toString(System.currentTimeMillis());
            values[2] = expiryDays;
            values[3] = url;
            values[4] = videoFilePath;
            values[5] = imageFilePath;
            // Every value, including file paths, is written to the info log before the insert.
            for (int i = 0; i < length; i++) {
                FileLogger.logInfo("add To Offer Table : values[" + i + "] : " + values[i]);
            }
            result = dataProvider.insert("tbl_offer", 1, values);
        } catch (android.database.SQLException ce) {
            FileLogger.logThrowable(ce);
            throw new SdkException(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            FileLogger.logThrowable(e);
            throw new SdkException(ErrorCode.ERROR_OFFER_TABLE_INSERT.toString());
        } finally {
            dataProvider.close();
        }
        return result;
    }

    /**
     * Reads every tbl_category row into a pkg-to-category map. On failure it logs and returns
     * whatever was read so far. ConcurrentHashMap rejects null keys and values, so a row with a
     * null pkg or category ends the read at that row.
     */
    public static ConcurrentHashMap<String, String> getCategories(Context appContext) {
        SdkDatabase dataBase = new SdkDatabase(appContext);
        Cursor cursor = null;
        ConcurrentHashMap<String, String> categoryHashMap = new ConcurrentHashMap<String, String>();
        try {
            dataBase.open();
            cursor = dataBase.query("tbl_category", 3, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    categoryHashMap.put(cursor.getString(cursor.getColumnIndex("pkg")), cursor.getString(cursor.getColumnIndex("category")));
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            FileLogger.logError("Could not fetch data from category table");
            FileLogger.logThrowable(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dataBase.close();
        }
        return categoryHashMap;
    }

    /**
     * Replaces the stored category map: existing rows are cleared first, then insertCategories
     * writes the new entries in batches. Returns false if either step throws. The delete and the
     * inserts do not share a transaction, so a failed insert can leave the table empty or partly
     * filled.
     */
    public static boolean saveCategories(Context appContext, Map<String, String> categoryList) {
        SdkDatabase dataBase = new SdkDatabase(appContext);
        try {
            dataBase.open();
            // An empty where clause deletes every row. delete returns false when the table was
            // already empty, which only skips the log line.
            if (dataBase.delete("tbl_category", "", null)) {
                FileLogger.logDebug("Deleted successfully category table");
            }

            dataBase.insertCategories(categoryList);
        } catch (Throwable e) {
            FileLogger.logError("Could not insert data to category table");
            FileLogger.logThrowable(e);
            return false;
        } finally {
            dataBase.close();
        }
        return true;
    }

    /**
     * Joins all offer_id values, ordered by use_date ascending, into one comma-separated string;
     * for example, rows 12 and 7 give "12,7". The string stays empty when there are no rows or the
     * read fails, and "0" is used whenever the result fails CommonUtils.isValidString.
     */
    public static String getOfferIds(Context appContext) {
        StringBuilder offerIds = new StringBuilder();
        SdkDatabase offerDatabase = new SdkDatabase(appContext);
        Cursor cursor = null;
        try {
            offerDatabase.open();
            cursor = offerDatabase.query("tbl_offer", 1, null, "use_date");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    offerIds.append(cursor.getString(cursor.getColumnIndex("offer_id"))).append(",");
                }
                while (cursor.moveToNext());
                // Drops the trailing comma left by the last append; this runs only when at least
                // one row was read.
                offerIds.deleteCharAt(offerIds.length() - 1);
            }
        } catch (SQLException e) {
            FileLogger.logThrowable(e);
            FileLogger.logError(ErrorCode.ERROR_DATABASE_OPEN.toString());
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            offerDatabase.close();
        }
        if (!CommonUtils.isValidString(offerIds.toString())) {
            offerIds.append("0");
        }
        return offerIds.toString();
    }

    /**
     * Sets use_date to the current time on every row whose url equals the campaign's trimmed
     * landing URL. If nothing matches, no row changes, and any exception, including one from a
     * null landing URL, is only logged.
     */
    public static void updateUseDate(Context appContext, AdCampaign adCampaign) {
        SdkDatabase sdkDatabase = new SdkDatabase(appContext);
        try {
            sdkDatabase.open();
            sdkDatabase.update("tbl_offer",new String[]{"use_date"},new String[]{Long.toString(System.currentTimeMillis())},"url=?",new String[]{adCampaign.getLandingUrl().trim()});
        } catch (Exception ex) {
            FileLogger.logErrorThrowable("failed to update offer table", ex);
        } finally {
            sdkDatabase.close();
        }
    }

    /**
     * Writes the current video cache TTL from AppPreferences into expiry_days of every offer row,
     * since the where clause is null. The outer catch also covers an exception thrown by close()
     * in the inner finally.
     */
    public static void updateExpiryDays(Context appContext) {
        try {
            SdkDatabase sdkDatabase = new SdkDatabase(appContext);
            try {
                sdkDatabase.open();
                sdkDatabase.update("tbl_offer",new String[]{"expiry_days"},new String[]{Integer.toString(AppPreferences.getSharedInstance(appContext).getVideoCacheTtl())},null,null);
            } catch (Exception ex) {
                FileLogger.logErrorThrowable("failed to update offer table", ex);
            } finally {
                sdkDatabase.close();
            }
        } catch (Exception ex) {
            FileLogger.logErrorThrowable("failed to update offer table", ex);
        }
    }
}
