/*
 * Parses a VAST ad response into public fields that describe one linear video ad: media files,
 * tracking URLs keyed by event name, companions, icons, custom extension settings and an error
 * code. The response is either fetched from a tag URL or given as XML text. parse runs a loop that
 * loads each document, reads its version and passes the first Ad to processAd or processVast3. A
 * wrapper ad replaces vastTagUri with its inner tag URI and returns false so the loop fetches
 * again; an inline ad returns true and ends the chain. Trackers, extension entries, cards,
 * companions and verifications accumulate across the chain, while most single-valued fields take
 * whichever document supplies them last. Every selector uses the xPath that parse creates, and
 * duration must be parsed before any percentage offset is resolved.
 */
package app.vast;

import android.content.Context;

import app.api.AdAssetDownloader;
import app.ad.VideoEvent;
import app.log.FileLogger;
import b.a.e.m.AdResponse;
import b.a.e.m.Place;
import app.network.task.HttpMethod;
import ads.omid.OmidVerification;
import app.ads.session.SessionManager;
import app.util.CommonUtils;
import app.util.HttpUtils;
import app.util.RequestBuilder;

import app.exception.SdkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serializable: the parsed fields survive serialization, but documentBuilder and xPath are
 * transient and come back null, so selector methods on a deserialized instance need parse to run
 * again first.
 */
public class VastParser2 implements Serializable {
    /**
     * Shared by every instance; parse asks it for a fresh DocumentBuilder on each call rather than
     * keeping one across parses.
     */
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    public static final XPathFactory xPathFactory = XPathFactory.newInstance();
    /**
     * Paired index by index with blankReplacements in StringUtils.replaceEach calls, so the two
     * arrays must keep the same length. Every listed line break and the space map to the empty
     * string, which removes all of them from a media URL's text.
     */
    public static final String[] whitespaces = new String[]{"\n", "\r\n", "\r", " "};
    public static final String[] blankReplacements = new String[]{"", "", "", ""};
    /**
     * Attribute names that CompanionAd looks up on each Companion element. Arrays.asList gives a
     * fixed-size list, so adding to or removing from it throws UnsupportedOperationException.
     */
    public static final List<String> requiredAttributes = Arrays.asList("id", "width", "height", "expandedWidth", "expandedHeight", "sequence");
    /**
     * Filled by setMediaFile during parseMediaFiles and read through getMediaFiles and
     * getPreferredMediaFile; final, so callers holding the list see later changes.
     */
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    /**
     * Maps an event name such as "Impression", "Error", "ClickTracking", "CustomClick" or a
     * Tracking event attribute to its URLs. Lists are created on first use and appended to by each
     * document in a wrapper chain, so a wrapper's URLs come before those of the inline ad it leads
     * to.
     */
    public Map<String, List<TrackingUrl>> trackers = new HashMap<>();
    /**
     * Set from the extension's vc element; non-numeric text gives the 0.0 fallback passed to
     * NumberParser.
     */
    public double virtualCurrency = 0;
    /**
     * Stays -1000 until setSkipOffset runs, from the Linear skipoffset attribute or the extension
     * SkipOffset element; after that it holds milliseconds from parseOffsetMillis.
     */
    public Double skipOffset = -1000d;

    /**
     * Appended to by parseCompanions for each document in the chain, in document order.
     */
    public List<CompanionAd> companionAds = new ArrayList<>();
    public String clickThroughUrl;
    /**
     * Raw Duration text of the Linear element; parseDurationNode sets it to null when the element
     * is missing or empty, since selectString returns null then.
     */
    public String durationText = "";
    /**
     * Null until parseDurationNode runs; getDurationSeconds and every percentage offset
     * dereference it.
     */
    public Duration duration;
    public String vpaidTagUrl;
    /**
     * Set to true by getLinearNode when the chosen Linear has a JavaScript VPAID file but no
     * usable mp4 file. In this class only the constructor sets it to false, so once set it stays
     * set for later documents in the chain.
     */
    public boolean vpaid;
    /**
     * Zero while parsing succeeds; parse stops its loop as soon as any step stores a non-zero
     * code.
     */
    public int errorCode = 0;
    public String adParameters = "";

    /**
     * Icon entries built by parseIcons; a new icon removes earlier entries with the same program
     * attribute.
     */
    public List<AdResponse> iconResources = new ArrayList<>();
    /**
     * Starts as parse's input, URL or raw XML. It is replaced by the macro-expanded URL before
     * each fetch and by each wrapper's VASTAdTagURI, so after parsing it holds the last tag
     * fetched, or the XML text when XML was given directly. getVpaidTagUrl reads it.
     */
    public String vastTagUri;
    /**
     * Read only from the first document's Ad (attempts == 1), so in a wrapper chain it keeps the
     * outermost ad's id; parseIcons copies it into each icon entry.
     */
    public String adId;
    /**
     * Card entries from the extension's Cards/Card elements, appended for each document that has
     * them.
     */
    public List<Card> cards = new ArrayList<>();
    public String analyticsUrl = "";
    public List<VastParser.SurveyNode> iconOptions = new ArrayList<>();
    public List<String> unusedNames = new ArrayList<>();
    public List<String> extensionNames = new ArrayList<>();
    public String platform = "unknown";
    public String platformVersion = "unknown";
    public String analyticsKey = "";
    public String analyticsData = "";
    public String nielsenKey = "";
    public String nielsenUrl = "";
    public String nielsenCi = "";
    public String nielsenCa = "";
    public String nielsenPlacementId = "";
    public String viewabilityAction = "";
    public long startTime = 0L;
    public String extraActions = "";
    public String invalidCachedOfferIds = "";
    public String gratificationInfo = "";
    public String gratificationTime = "";
    public String nielsenCreativeId = "";
    public String webViewBaseUrl = "";
    public String gestureInfo = "";
    /**
     * Serialized XML of every Extension element of every document in the chain, in document order,
     * with the tags included.
     */
    public List<String> extensionEntries = new ArrayList<>();
    /**
     * Created on each parse call; null after deserialization because it is transient.
     */
    public transient DocumentBuilder documentBuilder;
    /**
     * Used by every selector and parse method; a method called before parse sees null and throws
     * NullPointerException.
     */
    public transient XPath xPath;
    public boolean coppaEnabled = false;
    public boolean imaTracking = false;
    /**
     * Defaults to true and becomes false when the extension's isOMIDEnabled element holds anything
     * other than the exact text "1".
     */
    public boolean omidEnabled = true;
    public String overlayUrl;
    /**
     * Set only when the overlay block has a ratio element; otherwise keeps the double default 0.0.
     */
    public double overlayRatio;
    public String vastVersion = "2.0";
    public String trackId = "";
    public String cpiRules = "";
    public String bundleName = "";
    /**
     * Semicolon-separated serialized ViewableImpression elements, built up by parseExtensions
     * across the chain.
     */
    public String moatImpressions = "";
    public boolean canZoom = false;
    public boolean canOpenExternal = false;
    public boolean canAutoPlay = false;
    public boolean canScroll = false;
    /**
     * Defaults to true, while the other web view flags next to it default to false.
     */
    public boolean shouldAskPermission = true;
    public String hapticFeedback = "";
    public String adTitle = "";
    public String serverUa = "";
    public String deviceIp = "";
    public String omidPartner = "";
    public String playerCapability = "";
    public String inventoryState = "";
    public String gdprConsent = "";
    public String vastVersions = "";
    public String apiFrameworks = "";
    public String verificationVendors = "";
    public String clientUa = "";
    public String supportedExtension = "";
    public boolean is360Video;
    public String mimeType = "";
    /**
     * Hotspots from the Video360 extension block; a Hotspot missing any of its four values is
     * logged and skipped.
     */
    public List<Place> hotspots = new ArrayList<>();
    public String clickType = "";
    public String placementType;
    /**
     * Verification elements found under Extension elements and directly under InLine or Wrapper,
     * appended across the chain.
     */
    public List<OmidVerification> adVerifications = new ArrayList<>();

    static {
        Arrays.asList("AdID", "sequence");
        new VastParser2(303);
    }

    public VastParser2() {
        new VastParser2(0);
    }

    public VastParser2(int errorcode) {
        this.errorCode = errorcode;
        this.vpaid = false;
    }

    /**
     * Serializes a DOM node, tags included, to text without an XML declaration, using a new
     * Transformer on each call.
     */
    public static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Throwable te) {
            // On any Throwable the error is only logged and whatever was already written, often an
            // empty string, is returned, so callers check for empty text rather than catch.
            FileLogger.logErrorThrowable("nodeToString Transformer Exception ", te);
        }
        return sw.toString();
    }

    /**
     * Converts hours:minutes:seconds text, or a bare count of seconds, into a Duration; null and
     * shapes with two parts yield Duration.ZERO.
     */
    public static Duration parseDuration(String durationText) {
        Duration duration = Duration.ZERO;
        if (durationText != null) {
            // Splits on colons and dots, so "00:01:30.500" becomes ["00", "01", "30", "500"]; the
            // fourth part, fractions of a second, is never used.
            String[] splitDuration = durationText.split(":|\\.");
            // A single non-empty part is taken as whole seconds: "45" gives 45 seconds.
            // Long.parseLong throws NumberFormatException for text such as "abc", and nothing here
            // catches it.
            if (StringUtils.isNotEmpty(durationText) && splitDuration.length == 1) {
                duration = Duration.ofSeconds(Long.parseLong(durationText));
            } else {
                // Fewer than three parts gives ZERO, as for "1:30"; the empty string splits to one
                // empty part, fails the emptiness test above and lands here too.
                if (splitDuration.length < 3) {
                    return duration;
                }
                // Hours, minutes and seconds are summed, each parsed with 0 as the fallback:
                // "00:01:30.500" gives 0 h + 1 min + 30 s = 90 seconds.
                duration = Duration.ofHours(NumberParser.getLong(splitDuration[0], 0)).plusMinutes(NumberParser.getLong(splitDuration[1], 0)).plusSeconds(NumberParser.getLong(splitDuration[2], 0));
                FileLogger.logDebug("Duration: {} " + duration.getSeconds());
            }
        }
        return duration;
    }

    /**
     * Returns the shared fixed-size list itself, not a copy; CompanionAd iterates it for each
     * Companion.
     */
    public static List getRequiredAttributes() {
        return requiredAttributes;
    }

    /**
     * A non-null result sends processAd and processVast3 down the wrapper path instead of the
     * inline one.
     */
    public Node getWrapperNode(Node node) {
        return this.selectNode("Wrapper", node);
    }

    /**
     * Copies the Ad element's id attribute into adId; a missing node, attribute map or id
     * attribute leaves adId as it was.
     */
    public void parseAdId(Node adNode) {
        if (adNode != null && adNode.getAttributes() != null && adNode.getAttributes().getNamedItem("id") != null) {
            this.adId = adNode.getAttributes().getNamedItem("id").getTextContent();
            if (adNode.getAttributes().getNamedItem("conditionalAd") != null) {
                Boolean isConditional = Boolean.valueOf(adNode.getAttributes().getNamedItem("conditionalAd").getTextContent());
            }
        }
    }

    /**
     * Stores the trimmed AdParameters text of the Linear node, or null when it is absent or empty.
     */
    public void parseAdParameters(Node data) {
        this.adParameters = this.selectString("AdParameters", data);
    }

    /**
     * Builds one CompanionAd per Companion under any Creative and appends it to companionAds, so
     * companions from wrappers and the inline ad pile up.
     */
    public void parseCompanions(Node adNode) {
        try {
            NodeList companions = (NodeList) this.xPath.evaluate("Creatives/Creative/CompanionAds/Companion", adNode, XPathConstants.NODESET);
            if (companions != null && companions.getLength() > 0) {
                for (int i = 0; i < companions.getLength(); ++i) {
                    Node node = companions.item(i);
                    FileLogger.logDebug("Processing Companion Node: {} " + node.getTextContent());
                    this.addCompanion(node);
                }
            }
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception: ", throwable);
        }

        FileLogger.logDebug("Companion Ads: {} " + this.companionAds);
    }

    /**
     * Keeps document order; CompanionAd.compareTo is there for callers that sort by shape.
     */
    public final void addCompanion(Node node) {
        CompanionAd companion = new CompanionAd(node, this);
        this.companionAds.add(companion);
    }

    /**
     * Collects non-empty VideoClicks/CustomClick texts under "CustomClick". Only processVast3
     * calls it, on the inline Linear.
     */
    public void parseCustomClicks(Node linearNode) {
        try {
            NodeList customClicks = (NodeList) this.xPath.evaluate("VideoClicks/CustomClick", linearNode, XPathConstants.NODESET);

            // The list is created even when there are no CustomClick elements, so after this runs
            // trackers.get("CustomClick") is never null.
            if (this.trackers.get("CustomClick") == null) {
                this.trackers.put("CustomClick", new ArrayList<>());
            }

            for (int i = 0; i < customClicks.getLength(); ++i) {
                Node node = customClicks.item(i);
                String customTracking = node.getTextContent();
                if (StringUtils.isNotEmpty(customTracking)) {
                    (this.trackers.get("CustomClick")).add(new TrackingUrl(customTracking));
                    FileLogger.logDebug("Custom Click Tracking: {} " + customTracking);
                }
            }
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception: ", throwable);
        }

    }

    /**
     * Must run before parseTrackingEvents, parseSkipOffsetAttribute and parseIcons, whose
     * percentage offsets read duration. A missing Duration element gives ZERO, so percentages then
     * resolve to 0 ms.
     */
    public void parseDurationNode(Node linearNode) {
        this.durationText = this.selectString("Duration", linearNode);
        this.duration = parseDuration(this.durationText);
    }

    /**
     * Appends non-blank Error texts of the given InLine or Wrapper node to the "Error" list,
     * reusing the list so every document in the chain contributes; any Exception is logged rather
     * than thrown.
     */
    public void parseErrors(Node node) {
        try {
            List<TrackingUrl> errors = this.trackers.get("Error");
            if (errors == null) {
                errors = new ArrayList();
                this.trackers.put("Error", errors);
            }

            NodeList errorNodes = (NodeList) this.xPath.evaluate("Error", node, XPathConstants.NODESET);

            for (int i = 0; i < errorNodes.getLength(); ++i) {
                String errorStr = errorNodes.item(i).getTextContent();
                if (StringUtils.isNotBlank(errorStr)) {
                    errors.add(new TrackingUrl(errorStr));
                }
            }

            FileLogger.logDebug("Error: {} " + errors);
        } catch (Exception throwable) {
            FileLogger.logErrorThrowable("Exception: ", throwable);
        }

    }

    /**
     * Reads the publisher extension block. Every Extension is kept as serialized XML, and only the
     * first Extension containing Tellalin supplies the custom settings below. Missing elements leave
     * earlier values in place, so a later wrapper or inline ad overwrites only what it provides.
     */
    public void parseExtensions(Node theNode) {
        OmidVerification adVerificationObj;
        // First pass: every Extension is serialized, whether or not it holds the custom element
        // read below.
        NodeList nodes = this.selectNodeList("Extensions/Extension", theNode);
        if (nodes != null) {
            for (int cardNode1 = 0; cardNode1 < nodes.getLength(); ++cardNode1) {
                if (nodes.item(cardNode1) != null) {
                    this.extensionEntries.add(nodeToString(nodes.item(cardNode1)));
                }
            }
        }

        Node cardNode = this.selectNode("Extensions/Extension/Tellalin", theNode);
        if (cardNode != null) {
            // Each Card becomes a Card object. Its constructor needs id, duration and offset
            // attributes and is not inside a try, so a Card missing one of them throws
            // NullPointerException out of this method and out of parse.
            NodeList cardNodes = this.selectNodeList("Cards/Card", cardNode);
            FileLogger.logDebug("CardNodes are {} " + cardNodes);
            if (cardNodes != null) {
                for (int i = 0; i < cardNodes.getLength(); ++i) {
                    FileLogger.logDebug("Media Node is {} " + cardNodes.item(i));
                    this.cards.add(new Card(cardNodes.item(i), this));
                }
            }

            Node nielsenKeyData;
            Node nielsenUrlData;

            Node virtualCurrencyNode = this.selectNode("vc", cardNode);
            if (virtualCurrencyNode != null) {
                this.virtualCurrency = NumberParser.getDouble(virtualCurrencyNode.getTextContent(), 0.0D);
            }

            // In processVast3 this runs after parseSkipOffsetAttribute, so when both exist this
            // value replaces the attribute's. A percentage here needs duration already parsed.
            Node skipOffsetNode = this.selectNode("SkipOffset", cardNode);
            if (skipOffsetNode != null) {
                this.setSkipOffset(skipOffsetNode.getTextContent());
            }

            nielsenUrlData = this.selectNode("Analytics", cardNode);
            Node creativeIdData;
            if (nielsenUrlData != null) {
                this.analyticsUrl = nielsenUrlData.getTextContent();
            }

            Node nielsenPlacementData = this.selectNode("AnalyticsKey", cardNode);
            Node nielsenCiData;
            if (nielsenPlacementData != null) {
                this.analyticsKey = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("AnalyticsData", cardNode);
            if (nielsenPlacementData != null) {
                this.analyticsData = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenKey", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenKey = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenUrl", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenUrl = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenCI", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenCi = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenCA", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenCa = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenPlacementId", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenPlacementId = nielsenPlacementData.getTextContent();
            }

            nielsenPlacementData = this.selectNode("NielsenCreativeId", cardNode);
            if (nielsenPlacementData != null) {
                this.nielsenCreativeId = nielsenPlacementData.getTextContent();
            }

            creativeIdData = this.selectNode("ViewabilityAction", cardNode);
            if (creativeIdData != null) {
                this.viewabilityAction = creativeIdData.getTextContent();
            }

            creativeIdData = this.selectNode("ExtraActions", cardNode);
            if (creativeIdData != null) {
                this.extraActions = creativeIdData.getTextContent();
            }

            creativeIdData = this.selectNode("InvalidCachedOfferIds", cardNode);
            if (creativeIdData != null) {
                this.invalidCachedOfferIds = creativeIdData.getTextContent();
            }

            creativeIdData = this.selectNode("GratificationInfo", cardNode);
            if (creativeIdData != null) {
                this.gratificationInfo = creativeIdData.getTextContent();
            }

            creativeIdData = this.selectNode("GratificationTime", cardNode);
            if (creativeIdData != null) {
                this.gratificationTime = creativeIdData.getTextContent();
            }

            creativeIdData = this.selectNode("WebViewBaseUrl", cardNode);
            if (creativeIdData != null) {
                this.webViewBaseUrl = creativeIdData.getTextContent();
            }

            // Both overlay children are optional. Double.valueOf throws NumberFormatException on
            // non-numeric ratio text, and this block has no try around it.
            creativeIdData = this.selectNode("AdOverlay", cardNode);
            Node overlayUrlNode;
            if (creativeIdData != null) {
                overlayUrlNode = this.selectNode("AdOverlayDimensionRatio", creativeIdData);
                if (overlayUrlNode != null) {
                    this.overlayRatio = Double.valueOf(overlayUrlNode.getTextContent());
                }

                overlayUrlNode = this.selectNode("AdOverlayUrl", creativeIdData);
                if (overlayUrlNode != null) {
                    this.overlayUrl = overlayUrlNode.getTextContent();
                }
            }

            creativeIdData = this.selectNode("VideoPlacementType", cardNode);
            if (creativeIdData != null) {
                // String.valueOf of the element text yields that text unchanged; without the
                // element placementType stays null.
                this.placementType = String.valueOf(creativeIdData.getTextContent());
            }

            creativeIdData = this.selectNode("Is360Video", cardNode);
            if (creativeIdData != null) {
                // Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes"
                // give false.
                this.is360Video = Boolean.valueOf(creativeIdData.getTextContent());
            }

            creativeIdData = this.selectNode("Video360", cardNode);
            if (creativeIdData != null) {
                NodeList hotspotNodes = this.selectNodeList("Hotspots/Hotspot", creativeIdData);
                if (hotspotNodes != null) {
                    for (int i = 0; i < hotspotNodes.getLength(); ++i) {
                        Node hotspotNode = hotspotNodes.item(i);
                        // selectString returns null for a missing or empty child, so all four
                        // values must be present and non-empty for the check below to pass.
                        String clickUrl = this.selectString("clickURL", hotspotNode);
                        String pixelX = this.selectString("pixelX", hotspotNode);
                        String pixelY = this.selectString("pixelY", hotspotNode);
                        String iconUrl = this.selectString("iconURL", hotspotNode);
                        if (clickUrl != null && pixelX != null && pixelY != null && iconUrl != null) {
                            // Pixel values must parse as doubles, for example "120.5"; other text
                            // makes Double.parseDouble throw NumberFormatException, which nothing
                            // here catches.
                            Place place = new Place(clickUrl, Double.parseDouble(pixelX), Double.parseDouble(pixelY), iconUrl);
                            FileLogger.logDebug("Hospot data : " + place);
                            this.hotspots.add(place);
                        } else {
                            FileLogger.logError("Hotspots data : XML parsing issue");
                        }
                    }
                }
            }

            // The replay element's text is appended as one tracking URL under the replay event
            // label, creating the list on first use; hasVideoEventReplay reads this list.
            String replayTrackerKey = VideoEvent.VIDEO_EVENT_REPLAY.getLabel();
            nielsenPlacementData = this.selectNode(replayTrackerKey, cardNode);
            if (nielsenPlacementData != null) {
                if ((this.trackers.get(replayTrackerKey)) == null) {
                    this.trackers.put(replayTrackerKey, new ArrayList());
                }

                (this.trackers.get(replayTrackerKey)).add(new TrackingUrl(nielsenPlacementData.getTextContent()));
            }

            nielsenCiData = this.selectNode("isOMIDEnabled", cardNode);
            if (nielsenCiData != null) {
                // Only the exact text "1" enables it; "true", or "1" with surrounding spaces,
                // disables it.
                this.omidEnabled = nielsenCiData.getTextContent().equals("1");
            }

            nielsenKeyData = this.selectNode("HapticFeedback", cardNode);
            if (nielsenKeyData != null) {
                this.hapticFeedback = nielsenKeyData.getTextContent();
            }

            nielsenKeyData = this.selectNode("CpiRules", cardNode);
            if (nielsenKeyData != null) {
                // Assigned raw first and trimmed only when CommonUtils.isValidString accepts it;
                // BundleName below follows the same pattern.
                cpiRules = nielsenKeyData.getTextContent();
                if (CommonUtils.isValidString(this.cpiRules)) {
                    this.cpiRules = this.cpiRules.trim();
                }
            }

            nielsenKeyData = this.selectNode("BundleName", cardNode);
            if (nielsenKeyData != null) {
                this.bundleName = nielsenKeyData.getTextContent();
                if (CommonUtils.isValidString(this.bundleName)) {
                    this.bundleName = this.bundleName.trim();
                }
            }

            // Same pattern as the replay element: the CPI filter element's text becomes one
            // tracking URL under its label.
            String cpiFilterKey = VideoEvent.CPI_FILTER.getLabel();
            nielsenKeyData = this.selectNode(cpiFilterKey, cardNode);
            if (nielsenKeyData != null) {
                if ((this.trackers.get(cpiFilterKey)) == null) {
                    this.trackers.put(cpiFilterKey, new ArrayList());
                }

                (this.trackers.get(cpiFilterKey)).add(new TrackingUrl(nielsenKeyData.getTextContent()));
            }

            nielsenKeyData = this.selectNode("GestureInfo", cardNode);
            if (nielsenKeyData != null) {
                this.gestureInfo = nielsenKeyData.getTextContent();
            }

            nielsenKeyData = this.selectNode("CoppaEnabled", cardNode);
            if (nielsenKeyData != null) {
                this.coppaEnabled = Boolean.valueOf(nielsenKeyData.getTextContent());
            }

            nielsenKeyData = this.selectNode("ImaTracking", cardNode);
            if (nielsenKeyData != null) {
                this.imaTracking = Boolean.valueOf(nielsenKeyData.getTextContent());
            }

            // Five web view flags, each changed only when its child element exists and parsed with
            // Boolean.valueOf, so only "true" in any letter case gives true.
            nielsenKeyData = this.selectNode("AdditionalWebSettings", cardNode);
            if (nielsenKeyData != null) {
                nielsenUrlData = this.selectNode("canZoom", nielsenKeyData);
                if (nielsenUrlData != null) {
                    this.canZoom = Boolean.valueOf(nielsenUrlData.getTextContent());
                }

                nielsenUrlData = this.selectNode("canOpenExternal", nielsenKeyData);
                if (nielsenUrlData != null) {
                    this.canOpenExternal = Boolean.valueOf(nielsenUrlData.getTextContent());
                }

                nielsenUrlData = this.selectNode("canAutoPlay", nielsenKeyData);
                if (nielsenUrlData != null) {
                    this.canAutoPlay = Boolean.valueOf(nielsenUrlData.getTextContent());
                }

                nielsenUrlData = this.selectNode("canScroll", nielsenKeyData);
                if (nielsenUrlData != null) {
                    this.canScroll = Boolean.valueOf(nielsenUrlData.getTextContent());
                }

                nielsenUrlData = this.selectNode("shouldAskPermission", nielsenKeyData);
                if (nielsenUrlData != null) {
                    this.shouldAskPermission = Boolean.valueOf(nielsenUrlData.getTextContent());
                }
            }

            // From here on a field changes only when its element has non-empty text, and the
            // stored value is trimmed; an empty element keeps the earlier value. The fields above
            // instead take empty text as it stands.
            nielsenKeyData = this.selectNode("TrackId", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.trackId = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("ServerUA", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.serverUa = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("DeviceIp", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.deviceIp = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("OMIDPartner", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.omidPartner = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("PlayerCapability", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.playerCapability = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("InventoryState", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.inventoryState = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("GDPRConsent", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.gdprConsent = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("VastVersions", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.vastVersions = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("APIFrameworks", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.apiFrameworks = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("VerificationVendors", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.verificationVendors = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("ClientUA", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.clientUa = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("SupportedExtension", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.supportedExtension = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("MimeType", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.mimeType = nielsenKeyData.getTextContent().trim();
            }

            nielsenKeyData = this.selectNode("ClickType", cardNode);
            if (nielsenKeyData != null && StringUtils.isNotEmpty(nielsenKeyData.getTextContent())) {
                this.clickType = nielsenKeyData.getTextContent().trim();
            }
        }

        // Second pass over all Extension elements, so ViewableImpression entries from every
        // Extension are gathered, not only from the one that supplied the settings above.
        try {
            NodeList viewableNode = this.selectNodeList("Extensions/Extension", theNode);
            if (viewableNode != null && viewableNode.getLength() > 0) {
                // Starts from the value left by earlier documents in the chain, so impressions add
                // up across wrappers.
                StringBuilder moatImpressions = new StringBuilder(this.moatImpressions);

                for (int i = 0; i < viewableNode.getLength(); ++i) {
                    // Each ViewableImpression is serialized whole with nodeToString, tags
                    // included, not reduced to its text.
                    NodeList viewableNodeList = this.selectNodeList("AdVerifications/Verification/ViewableImpression", viewableNode.item(i));
                    if (viewableNodeList != null && viewableNodeList.getLength() > 0) {
                        for (int j = 0; j < viewableNodeList.getLength(); ++j) {
                            Node node = viewableNodeList.item(j);
                            if (node != null) {
                                String impressionUrl = nodeToString(node);
                                if (StringUtils.isNotEmpty(impressionUrl)) {
                                    // Each serialized element is followed by ";": two nodes X and
                                    // Y on the first document give "X;Y;" at this point.
                                    moatImpressions.append(impressionUrl).append(";");
                                }
                            }
                        }
                    }
                }

                // Drops the final character, the last ";" appended, so the example becomes "X;Y".
                if (moatImpressions.lastIndexOf(";") != -1) {
                    this.moatImpressions = moatImpressions.deleteCharAt(moatImpressions.length() - 1).toString();
                }
            }
        } catch (Exception exception) {
            FileLogger.logErrorThrowable("MOAT impression parsing error", exception);
        }

        try {
            // Verifications nested inside Extension elements; each becomes an OmidVerification.
            // This block and the next have separate try blocks, so a failure in one does not stop
            // the other.
            NodeList adVerifications = this.selectNodeList("Extensions/Extension/AdVerifications/Verification", theNode);
            if (adVerifications != null && adVerifications.getLength() > 0) {
                for (int i = 0; i < adVerifications.getLength(); ++i) {
                    Node node = adVerifications.item(i);
                    if (node != null) {
                        adVerificationObj = new OmidVerification(node);
                        this.adVerifications.add(adVerificationObj);
                    }
                }
            }
        } catch (Exception exception) {
            FileLogger.logErrorThrowable("Ad Verification parsing error", exception);
        }

        try {
            // Verifications placed directly under InLine or Wrapper; they are appended after the
            // extension ones.
            NodeList adVerifications = this.selectNodeList("AdVerifications/Verification", theNode);
            if (adVerifications != null && adVerifications.getLength() > 0) {
                for (int i = 0; i < adVerifications.getLength(); ++i) {
                    Node node = adVerifications.item(i);
                    if (node != null) {
                        adVerificationObj = new OmidVerification(node);
                        this.adVerifications.add(adVerificationObj);
                    }
                }
            }
        } catch (Exception exception) {
            FileLogger.logErrorThrowable("Ad Verification parsing error", exception);
        }

    }

    /**
     * Same accumulation as parseErrors, for Impression URLs with blank texts skipped; here only
     * XPathExpressionException is caught.
     */
    public void parseImpressions(Node node) {
        try {
            List<TrackingUrl> impressions = this.trackers.get("Impression");
            if (impressions == null) {
                impressions = new ArrayList();
                this.trackers.put("Impression", impressions);
            }

            NodeList impressionNodes = (NodeList) this.xPath.evaluate("Impression", node, XPathConstants.NODESET);

            for (int i = 0; i < impressionNodes.getLength(); ++i) {
                String impressionStr = impressionNodes.item(i).getTextContent();
                if (StringUtils.isNotBlank(impressionStr)) {
                    impressions.add(new TrackingUrl(impressionStr));
                }
            }

            FileLogger.logDebug("Impressions: {} " + impressions);
        } catch (XPathExpressionException expressionException) {
            FileLogger.logErrorThrowable("Exception: ", expressionException);
        }

    }

    /**
     * Called only for non-VPAID ads; null when ClickThrough is missing or empty.
     */
    public void parseClickThrough(Node linearNode) {
        this.clickThroughUrl = this.selectString("VideoClicks/ClickThrough", linearNode);
        FileLogger.logDebug("Click Through: {} " + this.clickThroughUrl);
    }

    /**
     * Fills mediaFiles from the Linear chosen by getLinearNode, which must run first because it
     * sets vpaid. VPAID mode keeps only JavaScript VPAID files; otherwise video/mp4 files are
     * read, then video/x-mp4 files.
     */
    public final void parseMediaFiles(Node linearNode) {
        try {
            int i;
            if (this.vpaid) {
                NodeList javascriptMediaNodes = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode, XPathConstants.NODESET);

                for (i = 0; i < javascriptMediaNodes.getLength(); ++i) {
                    Node jsNode = javascriptMediaNodes.item(i);
                    // Whitespace is removed from the DOM node's own text before MediaFile copies
                    // it, so a URL split over several lines becomes one string. The mp4 loop below
                    // does not strip its text.
                    jsNode.setTextContent(StringUtils.replaceEach(jsNode.getTextContent(), whitespaces, blankReplacements));
                    this.setMediaFile(jsNode, i);
                }
            } else {
                NodeList mp4Nodes = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode, XPathConstants.NODESET);
                FileLogger.logDebug("MediaNodes are {} " + mp4Nodes);

                // The index restarts at 0 for each list, and setMediaFile replaces any entry
                // already at that index rather than appending.
                for (i = 0; i < mp4Nodes.getLength(); ++i) {
                    FileLogger.logDebug("Media Node is {} " + mp4Nodes.item(i));
                    this.setMediaFile(mp4Nodes.item(i), i);
                }

                NodeList xmp4Nodes = (NodeList) this.xPath.evaluate("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode, XPathConstants.NODESET);

                for (i = 0; i < xmp4Nodes.getLength(); ++i) {
                    Node xmp4Node = xmp4Nodes.item(i);
                    xmp4Node.setTextContent(StringUtils.replaceEach(xmp4Node.getTextContent(), whitespaces, blankReplacements));
                    this.setMediaFile(xmp4Node, i);
                }
            }
        } catch (XPathExpressionException expressionException) {
            FileLogger.logErrorThrowable("Exception: ", expressionException);
        }

        FileLogger.logDebug("Media Files: {} " + this.mediaFiles);
    }

    /**
     * Null when AdTitle is missing or empty.
     */
    public final void parseAdTitle(Node node) {
        this.adTitle = this.selectString("AdTitle", node);
    }

    /**
     * Reads the Linear element's lowercase skipoffset attribute; when it is absent skipOffset is
     * left unchanged.
     */
    public void parseSkipOffsetAttribute(Node node) {
        Node skipOffsetNode = null;
        if (node.getAttributes() != null) {
            skipOffsetNode = node.getAttributes().getNamedItem("skipoffset");
        }

        if (skipOffsetNode != null) {
            this.setSkipOffset(skipOffsetNode.getTextContent());
        }

    }

    /**
     * Groups each Tracking URL under its event attribute. Every Tracking needs that attribute:
     * without it getNamedItem returns null and a NullPointerException leaves this method, since
     * only XPathExpressionException is caught.
     */
    public void parseTrackingEvents(Node linearNode) {
        try {
            NodeList trackingNodes = (NodeList) this.xPath.evaluate("TrackingEvents/Tracking", linearNode, XPathConstants.NODESET);

            int i;
            for (i = 0; i < trackingNodes.getLength(); ++i) {
                Node node = trackingNodes.item(i);
                String event = node.getAttributes().getNamedItem("event").getTextContent();
                FileLogger.logDebug("Node event: {} " + event);
                if (this.trackers.get(event) == null) {
                    this.trackers.put(event, new ArrayList());
                }

                TrackingUrl trackingUrl = new TrackingUrl(node.getTextContent());
                // Only progress events carry an offset, converted to milliseconds: offset
                // "00:00:10" gives 10000, and "50%" of a 30 second ad gives 15000.
                if ("progress".equalsIgnoreCase(event) && node.getAttributes().getNamedItem("offset") != null) {
                    trackingUrl.setOffset(this.parseOffsetMillis(node.getAttributes().getNamedItem("offset").getTextContent()));
                }

                (this.trackers.get(event)).add(trackingUrl);
            }

            // The ClickTracking list is created even when there are no ClickTracking elements, so
            // it is never null after this runs.
            if (this.trackers.get("ClickTracking") == null) {
                this.trackers.put("ClickTracking", new ArrayList());
            }

            NodeList customClicks = (NodeList) this.xPath.evaluate("VideoClicks/ClickTracking", linearNode, XPathConstants.NODESET);

            for (i = 0; i < customClicks.getLength(); ++i) {
                Node node = customClicks.item(i);
                String customTracking = node.getTextContent();
                if (StringUtils.isNotEmpty(customTracking)) {
                    (this.trackers.get("ClickTracking")).add(new TrackingUrl(customTracking));
                    FileLogger.logDebug("Click Tracking: {} " + customTracking);
                }
            }
        } catch (XPathExpressionException expressionException) {
            FileLogger.logErrorThrowable("Exception: ", expressionException);
        }

        FileLogger.logDebug("Trackers: {} " + this.trackers);
    }

    /**
     * Whole seconds only; duration must be set, or this throws NullPointerException.
     */
    public double getDurationSeconds() {
        return (double) this.duration.getSeconds();
    }

    // Accepts a percentage of the ad duration or an hh:mm:ss(.mmm) time; returns milliseconds.
    public final Double parseOffsetMillis(String offsetText) {
        Duration offsetDuration = null;
        if (!StringUtils.isBlank(offsetText)) {
            String[] splitDuration;
            if (offsetText.endsWith("%")) {
                // The text before "%" is parsed with 0.0 as fallback; with a 40 second duration,
                // "25%" gives 40 × 25 / 100 × 1000 = 10000.0 ms.
                double percent = NumberParser.getDouble(offsetText.substring(0, offsetText.length() - 1), 0.0D);
                // This depends on duration already being set by parseDurationNode.
                return this.getDurationSeconds() * percent / 100.0D * 1000.0D;
            }

            // Same split as parseDuration: "00:00:05.250" gives 5000 ms with the fraction dropped,
            // and a bare "5" has one part and gives 0.
            splitDuration = offsetText.split(":|\\.");
            if (splitDuration.length < 3) {
                offsetDuration = Duration.ZERO;
            } else {
                offsetDuration = Duration.ofHours(NumberParser.getLong(splitDuration[0], 0)).plusMinutes(NumberParser.getLong(splitDuration[1], 0)).plusSeconds(NumberParser.getLong(splitDuration[2], 0));
            }
        } else {
            offsetDuration = Duration.ZERO;
        }

        return (double) offsetDuration.toMillis();
    }

    /**
     * Evaluates as a node set and returns the first node in document order, or null for no match
     * or a failed evaluation; exceptions are logged, not thrown. Most lookups in this class rely
     * on it.
     */
    public Node selectNode(String expression, Node source) {
        try {
            NodeList nodes = (NodeList) this.xPath.evaluate(expression, source, XPathConstants.NODESET);
            return nodes != null && nodes.getLength() > 0 ? nodes.item(0) : null;
        } catch (Exception exception) {
            FileLogger.logErrorThrowable("Exception: ", exception);
            return null;
        }
    }

    /**
     * An absolute path from the document root, so only the first Ad of a response is ever
     * processed, whichever node of that document is passed in.
     */
    public Node getAdNode(Node parsedXML) {
        return this.selectNode("/VAST/Ad[1]", parsedXML);
    }

    /**
     * The argument is either a tag URL, meaning anything starting with "http", or the VAST XML
     * itself. Results land in fields, and success or failure is reported only through errorCode.
     */
    public void parse(String theVastTagUrlOrVastContent, Context context) {
        int attempts = 0;
        String content = "";

        try {
            // A new builder and XPath on each call. If the builder cannot be configured, the
            // method returns early and errorCode keeps its current value.
            this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            this.xPath = xPathFactory.newXPath();
        } catch (ParserConfigurationException exception) {
            FileLogger.logErrorThrowable("Could not initialize the document builder factory!!", exception);
            return;
        }

        // The fetched XML is untrusted, so external entities are never resolved.
        this.documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        this.vastTagUri = theVastTagUrlOrVastContent;

        // Follows wrapper ads until an inline ad is reached, an error is set or the attempt limit is passed.
        while (true) {
            // attempts counts documents in this chain; processAd and processVast3 read the Ad id
            // only when it is 1.
            ++attempts;
            boolean handled = true;
            if (this.vastTagUri.startsWith("http")) {
                try {
                    // Macros are expanded on every hop, wrapper URLs included, with this parser
                    // passed to RequestBuilder.
                    this.vastTagUri = RequestBuilder.replaceMacros(this.vastTagUri, context, this);
                    FileLogger.logDebug("VastTagURI: {} " + this.vastTagUri);
                    // A failed request is only logged. content is then empty, and the emptiness
                    // check below reports 301.
                    content = HttpUtils.request(this.vastTagUri, "", HttpMethod.GET, context);
                } catch (SdkException exception) {
                    FileLogger.logThrowable(exception);
                    content = "";
                }
            } else {
                // Input not starting with "http" is parsed as XML directly; later hops take the
                // wrapper's tag URI instead.
                content = this.vastTagUri;
            }

            if (StringUtils.isEmpty2(content)) {
                FileLogger.logError("Empty url content");
                this.errorCode = 301;
                break;
            }

            ByteArrayInputStream is = null;

            try {
                is = new ByteArrayInputStream(content.getBytes(Charsets.UTF8));
                Element docElement = this.documentBuilder.parse(is).getDocumentElement();
                Node vastNode = this.getVastNode(docElement);
                if (vastNode == null) {
                    FileLogger.logError("XML is not VAST");
                    this.errorCode = 101;
                    break;
                }

                FileLogger.logDebug("VAST element is present");
                // The major version picks the handler: 2 goes to processAd, 3 to processVast3, 4
                // to handleVast4, and any other value sets 102.
                int version = this.parseVastVersion(vastNode);
                if (version == 0) {
                    FileLogger.logError("version is absent");
                    this.errorCode = 102;
                    break;
                }

                FileLogger.logDebug("vast version ---- {} " + this.vastVersion);
                switch (version) {
                    case 2:
                        // handled is false only for a wrapper or a missing Ad. A wrapper has
                        // already replaced vastTagUri, so the next pass fetches the inner tag; a
                        // missing Ad has also set 303, which ends the loop.
                        handled = this.processAd(attempts, docElement);
                        break;
                    case 3:
                        handled = this.processVast3(attempts, docElement);
                        break;
                    case 4:
                        handled = this.handleVast4(attempts, docElement, context);
                        break;
                    default:
                        FileLogger.logError("incompatible vast version");
                        this.errorCode = 102;
                }

                // When an extension has turned imaTracking on, the loop ends after this document,
                // even if it was a wrapper.
                if (this.imaTracking) {
                    break;
                }
            } catch (SAXException sAXException) {
                FileLogger.logErrorThrowable("Exception: ", sAXException);
                this.errorCode = 100;
            } catch (IOException iOException) {
                FileLogger.logErrorThrowable("Exception: ", iOException);
                this.errorCode = 100;
            } finally {
                // Runs on every path out of the try, including the breaks above, so the stream is
                // closed before the loop exits.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException iOException) {
                        FileLogger.logErrorThrowable("Could not close input stream", iOException);
                    }
                }

            }

            // Stops after an inline ad, on any error code, or once attempts exceeds 5. At most six
            // documents are read, so five wrappers followed by an inline ad is the longest chain
            // that completes.
            if (attempts > 5 || handled || this.errorCode != 0) {
                break;
            }
        }

        if (attempts == 5 && this.errorCode == 0) {
            this.errorCode = 302;
        }
    }

    /**
     * Replaces the entry at index when one exists, else appends: with [a, b], index 1 and node c
     * give [a, c]; with [a], index 5 appends at position 1, not 5.
     */
    public final void setMediaFile(Node node, int index) {
        if (node != null) {
            if (this.mediaFiles.size() > index) {
                this.mediaFiles.set(index, new MediaFile(node));
            } else {
                this.mediaFiles.add(new MediaFile(node));
            }

        }
    }

    /**
     * Handles a VAST 2 document. An inline ad returns true to end the chain, a wrapper returns
     * false so parse fetches its tag, and a missing Ad sets 303. Unlike processVast3 it reads no
     * skipoffset, CustomClick or Icons.
     */
    public final boolean processAd(int attempts, Node parsedXML) {
        Node adNode = this.getAdNode(parsedXML);
        if (adNode != null) {
            FileLogger.logDebug("Ad element is present");
            if (attempts == 1) {
                this.parseAdId(adNode);
                FileLogger.logDebug("AD ID updated to: {} " + this.adId);
            }

            Node wrapperNode = this.getWrapperNode(adNode);
            Node inLineNode;
            if (wrapperNode == null) {
                FileLogger.logDebug("This is not a wrapper.");
                // A missing InLine sets 300 below; true is still returned, and the loop also stops
                // on the non-zero code.
                inLineNode = this.getInlineNode(adNode);
                Node linearNode;
                if (inLineNode != null) {
                    FileLogger.logDebug("This is inline VAST");
                    this.parseImpressions(inLineNode);
                    this.parseErrors(inLineNode);
                    this.parseAdTitle(inLineNode);
                    linearNode = this.getLinearNode(inLineNode);
                    // The Linear is only non-null when it has usable media, so a creative without
                    // any yields 405 and no tracking events are read.
                    if (linearNode != null) {
                        // The duration comes first, as percentage progress offsets need it.
                        this.parseDurationNode(linearNode);
                        this.parseTrackingEvents(linearNode);
                        this.parseExtensions(inLineNode);
                        this.parseMediaFiles(linearNode);
                        this.parseAdParameters(linearNode);
                        if (this.vpaid) {
                            FileLogger.logDebug("JS Vpaid present");
                        } else {
                            this.parseClickThrough(linearNode);
                        }
                    } else {
                        FileLogger.logError("No compatible linear node");
                        this.errorCode = 405;
                    }

                    // Companions are read even when no usable Linear was found.
                    this.parseCompanions(inLineNode);
                } else {
                    FileLogger.logError("Inline Node Absent");
                    this.errorCode = 300;
                }

                return true;
            } else {
                FileLogger.logDebug("This is a wrapper");
                // The wrapper's VASTAdTagURI becomes the next hop; the wrapper's trackers and
                // extensions are recorded before the inline ad's.
                this.vastTagUri = this.getWrapperTagUri(wrapperNode);
                FileLogger.logDebug("VastTagURI: {} " + this.vastTagUri);
                this.parseImpressions(wrapperNode);
                this.parseErrors(wrapperNode);
                // Wrappers carry no media, so the first Linear is taken without the media checks
                // of getLinearNode.
                Node linearNode = this.getLinearNodeFirst(wrapperNode);
                if (linearNode != null) {
                    this.parseTrackingEvents(linearNode);
                }

                this.parseCompanions(wrapperNode);
                this.parseExtensions(wrapperNode);
                return false;
            }
        } else {
            FileLogger.logError("Ad element is absent");
            this.errorCode = 303;
            return false;
        }
    }

    /**
     * Sets 102 and returns true, so a version 4 document ends parsing with that code and no ad
     * data.
     */
    public boolean handleVast4(int attempts, Node parsedXML, Context context) {
        this.errorCode = 102;
        return true;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the trimmed text of the first match, or null when nothing matches, the text fails
     * StringUtils.isNotEmpty, or evaluation throws, so callers treat null as nothing usable.
     */
    public String selectString(String expression, Node source) {
        try {
            NodeList nodes = (NodeList) this.xPath.evaluate(expression, source, XPathConstants.NODESET);
            if (nodes == null || nodes.getLength() <= 0) {
                return null;
            } else {
                FileLogger.logDebug("First element value: {} " + nodes.item(0).getTextContent());
                if (StringUtils.isNotEmpty(nodes.item(0).getTextContent())) {
                    return nodes.item(0).getTextContent().trim();
                }

                return null;
            }
        } catch (Exception exception) {
            FileLogger.logErrorThrowable("Exception: ", exception);
            return null;
        }
    }

    /**
     * For a percentage skip offset, the duration must be parsed first, as processVast3 does.
     */
    public final void setSkipOffset(String offset) {
        this.skipOffset = this.parseOffsetMillis(offset);
    }

    /**
     * Reads Icons into AdResponse entries in iconResources. An icon needs attributes, non-blank
     * StaticResource or HTMLResource text and a non-empty program attribute, or it is skipped. Any
     * Throwable is logged below and ends the loop, keeping the icons already added.
     */
    public final void parseIcons(Node linearNode) {
        try {
            NodeList iconNode = (NodeList) this.xPath.evaluate("Icons/Icon", linearNode, XPathConstants.NODESET);
            if (iconNode == null || iconNode.getLength() == 0) {
                return;
            }

            NodeList viewableNodeList;
            for (int i = 0; i < iconNode.getLength(); ++i) {
                Node displayNode = iconNode.item(i);
                if (displayNode != null && displayNode.getAttributes() != null) {
                    Node staticResourceNode = this.selectNode("StaticResource", displayNode);
                    String iconHtml = "";
                    String creativeType = "";
                    if (staticResourceNode != null) {
                        if (staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                            creativeType = staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                        } else {
                            // A StaticResource without creativeType is labelled "image/jpg".
                            creativeType = "image/jpg";
                        }

                        iconHtml = staticResourceNode.getTextContent();
                    }

                    // HTMLResource is tried only when the static text is blank, and its
                    // creativeType defaults to "text/html".
                    if (StringUtils.isBlank(iconHtml)) {
                        Node htmlResourceNode = this.selectNode("HTMLResource", displayNode);
                        if (htmlResourceNode != null) {
                            if (htmlResourceNode.getAttributes() != null && htmlResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                                creativeType = htmlResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                            } else {
                                creativeType = "text/html";
                            }

                            iconHtml = htmlResourceNode.getTextContent();
                        }
                    }

                    if (!StringUtils.isBlank(iconHtml)) {
                        iconHtml = iconHtml.trim();
                        // Field mapping: creativeType goes to setCreativeHtml and the trimmed
                        // resource text to setRequestId. Further down, program goes to setCtaText,
                        // and the width, height, xPosition and yPosition attributes, trimmed, go
                        // to setClickUrl, setImpressionUrl, setVideoUrl and setTrackingUrl.
                        AdResponse adResponse = new AdResponse();
                        adResponse.setCreativeHtml(creativeType);
                        adResponse.setRequestId(iconHtml);
                        if (displayNode.getAttributes().getNamedItem("program") != null && StringUtils.isNotEmpty(displayNode.getAttributes().getNamedItem("program").getTextContent())) {
                            adResponse.setCtaText(displayNode.getAttributes().getNamedItem("program").getTextContent().trim());
                            Node xPositionNode;
                            if (displayNode.getAttributes().getNamedItem("width") != null && StringUtils.isNotEmpty(displayNode.getAttributes().getNamedItem("width").getTextContent())) {
                                xPositionNode = displayNode.getAttributes().getNamedItem("width");
                                adResponse.setClickUrl(xPositionNode.getTextContent().trim());
                            }

                            if (displayNode.getAttributes().getNamedItem("height") != null && StringUtils.isNotEmpty(displayNode.getAttributes().getNamedItem("height").getTextContent())) {
                                xPositionNode = displayNode.getAttributes().getNamedItem("height");
                                adResponse.setImpressionUrl(xPositionNode.getTextContent().trim());
                            }

                            String offsetText;
                            if (displayNode.getAttributes().getNamedItem("xPosition") != null && StringUtils.isNotEmpty(displayNode.getAttributes().getNamedItem("xPosition").getTextContent())) {
                                xPositionNode = displayNode.getAttributes().getNamedItem("xPosition");
                                adResponse.setVideoUrl(xPositionNode.getTextContent().trim());
                            }

                            if (displayNode.getAttributes().getNamedItem("yPosition") != null && StringUtils.isNotEmpty(displayNode.getAttributes().getNamedItem("yPosition").getTextContent())) {
                                xPositionNode = displayNode.getAttributes().getNamedItem("yPosition");
                                adResponse.setTrackingUrl(xPositionNode.getTextContent().trim());
                            }

                            // duration and offset go through parseOffsetMillis, so "00:00:05"
                            // becomes 5000.0 ms, and a percentage needs the ad duration already
                            // parsed.
                            if (displayNode.getAttributes().getNamedItem("duration") != null) {
                                offsetText = displayNode.getAttributes().getNamedItem("duration").getTextContent();
                                if (StringUtils.isNotEmpty(offsetText)) {
                                    adResponse.setBidPrice(this.parseOffsetMillis(offsetText.trim()));
                                }
                            }

                            if (displayNode.getAttributes().getNamedItem("offset") != null) {
                                offsetText = displayNode.getAttributes().getNamedItem("offset").getTextContent();
                                if (StringUtils.isNotEmpty(offsetText)) {
                                    adResponse.setAveragePrice(this.parseOffsetMillis(offsetText.trim()));
                                }
                            }

                            adResponse.setAdUnitId(this.adId);
                            Node iconClickNode = this.selectNode("IconClicks", displayNode);
                            String iconClickThrough;
                            // IconClickTracking is read only when IconClickThrough has non-blank
                            // text. Its texts are trimmed and added to the list returned by
                            // getAds, with blank ones skipped.
                            if (iconClickNode != null) {
                                iconClickThrough = this.selectString("IconClickThrough", iconClickNode);
                                if (StringUtils.isNotBlank(iconClickThrough)) {
                                    adResponse.setMediationId(iconClickThrough.trim());
                                    NodeList iconClickTrackingUrls = (NodeList) this.xPath.evaluate("IconClickTracking", iconClickNode, XPathConstants.NODESET);
                                    if (iconClickTrackingUrls != null && iconClickTrackingUrls.getLength() > 0) {
                                        List<TrackingUrl> iconClickTrackings = adResponse.getAds();

                                        for (int j = 0; j < iconClickTrackingUrls.getLength(); ++j) {
                                            if (iconClickTrackingUrls.item(j) != null) {
                                                iconClickThrough = iconClickTrackingUrls.item(j).getTextContent();
                                                if (StringUtils.isNotBlank(iconClickThrough))
                                                    iconClickTrackings.add(new TrackingUrl(iconClickThrough.trim()));
                                            }
                                        }
                                    }
                                }
                            }

                            // IconViewTracking texts go to the list returned by getBackupAds the
                            // same way, whether or not there is a click-through.
                            viewableNodeList = (NodeList) this.xPath.evaluate("IconViewTracking", displayNode, XPathConstants.NODESET);
                            if (viewableNodeList != null && viewableNodeList.getLength() > 0) {
                                List<TrackingUrl> iconViewTrackings = adResponse.getBackupAds();

                                for (int j = 0; j < viewableNodeList.getLength(); ++j) {
                                    if (viewableNodeList.item(j) != null) {
                                        iconClickThrough = viewableNodeList.item(j).getTextContent();
                                        if (StringUtils.isNotBlank(iconClickThrough)) {
                                            iconViewTrackings.add(new TrackingUrl(iconClickThrough.trim()));
                                        }
                                    }
                                }
                            }

                            // An icon replaces earlier icons of the same program.
                            List<AdResponse> iconResourcesToRemove = new ArrayList();
                            // Matches are collected first and removed after the loop, since
                            // removing while iterating would make the iterator throw
                            // ConcurrentModificationException. Matching ignores letter case.
                            Iterator iterator = this.iconResources.iterator();

                            while (iterator.hasNext()) {
                                AdResponse iconResource = (AdResponse) iterator.next();
                                if (StringUtils.isNotEmpty(adResponse.getCtaText()) && adResponse.getCtaText().equalsIgnoreCase(iconResource.getCtaText())) {
                                    iconResourcesToRemove.add(iconResource);
                                }
                            }

                            this.iconResources.add(adResponse);
                            this.iconResources.removeAll(iconResourcesToRemove);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception: ", throwable);
        }

    }

    /**
     * Handles a VAST 3 document with the same return contract as processAd. It also reads
     * skipoffset, CustomClick and Icons on the inline path, and Icons from the wrapper's first
     * Linear.
     */
    public final boolean processVast3(int attempts, Node parsedXML) {
        Node adNode = this.getAdNode(parsedXML);
        FileLogger.logDebug("AdNode: {} " + (adNode == null ? null : adNode.getTextContent()));
        Node linearNode;
        if (adNode != null) {
            FileLogger.logDebug("Ad element is present");
            if (attempts == 1) {
                this.parseAdId(adNode);
                FileLogger.logDebug("AD ID updated to: {} " + this.adId);
            }

            Node wrapperNode = this.getWrapperNode(adNode);
            if (wrapperNode == null) {
                FileLogger.logDebug("This is inline VAST");
                Node inLineNode = this.getInlineNode(adNode);
                FileLogger.logDebug("Inline node: {} " + (inLineNode == null ? null : inLineNode.getTextContent()));
                if (inLineNode != null) {
                    FileLogger.logDebug("This is inline VAST");
                    this.parseImpressions(inLineNode);
                    this.parseErrors(inLineNode);
                    this.parseAdTitle(inLineNode);
                    linearNode = this.getLinearNode(inLineNode);
                    FileLogger.logDebug("Supported linear node: {} " + (linearNode == null ? null : linearNode.getTextContent()));
                    if (linearNode != null) {
                        // The duration comes first, as percentage skip and progress offsets need it.
                        this.parseDurationNode(linearNode);
                        this.parseTrackingEvents(linearNode);
                        // Runs after the duration so a percentage skipoffset resolves;
                        // parseExtensions next can still replace the value with its SkipOffset
                        // element.
                        this.parseSkipOffsetAttribute(linearNode);
                        this.parseExtensions(inLineNode);
                        this.parseMediaFiles(linearNode);
                        this.parseAdParameters(linearNode);
                        this.parseCustomClicks(linearNode);
                        if (this.vpaid) {
                            FileLogger.logError("JS Vpaid present");
                        } else {
                            // Icons and the click-through are read only for non-VPAID ads.
                            this.parseIcons(linearNode);
                            this.parseClickThrough(linearNode);
                        }
                    } else {
                        FileLogger.logError("No compatible linear node");
                        this.errorCode = 405;
                    }

                    this.parseCompanions(inLineNode);
                } else {
                    FileLogger.logError("Inline Node Absent");
                    this.errorCode = 300;
                }

                return true;
            } else {
                FileLogger.logDebug("This is a wrapper");
                this.vastTagUri = this.getWrapperTagUri(wrapperNode);
                FileLogger.logDebug("VastTagURI: {} " + this.vastTagUri);
                this.parseImpressions(wrapperNode);
                this.parseErrors(wrapperNode);
                // As in processAd, a wrapper's first Linear is used whether or not it has media.
                linearNode = this.getLinearNodeFirst(wrapperNode);
                if (linearNode != null) {
                    this.parseTrackingEvents(linearNode);
                    this.parseIcons(linearNode);
                }

                this.parseCompanions(wrapperNode);
                this.parseExtensions(wrapperNode);
                return false;
            }
        } else {
            FileLogger.logError("Ad element is absent");
            this.errorCode = 303;
            return false;
        }
    }

    public List<MediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    public Node getInlineNode(Node node) {
        return this.selectNode("InLine", node);
    }

    /**
     * Unlike selectNode it returns the whole node set, possibly empty; it is null only when the
     * expression fails to evaluate.
     */
    public NodeList selectNodeList(String expression, Node source) {
        NodeList nodes = null;

        try {
            nodes = (NodeList) this.xPath.evaluate(expression, source, XPathConstants.NODESET);
        } catch (XPathExpressionException expressionException) {
            FileLogger.logErrorThrowable("Exception: ", expressionException);
        }

        return nodes;
    }

    /**
     * Picks the first "video/mp4" file; if there is none, the last "video/x-mp4"; if neither
     * exists, the first file of any type. Example: [x-mp4 A, x-mp4 B] gives B, and [JavaScript A]
     * gives A. On an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public MediaFile getPreferredMediaFile() {
        MediaFile selected = null;
        MediaFile last = null;
        Iterator iterator = this.mediaFiles.iterator();

        while (iterator.hasNext()) {
            MediaFile mediaFile = (MediaFile) iterator.next();
            if ("video/mp4".equalsIgnoreCase(mediaFile.getType())) {
                selected = mediaFile;
                break;
            }

            if ("video/x-mp4".equalsIgnoreCase(mediaFile.getType())) {
                last = mediaFile;
            }
        }

        if (selected != null) {
            last = selected;
        } else if (last == null) {
            last = this.mediaFiles.get(0);
        }

        return last;
    }

    /**
     * Checks each Linear in order. An mp4 or x-mp4 MediaFile with non-empty text makes that Linear
     * the result; otherwise a JavaScript VPAID file does and sets vpaid. An earlier VPAID-only
     * Linear therefore wins over a later mp4 one.
     */
    public final Node getLinearNode(Node node) {
        try {
            NodeList nodes = (NodeList) this.xPath.evaluate("Creatives/Creative/Linear", node, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); ++i) {
                Node linearNode = nodes.item(i);
                String mediaUrlNode = this.selectString("MediaFiles/MediaFile[@type=\"video/mp4\"]", linearNode);
                if (mediaUrlNode == null) {
                    mediaUrlNode = this.selectString("MediaFiles/MediaFile[@type=\"video/x-mp4\"]", linearNode);
                }

                if (mediaUrlNode != null) {
                    FileLogger.logDebug("Valid linear node: {} " + mediaUrlNode);
                    return linearNode;
                }

                mediaUrlNode = this.selectString("MediaFiles/MediaFile[@type=\"application/javascript\" and @apiFramework=\"VPAID\" ]", linearNode);
                if (mediaUrlNode != null) {
                    FileLogger.logDebug("Valid JS vpaid linearNode : {} " + mediaUrlNode);
                    this.vpaid = true;
                    return linearNode;
                }

                // A Flash VPAID file is only logged, and the search moves on to the next Linear.
                mediaUrlNode = this.selectString("MediaFiles/MediaFile[@type=\"application/x-shockwave-flash\" and @apiFramework=\"VPAID\" ]", linearNode);
                if (mediaUrlNode != null) {
                    FileLogger.logDebug("Vpaid type application/javascript : {} " + mediaUrlNode);
                }
            }
        } catch (XPathExpressionException expressionException) {
            FileLogger.logErrorThrowable("Exception: ", expressionException);
        }

        // Null when no Linear qualifies; the callers then set 405.
        return null;
    }

    /**
     * Builds the VPAID HTML page from AdAssetDownloader.vpaidHtmlData, returning "" when
     * vastTagUri or the template fails CommonUtils.isValidString.
     */
    public String getVpaidTagUrl() {
        if (!CommonUtils.isValidString(this.vastTagUri)) {
            return "";
        } else {
            String vastTag = this.vastTagUri;
            String vpaidHtmlTemplate = AdAssetDownloader.vpaidHtmlData;
            if (!CommonUtils.isValidString(vpaidHtmlTemplate)) {
                return "";
            } else {
                // A URL tag is rebuilt into inline XML by VastBuilder from this parser's fields;
                // if that throws, the URL itself is used.
                if (vastTag.startsWith("http")) {
                    try {
                        VastBuilder vastBuilder = new VastBuilder();
                        vastBuilder.build(this);
                        vastTag = vastBuilder.toXmlString();
                    } catch (Throwable throwable) {
                        FileLogger.logErrorThrowable("VPAID Wrapper to inline failed,use wrapper now ", throwable);
                    }
                }

                // Tested after the rebuild, so a successful conversion makes the tag count as XML,
                // not as a URL.
                boolean isUrl = vastTag.startsWith("http");
                if (vastTag.contains("[TELLALIN_SESSION_ID]")) {
                    UUID sessionId = SessionManager.getActiveSessionId();
                    // replaceAll takes a regular expression, hence the escaped brackets; every
                    // occurrence becomes the active session UUID, or empty text when there is
                    // none.
                    vastTag = vastTag.replaceAll("\\[TELLALIN_SESSION_ID\\]", sessionId == null ? "" : sessionId.toString());
                }

                // Fills four placeholders in order: "true" or "false" for whether the tag is a
                // URL, the tag itself with newlines removed when it is XML, analyticsData or "{}",
                // and analyticsKey or "". The page is also kept in vpaidTagUrl.
                this.vpaidTagUrl = StringUtils.replaceEach(vpaidHtmlTemplate, new String[]{"{{IS_TAG_A_URL}}", "{{VAST_TAG}}", "{{MOAT_DATA}}", "{{MOAT_PARTNER_CODE}}"}, new String[]{isUrl ? "true" : "false", !isUrl ? vastTag.replaceAll("\n", "") : vastTag, CommonUtils.isValidString(this.analyticsData) ? this.analyticsData : "{}", CommonUtils.isValidString(this.analyticsKey) ? this.analyticsKey : ""});
                return this.vpaidTagUrl;
            }
        }
    }

    /**
     * A null result makes parse set 101.
     */
    public Node getVastNode(Node parsedXML) {
        return this.selectNode("/VAST", parsedXML);
    }

    /**
     * Null when the wrapper has no non-empty VASTAdTagURI.
     */
    public String getWrapperTagUri(Node wrapperNode) {
        return this.selectString("VASTAdTagURI", wrapperNode);
    }

    /**
     * True only when at least one replay URL was collected from an extension.
     */
    public boolean hasVideoEventReplay() {
        return this.trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getLabel()) != null && this.trackers.get(VideoEvent.VIDEO_EVENT_REPLAY.getLabel()).size() > 0;
    }

    // Returns the major version digit, or 0 when the version attribute is missing or not numeric.
    public int parseVastVersion(Node node) {
        // Overwrites vastVersion with the trimmed version attribute on every document, null when
        // it is absent. Only the first character is used, so "3.0" gives 3, provided
        // NumberParser.isNumeric accepts the text; any Throwable gives 0.
        this.vastVersion = this.selectString("@version", node);

        try {
            boolean numeric = NumberParser.isNumeric(this.vastVersion);
            return numeric ? Integer.parseInt(String.valueOf(this.vastVersion.charAt(0))) : 0;
        } catch (Throwable throwable) {
            FileLogger.logThrowable(throwable);
            return 0;
        }
    }

    /**
     * The position predicate picks the first Linear in document order, with no media check.
     */
    public Node getLinearNodeFirst(Node node) {
        return this.selectNode("Creatives/Creative/Linear[1]", node);
    }

    /**
     * One card from a Cards/Card element in the extension block; the constructor reads it through
     * the parser's selectors, so the parser's xPath must already exist.
     */
    public static class Card implements Serializable {
        public String id;
        public Duration duration;
        public Duration offset;
        public String url;
        public String creativeType;
        public List<TrackingUrl> clickTrackings;
        public String clickThroughUrl;
        public List<TrackingUrl> viewTrackings;
        public String customData;
        public HashMap<String, List<TrackingUrl>> trackers;

        public Card(Node node, VastParser2 vastParser) {
            this.url = "";
            this.creativeType = "";
            this.clickTrackings = new ArrayList<>();
            this.clickThroughUrl = "";
            this.viewTrackings = new ArrayList<>();
            this.customData = "";
            this.trackers = new HashMap<>();
            // The id, duration and offset attributes are required, and a missing one throws
            // NullPointerException. duration and offset use parseDuration, so "00:00:05" gives 5
            // seconds.
            NamedNodeMap attrs = node.getAttributes();
            this.id = attrs.getNamedItem("id").getNodeValue();
            this.duration = VastParser2.parseDuration(attrs.getNamedItem("duration").getNodeValue());
            this.offset = VastParser2.parseDuration(attrs.getNamedItem("offset").getNodeValue());
            Node resource = vastParser.selectNode("StaticResource", node);
            if (resource != null) {
                this.url = resource.getTextContent();
                // Any StaticResource with a creativeType attribute is labelled "image" whatever
                // that attribute's value; without the attribute creativeType stays "".
                if (resource.getAttributes().getNamedItem("creativeType") != null) {
                    this.creativeType = "image";
                }
            } else {
                // HTMLResource is used only when there is no StaticResource.
                resource = vastParser.selectNode("HTMLResource", node);
                if (resource != null) {
                    this.url = resource.getTextContent();
                    this.creativeType = "html";
                }
            }

            Node clickNode = vastParser.selectNode("CardClicks", node);
            if (clickNode != null) {
                resource = vastParser.selectNode("CardClickThrough", clickNode);
                if (resource != null) {
                    this.clickThroughUrl = resource.getTextContent();
                }

                NodeList clickTrackingsNodes = vastParser.selectNodeList("CardClickTracking", clickNode);
                if (clickTrackingsNodes != null) {
                    for (int i = 0; i < clickTrackingsNodes.getLength(); ++i) {
                        // Click and view tracking texts are kept as they are, untrimmed and with
                        // empty ones included.
                        this.clickTrackings.add(new TrackingUrl(clickTrackingsNodes.item(i).getTextContent()));
                    }
                }
            }

            NodeList viewTrackingsNodes = vastParser.selectNodeList("CardViewTracking", node);
            if (viewTrackingsNodes != null) {
                for (int i = 0; i < viewTrackingsNodes.getLength(); ++i) {
                    this.viewTrackings.add(new TrackingUrl(viewTrackingsNodes.item(i).getTextContent()));
                }
            }

            resource = vastParser.selectNode("CustomData", node);
            if (resource != null) {
                this.customData = resource.getTextContent();
            }

            NodeList trackingNodes = vastParser.selectNodeList("TrackingEvents/Tracking", node);
            if (trackingNodes != null) {
                for (int i = 0; i < trackingNodes.getLength(); ++i) {
                    String url = trackingNodes.item(i).getTextContent();
                    NamedNodeMap map = trackingNodes.item(i).getAttributes();
                    // A Tracking without an event attribute is stored under the empty key.
                    String key = map.getNamedItem("event") != null ? map.getNamedItem("event").getTextContent() : "";
                    List<TrackingUrl> urls = this.trackers.get(key);
                    if (urls == null) {
                        // singletonList is wrapped in an ArrayList so later add calls for the same
                        // event work.
                        this.trackers.put(key, new ArrayList(Collections.singletonList(new TrackingUrl(url))));
                    } else {
                        urls.add(new TrackingUrl(url));
                    }
                }
            }

        }

        public String getClickThroughUrl() {
            return this.clickThroughUrl;
        }

        public List<TrackingUrl> getClickTrackings() {
            return this.clickTrackings;
        }

        public String getCreativeType() {
            return this.creativeType;
        }

        public String getCustomData() {
            return this.customData;
        }

        public Duration getDuration() {
            return this.duration;
        }

        public String getId() {
            return this.id;
        }

        public HashMap<String, List<TrackingUrl>> getTrackers() {
            return this.trackers;
        }

        public String getUrl() {
            return this.url;
        }

        public List<TrackingUrl> getViewTrackings() {
            return this.viewTrackings;
        }

        @Override
        public String toString() {
            return "Card{id='" + this.id + '\'' + ", duration=" + this.duration + ", offset=" + this.offset + ", url='" + this.url + '\'' + ", creativeType='" + this.creativeType + '\'' + ", clickTracking=" + this.clickTrackings + ", clickThrough='" + this.clickThroughUrl + '\'' + ", viewTracking=" + this.viewTrackings + ", customData='" + this.customData + '\'' + ", trackers=" + this.trackers + '}';
        }
    }

    /**
     * One MediaFile element copied as strings. The URL is the node text as it stands, untrimmed,
     * apart from the whitespace stripping parseMediaFiles applies to VPAID and x-mp4 nodes.
     */
    public static class MediaFile implements Serializable {
        public String url;
        public String apiFramework;
        public String delivery;
        public String type;
        public String bitrate;
        public String width;
        public String height;
        public Boolean scalable;
        public Boolean maintainAspectRatio;

        public MediaFile(Node node) {
            this.url = "";
            this.apiFramework = "";
            this.delivery = "";
            this.type = "";
            this.bitrate = "";
            this.width = "";
            this.height = "";
            this.url = node.getTextContent();
            NamedNodeMap attrs = node.getAttributes();
            if (attrs.getNamedItem("delivery") != null) {
                this.delivery = attrs.getNamedItem("delivery").getTextContent();
            }

            // type is required, and a missing type attribute throws NullPointerException; the
            // XPath filters in parseMediaFiles only ever select elements that have one.
            this.type = attrs.getNamedItem("type").getTextContent();
            if (attrs.getNamedItem("bitrate") != null) {
                this.bitrate = attrs.getNamedItem("bitrate").getTextContent();
            }

            if (attrs.getNamedItem("apiFramework") != null) {
                this.apiFramework = attrs.getNamedItem("apiFramework").getTextContent();
            }

            if (attrs.getNamedItem("width") != null) {
                this.width = attrs.getNamedItem("width").getTextContent();
            }

            if (attrs.getNamedItem("height") != null) {
                this.height = attrs.getNamedItem("height").getTextContent();
            }

            if (attrs.getNamedItem("scalable") != null) {
                // scalable and maintainAspectRatio stay null when absent; Boolean.parseBoolean
                // gives true only for "true" in any letter case.
                this.scalable = Boolean.parseBoolean(attrs.getNamedItem("scalable").getTextContent());
            }

            if (attrs.getNamedItem("maintainAspectRatio") != null) {
                this.maintainAspectRatio = Boolean.parseBoolean(attrs.getNamedItem("maintainAspectRatio").getTextContent());
            }

        }

        public String getApiFramework() {
            return this.apiFramework;
        }

        public String getBitrate() {
            return this.bitrate;
        }

        public String getDelivery() {
            return this.delivery;
        }

        public String getHeight() {
            return this.height;
        }

        public Boolean getMaintainAspectRatio() {
            return this.maintainAspectRatio;
        }

        public String getUrl() {
            return this.url;
        }

        public Boolean getScalable() {
            return this.scalable;
        }

        public String getType() {
            return this.type;
        }

        public String getWidth() {
            return this.width;
        }
    }

    /**
     * One Companion element: width and height from its attributes, a static or HTML resource,
     * tracking URLs by event, and click URLs.
     */
    public static class CompanionAd implements Serializable, Comparable<CompanionAd> {
        public Map<String, List<TrackingUrl>> trackers = new HashMap();
        public List<TrackingUrl> clickTrackings = new ArrayList();
        public int width;
        public int height;
        public String staticResource;
        public String creativeType;
        public String htmlResource;
        public String clickThroughUrl;

        public CompanionAd(Node node, VastParser2 vastParser) {
            NamedNodeMap attributes = node.getAttributes();
            // Walks the shared attribute list. Width and height go through NumberParser with 0 as
            // fallback, so a missing or non-numeric value leaves 0.
            Iterator iterator = VastParser2.getRequiredAttributes().iterator();

            while (iterator.hasNext()) {
                String requiredAttribute = (String) iterator.next();
                Node attribute = attributes.getNamedItem(requiredAttribute);
                FileLogger.logDebug("Attribute Value: {} " + (attribute == null ? null : attribute.getTextContent()));
                if (attribute != null) {
                    Attr attr = (Attr) attribute;
                    if ("id".equalsIgnoreCase(attr.getName())) {
                        String companionId = attribute.getNodeValue();
                    } else if ("width".equalsIgnoreCase(attr.getName())) {
                        this.width = NumberParser.getInteger(attribute.getTextContent(), 0);
                    } else if ("height".equalsIgnoreCase(attr.getName())) {
                        this.height = NumberParser.getInteger(attribute.getTextContent(), 0);
                    } else if ("expandedWidth".equalsIgnoreCase(attr.getName()) || "expandedHeight".equalsIgnoreCase(attr.getName())) {
                        int expandedDimension = NumberParser.getInteger(attribute.getTextContent(), 0);
                    }
                }
            }

            try {
                // XPathConstants.NODE returns the first match or null.
                Node staticResourceNode = (Node) vastParser.xPath.evaluate("StaticResource", node, XPathConstants.NODE);
                if (staticResourceNode != null) {
                    this.staticResource = staticResourceNode.getTextContent();
                    if (staticResourceNode.getAttributes() != null && staticResourceNode.getAttributes().getNamedItem("creativeType") != null) {
                        this.creativeType = staticResourceNode.getAttributes().getNamedItem("creativeType").getTextContent();
                    }
                } else {
                    // HTMLResource, then the "HtmlResource" spelling, are tried only when there is
                    // no StaticResource; creativeType is only ever set from a StaticResource.
                    Node htmlResourceNode = (Node) vastParser.xPath.evaluate("HTMLResource", node, XPathConstants.NODE);
                    if (htmlResourceNode == null) {
                        htmlResourceNode = (Node) vastParser.xPath.evaluate("HtmlResource", node, XPathConstants.NODE);
                        if (htmlResourceNode != null) {
                            this.htmlResource = htmlResourceNode.getTextContent();
                        }
                    } else {
                        this.htmlResource = htmlResourceNode.getTextContent();
                    }
                }
            } catch (XPathExpressionException exception) {
                FileLogger.logThrowable(exception);
            }

            String altText = vastParser.selectString("AltText", node);

            try {
                NodeList trackingNodes = (NodeList) vastParser.xPath.evaluate("TrackingEvents/Tracking", node, XPathConstants.NODESET);

                for (int i = 0; i < trackingNodes.getLength(); ++i) {
                    Node trackingNode = trackingNodes.item(i);
                    // Each Tracking needs an event attribute, or a NullPointerException escapes to
                    // parseCompanions, which logs it.
                    String event = trackingNode.getAttributes().getNamedItem("event").getTextContent();
                    if (this.trackers.get(event) == null) {
                        this.trackers.put(event, new ArrayList());
                    }

                    (this.trackers.get(event)).add(new TrackingUrl(trackingNode.getTextContent()));
                }
            } catch (XPathExpressionException exception) {
                FileLogger.logThrowable(exception);
            }

            // selectString keeps only the first, trimmed CompanionClickThrough; the same holds for
            // CompanionClickTracking below.
            String clickThrough = vastParser.selectString("CompanionClickThrough", node);
            if (clickThrough != null) {
                this.clickThroughUrl = clickThrough;
            }

            String clickTracking = vastParser.selectString("CompanionClickTracking", node);
            if (clickTracking != null) {
                this.clickTrackings.add(new TrackingUrl(clickTracking));
            }

        }

        // Orders companions by the integer ratio of their longer to their shorter side.
        @Override
        public int compareTo(CompanionAd companionAd) {
            if (this.getHeight() != 0 && this.getWidth() != 0 && companionAd.getHeight() != 0 && companionAd.getWidth() != 0) {
                // Integer division: 300x250 gives 300/250 = 1 and 728x90 gives 8, so comparing
                // 300x250 with 728x90 returns -7. A zero side on either companion makes the two
                // compare as equal.
                int aspectRatio = this.getWidth() > this.getHeight() ? this.getWidth() / this.getHeight() : this.getHeight() / this.getWidth();
                int compareTo = companionAd.getWidth() > companionAd.getHeight() ? companionAd.getWidth() / companionAd.getHeight() : companionAd.getHeight() / companionAd.getWidth();
                return aspectRatio - compareTo;
            } else {
                return 0;
            }
        }

        public String getClickThroughUrl() {
            return this.clickThroughUrl;
        }

        public List<TrackingUrl> getClickTrackings() {
            return this.clickTrackings;
        }

        public String getCreativeType() {
            return this.creativeType;
        }

        public int getHeight() {
            return this.height;
        }

        public String getHtmlResource() {
            return this.htmlResource;
        }

        public String getStaticResource() {
            return this.staticResource;
        }

        public Map<String, List<TrackingUrl>> getTrackers() {
            return this.trackers;
        }

        public int getWidth() {
            return this.width;
        }
    }
}
