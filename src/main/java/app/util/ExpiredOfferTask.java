/*
 * Background task that removes cached offers whose age since use_date exceeds their expiry_days,
 * and empties the two media cache folders when no offers are stored. It makes no network request:
 * the request-building and parsing overrides return null, and all work happens in doInBackground.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import app.log.FileLogger;
import app.network.task.AsyncRequestTask;
import app.network.task.HttpMethod;

public class ExpiredOfferTask extends AsyncRequestTask<Void> {

    public ExpiredOfferTask(Context context) {
        super(context);
    }

    @Override
    public String getParams() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public HttpMethod getMethod() {
        return null;
    }

    @Override
    public Void parseResponse(String resp) {
        return null;
    }

    @Override
    public Void doInBackground(Void... params) {
        // Opens its own database handle; the finally block below closes it together with the
        // cursor.
        SdkDatabase executeQueries = new SdkDatabase(context);
        Cursor offerCursor = null;
        try {
            executeQueries.open();
            offerCursor = executeQueries.query("tbl_offer",
                    1, null, null);
            if (offerCursor != null && offerCursor.getCount() > 0) {
                offerCursor.moveToFirst();
                do {
                    String usedDate = offerCursor.getString(offerCursor.getColumnIndex("use_date"));
                    FileLogger.logInfo("Used date: " + usedDate);
                    String expiryDays = offerCursor.getString(offerCursor.getColumnIndex("expiry_days"));
                    // use_date is read as epoch milliseconds; a non-numeric value throws, is
                    // logged, and ends the scan.
                    long diff = System.currentTimeMillis() - Long.parseLong(usedDate);
                    FileLogger.logInfo("Used date difference: " + diff);
                    // The division happens on longs before widening to float, so partial days are
                    // dropped; for example, 2.9 days becomes 2.
                    float days = diff / (1000 * 60 * 60 * 24);
                    FileLogger.logInfo("Used days: " + days);
                    // Strictly greater, so an offer with 3 expiry days is deleted only once 4
                    // whole days have passed.
                    if (days > Float.parseFloat(expiryDays)) {
                        String expiredOffer = offerCursor.getString(offerCursor.getColumnIndex("offer_id"));
                        FileLogger.logInfo("Expired offer : deleting: " + expiredOffer);
                        // With a null campaign and zone, deleteVideoOffer2 skips the
                        // active-network check and goes straight to the database delete.
                        CommonUtils.deleteVideoOffer2(context, null, expiredOffer, null);
                    }
                } while (offerCursor.moveToNext());
            } else {
                FileLogger.logInfo("Offer Table Empty !");
                // An empty table means no cached media should be referenced, so both cache folders
                // are cleared.
                CacheUtils.deleteFolderContents(context, CacheUtils.getPvDirName());
                CacheUtils.deleteFolderContents(context, CacheUtils.getPiDirName());
            }
        } catch (Exception e) {
            FileLogger.logThrowable(e);
        } finally {
            if (offerCursor != null) offerCursor.close();
            executeQueries.close();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {

    }
}
