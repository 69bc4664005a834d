/*
 * Tests a receive-phase guard that replaces a multipart response's content stream with a wrapper
 * that counts header lines in each MIME part and throws an IOException once a part exceeds a
 * limit. Most tests build a mocked Message with a chosen Content-Type and body stream, run
 * handleMessage, capture the stream handed to setContent in a map, and drain it with readFully.
 * They then check either byte-for-byte pass-through or an IOException whose message names the
 * limit. The byte-array builders compose bodies from delimiter, header and payload pieces. A
 * parity test runs the same adversarial bodies through a real CXF AttachmentDeserializer and
 * requires the guard to abort exactly when CXF parses a part whose header count exceeds the cap.
 */
package org.mule.service.soap.interceptor;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cxf.attachment.AttachmentDeserializer;
import org.apache.cxf.interceptor.AttachmentInInterceptor;
import org.apache.cxf.message.Attachment;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Allure annotations group every test here under the same feature and story in reports. They have
 * no effect on how JUnit runs the tests.
 */
@Feature("WSC Extension")
@Story("Attachments")
public class BoundedAttachmentInterceptorTestCase {

  /**
   * Shared by MULTIPART_CT, every body builder and maxHeadersInAnyPartPerCxf, so the declared
   * boundary always matches the delimiters written into the bodies. Only
   * wrapNoBoundaryInContentType leaves it out of the Content-Type, which forces the guard to find
   * it in the stream.
   */
  private static final String BOUNDARY = "MIME_BOUNDARY";
  /**
   * The Content-Type used by wrap and by the CXF oracle. Both declare the same boundary parameter,
   * so the guard and the real deserializer split a body at the same delimiters.
   */
  private static final String MULTIPART_CT =
      "multipart/related; type=\"text/xml\"; boundary=" + BOUNDARY;

  /**
   * If the guard were ordered after the CXF attachment interceptor, that interceptor would already
   * have taken the raw stream and parsed every header. The guard's wrapper would then come too
   * late to bound anything, so the getBefore set must name that class.
   */
  @Test
  @Description("The guard sorts before CXF's AttachmentInInterceptor in the RECEIVE phase so it wraps the stream first.")
  public void runsBeforeAttachmentInInterceptor() {
    BoundedAttachmentInterceptor interceptor = new BoundedAttachmentInterceptor();
    assertThat(interceptor.getBefore(), notNullValue());
    assertThat("guard must run before the CXF attachment sink",
               interceptor.getBefore().contains(AttachmentInInterceptor.class.getName()), is(true));
  }

  @Test
  @Description("A non-multipart response is left untouched: the guard neither reads nor replaces the content stream.")
  public void nonMultipartResponseIsNotWrapped() {
    // A plain text/xml response must be ignored. Verifying that getContent is never called proves
    // the guard decides from the Content-Type alone, without touching the stream.
    Message message = mock(Message.class);
    when(message.get(Message.CONTENT_TYPE)).thenReturn("text/xml; charset=UTF-8");

    new BoundedAttachmentInterceptor().handleMessage(message);

    verify(message, never()).getContent(InputStream.class);
    // eqInputStreamClass supplies a matcher for the class argument because Mockito needs every
    // argument to be a matcher once any() is used.
    verify(message, never()).setContent(eqInputStreamClass(), any());
  }

  @Test
  @Description("A missing Content-Type is treated as non-multipart and the guard is a no-op.")
  public void missingContentTypeIsNoOp() {
    Message message = mock(Message.class);
    // A null Content-Type must not throw and must not lead the guard to fetch the stream.
    when(message.get(Message.CONTENT_TYPE)).thenReturn(null);

    new BoundedAttachmentInterceptor().handleMessage(message);

    verify(message, never()).getContent(InputStream.class);
  }

  @Test
  @Description("A multipart/related response has its content stream replaced by the bounding wrapper.")
  public void multipartResponseIsWrapped() {
    // The body text does not matter here. The test only checks identity: the installed stream must
    // be a new object, not the original one.
    InputStream original = new ByteArrayInputStream("body".getBytes(StandardCharsets.UTF_8));
    Message message = mock(Message.class);
    when(message.get(Message.CONTENT_TYPE)).thenReturn(MULTIPART_CT);
    when(message.getContent(InputStream.class)).thenReturn(original);

    new BoundedAttachmentInterceptor().handleMessage(message);

    // The captor records the second argument of setContent so the test can compare that stream
    // with the original by reference.
    ArgumentCaptor<InputStream> captor = ArgumentCaptor.forClass(InputStream.class);
    verify(message).setContent(eqInputStreamClass(), captor.capture());
    assertThat("the content stream must be replaced with a bounded wrapper",
               captor.getValue(), is(not(sameInstance(original))));
  }

  @Test
  @Description("The Content-Type check is case-insensitive (servers may send 'Multipart/Related').")
  public void multipartMatchIsCaseInsensitive() {
    InputStream original = new ByteArrayInputStream("body".getBytes(StandardCharsets.UTF_8));
    Message message = mock(Message.class);
    // Mixed-case media type with a boundary. The guard must still call setContent, so its
    // multipart check ignores case.
    when(message.get(Message.CONTENT_TYPE)).thenReturn("Multipart/Related; boundary=" + BOUNDARY);
    when(message.getContent(InputStream.class)).thenReturn(original);

    new BoundedAttachmentInterceptor().handleMessage(message);

    verify(message).setContent(eqInputStreamClass(), any());
  }

  @Test
  @Description("A multipart response with few headers and a large attachment payload passes untouched: payload bytes are never counted against the header limit, so legitimate MTOM downloads are not regressed.")
  public void largePayloadWithFewHeadersIsUnaffected() throws Exception {
    // Three ordinary part headers followed by the blank line that ends the header section.
    byte[] headerSection =
        ("Content-Type: application/octet-stream\r\n"
            + "Content-Transfer-Encoding: binary\r\n"
            + "Content-ID: <attachment>\r\n"
            + "\r\n").getBytes(StandardCharsets.UTF_8);
    // 8 * 1024 * 1024 = 8,388,608 zero bytes. This payload contains no CR, LF or boundary text, so
    // a guard that counted it as header lines would trip, and the test would fail instead of
    // returning the full length.
    byte[] payload = new byte[8 * 1024 * 1024];
    byte[] body = mimeBody(headerSection, payload);

    // The limit of 3 equals the number of headers in the part, so this also checks that a part
    // sitting exactly at the cap passes.
    InputStream wrapped = wrap(body, /* maxHeadersPerPart */ 3);

    byte[] read = readFully(wrapped);
    // Comparing lengths rather than contents keeps the check cheap for the 8 MiB body. readFully
    // would throw if the guard aborted.
    assertThat("the whole multipart body must pass through unchanged", read.length, is(body.length));
  }

  @Test
  @Description("A header-flood body whose part declares more than the permitted number of headers fails with an IOException before the whole stream is read, bounding the attachment-header accumulation that drives CVE-2026-50645.")
  public void headerFloodOverLimitIsAborted() {
    StringBuilder headers = new StringBuilder();
    // Produces 100,000 distinct header lines such as "X-Pad-0: v\r\n". That is 200 times the limit
    // of 500 used below.
    for (int i = 0; i < 100_000; i++) {
      headers.append("X-Pad-").append(i).append(": v\r\n");
    }
    headers.append("\r\n");
    byte[] body = mimeBody(headers.toString().getBytes(StandardCharsets.UTF_8),
                           "payload".getBytes(StandardCharsets.UTF_8));

    // With a limit of 500, the guard must throw long before the 100,000 headers, let alone the
    // payload, are consumed.
    InputStream wrapped = wrap(body, /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to abort the part with too many headers");
    } catch (IOException expected) {
      // The message has to quote the effective limit and the system property name. The tests below
      // rely on both substrings to show which limit was applied.
      assertThat(expected.getMessage(), containsString("maximum of 500"));
      assertThat(expected.getMessage(), containsString("mule.soap.attachment.maxHeadersPerPart"));
    }
  }

  @Test
  @Description("The wrapper accepts a part with exactly the permitted number of headers and only trips once a part declares more.")
  public void wrapperTripsOnlyWhenHeaderCountExceeded() throws Exception {
    // Exactly two header lines, so limits of 2 and 1 fall on either side of the threshold.
    byte[] headerSection = "X-A: 1\r\nX-B: 2\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    byte[] body = mimeBody(headerSection, "payload".getBytes(StandardCharsets.UTF_8));

    // Two headers, limit two -> passes untouched.
    assertThat(readFully(wrap(body, 2)).length, is(body.length));

    // Same body, limit one -> trips after the second header.
    try {
      // A fresh wrapper over the same bytes with a limit of 1 has to fail on the second header
      // line. The message must then report "maximum of 1".
      readFully(wrap(body, 1));
      fail("expected the guard to abort once the header count is exceeded");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 1"));
    }
  }

  @Test
  @Description("The header count is per part and resets at each boundary: two parts that each fit the limit pass even though their combined header count exceeds it.")
  public void headerCountResetsPerPart() throws Exception {
    // Two headers per part, limit two -> each part is within the limit.
    byte[] section = "X-One: a\r\nX-Two: b\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    // Each part has 2 headers, 4 in total. With a limit of 2, a counter that did not reset at the
    // delimiter would reach 3 and abort; a per-part counter never passes 2.
    byte[] body = twoPartMimeBody(section, "p1".getBytes(StandardCharsets.UTF_8),
                                  section, "p2".getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(body, /* maxHeadersPerPart */ 2);

    assertThat("both parts fit the per-part limit, so the whole body must pass",
               readFully(wrapped).length, is(body.length));
  }

  @Test
  @Description("A single part exceeding the limit is rejected even when an earlier part was within it, proving the reset does not mask a flooded later part.")
  public void laterPartOverLimitIsAborted() {
    // The first part has one header and the second has three. Under a limit of 2, only the second
    // part overflows.
    byte[] smallSection = "X-One: a\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    byte[] floodSection =
        "X-One: a\r\nX-Two: b\r\nX-Three: c\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    byte[] body = twoPartMimeBody(smallSection, "p1".getBytes(StandardCharsets.UTF_8),
                                  floodSection, "p2".getBytes(StandardCharsets.UTF_8));

    // The reset after part one must start part two at zero and still trip when its count reaches
    // 3.
    InputStream wrapped = wrap(body, /* maxHeadersPerPart */ 2);

    try {
      readFully(wrapped);
      fail("expected the guard to abort on the second part's excess headers");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 2"));
    }
  }

  @Test
  @Description("When the Content-Type omits boundary=, the guard sniffs the boundary from the leading stream bytes (as CXF does) and still counts headers in every part — a flood hidden in a later part cannot walk past the guard.")
  public void boundaryAbsentFromContentTypeIsSniffedAndLaterPartFloodAborted() {
    byte[] smallSection = "X-One: a\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    StringBuilder floodHeaders = new StringBuilder();
    // A thousand headers in the second part. This is twice the limit of 500, so the guard can only
    // abort if it finds the boundary from the leading bytes and then tracks part two.
    for (int i = 0; i < 1000; i++) {
      floodHeaders.append("X-Pad-").append(i).append(": v\r\n");
    }
    floodHeaders.append("\r\n");
    byte[] body = twoPartMimeBody(smallSection, "p1".getBytes(StandardCharsets.UTF_8),
                                  floodHeaders.toString().getBytes(StandardCharsets.UTF_8),
                                  "p2".getBytes(StandardCharsets.UTF_8));

    // Content-Type deliberately carries no boundary: the guard sniffs it from the stream.
    InputStream wrapped = wrapNoBoundaryInContentType(body, /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to sniff the boundary and abort the flooded second part");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("When the Content-Type omits boundary=, a compliant multipart body is sniffed and passes through unchanged: the sniffed prefix bytes are still delivered to the caller in order.")
  public void boundaryAbsentFromContentTypeCompliantBodyPassesThrough() throws Exception {
    // Both parts sit at the limit of 2, so this body must never abort.
    byte[] section = "X-One: a\r\nX-Two: b\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    byte[] body = twoPartMimeBody(section, "payload-one".getBytes(StandardCharsets.UTF_8),
                                  section, "payload-two".getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrapNoBoundaryInContentType(body, /* maxHeadersPerPart */ 2);

    // The prefix buffered while sniffing is re-delivered; reading returns exactly the original bytes in order.
    assertThat("the sniffed body must pass through byte-for-byte", readFully(wrapped), is(body));
  }

  @Test
  @Description("When the boundary is absent from the Content-Type and cannot be sniffed from the stream either (no delimiter in the leading bytes), the guard degrades to bounding the root header section and still aborts a header flood there.")
  public void boundaryUnknownAfterSniffFailsBoundsRootHeaderSection() {
    // A flood of root-part headers with NO boundary delimiter anywhere in the leading bytes.
    StringBuilder body = new StringBuilder();
    // A thousand header lines with no "--" delimiter anywhere, so sniffing cannot find a boundary.
    // The guard can then only count the leading header section.
    for (int i = 0; i < 1000; i++) {
      body.append("X-Pad-").append(i).append(": v\r\n");
    }
    // The blank line ends the root header section. The payload after it contains no boundary.
    body.append("\r\npayload-with-no-boundary");

    InputStream wrapped = wrapNoBoundaryInContentType(body.toString().getBytes(StandardCharsets.UTF_8),
                                                      /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to abort the flooded root header section in degraded mode");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("When the boundary cannot be determined from the Content-Type or the stream, a compliant root header section (within the limit) is bounded and reading still proceeds past the blank line so the body is delivered intact.")
  public void boundaryUnknownAfterSniffFailsCompliantBodyPassesThrough() throws Exception {
    // Two valid root headers, a blank terminator, then a body that carries no boundary.
    byte[] body = "X-One: a\r\nX-Two: b\r\n\r\npayload-with-no-boundary"
        .getBytes(StandardCharsets.UTF_8);

    // Two root headers with a limit of 2 stay within the cap. The body after the blank line must
    // still be delivered unchanged, even though no boundary was ever found.
    InputStream wrapped = wrapNoBoundaryInContentType(body, /* maxHeadersPerPart */ 2);

    assertThat("the degraded-mode body must pass through byte-for-byte", readFully(wrapped), is(body));
  }

  @Test
  @Description("An empty multipart response whose Content-Type omits the boundary yields an immediately-empty stream: the guard must not surface a spurious byte from the sniff buffer before EOF.")
  public void boundaryAbsentFromContentTypeEmptyBodyReturnsEof() throws Exception {
    // Sniffing an empty stream must report EOF on the first read() and must not return a stale or
    // placeholder byte.
    InputStream wrapped = wrapNoBoundaryInContentType(new byte[0], /* maxHeadersPerPart */ 500);
    assertThat("an empty wrapped stream must report EOF immediately", wrapped.read(), is(-1));
  }

  @Test
  @Description("The limit is configurable through the mule.soap.attachment.maxHeadersPerPart system property.")
  public void limitIsConfigurableViaSystemProperty() throws Throwable {
    // Two headers, so an override of 1 is enough to make the default-limit interceptor abort.
    byte[] headerSection = "X-A: 1\r\nX-B: 2\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    byte[] body = mimeBody(headerSection, "payload".getBytes(StandardCharsets.UTF_8));

    // The interceptor is built inside the callable, so the property override is in effect whenever
    // the no-arg constructor or the wrapper resolves its default. The lambda returns null only
    // because the callable must return a value.
    SystemProperty.callWithProperty("mule.soap.attachment.maxHeadersPerPart", "1", () -> {
      InputStream wrapped = wrapWithDefaultLimit(body);
      try {
        readFully(wrapped);
        fail("expected the guard to honour the 1-header override");
      } catch (IOException expected) {
        assertThat(expected.getMessage(), containsString("maximum of 1"));
      }
      return null;
    });
  }

  @Test
  @Description("An inter-part delimiter introduced by a bare LF ('\\n--BOUNDARY', no CR) ends the current part in CXF, so a header flood in the next part must be counted. The guard must match a boundary the way CXF does — at the boundary token, with or without a preceding CRLF — not only after a full '\\r\\n'.")
  public void bareLfDelimiterBeforeNextPartFloodIsAborted() {
    StringBuilder floodHeaders = new StringBuilder();
    // A thousand headers for the part that comes after a bare-LF delimiter, against a limit of
    // 500.
    for (int i = 0; i < 1000; i++) {
      floodHeaders.append("X-Pad-").append(i).append(": v\r\n");
    }
    floodHeaders.append("\r\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A normal opening delimiter and a one-header root part, so the only unusual feature is how
    // part one ends.
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, "Content-Type: text/xml\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    // Part 1 body ends with a bare LF directly before the next boundary (no CR).
    writeAll(out, ("<Envelope/>\n--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, floodHeaders.toString().getBytes(StandardCharsets.UTF_8));
    writeAll(out, "payload".getBytes(StandardCharsets.UTF_8));
    // Normal closing delimiter after the flooded part's payload.
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(out.toByteArray(), /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to count the flood in the part after a bare-LF delimiter");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("A single dash after the boundary token ('--BOUNDARY-...') is NOT the closing delimiter for CXF, which requires two dashes. The guard must keep parsing the following part's headers instead of going DONE and stopping counting for the rest of the stream.")
  public void singleDashAfterBoundaryIsNotClosingDelimiterAndFloodIsAborted() {
    // One part, then a delimiter with a SINGLE dash followed by a header-section flood. CXF
    // treats '--BOUNDARY-...' not as the end (two '-' required) but as the next part's start and
    // reads the flood headers; a parser that stops after one dash would miss them entirely.
    StringBuilder floodLine = new StringBuilder("H0: v\r\n");
    // Header lines H0 through H999: one thousand lines after the one-dash delimiter, against a
    // limit of 500.
    for (int i = 1; i < 1000; i++) {
      floodLine.append("H").append(i).append(": v\r\n");
    }
    floodLine.append("\r\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, "Content-Type: text/xml\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    // Part 1 body ends right before a ONE-dash "delimiter"; the flood is the headers CXF reads
    // for the would-be next part.
    writeAll(out, ("<body/>\r\n--" + BOUNDARY + "-").getBytes(StandardCharsets.UTF_8));
    // These bytes come straight after "--MIME_BOUNDARY-". A guard that took the single dash as
    // closing would pass them all through uncounted.
    writeAll(out, floodLine.toString().getBytes(StandardCharsets.UTF_8));
    writeAll(out, "part2body".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(out.toByteArray(), /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to keep counting after a one-dash (non-closing) delimiter");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("A header flood placed AFTER the closing '--BOUNDARY--' delimiter must still be counted. CXF does not stop at the closing delimiter: it consumes the two trailing terminator bytes and its readNext then parses the following bytes as another part's headers. A guard that latches a terminal state at the closing delimiter stops counting and reopens CVE-2026-50645.")
  public void floodAfterClosingDelimiterIsAborted() {
    // A thousand header lines placed after the closing delimiter.
    StringBuilder flood = new StringBuilder();
    for (int i = 0; i < 1000; i++) {
      flood.append("X-Pad-").append(i).append(": v\r\n");
    }
    flood.append("\r\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, "Content-Type: text/xml\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    writeAll(out, "<body/>".getBytes(StandardCharsets.UTF_8));
    // A well-formed closing delimiter. Everything written after it must still be parsed as another
    // part's headers.
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // Flood directly after the closing delimiter; CXF parses this as another part's headers.
    writeAll(out, flood.toString().getBytes(StandardCharsets.UTF_8));
    writeAll(out, "trailing".getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(out.toByteArray(), /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to keep counting the part after the closing delimiter");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("A compliant body whose closing '--BOUNDARY--' is followed only by a well-formed trailing part (within the limit) still passes through byte-for-byte: resuming header counting after the closing delimiter must not over-count and reject legitimate trailing bytes.")
  public void compliantTrailingPartAfterClosingDelimiterPassesThrough() throws Exception {
    // Closing delimiter, then a one-header trailing part. The limit is 2, so the trailing part
    // (one header) must pass.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Part one has a single header "X-A: 1", within the limit of 2.
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, "X-A: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    writeAll(out, "p1".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    // A trailing part after the closing delimiter with one header. Continuing to count here must
    // give 1, not a total carried over from part one.
    writeAll(out, "X-B: 2\r\n\r\n".getBytes(StandardCharsets.UTF_8));
    writeAll(out, "trailing".getBytes(StandardCharsets.UTF_8));

    byte[] body = out.toByteArray();
    assertThat("a compliant trailing part after the closing delimiter must round-trip intact",
               readFully(wrap(body, /* maxHeadersPerPart */ 2)), is(body));
  }

  @Test
  @Description("The FIRST boundary line ended by a bare LF (no CR) is parsed by CXF's readTillFirstBoundary, which consumes only ONE byte after the token (a second only if it is CR). A root-part header flood after a one-char decoy header must still be counted; a guard that always consumes two post-token bytes eats the decoy and mis-detects end-of-headers, reopening CVE-2026-50645 at the root part.")
  public void bareLfFirstBoundaryRootFloodIsAborted() {
    // Note the '\n' (not '\r\n') right after the first boundary token, and a one-char decoy header.
    StringBuilder flood = new StringBuilder();
    // One-character decoy line "H". If the guard consumed two bytes after the token, it would eat
    // "\n" and "H", leave "\r\n" as a blank line that ends the headers, and then treat the 1000
    // flood lines as body.
    flood.append("H\r\n");
    for (int i = 0; i < 1000; i++) {
      flood.append("X-Pad-").append(i).append(": v\r\n");
    }
    flood.append("\r\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The first boundary line ends with a bare LF only, which is the case the guard has to read
    // one byte at a time.
    writeAll(out, ("--" + BOUNDARY + "\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, flood.toString().getBytes(StandardCharsets.UTF_8));
    writeAll(out, "payload".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(out.toByteArray(), /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to count the root-part flood after a bare-LF first boundary");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("The FIRST delimiter shaped like a closing one ('--BOUNDARY--') is NOT treated as closing by CXF's readTillFirstBoundary — it has no closing-delimiter concept and starts reading root-part headers right after (emitting a leftover '-' header). A guard that applies the two-dash closing test to the first delimiter goes DONE and skips the root-part flood, reopening CVE-2026-50645.")
  public void closingShapedFirstBoundaryRootFloodIsAborted() {
    StringBuilder flood = new StringBuilder();
    for (int i = 0; i < 1000; i++) {
      flood.append("X-Pad-").append(i).append(": v\r\n");
    }
    flood.append("\r\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The FIRST delimiter looks closing ('--BOUNDARY--').
    writeAll(out, ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, flood.toString().getBytes(StandardCharsets.UTF_8));
    writeAll(out, "payload".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

    InputStream wrapped = wrap(out.toByteArray(), /* maxHeadersPerPart */ 500);

    try {
      readFully(wrapped);
      fail("expected the guard to count the root-part flood after a closing-shaped first delimiter");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("The Content-Type multipart gate must use the same lowercasing semantics as CXF (default locale), not Locale.ROOT, so a dotted-I Content-Type under a Turkish default locale cannot parse in CXF while slipping past the guard.")
  public void contentTypeGateMatchesCxfLowercasing() throws Exception {
    // Locale.getDefault is JVM-wide state. The finally block restores it so later tests in the
    // same JVM are not run under a Turkish locale.
    Locale previous = Locale.getDefault();
    try {
      // Under the tr-TR default locale, toLowerCase maps U+0130 to ASCII 'i', so
      // "MULTİPART/RELATED" lowercases to "multipart/related". The guard must wrap it, as the
      // parser does.
      Locale.setDefault(new Locale("tr", "TR"));
      // 'MULT' + U+0130 ('İ') + 'PART/RELATED'. Lowercased under the TR default locale, U+0130 maps
      // to ASCII 'i'; under Locale.ROOT it gains a combining dot, so a ROOT-based gate would not match.
      String dottedI = new String(Character.toChars(0x0130));
      String contentType = "MULT" + dottedI + "PART/RELATED; boundary=" + BOUNDARY;

      InputStream original = new ByteArrayInputStream("body".getBytes(StandardCharsets.UTF_8));
      Message message = mock(Message.class);
      when(message.get(Message.CONTENT_TYPE)).thenReturn(contentType);
      when(message.getContent(InputStream.class)).thenReturn(original);

      new BoundedAttachmentInterceptor().handleMessage(message);

      // setContent being called shows the gate matched the dotted-I form under the same
      // lowercasing the parser uses.
      verify(message).setContent(eqInputStreamClass(), any());
    } finally {
      Locale.setDefault(previous);
    }
  }

  @Test
  @Description("A final content-bearing header line with no terminating newline at true stream EOF is still a map entry in CXF (readLine returns it via the post-loop flush), so the guard must count it too rather than undercounting by one.")
  public void headerLineWithoutTrailingNewlineAtEofIsCounted() {
    // Two terminated headers plus a THIRD content-bearing line with no trailing CR/LF at EOF.
    // CXF parses it as a third header; the guard must also count it (limit 2 -> abort).
    byte[] body = "X-A: 1\r\nX-B: 2\r\nX-C: 3".getBytes(StandardCharsets.UTF_8);

    // This body has no delimiter, so the guard is in root-header mode. The third line "X-C: 3"
    // ends at EOF without CR or LF and must still count, making 3 headers against a limit of 2.
    InputStream wrapped = wrapNoBoundaryInContentType(body, /* maxHeadersPerPart */ 2);

    try {
      readFully(wrapped);
      fail("expected the guard to count the trailing header line flushed by CXF at EOF");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 2"));
    }
  }

  /**
   * The 10-second timeout turns an endless sniff loop into a test failure instead of a hung build.
   */
  @Test(timeout = 10_000)
  @Description("When the boundary must be sniffed and the underlying stream returns 0 from every len>0 read (a contract-violating but real behaviour of some non-blocking / decorator streams), ensureSniffed() must terminate instead of spinning forever on the RECEIVE thread. A loop that only stops on -1 would never make progress.")
  public void sniffTerminatesWhenBulkReadAlwaysReturnsZero() throws Exception {
    Message message = mock(Message.class);
    // No boundary parameter, so the guard has to sniff. The stream below never delivers a byte
    // through bulk reads.
    when(message.get(Message.CONTENT_TYPE)).thenReturn("multipart/related; type=\"text/xml\"");
    when(message.getContent(InputStream.class)).thenReturn(new AlwaysZeroBulkReadInputStream());

    // The mock does not store content, so this answer records each setContent call in a map keyed
    // by class. The test can then pick up the installed wrapper.
    Map<Class<?>, Object> content = new HashMap<>();
    doAnswer(inv -> {
      content.put(inv.getArgument(0), inv.getArgument(1));
      return null;
    }).when(message).setContent(ArgumentMatchers.<Class<?>>any(), any());

    // The explicit limit of 500 does not matter here. The test only checks that the wrapper
    // returns -1 instead of looping.
    new BoundedAttachmentInterceptor(500).handleMessage(message);
    InputStream wrapped = (InputStream) content.get(InputStream.class);

    // Reaching EOF here, within the timeout, shows the sniff loop terminated.
    assertThat("with no bytes ever delivered the wrapper must report EOF, not hang",
               wrapped.read(), is(-1));
  }

  @Test
  @Description("A transient zero-byte first sniff read must not latch degraded root-only mode. When the Content-Type omits the boundary and the underlying stream returns 0 on its first bulk read (a would-block signal) but delivers the whole body on a later read, the guard must still sniff the boundary and count every part — otherwise a later-part flood slips past while CXF's own sniff parses all parts.")
  public void transientZeroFirstSniffReadStillSniffsBoundaryAndAbortsLaterPartFlood() {
    // The same two-part layout as the sniffing test above: one header in part one and a thousand
    // in part two.
    byte[] smallSection = "X-One: a\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    StringBuilder floodHeaders = new StringBuilder();
    for (int i = 0; i < 1000; i++) {
      floodHeaders.append("X-Pad-").append(i).append(": v\r\n");
    }
    floodHeaders.append("\r\n");
    byte[] body = twoPartMimeBody(smallSection, "p1".getBytes(StandardCharsets.UTF_8),
                                  floodHeaders.toString().getBytes(StandardCharsets.UTF_8),
                                  "p2".getBytes(StandardCharsets.UTF_8));

    Message message = mock(Message.class);
    when(message.get(Message.CONTENT_TYPE)).thenReturn("multipart/related; type=\"text/xml\"");
    // The first bulk read returns 0 and later reads deliver the whole body. The guard has to retry
    // after the zero rather than fall back to root-only counting, or the part-two flood would go
    // unseen.
    when(message.getContent(InputStream.class)).thenReturn(new TransientZeroThenBodyInputStream(body));

    Map<Class<?>, Object> content = new HashMap<>();
    doAnswer(inv -> {
      content.put(inv.getArgument(0), inv.getArgument(1));
      return null;
    }).when(message).setContent(ArgumentMatchers.<Class<?>>any(), any());

    new BoundedAttachmentInterceptor(/* maxHeadersPerPart */ 500).handleMessage(message);
    InputStream wrapped = (InputStream) content.get(InputStream.class);

    try {
      readFully(wrapped);
      fail("expected the guard to sniff the boundary past a transient zero read and abort the flooded second part");
    } catch (IOException expected) {
      assertThat(expected.getMessage(), containsString("maximum of 500"));
    }
  }

  @Test
  @Description("Differential/parity oracle (the linchpin): for a battery of adversarial multipart bodies, the guard must abort iff a real CXF AttachmentDeserializer parses some part whose header count exceeds the same cap. This enforces the 'neither more nor less permissive than the parser it defends' property instead of asserting it.")
  public void guardAgreesWithRealCxfDeserializerOnAdversarialBodies() throws Exception {
    // A small cap keeps every adversarial body short. Flood bodies use cap + 3 = 8 headers and
    // compliant ones cap - 1 = 4, so the expected outcome is never borderline.
    int cap = 5;
    for (byte[] body : adversarialBodies(cap)) {
      // The ground truth is the largest header count CXF itself assigns to any single part of this
      // body.
      int cxfMaxHeaders = maxHeadersInAnyPartPerCxf(body);
      boolean cxfWouldExceed = cxfMaxHeaders > cap;
      // Any IOException from the wrapper counts as an abort. The assertion then requires the
      // guard's verdict to equal CXF's, so the guard fails if it is stricter or looser than CXF.
      boolean guardAborts = guardAbortsAt(body, cap);
      assertThat("guard/CXF disagree for body:\n" + new String(body, StandardCharsets.UTF_8)
                     + "\nCXF max headers in a part=" + cxfMaxHeaders + ", cap=" + cap,
                 guardAborts, is(cxfWouldExceed));
    }
  }

  /**
   * Each entry is built so that the guard and CXF should reach the same verdict at the given cap.
   * The assertion message prints the body whenever they differ.
   */
  private static Iterable<byte[]> adversarialBodies(int cap) {
    List<byte[]> bodies = new ArrayList<>();

    // Compliant two-part, both parts within the cap -> pass.
    bodies.add(twoPartMimeBody(headers(cap - 1), "p1".getBytes(StandardCharsets.UTF_8),
                               headers(cap - 1), "p2".getBytes(StandardCharsets.UTF_8)));
    // Flood in the first part -> both must reject.
    bodies.add(twoPartMimeBody(headers(cap + 3), "p1".getBytes(StandardCharsets.UTF_8),
                               headers(1), "p2".getBytes(StandardCharsets.UTF_8)));
    // Flood in the second part -> both must reject.
    bodies.add(twoPartMimeBody(headers(1), "p1".getBytes(StandardCharsets.UTF_8),
                               headers(cap + 3), "p2".getBytes(StandardCharsets.UTF_8)));
    // Bare-LF inter-part delimiter before the next part with a flooded header block -> both reject.
    bodies.add(bareLfDelimiterBody(cap + 3));
    // One-dash 'delimiter' (not a closing delimiter) followed by a flooded header section -> both reject.
    bodies.add(oneDashDelimiterBody(cap + 3));
    // LWSP (space and tab) after the boundary, then a flooded next part -> both must reject.
    bodies.add(trailingLwspAfterBoundaryBody(cap + 3));
    // A MIME preamble line before the first boundary, with a flooded first part -> both reject.
    bodies.add(preambleBeforeFirstBoundaryBody(cap + 3));
    // A bare-LF first boundary followed by a one-character decoy header and then the root-part
    // flood.
    bodies.add(bareLfFirstBoundaryBody(cap + 3));
    // A first delimiter written like a closing one, with the flood as the root part's headers.
    bodies.add(closingShapedFirstBoundaryBody(cap + 3));
    // A well-formed part, the closing delimiter, and then a flooded part that CXF still parses.
    bodies.add(floodAfterClosingDelimiterBody(cap + 3));

    return bodies;
  }

  /**
   * The first boundary line ends in "\n" alone, so only one byte follows the token. The decoy "H"
   * then forms a header line of its own instead of being eaten.
   */
  private static byte[] bareLfFirstBoundaryBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\n").getBytes(StandardCharsets.UTF_8)); // bare-LF FIRST boundary
    writeAll(out, "H\r\n".getBytes(StandardCharsets.UTF_8));                   // decoy header
    writeAll(out, headers(floodCount));                                        // the root-part flood
    writeAll(out, "p1".getBytes(StandardCharsets.UTF_8));                      // payload
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * CXF treats the first delimiter only as the start of the root part, even when it ends in two
   * dashes. The flood that follows is therefore root headers, not trailing data.
   */
  private static byte[] closingShapedFirstBoundaryBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8)); // closing-shaped FIRST delimiter
    writeAll(out, headers(floodCount));                                           // CXF reads THIS
    writeAll(out, "p1".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8)); // real final
    return out.toByteArray();
  }

  /**
   * Part one is within the cap, so any abort must come from the headers written after the closing
   * delimiter.
   */
  private static byte[] floodAfterClosingDelimiterBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));     // first delimiter
    writeAll(out, "X-A: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));                // part 1 header
    writeAll(out, "p1".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8)); // closing delimiter
    // Content after the closing delimiter: CXF parses it as another part's headers.
    writeAll(out, headers(floodCount));                                            // flooded headers
    writeAll(out, "p2".getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * A space and a tab between the boundary token and the CRLF. The next part's flood must still be
   * counted, so the guard has to skip linear whitespace after the token as CXF does.
   */
  private static byte[] trailingLwspAfterBoundaryBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));   // first delimiter
    writeAll(out, "X-A: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));              // part 1 header
    writeAll(out, "body".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + " \t\r\n").getBytes(StandardCharsets.UTF_8)); // LWSP then CRLF
    writeAll(out, headers(floodCount));                                            // flooded next part
    writeAll(out, "p2".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * The preamble text comes before the first delimiter and must not be counted as headers. The
   * flood in part one must be.
   */
  private static byte[] preambleBeforeFirstBoundaryBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A MIME preamble line BEFORE the first boundary; the flood is in part 1.
    writeAll(out, "this is a MIME preamble that must be ignored\r\n".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));     // first delimiter
    writeAll(out, headers(floodCount));                                            // flooded part 1
    writeAll(out, "p1".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /** {@code count} header lines plus a terminating blank line. */
  private static byte[] headers(int count) {
    // For example, headers(2) yields "X-H0: v\r\nX-H1: v\r\n\r\n". The names are distinct, so
    // CXF's name-based count equals the number of lines.
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < count; i++) {
      b.append("X-H").append(i).append(": v\r\n");
    }
    b.append("\r\n");
    return b.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Part one's body ends with a plain "\n" right before the next delimiter. CXF still ends the
   * part there, so the next part's flood must be counted.
   */
  private static byte[] bareLfDelimiterBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));   // first delimiter
    writeAll(out, "X-A: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));              // part 1 header
    writeAll(out, "body\n".getBytes(StandardCharsets.UTF_8));                      // part 1 body ends bare LF
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));   // bare-LF delimiter
    writeAll(out, headers(floodCount));                                            // flooded next part
    writeAll(out, "p2".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * After "--MIME_BOUNDARY-" the headers follow directly, with no line break in between. CXF needs
   * two dashes to close, so it parses these as the next part's headers.
   */
  private static byte[] oneDashDelimiterBody(int floodCount) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));   // first delimiter
    writeAll(out, "X-A: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8));              // part 1 header
    // Part 1 body then a SINGLE-dash "delimiter" (NOT a closing delimiter in CXF).
    writeAll(out, ("body\r\n--" + BOUNDARY + "-").getBytes(StandardCharsets.UTF_8));
    writeAll(out, headers(floodCount));                                            // flooded next part
    writeAll(out, "p2".getBytes(StandardCharsets.UTF_8));
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * Drains the wrapper for the given cap and turns the outcome into a boolean: true on any
   * IOException, false if the stream reaches EOF.
   */
  private static boolean guardAbortsAt(byte[] body, int cap) {
    try {
      readFully(wrap(body, cap));
      return false;
    } catch (IOException aborted) {
      return true;
    }
  }

  /**
   * Maximum number of headers CXF reads in any single part of {@code body}, via a real
   * {@link AttachmentDeserializer}. The root part is read from its part-header map; every other
   * part from its attachment headers. This is the ground truth the guard must agree with.
   */
  private static int maxHeadersInAnyPartPerCxf(byte[] body) throws IOException {
    // A real MessageImpl, not a mock, because AttachmentDeserializer reads and writes message
    // properties and attachments on it.
    MessageImpl message = new MessageImpl();
    // The boundary is given explicitly, so CXF does not sniff and splits the body at the same
    // delimiters the builders wrote.
    message.put(Message.CONTENT_TYPE, "multipart/related; type=\"text/xml\"; boundary=" + BOUNDARY);
    message.setContent(InputStream.class, new ByteArrayInputStream(body));
    // The deserializer takes the message's current InputStream and Content-Type as its input.
    AttachmentDeserializer deserializer = new AttachmentDeserializer(message);
    // Parse all parts up front so every part's headers are available below.
    deserializer.initializeAttachments();

    // The root part's headers are stored on the message under ATTACHMENT_PART_HEADERS rather than
    // on an Attachment. If the property is absent, the root contributes 0 to the maximum.
    @SuppressWarnings("unchecked")
    Map<String, List<String>> rootHeaders =
        (Map<String, List<String>>) message.get(AttachmentDeserializer.ATTACHMENT_PART_HEADERS);
    int max = rootHeaders == null ? 0 : rootHeaders.size();
    // Every non-root part becomes an Attachment. Its header names are counted one by one because
    // the iterator exposes no size.
    for (Attachment a : message.getAttachments()) {
      int count = 0;
      Iterator<String> names = a.getHeaderNames();
      while (names.hasNext()) {
        names.next();
        count++;
      }
      max = Math.max(max, count);
    }
    return max;
  }

  /** A stream that never yields a byte on any read (every bulk read returns 0, single read -1). */
  private static final class AlwaysZeroBulkReadInputStream extends InputStream {

    /**
     * Single-byte reads report EOF at once, while bulk reads below always return 0. A reader that
     * waits for -1 from bulk reads would therefore never stop.
     */
    @Override
    public int read() {
      return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
      // Returning 0 for a positive len signals "no data yet" without ever ending the stream.
      return 0;
    }
  }

  /**
   * A stream whose FIRST bulk read returns {@code 0} (a transient "no data ready" signal) and whose
   * subsequent reads serve the body. If the guard latches degraded root-only mode on that first
   * zero instead of retrying, it never counts the later parts and a later-part flood slips past.
   */
  private static final class TransientZeroThenBodyInputStream extends InputStream {

    /**
     * Holds the real body. Both read methods delegate to it, apart from the one zero returned
     * first.
     */
    private final ByteArrayInputStream delegate;
    /**
     * True until the first bulk read. That call returns 0 once; every later call delegates
     * normally.
     */
    private boolean firstBulkRead = true;

    TransientZeroThenBodyInputStream(byte[] body) {
      this.delegate = new ByteArrayInputStream(body);
    }

    @Override
    public int read() {
      // Single-byte reads are never withheld; only the first bulk read is.
      return delegate.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
      if (firstBulkRead) {
        firstBulkRead = false;
        return 0;
      }
      return delegate.read(b, off, len);
    }
  }

  /** Builds a single-part multipart body: root part with the given header section and payload, then the closing delimiter. */
  private static byte[] mimeBody(byte[] headerSection, byte[] payload) {
    // The header section must carry its own terminating blank line. The payload follows directly
    // and is closed by a CRLF plus the closing delimiter.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, headerSection);
    writeAll(out, payload);
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /** Builds a two-part multipart MIME body: headers1+payload1, delimiter, headers2+payload2, closing delimiter. */
  private static byte[] twoPartMimeBody(byte[] headers1, byte[] payload1, byte[] headers2, byte[] payload2) {
    // Both header sections must end in their own blank line. Each payload is followed by a CRLF
    // before the next delimiter, so the payload bytes themselves contain no line break.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAll(out, ("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, headers1);
    writeAll(out, payload1);
    writeAll(out, ("\r\n--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
    writeAll(out, headers2);
    writeAll(out, payload2);
    writeAll(out, ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  /**
   * Uses ByteArrayOutputStream's write(byte[], int, int), which declares no IOException. This
   * keeps the static builders free of try/catch blocks.
   */
  private static void writeAll(ByteArrayOutputStream out, byte[] bytes) {
    out.write(bytes, 0, bytes.length);
  }

  private static InputStream wrap(byte[] body, int maxHeadersPerPart) {
    // Always builds the interceptor with the explicit limit passed in.
    return wrap(body, maxHeadersPerPart, /* useDefaultLimit */ false);
  }

  private static InputStream wrapWithDefaultLimit(byte[] body) {
    // The -1 is never used, because useDefaultLimit selects the no-arg constructor and its
    // property-based default.
    return wrap(body, /* maxHeadersPerPart */ -1, /* useDefaultLimit */ true);
  }

  /**
   * Runs the guard with a multipart {@code Content-Type} that deliberately carries NO
   * {@code boundary=} parameter, so the guard must sniff the boundary from the leading stream bytes
   * (as CXF does). Returns the wrapper the guard installed.
   */
  private static InputStream wrapNoBoundaryInContentType(byte[] body, int maxHeadersPerPart) {
    // A mock is enough here because only get(CONTENT_TYPE), getContent and setContent are used.
    Message message = mock(Message.class);
    // No boundary parameter: the guard cannot read the boundary from Content-Type and must sniff it.
    when(message.get(Message.CONTENT_TYPE)).thenReturn("multipart/related; type=\"text/xml\"");
    // Each call gets a fresh ByteArrayInputStream, so every wrapper reads the body from its first
    // byte.
    when(message.getContent(InputStream.class)).thenReturn(new ByteArrayInputStream(body));

    // The map keeps only the last stream set for each class. Since the guard's setContent call is
    // recorded here, the value read back below is the wrapper it installed.
    Map<Class<?>, Object> content = new HashMap<>();
    doAnswer(inv -> {
      content.put(inv.getArgument(0), inv.getArgument(1));
      return null;
    }).when(message).setContent(ArgumentMatchers.<Class<?>>any(), any());

    new BoundedAttachmentInterceptor(maxHeadersPerPart).handleMessage(message);
    // Returns null if the guard never called setContent. Tests that read from it would then fail
    // with a NullPointerException rather than an IOException.
    return (InputStream) content.get(InputStream.class);
  }

  /**
   * Runs the guard against {@code body} (with the multipart Content-Type) and returns the
   * wrapper stream it installed. {@code useDefaultLimit} builds the interceptor with the
   * property-resolved default; otherwise the explicit {@code maxHeadersPerPart} is used.
   */
  private static InputStream wrap(byte[] body, int maxHeadersPerPart, boolean useDefaultLimit) {
    // Unlike the sniffing helper, this uses MULTIPART_CT, so the guard learns the boundary from
    // the Content-Type.
    Message message = mock(Message.class);
    when(message.get(Message.CONTENT_TYPE)).thenReturn(MULTIPART_CT);
    when(message.getContent(InputStream.class)).thenReturn(new ByteArrayInputStream(body));

    // Captures the wrapper passed to setContent, since the mock would otherwise discard it.
    Map<Class<?>, Object> content = new HashMap<>();
    doAnswer(inv -> {
      content.put(inv.getArgument(0), inv.getArgument(1));
      return null;
    }).when(message).setContent(ArgumentMatchers.<Class<?>>any(), any());

    // Chooses the no-arg constructor, with its property-based default limit, or the explicit-limit
    // constructor.
    if (useDefaultLimit) {
      new BoundedAttachmentInterceptor().handleMessage(message);
    } else {
      new BoundedAttachmentInterceptor(maxHeadersPerPart).handleMessage(message);
    }
    return (InputStream) content.get(InputStream.class);
  }

  /**
   * Drains in 512-byte chunks until -1. Any IOException the wrapper throws part-way through
   * propagates to the caller, which is how the tests observe an abort.
   */
  private static byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    int r;
    while ((r = in.read(buf)) != -1) {
      out.write(buf, 0, r);
    }
    return out.toByteArray();
  }

  /**
   * Returns Mockito's equality matcher for InputStream.class, cast to the parameter type. It can
   * then sit next to any() or a captor in the same verify call, since Mockito requires every
   * argument to be a matcher once one is.
   */
  @SuppressWarnings("unchecked")
  private static Class<InputStream> eqInputStreamClass() {
    return (Class<InputStream>) eq(InputStream.class);
  }
}
