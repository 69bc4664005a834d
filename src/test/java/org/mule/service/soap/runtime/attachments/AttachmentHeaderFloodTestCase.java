/*
 * Feeds the SOAP client a multipart/related response whose root part has two million generated
 * header lines and expects the call to fail with the header-cap message. A SystemProperty rule
 * sets the cap to 500. floodingClient plugs HeaderFloodDispatcher into the client configuration,
 * so the dispatcher supplies the response body. That body is a SequenceInputStream of a fixed part
 * preamble, lazily generated header lines and a fixed envelope, so bytes exist only as they are
 * read. causeChainMentions searches the resulting exception and its causes for the expected text.
 */
package org.mule.service.soap.runtime.attachments;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.extension.api.soap.message.DispatchingRequest;
import org.mule.runtime.extension.api.soap.message.DispatchingResponse;
import org.mule.runtime.extension.api.soap.message.MessageDispatcher;
import org.mule.runtime.soap.api.message.SoapRequest;
import org.mule.service.soap.AbstractSoapServiceTestCase;
import org.mule.service.soap.client.TestSoapClient;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * A multipart/related response whose root-part MIME header block is a header flood must be rejected by
 * the client instead of every header being stored into an unbounded map. The flood is streamed, not
 * buffered, and the header cap is configured through a system property.
 */
@Feature("SOAP SERVICE")
@Story("Attachments")
public class AttachmentHeaderFloodTestCase extends AbstractSoapServiceTestCase {

  /**
   * Used in both the Content-Type boundary parameter and the delimiter lines of the body, so the
   * two must match for the parser to find the part.
   */
  private static final String BOUNDARY = "MIME_BOUNDARY";
  /**
   * start="<root>" points at the part whose Content-ID is <root>, the one built in floodBody.
   */
  private static final String MULTIPART_CT =
      "multipart/related; type=\"text/xml\"; boundary=" + BOUNDARY + "; start=\"<root>\"";

  /**
   * The rule sets the property for each test and restores it afterwards. The 500 here must match
   * the number in the message fragment checked below.
   */
  @Rule
  public SystemProperty maxHeadersPerPart = new SystemProperty("mule.soap.attachment.maxHeadersPerPart", "500");

  @Test
  @Description("A multipart/related response whose root part carries a header flood is rejected by the "
      + "client instead of being deserialized into an unbounded header map (CVE-2026-50645).")
  public void headerFloodResponseIsRejected() {
    final TestSoapClient client = floodingClient();

    // Assert.fail throws an AssertionError, which is not an Exception, so the catch below does not
    // swallow a missing rejection.
    try {
      client.consume(SoapRequest.builder().operation("noParams").build());
      Assert.fail("expected the header flood to be rejected before the attachment map could grow unbounded");
    } catch (Exception e) {
      MatcherAssert.assertThat("the failure must come from the multipart header guard, not an unrelated error",
                               causeChainMentions(e, "maximum of 500 permitted MIME headers"), Matchers.is(true));
    }
  }

  private TestSoapClient floodingClient() {
    // Two million headers is far beyond the cap of 500, so the limit is hit long before the stream
    // ends.
    return new TestSoapClient(TestSoapClient.getDefaultConfiguration(server.getDefaultAddress())
        .enableMtom(isMtom())
        .withVersion(soapVersion)
        .withDispatcher(new HeaderFloodDispatcher(2_000_000))
        .build());
  }

  /**
   * Walks the cause chain and stops at a throwable that is its own cause, so a self-referencing
   * cause cannot loop forever.
   */
  private static boolean causeChainMentions(Throwable t, String fragment) {
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c.getMessage() != null && c.getMessage().contains(fragment)) {
        return true;
      }
      if (c.getCause() == c) {
        break;
      }
    }
    return false;
  }

  /**
   * Dispatcher returning a {@code multipart/related} response whose root-part headers are a streamed
   * flood of {@code headerCount} header lines. The flood is exposed as an {@link InputStream} that
   * synthesizes the header lines on the fly.
   */
  private static final class HeaderFloodDispatcher implements MessageDispatcher {

    private final int headerCount;

    private HeaderFloodDispatcher(int headerCount) {
      this.headerCount = headerCount;
    }

    @Override
    public DispatchingResponse dispatch(DispatchingRequest request) {
      final Map<String, String> headers = new HashMap<>();
      headers.put("Content-Type", MULTIPART_CT);
      return new DispatchingResponse(floodBody(), headers);
    }

    private InputStream floodBody() {
      // Ends with a header line but no blank line, so the flood lines continue the same header
      // block.
      final byte[] partPreamble =
          ("--" + BOUNDARY + "\r\n"
              + "Content-Type: text/xml\r\n"
              + "Content-Transfer-Encoding: binary\r\n"
              + "Content-ID: <root>\r\n")
                  .getBytes(StandardCharsets.UTF_8);
      // The leading CRLF, after the last flood line's CRLF, forms the blank line that ends the
      // headers. The trailing boundary with "--" closes the multipart body.
      final byte[] envelope =
          ("\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
              + "<s:Body><ns2:noParamsResponse xmlns:ns2=\"http://service.soap.service.mule.org/\">"
              + "<text>RESPONSE</text>"
              + "</ns2:noParamsResponse></s:Body></s:Envelope>"
              + "\r\n--" + BOUNDARY + "--\r\n")
                  .getBytes(StandardCharsets.UTF_8);

      final InputStream flood = new InputStream() {

        private int index = 0;
        private byte[] current = new byte[0];
        private int pos = 0;

        @Override
        public int read() {
          // When the current line is used up, the next one is built. Index 0 gives "X-Pad-0:
          // v0\r\n", 13 bytes. After headerCount lines, current becomes null and stays null.
          while (current != null && pos >= current.length) {
            if (index < headerCount) {
              current = ("X-Pad-" + index + ": v" + index + "\r\n").getBytes(StandardCharsets.UTF_8);
              index++;
              pos = 0;
            } else {
              current = null;
            }
          }
          // & 0xFF maps the byte to 0..255 so no data byte can be mistaken for the -1 end marker.
          return current == null ? -1 : current[pos++] & 0xFF;
        }
      };

      final List<InputStream> parts = new ArrayList<>();
      parts.add(new ByteArrayInputStream(partPreamble));
      parts.add(flood);
      parts.add(new ByteArrayInputStream(envelope));
      // SequenceInputStream reads each stream in order and moves to the next once one returns -1.
      return new SequenceInputStream(Collections.enumeration(parts));
    }
  }
}
