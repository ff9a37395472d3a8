/*
 * Creates AdCampaign instances, either empty from a numeric type code or by parsing a response
 * string according to the response format configured in AdConfig.
 */
package ad.campaign.model;

import android.content.Context;

import app.exception.SdkException;
import app.ad.parse.AdResponseParser;
import app.model.AdRecord;

import com.tellalin.sdk.AdConfig;

public class CampaignFactory {

    /**
     * Type 0 gives NativeCampaign, 1 gives VideoCampaign and 2 gives DisplayCampaign; any other
     * value throws SdkException. The code is passed to each constructor, but none of the
     * constructors shown stores it.
     */
    public static AdCampaign createByType(int type) throws Exception {
        AdCampaign result = null;
        switch (type) {
            case 1:
                result = new VideoCampaign(type);
                break;
            case 2:
                result = new DisplayCampaign(type);
                break;
            case 0:
                result = new NativeCampaign(type);
                break;
            default:
                throw new SdkException("Invalid AdCampaignType");
        }
        return result;
    }

    /**
     * Format 0 sends the content to the VAST parser and 1 to the campaign parser, and the parser's
     * result is returned unchanged. Any other format throws. adConfig is dereferenced first, so it
     * must not be null.
     */
    public static AdCampaign createCampaignFromResponse(String content, Context context, AdRecord adRecord, AdConfig adConfig) throws Exception {
        AdCampaign result = null;
        switch (adConfig.responseFormat) {
            case 0:
                result = AdResponseParser.parseVast(content, context, adRecord, adConfig);
                break;
            case 1:
                result = AdResponseParser.parseCampaign(content, context, adRecord, adConfig);
                break;
            default:
                throw new Exception("Invalid ResponseFormat");
        }
        return result;
    }

}
