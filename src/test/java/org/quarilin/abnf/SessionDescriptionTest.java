/*
 * Tests the session-description parser. Each test builds a ParserContext over an SDP text and
 * calls Rule$session_description.parse, which returns a Rule tree and leaves context.index at the
 * end of what it consumed. The reflective visit helper then walks that tree and groups each node's
 * text by rule class, so the assertions can check both how far the parse reached and which
 * substrings each grammar rule matched.
 */
package org.quarilin.abnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SessionDescriptionTest {
	/**
	 * Every line ends in CRLF because of the trailing empty element, so a full parse must stop at
	 * exactly OFFER.length(). The two candidate lines differ: an IPv4 srflx candidate over udp
	 * with a raddr, and an IPv6 host candidate over tcp.
	 */
	private static final String OFFER = String.join("\r\n",
			"v=0",
			"o=- 4611731400430051336 2 IN IP4 127.0.0.1",
			"s=-",
			"t=0 0",
			"a=group:BUNDLE 0 1",
			"m=audio 9 UDP/TLS/RTP/SAVPF 111",
			"c=IN IP4 0.0.0.0",
			"a=candidate:842163049 1 udp 1677729535 203.0.113.7 54400 typ srflx raddr 192.168.1.5 rport 54400 generation 0",
			"a=ice-ufrag:4ZcD",
			"a=fingerprint:sha-256 7B:8B:F0:65:5F:78:E2:51:3B:AC:6F:F3:3F:46:1B:35:DC:B8:5F:64:1A:24:C2:43:F0:A1:58:D0:A1:2C:19:08",
			"a=mid:0",
			"a=sendrecv",
			"a=rtpmap:111 opus/48000/2",
			"a=fmtp:111 minptime=10;useinbandfec=1",
			"m=video 9 UDP/TLS/RTP/SAVPF 96",
			"c=IN IP4 0.0.0.0",
			"a=candidate:1467250027 1 tcp 1518280447 2001:db8::1a2b 9 typ host tcptype active",
			"a=mid:1",
			"a=rtpmap:96 VP8/90000",
			"a=ssrc:2002 cname:xBm4Rz1m0cJvTbXS",
			"");

	/** The texts of the nodes a Visitor reaches, by the class of the visit it was dispatched to. */
	private static Map<String, List<String>> visit(Rule tree) {
		Map<String, List<String>> texts = new HashMap<>();
		// The dynamic proxy implements every visit overload at once. The declared parameter type
		// of the method called gives the key, such as "Rule$media_field", so dispatch decides
		// which list a node's text joins.
		Visitor visitor = (Visitor) Proxy.newProxyInstance(Visitor.class.getClassLoader(), new Class<?>[] {Visitor.class},
				(proxy, method, args) -> {
					Rule rule = (Rule) args[0];
					texts.computeIfAbsent(method.getParameterTypes()[0].getSimpleName(), name -> new ArrayList<>()).add(rule.text);
					// Children are visited through the proxy after their parent's text is
					// recorded, a depth-first pre-order walk, so each list keeps document order.
					for (Rule child : rule.children) child.accept((Visitor) proxy);
					return null;
				});
		tree.accept(visitor);
		return texts;
	}

	@Test
	public void offerParsesToTree() {
		ParserContext context = new ParserContext(OFFER);
		Map<String, List<String>> texts = visit(Rule$session_description.parse(context));

		assertEquals(OFFER.length(), context.index);
		assertEquals(List.of("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n", "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"), texts.get("Rule$media_field"));
		assertEquals(List.of("group:BUNDLE 0 1"), texts.get("Rule$group_attr"));
		assertEquals(List.of("udp", "tcp"), texts.get("Rule$transport"));
		assertEquals(List.of("typ srflx", "typ host"), texts.get("Rule$cand_type"));
		assertEquals(List.of("192.168.1.5"), texts.get("Rule$rel_addr"));
		// The raddr address appears here as well as under Rule$rel_addr, because the IPv4 rule is
		// reached inside it. The order is o=, first c=, candidate address, raddr, second c=.
		assertEquals(List.of("127.0.0.1", "0.0.0.0", "203.0.113.7", "192.168.1.5", "0.0.0.0"), texts.get("Rule$IPv4address"));
		assertEquals(List.of("2001:db8::1a2b"), texts.get("Rule$IPv6address"));
		assertEquals(List.of("sha-256"), texts.get("Rule$hash_func"));
		assertEquals(List.of("opus", "VP8"), texts.get("Rule$name"));
		assertEquals(List.of("minptime=10;useinbandfec=1"), texts.get("Rule$param_list"));
		assertEquals(List.of("2002"), texts.get("Rule$ssrc_id"));
	}

	@Test
	public void everyEmailFieldIsRead() {
		// Adds two e= lines after s=, which checks that a repeated field is collected in full
		// rather than only its first occurrence.
		String sdp = OFFER.replace("s=-\r\n", "s=-\r\ne=j.doe@example.com\r\ne=ops@example.org\r\n");
		ParserContext context = new ParserContext(sdp);
		Rule tree = Rule$session_description.parse(context);

		assertEquals(sdp.length(), context.index);
		assertEquals(List.of("e=j.doe@example.com\r\n", "e=ops@example.org\r\n"), visit(tree).get("Rule$email_field"));
	}

	@Test
	public void wrongFieldOrderDoesNotParse() {
		String sdp = "v=0\r\ns=-\r\no=- 1 2 IN IP4 127.0.0.1\r\nt=0 0\r\n";
		ParserContext context = new ParserContext(sdp);

		// With s= before o=, the parse fails as a whole: it gives null and rewinds the index to 0.
		assertNull(Rule$session_description.parse(context));
		assertEquals(0, context.index);
	}

	@Test
	public void lineMatchingInPartStopsTheParseBeforeIt() {
		String line = "a=rtpmap:111 opus/48000/2 stereo\r\n";
		// The extra " stereo" stops the rtpmap line from matching. The parse then ends just before
		// that line without failing, and only the index is checked.
		String sdp = OFFER.replace("a=rtpmap:111 opus/48000/2\r\n", line);
		ParserContext context = new ParserContext(sdp);

		Rule$session_description.parse(context);

		assertEquals(sdp.indexOf(line), context.index);
	}
}
