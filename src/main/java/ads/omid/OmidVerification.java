/*
 * Builds a verification record (vendor key, script URL and parameter text) from either an XML node
 * or a JSON object, and exposes it through plain getters. The XML constructor reads the vendor
 * attribute, then walks the child nodes and picks out elements by name. The JSON constructor fills
 * fields only when the apiFramework value is "omid". Fields that are never assigned stay null.
 */
package ads.omid;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OmidVerification holds data used to verify omid ads
 */

public class OmidVerification implements Serializable {
    public String vendorKey;
    public String verificationParameters;
    public String javascriptResourceUrl;

    /**
     * The vendor attribute becomes "" when absent. Child elements are scanned whenever there is
     * at least one child node, which counts whitespace text nodes.
     */
    public OmidVerification(Node node) {
        Node vendorKeyNode = node.getAttributes().getNamedItem("vendor");
        vendorKey = vendorKeyNode != null ? vendorKeyNode.getNodeValue() :"";

        NodeList childList = node.getChildNodes();

        if (childList != null && childList.getLength() > 0) {
            for (int i = 0; i < childList.getLength(); i++) {

                Node n = childList.item(i);
                String nn = n.getNodeName();

                // Children are matched by exact, case-sensitive node name. Whitespace text nodes
                // and other unmatched children fall through every branch.
                if ("JavaScriptResource".equals(nn)) {

                    NamedNodeMap attributes = n.getAttributes();
                    Node opNode = attributes.getNamedItem("apiFramework");
                    String value = opNode != null ? opNode.getNodeValue() : "";

                    // If apiFramework is missing (read as "") or is anything other than "omid",
                    // the constructor returns at once. Later siblings such as
                    // VerificationParameters are then never read, and fields set so far keep their
                    // values.
                    if ("omid".equals(value)) {

                        Node browserOptionalNode = attributes.getNamedItem("browserOptional");
                        // The flag is false only when the attribute is "0" or absent, since a
                        // missing attribute defaults to "0". Any other value, such as "1" or
                        // "true", gives true.
                        Boolean browserOptionalValue = Boolean.valueOf("0".equals(browserOptionalNode != null ? browserOptionalNode.getNodeValue() : "0") ? "false" : "true");

                        Element el  = (Element) n;
                        // getTextContent joins all descendant text, so the surrounding newlines
                        // and indentation of the XML are removed by the trim that follows.
                        javascriptResourceUrl = el.getTextContent();
                        javascriptResourceUrl = javascriptResourceUrl.trim();

                    } else return;

                } else if ("TrackingEvents".equals(nn)) {
                    Element el  = (Element) n;

                    String content = el.getTextContent();
                    content = content.trim();
                } else if ("VerificationParameters".equals(nn)) {

                    Element el  = (Element) n;
                    // Trimmed for the same reason as the script URL. Without this element the
                    // field stays null.
                    verificationParameters = el.getTextContent();
                    verificationParameters = verificationParameters.trim();
                }

            }
        }
    }

    public OmidVerification(JSONObject object) {
        // optString returns "" for a missing key, so an object without apiFramework leaves all
        // three fields null.
        String value = object.optString("apiFramework");

        if ("omid".equals(value)) {

            // Unlike the XML path, missing keys here become "" rather than null.
            vendorKey = object.optString("vendorKey");
            javascriptResourceUrl = object.optString("javascriptResourceUrl");
            verificationParameters = object.optString("verificationParameters");
            boolean browserOptional = object.optBoolean("browserOptional");
            String verificationNotExecuted = object.optString("verificationNotExecuted");
        }
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }

    public String getJavascriptResourceUrl() {
        return javascriptResourceUrl;
    }
}
