/*
 * Builds a VAST XML document from a parsed ad held by VastParser2 and serializes it to a string. A
 * static block sets up one DocumentBuilder and one Transformer shared by every instance, while
 * each instance owns the Document created in its constructor. build is the entry point: it creates
 * the VAST root and Ad element, calls buildInline to lay out the InLine skeleton, then fills it
 * through the append methods, which all read the tracking map and element handles stored in fields
 * and so only work after build has set them. Versions starting with "4" get extra viewability,
 * verification and custom click elements, and toXmlString writes the result out.
 */
package app.vast;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import app.log.FileLogger;

public class VastBuilder implements Serializable{

    /**
     * Shared by all instances and configured in the static block before documentBuilder is created
     * from it.
     */
    public static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    /**
     * Stays null if creation fails, and the constructor then throws NullPointerException.
     */
    public static DocumentBuilder documentBuilder = null;
    public static TransformerFactory tf = TransformerFactory.newInstance();
    /**
     * Stays null if creation fails, and toXmlString then throws NullPointerException.
     */
    public static Transformer transformer = null;


    /**
     * Element handles filled by build and buildInline so later steps can append children without
     * searching the tree; all are null before build runs.
     */
    public Document document;
    public Element adElement;
    public Element inLine;
    public Element creatives;
    public Element linear;
    public Element videoClicks;
    public Element trackingEvents;
    public Element mediaFiles;

    /**
     * The same map instance as ad.trackers, keyed by event name; some lookups match keys exactly
     * and the loops match them ignoring case.
     */
    public Map<String, List<TrackingUrl>> trackingsByEvent;

    static {

        try {
            // extension markup comes from the ad response; keep it from pulling in external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // All four settings share one try, so if one throws, those after it are not applied
            // and the factory keeps its defaults for them.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            FileLogger.logThrowable(ex);
        }

        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            FileLogger.logErrorThrowable("Could not get a document builder for adverto vast ad ", ex);
        }

        try {
            transformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            FileLogger.logErrorThrowable("Could not get transformer for adverto vast ad ", e);
        }

    }

    public VastBuilder() {

        // Each builder gets a fresh empty Document from the shared parser.
        document = documentBuilder.newDocument();
    }

    public final CDATASection createCdataSection(final String data) {
        return document.createCDATASection(data);
    }

    /**
     * Lays out InLine with a fixed AdSystem text, then Creative and Linear holding VideoClicks,
     * TrackingEvents and MediaFiles in that order; Creatives is left detached so build can attach
     * it after the title, impressions and errors. Needs adElement, which build sets first.
     */
    public final void buildInline() {
        inLine = document.createElement("InLine");

        final Element adSystem = document.createElement("AdSystem");
        adSystem.setTextContent("Adverto");
        inLine.appendChild(adSystem);

        creatives = document.createElement("Creatives");
        final Element creative = document.createElement("Creative");
        creatives.appendChild(creative);
        linear = document.createElement("Linear");
        creative.appendChild(linear);

        videoClicks = document.createElement("VideoClicks");
        trackingEvents = document.createElement("TrackingEvents");

        linear.appendChild(videoClicks);
        linear.appendChild(trackingEvents);

        mediaFiles = document.createElement("MediaFiles");
        linear.appendChild(mediaFiles);

        adElement.appendChild(inLine);
    }


    /**
     * Call once per builder: a Document accepts only one root element, so a second call fails when
     * appending another VAST element.
     */
    public void build(VastParser2 ad) {
        final Element element = document.createElement("VAST");
        element.setAttribute("version", ad.vastVersion);
        adElement = document.createElement("Ad");
        element.appendChild(adElement);
        document.appendChild(element);

        // Assigned before buildInline and the append methods because they all read it.
        trackingsByEvent = ad.trackers;

        adElement.setAttribute("id", ad.adId);
        buildInline();

        final Element adTitle = document.createElement("AdTitle");
        // AdTitle follows AdSystem, and impressions then errors follow the title, because
        // Creatives is appended to InLine only afterwards.
        adTitle.appendChild(createCdataSection(ad.adTitle));
        inLine.appendChild(adTitle);
        appendImpressions();
        appendErrors();

        appendCreativeDetails(ad);
        inLine.appendChild(creatives);

        final Element extensions = document.createElement("Extensions");
        inLine.appendChild(extensions);

        try {
            Node clonedNode;
            Element rootElement;
            String entry;
          // One try wraps the whole loop, so the first entry that fails to parse stops the rest
          // while entries already added stay in the output; null or empty entries are skipped.
          for(int i=0 ; i < ad.extensionEntries.size(); i++){
              entry = ad.extensionEntries.get(i);
              if(entry == null || entry.length() <=0){
                  continue;
              }
              InputSource inputSource = new InputSource( new StringReader(entry));
              rootElement = documentBuilder.parse(inputSource).getDocumentElement();
              // A deep import is needed because nodes parsed into another Document cannot be
              // appended here directly.
              clonedNode =  document.importNode(rootElement,true);
              extensions.appendChild(clonedNode);
            }
        }catch (Exception e){
            FileLogger.logThrowable(e);
        }

        // ViewableImpression is added for every version starting with "4", even when no matching
        // URLs exist; each child is named by the map key as stored, so a key "viewable" gives a
        // lowercase element.
        if (ad.vastVersion.startsWith("4")) {
            final Element viewableImpression = document.createElement("ViewableImpression");
            inLine.appendChild(viewableImpression);
            for (final String trackingEvent : trackingsByEvent.keySet()) {
                if (trackingEvent.equalsIgnoreCase("Viewable") ||
                        trackingEvent.equalsIgnoreCase("NotViewable") ||
                        trackingEvent.equalsIgnoreCase("ViewUndetermined")) {
                    final List<TrackingUrl> trackingUrls = trackingsByEvent.get(trackingEvent);
                    if (trackingUrls != null && trackingUrls.size() > 0) {
                        for (final TrackingUrl url : trackingUrls) {
                 if(url != null && StringUtils.isNotBlank(url.getUrl())){
                            final Element event_ = document.createElement(trackingEvent);
                            event_.appendChild(document.createCDATASection(url.getUrl()));
                            viewableImpression.appendChild(event_);
                            }
                        }
                    }
                }
            }
        }

        if (ad.vastVersion.startsWith("4")) {
            final Element adVerifications = document.createElement("AdVerifications");
            final Element adVerification = document.createElement("Verification");
            adVerifications.appendChild(adVerification);
            inLine.appendChild(adVerifications);
            // Scripts from unusedNames take priority; only when there are none are
            // ViewableImpression URLs used instead.
            if (ad.unusedNames.size() > 0) {
                for (final String tracking : ad.unusedNames) {
                    final Element element1 = document.createElement("JavaScriptResource");
                    element1.appendChild(document.createCDATASection(tracking));
                    adVerification.appendChild(element1);
                }
            } else {
                for (final String trackingEvent : trackingsByEvent.keySet()) {
                    if (trackingEvent.equalsIgnoreCase("ViewableImpression")) {
                        final List<TrackingUrl> trackingUrls = trackingsByEvent.get(trackingEvent);
                        if (trackingUrls != null && trackingUrls.size() > 0) {
                            for (final TrackingUrl url : trackingUrls) {
                                if(url != null && StringUtils.isNotBlank(url.getUrl())){
                                    final Element event_ = document.createElement(trackingEvent);
                                    event_.appendChild(document.createCDATASection(url.getUrl()));
                                    adVerification.appendChild(event_);
                                }
                            }
                        }
                        // Stops at the first key matching ignoring case, so only one spelling's
                        // URLs are written.
                        break;
                    }
                }
            }
        }

        // CustomClick URLs go into VideoClicks after the ClickTracking and ClickThrough entries
        // added earlier.
        if (ad.vastVersion.startsWith("4")) {
            for (final String trackingEvent : trackingsByEvent.keySet()) {
                if (trackingEvent.equalsIgnoreCase("CustomClick")) {
                    final List<TrackingUrl> trackingUrls = trackingsByEvent.get(trackingEvent);
                    if (trackingUrls != null && trackingUrls.size() > 0) {
                        for (final TrackingUrl url : trackingUrls) {
                            if(url != null && StringUtils.isNotBlank(url.getUrl())){
                                final Element event_ = document.createElement(trackingEvent);
                                event_.appendChild(document.createCDATASection(url.getUrl()));
                                videoClicks.appendChild(event_);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Wraps a prepared CDATA section in a Tracking element whose event attribute carries the map
     * key as given.
     */
    public final void appendTracking(final String event, final CDATASection section, final Element parent) {
        final Element tracking = document.createElement("Tracking");
        tracking.setAttribute("event", event);
        tracking.appendChild(section);
        parent.appendChild(tracking);
    }

    public final Element createImpression(final String url) {
        final Element impression = document.createElement("Impression");
        final CDATASection impressionSection = document.createCDATASection(url);
        impression.appendChild(impressionSection);
        return impression;
    }

    /**
     * Writes every other event key as Tracking elements under TrackingEvents; keys in this list,
     * compared ignoring case, are left out of TrackingEvents.
     */
    public final void appendTrackingEvents() {
        for (final String trackingEvent : trackingsByEvent.keySet()) {
            if (trackingEvent.equalsIgnoreCase("ClickTracking") ||
                    trackingEvent.equalsIgnoreCase("CompanionClickTracking") ||
                    trackingEvent.equalsIgnoreCase("Impression") ||
                    trackingEvent.equalsIgnoreCase("Error") ||
                    trackingEvent.equalsIgnoreCase("CustomClick") ||
                    trackingEvent.equalsIgnoreCase("ViewableImpression") ||
                    trackingEvent.equalsIgnoreCase("Viewable") ||
                    trackingEvent.equalsIgnoreCase("NotViewable") ||
                    trackingEvent.equalsIgnoreCase("ViewUndetermined")
                    ) {
                continue;
            }
            final List<TrackingUrl> trackingUrls = trackingsByEvent.get(trackingEvent);
            if (trackingUrls != null && trackingUrls.size() > 0) {
                for (final TrackingUrl url : trackingUrls) {
                    // Null entries and blank URLs are skipped, the same filter every append loop
                    // here uses.
                    if(url != null && StringUtils.isNotBlank(url.getUrl())){
                        appendTracking(trackingEvent, document.createCDATASection(url.getUrl()), trackingEvents);
                    }
                }
            }
        }
    }


    /**
     * Fills Linear: ClickTracking before ClickThrough in VideoClicks, then TrackingEvents, then
     * Duration and AdParameters, which land after the MediaFiles element buildInline already
     * appended.
     */
    public final void appendCreativeDetails(VastParser2 ad) {
        // Exact key lookup, while appendTrackingEvents skips this key in any case.
        if(trackingsByEvent.get("ClickTracking") != null) {
            for (final TrackingUrl url : trackingsByEvent.get("ClickTracking")) {
                if (url != null && StringUtils.isNotBlank(url.getUrl())) {
                    final Element clickTracking = document.createElement("ClickTracking");
                    final CDATASection clickTrackingSection = document.createCDATASection(url.getUrl());
                    clickTracking.appendChild(clickTrackingSection);
                    videoClicks.appendChild(clickTracking);
                }
            }
        }

        appendTrackingEvents();

        if (StringUtils.isNotBlank(ad.clickThroughUrl)) {
            final Element clickThrough = document.createElement("ClickThrough");
            final CDATASection clickThroughSection = document.createCDATASection(ad.clickThroughUrl);
            clickThrough.appendChild(clickThroughSection);
            videoClicks.appendChild(clickThrough);
        }

        final Element duration = document.createElement("Duration");
        duration.setTextContent(ad.durationText);
        linear.appendChild(duration);

        if (StringUtils.isNotBlank(ad.adParameters)) {
            final Element adParams = document.createElement("AdParameters");
            final CDATASection adParamsSection = document.createCDATASection(ad.adParameters);
            adParams.appendChild(adParamsSection);
            linear.appendChild(adParams);
        }


        // Each media file becomes a MediaFile element, except that version 4 files whose
        // apiFramework starts with "VPAID" become InteractiveCreativeFile; scalable,
        // maintainAspectRatio and apiFramework attributes are added only when non-null.
        for (final app.vast.VastParser2.MediaFile mediaFile : ad.getMediaFiles()) {
            final Element file;
            if (ad.vastVersion.startsWith("4") && mediaFile.getApiFramework() != null
                    && mediaFile.getApiFramework().startsWith("VPAID")) {
                file = document.createElement("InteractiveCreativeFile");
            } else {
                file = document.createElement("MediaFile");
            }
            file.setAttribute("delivery", mediaFile.getDelivery());

            file.setAttribute("width", mediaFile.getWidth());
            file.setAttribute("height", mediaFile.getHeight());
            file.setAttribute("bitrate", mediaFile.getBitrate());
            file.setAttribute("type", mediaFile.getType());
            if (mediaFile.getScalable() != null) {
                file.setAttribute("scalable", mediaFile.getScalable().toString());
            }
            if (mediaFile.getMaintainAspectRatio() != null) {
                file.setAttribute("maintainAspectRatio", mediaFile.getMaintainAspectRatio().toString());
            }
            if (mediaFile.getApiFramework() != null) {
                file.setAttribute("apiFramework", mediaFile.getApiFramework());
            }
            final CDATASection mediaFileSection = document.createCDATASection(mediaFile.getUrl());
            file.appendChild(mediaFileSection);
            mediaFiles.appendChild(file);
        }
    }

    /**
     * Serializes the whole document through the shared transformer with its default output
     * settings.
     */
    public String toXmlString() throws TransformerException {
        final DOMSource domSource = new DOMSource(document);
        final StringWriter writer = new StringWriter();
        final StreamResult result = new StreamResult(writer);
        transformer.transform(domSource, result);
        return writer.toString();
    }

    /**
     * Each non-blank URL under the exact key "Error" becomes its own Error element in InLine,
     * after the impressions because build calls appendImpressions first.
     */
    public final void appendErrors() {
        if(trackingsByEvent.get("Error") != null) {
            for (final TrackingUrl url : trackingsByEvent.get("Error")) {
                if (url != null && StringUtils.isNotBlank(url.getUrl())) {
                    final Element error = document.createElement("Error");
                    final CDATASection errorSection = document.createCDATASection(url.getUrl());
                    error.appendChild(errorSection);
                    inLine.appendChild(error);
                }
            }
        }
    }

    /**
     * Uses the exact key "Impression"; each non-blank URL gets its own Impression element built by
     * createImpression.
     */
    public final void appendImpressions() {
        if(trackingsByEvent.get("Impression") != null){
            for (final TrackingUrl url : trackingsByEvent.get("Impression")) {
                if (url != null && StringUtils.isNotBlank(url.getUrl())) {
                    final Element impression = createImpression(url.getUrl());
                    inLine.appendChild(impression);
                }
            }
        }
    }

}
