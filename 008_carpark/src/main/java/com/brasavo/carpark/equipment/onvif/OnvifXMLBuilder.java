/*
 * Writes the SOAP 1.2 envelopes of ONVIF media calls by string concatenation and reads DOM trees
 * of answers by element name. createEnvelope wraps a body that must already be escaped XML, which
 * is why callers pass values such as profile tokens through escape. Answer lookup goes through
 * nodeNameEq, which compares names without their prefix, and one recursive depth-first walk that
 * both finders share.
 */
package com.brasavo.carpark.equipment.onvif;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the SOAP envelopes of the ONVIF requests, with a WS-Security UsernameToken
 * (PasswordDigest) when the device has a user, and finds elements of a response by their local
 * name, whatever prefix the device gives them.
 */
public class OnvifXMLBuilder {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @param body
	 *            the content of the SOAP Body
	 */
	public static String createEnvelope(OnvifDevice device, String body) {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"");
		sb.append(" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"");
		sb.append(" xmlns:tt=\"http://www.onvif.org/ver10/schema\">");
		// The header is added only for a non-empty user name; a null password is digested as an
		// empty string rather than failing.
		if (device.getUsername() != null && device.getUsername().length() > 0)
			sb.append(createSecurityHeader(device.getUsername(), device.getPassword() == null ? "" : device.getPassword()));
		sb.append("<s:Body>").append(body).append("</s:Body></s:Envelope>");
		return sb.toString();
	}

	/**
	 * PasswordDigest = Base64(SHA-1(nonce + created + password)).
	 */
	private static String createSecurityHeader(String username, String password) {
		// A new 16-byte nonce per envelope; the same raw bytes feed the digest and, Base64
		// encoded, the Nonce element, so the device can recompute the digest from what it
		// receives.
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		// A formatter is made per call because SimpleDateFormat keeps mutable state and is not
		// meant to be shared between threads; the literal Z is correct only because the zone is
		// forced to UTC next.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = df.format(new Date());
		String digest;
		try {
			// Digest input order is fixed: raw nonce bytes, then the Created text, then the
			// password, text as UTF-8; another order or encoding gives a digest the device will
			// not match.
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(nonce);
			sha1.update(created.getBytes(StandardCharsets.UTF_8));
			sha1.update(password.getBytes(StandardCharsets.UTF_8));
			digest = Base64.getEncoder().encodeToString(sha1.digest());
		} catch (Exception ex) {
			// Every Java platform must provide SHA-1, so this is not expected; it is rethrown
			// unchecked so createEnvelope needs no throws clause.
			throw new RuntimeException(ex.getMessage(), ex);
		}
		StringBuilder sb = new StringBuilder(512);
		sb.append("<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">");
		sb.append("<UsernameToken><Username>").append(escape(username)).append("</Username>");
		sb.append("<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">")
				.append(digest).append("</Password>");
		sb.append("<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">")
				.append(Base64.getEncoder().encodeToString(nonce)).append("</Nonce>");
		sb.append("<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">")
				.append(created).append("</Created>");
		sb.append("</UsernameToken></Security></s:Header>");
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities so text fits element content or a
	 * quoted attribute; for example a<b&c becomes a&lt;b&amp;c. A null s throws
	 * NullPointerException.
	 */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return whether the node's local name (its name without prefix) is name
	 */
	public static boolean nodeNameEq(Node node, String name) {
		// A null node or name simply counts as no match, so the walk can pass any child through.
		if (node == null || name == null)
			return false;
		String localName = node.getLocalName();
		// getLocalName is null for nodes made without namespace awareness, so the prefix is cut
		// from the qualified name instead: tt:Uri gives Uri, and a name without a colon is used
		// whole.
		if (localName == null) {
			localName = node.getNodeName();
			int x = localName.indexOf(':');
			if (x != -1)
				localName = localName.substring(x + 1);
		}
		return name.equals(localName);
	}

	/**
	 * @return every element below root (root included) named name, in document order
	 */
	public static List<Node> findNodeList(Node root, String name) {
		List<Node> list = new ArrayList<Node>();
		collect(root, new String[] { name }, list, true);
		return list;
	}

	/**
	 * @return every element below parent named one of names, in document order
	 */
	public static List<Node> findNodes(Node parent, String... names) {
		List<Node> list = new ArrayList<Node>();
		collect(parent, names, list, false);
		return list;
	}

	/**
	 * Pre-order depth-first walk, so matches come out in document order. self says whether node
	 * itself is tested; only the starting node of findNodes is skipped, and every child is visited
	 * with true. The break adds a node matching several names only once.
	 */
	private static void collect(Node node, String[] names, List<Node> list, boolean self) {
		if (node == null)
			return;
		// Only element nodes are matched; text and comment nodes are walked but never added.
		if (self && node.getNodeType() == Node.ELEMENT_NODE) {
			for (String n : names) {
				if (nodeNameEq(node, n)) {
					list.add(node);
					break;
				}
			}
		}
		NodeList children = node.getChildNodes();
		if (children == null)
			return;
		// Recursion depth equals the tree depth, which for SOAP answers stays small.
		for (int i = 0; i < children.getLength(); i++)
			collect(children.item(i), names, list, true);
	}
}
