/*
 * Extracts a stream URI from a device's reply and passes it to onSuccess. The XML is parsed as a
 * namespace-aware DOM, then each MediaUri node is searched for Uri nodes, and the first non-empty
 * Uri text ends the search. Empty input is reported with code -3, and any exception during parsing
 * with code -2.
 */
package com.brasavo.carpark.equipment.onvif;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class OnvifMediaStreamUriListener implements OnvifResponseListener {
    private static final String ATTR_MediaUri = "MediaUri";
    private static final String Attr_Uri = "Uri";

    @Override
    public void onSuccessReceived(OnvifDevice onvifDevice, OnvifRequest onvifRequest, String xml) {
        // Empty input uses code -3, unlike the -2 used for parse failures below.
        if (null == xml || xml.length() == 0) {
            onError(onvifDevice, onvifRequest, -3, "Device response null or empty content!");
            return;
        }

        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document document = dBuilder.parse(new InputSource(new StringReader(xml)));
            final Node rootNode = document.getFirstChild();

            String uri = null;
            List<Node> mediaUriList = OnvifXMLBuilder.findNodeList(rootNode, ATTR_MediaUri);
            if (null != mediaUriList && !mediaUriList.isEmpty()) {
                for (Node mediaUriNode : mediaUriList) {
                    // Uri nodes are looked up under each MediaUri node, not across the whole
                    // document.
                    final List<Node> nodeList = OnvifXMLBuilder.findNodeList(mediaUriNode, Attr_Uri);
                    if (nodeList != null && !nodeList.isEmpty()) {
                        for (Node node : nodeList) {
                            // Nodes whose name is not Uri are skipped without changing the value
                            // already held.
                            if (OnvifXMLBuilder.nodeNameEq(node, Attr_Uri)) {
                                uri = node.getTextContent();
                            } else {
                                continue;
                            }
                            // An empty Uri text does not stop the search, so a later MediaUri can
                            // still supply a value; if none does, the last text read is kept.
                            if (null != uri && uri.length() > 0) {
                                break;
                            }
                        }
                    }

                    if (null != uri && uri.length() > 0) {
                        break;
                    }
                }
            }

            // If no MediaUri or Uri node exists, onSuccess receives null rather than an error.
            onSuccess(uri);
        } catch (Exception e) {
            // Any exception, including one from onSuccess, ends up here with the full XML in the
            // message.
            onError(onvifDevice, onvifRequest, -2, new StringBuilder().append("Parse xml error! cause: ").append(e).append(", xml: ").append(xml).toString());
        }
    }

    public abstract void onSuccess(String mediaStreamUri);
}
