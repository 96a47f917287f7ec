/*
 * Turns a device's raw media-profiles XML reply into OnvifMediaProfile objects and hands them to
 * the subclass through onSuccess. The reply is parsed into a DOM with DOCTYPE declarations
 * disallowed when the parser supports it, every Profiles node is located, and each one that has a
 * non-empty token attribute becomes one profile. Name, video encoder and audio encoder children
 * fill that profile's fields. Empty input or any exception during parsing is reported through
 * onError with code -2 instead.
 */
package com.brasavo.carpark.equipment.onvif;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Subclasses implement onSuccess and onError; onSuccessReceived does the parsing between them.
 */
public abstract class OnvifMediaProfileListener implements OnvifResponseListener {
    /**
     * Element and attribute names matched against the reply; they are compared by
     * OnvifXMLBuilder.nodeNameEq, not by full namespaced names.
     */
    private static final String KEY_PROFILES = "Profiles";
    private static final String ATTR_TOKEN = "token";
    private static final String ATTR_NAME = "Name";
    private static final String VideoEncoderConfiguration = "VideoEncoderConfiguration";
    private static final String ATTR_Encoding = "Encoding";
    private static final String ATTR_Width = "Width";
    private static final String ATTR_Height = "Height";
    private static final String ATTR_Quality = "Quality";
    private static final String ATTR_FrameRateLimit = "FrameRateLimit";
    private static final String ATTR_EncodingInterval = "EncodingInterval";
    private static final String ATTR_BitrateLimit = "BitrateLimit";
    private static final String ATTR_GovLength = "GovLength";
    private static final String AudioEncoderConfiguration = "AudioEncoderConfiguration";
    private static final String ATTR_Bitrate = "Bitrate";
    private static final String ATTR_SampleRate = "SampleRate";


    /**
     * Receives every profile that had a token, in document order; the list may be empty.
     */
    public abstract void onSuccess(List<OnvifMediaProfile> mediaProfiles);

    @Override
    public void onSuccessReceived(OnvifDevice onvifDevice, OnvifRequest onvifRequest, String xml) {
        // A null or zero-length reply is an error, not an empty result.
        if (null == xml || xml.length() == 0) {
            onError(onvifDevice, onvifRequest, -2, "Device response null or empty content!");
            return;
        }
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            try {
                // Rejecting DOCTYPE declarations stops the reply from defining entities; parsers
                // without this feature are used unchanged.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not support this feature
            }
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document document = dBuilder.parse(new InputSource(new StringReader(xml)));
            // The search starts at the document's first child, which is the root element when
            // nothing precedes it.
            final Node rootNode = document.getFirstChild();

            List<Node> profilesList = OnvifXMLBuilder.findNodeList(rootNode, KEY_PROFILES);

            // Capacity matches the number of Profiles nodes, though profiles without a token are
            // skipped and leave it unused.
            final List<OnvifMediaProfile> mediaProfilesList = new ArrayList<>(profilesList == null ? 0 : profilesList.size());
            if (null != profilesList && !profilesList.isEmpty()) {
                String tokenValue;
                Node tokenNode;
                for (Node profileNode : profilesList) {
                    tokenNode = profileNode.getAttributes().getNamedItem(ATTR_TOKEN);
                    // A profile without a token attribute is dropped entirely, with no error.
                    if (tokenNode == null) continue;

                    tokenValue = tokenNode.getNodeValue();
                    if (null == tokenValue || tokenValue.length() <= 0) continue;

                    OnvifMediaProfile profile = new OnvifMediaProfile();
                    profile.setToken(tokenValue);
                    // Added before its children are read, so a profile with only a token still
                    // appears in the result with every other field null.
                    mediaProfilesList.add(profile);

                    final NodeList subNodeList = profileNode.getChildNodes();
                    if (subNodeList == null) continue;

                    int len = subNodeList.getLength();
                    Node childNode;
                    for (int i = 0; i < len; i++) {
                        childNode = subNodeList.item(i);
                        // Only direct children of the profile are examined here; Name becomes the
                        // profile name.
                        if (OnvifXMLBuilder.nodeNameEq(childNode, ATTR_NAME)) {
                            profile.setName(childNode.getTextContent());
                        } else if (OnvifXMLBuilder.nodeNameEq(childNode, VideoEncoderConfiguration)) {
                            // findNodes returns the matching nodes in one list, so each one is
                            // told apart again by name below.
                            List<Node> attrList = OnvifXMLBuilder.findNodes(childNode, ATTR_Encoding, ATTR_Width, ATTR_Height, ATTR_Quality, ATTR_FrameRateLimit, ATTR_EncodingInterval, ATTR_BitrateLimit, ATTR_GovLength);
                            if (attrList == null || attrList.isEmpty()) continue;

                            for (Node attrNode : attrList) {
                                if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Encoding)) {
                                    profile.setVideo_Encoding(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Width)) {
                                    profile.setVideo_Width(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Height)) {
                                    profile.setVideo_Height(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Quality)) {
                                    profile.setVideo_Quality(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_FrameRateLimit)) {
                                    profile.setVideo_FrameRateLimit(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_EncodingInterval)) {
                                    profile.setVideo_EncodingInterval(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_BitrateLimit)) {
                                    profile.setVideo_BitrateLimit(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_GovLength)) {
                                    profile.setVideo_GovLength(attrNode.getTextContent());
                                }
                            }
                        } else if (OnvifXMLBuilder.nodeNameEq(childNode, AudioEncoderConfiguration)) {
                            final List<Node> attrList = OnvifXMLBuilder.findNodes(childNode, ATTR_Encoding, ATTR_Bitrate, ATTR_SampleRate);
                            // An encoder section with none of these children leaves the audio
                            // fields null and moves on to the next child.
                            if (attrList == null || attrList.isEmpty()) continue;

                            for (Node attrNode : attrList) {
                                if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Encoding)) {
                                    profile.setAudio_Encoding(attrNode.getTextContent());
                                } else if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_Bitrate)) {
                                    profile.setAudio_Bitrate(attrNode.getTextContent());
                                } else {
                                    if (OnvifXMLBuilder.nodeNameEq(attrNode, ATTR_SampleRate)) {
                                        profile.setAudio_SampleRate(attrNode.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Zero usable profiles is still reported as success with an empty list.
            onSuccess(mediaProfilesList);
        } catch (Exception e) {
            onError(onvifDevice, onvifRequest, -2, new StringBuilder().append("Parse xml error! cause: ").append(e).append(", xml: ").append(xml).toString());
        }
    }
}
