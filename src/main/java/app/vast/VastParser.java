/*
 * Parses VAST 4 XML into state held by the parent parser: ad id, errors, impressions, tracking
 * URLs keyed by event name, media files, categories, verification script URLs, viewability URLs,
 * expiry, universal ad id and companions. handleVast4 is the entry point. It finds the Ad element,
 * then either walks an InLine ad through a fixed order of parse steps or, for a Wrapper, records
 * the next tag URI and collects the wrapper's own trackers. The helpers run XPath queries relative
 * to the node they are given and append to the inherited lists and maps rather than replacing
 * them.
 */
package app.vast;

import android.content.Context;

import app.log.FileLogger;

import b.a.e.m.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastParser extends VastParser2 implements Serializable {

    /**
     * Collects media files from the chosen Linear node in three passes: video/mp4, then
     * video/x-mp4, then VPAID JavaScript files. Each pass numbers its matches from zero, and
     * putMediaFile overwrites any entry already at that index, so a later pass replaces earlier
     * entries instead of appending. For example, two mp4 files followed by one x-mp4 file leave
     * two entries, with the x-mp4 file in slot 0.
     */
    private void parseMediaFiles2(Node inlineNode) {
        try {
            NodeList mp4MediaNodeList = (NodeList) xPath
                    .evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", inlineNode,
                            XPathConstants.NODESET);
            if (mp4MediaNodeList != null) {
                FileLogger.logDebug("MediaNodes are {} " + mp4MediaNodeList);
                for (int k = 0; k < mp4MediaNodeList.getLength(); k++) {
                    FileLogger.logDebug("Media Node is {} " + mp4MediaNodeList.item(k));
                    putMediaFile(mp4MediaNodeList.item(k), k);
                }
            }
            mp4MediaNodeList = (NodeList) xPath
                    .evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", inlineNode,
                            XPathConstants.NODESET);
            if (mp4MediaNodeList != null) {
                for (int k = 0; k < mp4MediaNodeList.getLength(); k++) {
                    Node node = mp4MediaNodeList.item(k);
                    // The x-mp4 and VPAID URLs are run through replaceEach with whitespaces and
                    // blankReplacements and written back into the DOM node before MediaFile reads
                    // it; mp4 text is not changed.
                    node.setTextContent(StringUtils
                            .replaceEach(node.getTextContent(), whitespaces, blankReplacements));
                    putMediaFile(node, k);
                }
            }
            mp4MediaNodeList = (NodeList) xPath
                    .evaluate("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]",
                            inlineNode,
                            XPathConstants.NODESET);
            if (mp4MediaNodeList != null) {
                for (int k = 0; k < mp4MediaNodeList.getLength(); k++) {
                    mp4MediaNodeList.item(k).setTextContent(StringUtils
                            .replaceEach(mp4MediaNodeList.item(k).getTextContent(), whitespaces,
                                    blankReplacements));
                    putMediaFile(mp4MediaNodeList.item(k), k);
                }
            }
        } catch (XPathExpressionException e) {
            FileLogger.logErrorThrowable("Exception: ", e);
        }
        FileLogger.logDebug("Media Files: {} " + mediaFiles);
    }

    /**
     * Null nodes are ignored. An index inside the current list replaces that slot, and any other
     * index appends, so an index past the end still lands at the end.
     */
    private void putMediaFile(Node node, int atIndex) {
        if (node == null) {
            return;
        }
        if (mediaFiles.size() > atIndex) {
            mediaFiles.set(atIndex, new MediaFile(node));
        } else {
            mediaFiles.add(new MediaFile(node));
        }
    }

    /**
     * Returns the first Linear creative in document order that has an mp4 or x-mp4 MediaFile, or
     * else a VPAID JavaScript file; only the VPAID case sets vpaid. A null from selectString
     * counts as no match. Returns null when no Linear qualifies or the XPath fails.
     */
    private Node findLinearNode(Node inlineNode) {
        try {
            NodeList linearNodes =
                    (NodeList) xPath.evaluate("Creatives/Creative/Linear", inlineNode,
                            XPathConstants.NODESET);
            Node node = null;
            for (int i = 0; i < linearNodes.getLength(); i++) {
                node = linearNodes.item(i);
                String mp4MediaNodeExpression = selectString("MediaFiles/MediaFile[@type=\"video/mp4\"]", node);
                if (mp4MediaNodeExpression == null) {
                    mp4MediaNodeExpression =
                            selectString("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", node);
                }
                if (mp4MediaNodeExpression != null) {
                    FileLogger.logDebug("Valid linear node: {} " + mp4MediaNodeExpression);
                    return node;
                }
                String mediaNodeExpressionVastJs =
                        selectString("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", node);
                if (mediaNodeExpressionVastJs != null) {
                    FileLogger.logDebug("Valid JS vpaid linearNode : {} " + mediaNodeExpressionVastJs);
                    vpaid = true;
                    return node;
                }
            }

        } catch (XPathExpressionException e) {
            FileLogger.logErrorThrowable("Exception: ", e);
        }
        return null;
    }


    /**
     * Each Survey child becomes a SurveyNode appended to iconOptions; a failure stops the loop and
     * is logged, and the surveys already added are kept.
     */
    public final void parseSurveys(Node inlineNode) {
        try {
            NodeList nodes = (NodeList) xPath.evaluate("Survey", inlineNode, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                FileLogger.logDebug("Processing Survey Node: {} " + node.getTextContent());
                SurveyNode surveyNode = new SurveyNode(node);
                iconOptions.add(surveyNode);
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Exception: ", e);
        }
    }

    /**
     * Stores each non-empty Category text trimmed and lower-cased in extensionNames, so " Sports "
     * becomes "sports" before handleVast4 checks the names against the blocked categories.
     */
    public final void parseCategories(Node inlineNode, VastParser vastParser) {
        try {
            NodeList nodes = (NodeList) xPath.evaluate("Category", inlineNode, XPathConstants.NODESET);
            if (nodes != null) {
                for (int index = 0; index < nodes.getLength(); index++) {
                    Node node = nodes.item(index);
                    if (node != null && StringUtils.isNotEmpty(node.getTextContent())) {
                        extensionNames.add(node.getTextContent().trim().toLowerCase());
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Exception: ", e);
        }
    }

    /**
     * For each Verification, a non-empty JavaScriptResource goes into unusedNames. Only when that
     * is empty is ViewableImpression read, and its text is appended to trackers under the
     * ViewableImpression key, which is created on first use.
     */
    public final void parseVerifications(Node inlineNode, VastParser vastParser) {
        try {
            NodeList nodes = (NodeList) xPath.evaluate("AdVerifications/Verification", inlineNode,
                    XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                FileLogger.logDebug(
                        "Processing Verification Node: {} " + node.getTextContent());
                String jsURL = vastParser.selectString("JavaScriptResource", node);
                if (StringUtils.isNotEmpty(jsURL)) {
                    unusedNames.add(jsURL);
                } else {
                    String vurl = vastParser.selectString("ViewableImpression", node);
                    if (StringUtils.isNotEmpty(vurl)) {
                        List<TrackingUrl> curls = trackers.get("ViewableImpression");
                        if (curls == null) {
                            curls = new ArrayList<>();
                            trackers.put("ViewableImpression", curls);
                        }
                        curls.add(new TrackingUrl(vurl));
                    }
                }
            }
        } catch (Throwable e) {
            FileLogger.logErrorThrowable("Exception: ", e);
        }
    }

    /**
     * Stores Expires as an integer in startTime. Surrounding whitespace is trimmed, but any other
     * non-numeric text makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    public final void parseExpires(Node inlineNode, VastParser vastParser) {
        Node exp = vastParser.selectNode("Expires", inlineNode);
        if (exp != null && StringUtils.isNotEmpty(exp.getTextContent())) {
            startTime = Integer.parseInt(exp.getTextContent().trim());
        }
    }

    /**
     * Copies the idRegistry attribute into platform and idValue into platformVersion; each field
     * keeps its old value when its attribute is missing.
     */
    public final void parseUniversalAdId(Node inlineNode, VastParser vastParser) {
        Node universalAdIdNode = vastParser.selectNode("UniversalAdId", inlineNode);
        if (universalAdIdNode != null) {
            if (universalAdIdNode.getAttributes().getNamedItem("idRegistry") != null) {
                platform = universalAdIdNode.getAttributes().getNamedItem("idRegistry").getTextContent();
            }
            if (universalAdIdNode.getAttributes().getNamedItem("idValue") != null) {
                platformVersion = universalAdIdNode.getAttributes().getNamedItem("idValue").getTextContent();
            }
        }
    }

    /**
     * Appends the non-empty text of the Viewable, NotViewable and ViewUndetermined children to
     * trackers under keys of the same names, creating each list on first use.
     */
    public final void parseViewableImpression(Node inlineNode, VastParser vastParser) {
        Node node = vastParser.selectNode("ViewableImpression", inlineNode);
        String vurl = null;
        if (node != null) {
            FileLogger.logDebug(
                    "Processing viewableImpressionNode Node: {} " + node.getTextContent());
            Node viewed = vastParser.selectNode("Viewable", node);
            if (viewed != null) {
                vurl = viewed.getTextContent();
                if (StringUtils.isNotEmpty(vurl)) {
                    List<TrackingUrl> curls = trackers.get("Viewable");
                    if (curls == null) {
                        curls = new ArrayList<>();
                        trackers.put("Viewable", curls);
                    }
                    curls.add(new TrackingUrl(vurl));
                }
            }
            Node notviewed = vastParser.selectNode("NotViewable", node);
            if (notviewed != null) {
                vurl = notviewed.getTextContent();
                if (StringUtils.isNotEmpty(vurl)) {
                    List<TrackingUrl> curls = trackers.get("NotViewable");
                    if (curls == null) {
                        curls = new ArrayList<>();
                        trackers.put("NotViewable", curls);
                    }
                    curls.add(new TrackingUrl(vurl));
                }
            }
            Node undetermined = vastParser.selectNode("ViewUndetermined", node);
            if (undetermined != null) {
                vurl = undetermined.getTextContent();
                if (StringUtils.isNotEmpty(vurl)) {
                    List<TrackingUrl> curls = trackers.get("ViewUndetermined");
                    if (curls == null) {
                        curls = new ArrayList<>();
                        trackers.put("ViewUndetermined", curls);
                    }
                    curls.add(new TrackingUrl(vurl));
                }
            }
        }
    }

    /**
     * findLinearNode returns as soon as it finds an mp4 file, without checking for VPAID, so this
     * sets vpaid for a Linear node that has both.
     */
    public final void parseVpaidCreative(Node linearNode) {
        String mediaNodeExpressionVastJs =
                selectString("MediaFiles/InteractiveCreativeFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode);
        if (mediaNodeExpressionVastJs != null) {
            FileLogger.logDebug("Valid JS vpaid linearNode : {} " + mediaNodeExpressionVastJs);
            vpaid = true;
        }
    }

    /**
     * Reads the Tellalin extension's ExtraTrackingEvents/Tracking elements and appends each
     * element's text to trackers under its event attribute, so a repeated event gathers several
     * URLs under one key.
     */
    public final void parseTrackers(Node inlineNode) {
        Node n = selectNode("Extensions/Extension/Tellalin", inlineNode);

        if (n != null) {
            NodeList trackingNodes = selectNodeList("ExtraTrackingEvents/Tracking", n);
            for (int i = 0; i < trackingNodes.getLength(); i++) {
                Node trackingNode = trackingNodes.item(i);
                // A Tracking element without an event attribute gets null from getNamedItem, and
                // the NullPointerException that follows is not caught here.
                String eventName = trackingNode.getAttributes().getNamedItem("event").getTextContent();
                FileLogger.logDebug("Node event: {} " + eventName);
                if (trackers.get(eventName) == null) {
                    trackers.put(eventName, new ArrayList<TrackingUrl>());
                }
                trackers.get(eventName).add(new TrackingUrl(trackingNode.getTextContent()));
            }
        }
        FileLogger.logDebug("Trackers: {} " + trackers);
    }


    /**
     * Returns true only when the document has no Wrapper, whether or not an InLine node was found;
     * a missing Ad element, a blocked category or a wrapper returns false. errorCode is set to
     * 303, 205, 300 or 405 for the matching failure. When no compatible Linear node exists,
     * companions are still parsed and true is returned.
     */
    @Override
    public boolean handleVast4(int vastCounter, Node firstNode, Context context) {

        Node inlineNode;
        Node vastNode = getAdNode(firstNode);
        if (vastNode != null) {
            FileLogger.logDebug("Ad element is present");
            // Only the first document in a chain (vastCounter 1) sets adId; later documents keep
            // it.
            if (vastCounter == 1) {
                parseAdId(vastNode);
                FileLogger.logDebug("AD ID updated to: {} " + adId);
            }
            // Error elements are read from the document root before the ad type is known.
            parseErrors(firstNode);
            Node wrapperNode = getWrapperNode(vastNode);
            if (wrapperNode == null) {
                FileLogger.logDebug("This is not a wrapper.");
                inlineNode = getInlineNode(vastNode);
                if (inlineNode != null) {
                    FileLogger.logDebug("This is inline VAST");
                    parseCategories(inlineNode, this);
                    // Categories are checked first, so a blocked ad is rejected before this
                    // document adds impressions, trackers or media.
                    if (AppPreferences.getInstance(context).hasBlockedCategory(extensionNames)) {
                        FileLogger.logError("Inline Category violates Wrapper BlockedCategories :" + extensionNames + "Blocked : " + AppPreferences.getInstance(context).getBlockedCategories());
                        errorCode = 205;
                        return false;
                    }
                    parseExpires(inlineNode, this);
                    parseImpressions(inlineNode);
                    parseErrors(inlineNode);
                    parseSurveys(inlineNode);
                    parseViewableImpression(inlineNode, this);
                    parseVerifications(inlineNode, this);
                    parseUniversalAdId(inlineNode, this);
                    Node linearNode = findLinearNode(inlineNode);
                    if (linearNode != null) {
                        parseTrackingEvents(linearNode);
                        parseSkipOffsetAttribute(linearNode);
                        parseTrackers(inlineNode);
                        parseExtensions(inlineNode);
                        parseDurationNode(linearNode);
                        parseClickThrough(linearNode);
                        parseCustomClicks(linearNode);
                        if (!vpaid) {
                            parseVpaidCreative(linearNode);
                        }
                        // Media files are read last, once vpaid has been settled for this Linear
                        // node.
                        parseMediaFiles2(linearNode);
                    } else {
                        FileLogger.logError("No compatible linear node");
                        errorCode = 405;
                    }
                    parseCompanions(inlineNode);
                } else {
                    FileLogger.logError("Inline Node Absent");
                    errorCode = 300;
                }
                return true;
            } else {
                FileLogger.logDebug("This is a wrapper");
                // The wrapper's tag URI is kept in vastTagUri, and its own impressions, errors,
                // viewability, tracking events, companions, extensions and trackers are collected
                // before returning false.
                vastTagUri = getWrapperTagUri(wrapperNode);
                FileLogger.logDebug("VastTagURI: {} " + vastTagUri);
                parseImpressions(wrapperNode);
                parseErrors(wrapperNode);
                parseViewableImpression(wrapperNode, this);
                inlineNode = getLinearNodeFirst(wrapperNode);
                // Linear tracking events are parsed for a wrapper only when it has a Linear node.
                if (inlineNode != null) {
                    parseTrackingEvents(inlineNode);
                }
                parseCompanions(wrapperNode);
                parseExtensions(wrapperNode);
                parseTrackers(wrapperNode);
            }
        } else {
            FileLogger.logError("Ad element is absent");
            errorCode = 303;
        }
        return false;
    }

    /**
     * Built from a Survey element; it logs the element's type attribute, or null when that is
     * absent, and skips everything when the node has no attribute map.
     */
    public static class SurveyNode implements Serializable {
        public SurveyNode(Node node) {
            NamedNodeMap names = node.getAttributes();
            if (names != null) {
                Node name = names.getNamedItem("type");
                FileLogger.logDebug("Attribute Value: {} "
                        + (name == null ? null : name.getTextContent()));
                if (name != null) {
                    name.getTextContent();
                }
                node.getTextContent();
            }
        }

    }
}
