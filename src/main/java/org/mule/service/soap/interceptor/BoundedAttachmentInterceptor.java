package org.mule.service.soap.interceptor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cxf.interceptor.AttachmentInInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Guards the MIME parsing of every multipart/related response against header-count blowups.<br>
 * <br>
 * It runs in the receive phase before CXF's {@link AttachmentInInterceptor}, wraps the incoming SOAP
 * message stream, counts the MIME header lines of each attachment part as it is read, and fails fast
 * once a part declares more than the configured limit.
 * <p/>
 * The limit defaults to {@value #DEFAULT_MAX_HEADERS_PER_PART} and can be tuned with the system
 * property {@value #MAX_HEADERS_PER_PART_PROPERTY}. The boundary of the multipart body is taken from the
 * {@code Content-Type} header when present, or sniffed from the start of the stream otherwise.
 */
public class BoundedAttachmentInterceptor extends AbstractPhaseInterceptor<Message> {

  /**
   * System property used to override the maximum number of MIME headers allowed on a single
   * attachment part.
   */
  public static final String MAX_HEADERS_PER_PART_PROPERTY = "mule.soap.attachment.maxHeadersPerPart";

  /**
   * Default maximum number of MIME headers allowed on a single attachment part.
   */
  public static final int DEFAULT_MAX_HEADERS_PER_PART = 500;

  private static final String MULTIPART_RELATED = "multipart/related";
  private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary=\"?([^\";]*)");
  private static final Pattern INPUT_STREAM_BOUNDARY_PATTERN =
      Pattern.compile("^--(\\S*)$", Pattern.MULTILINE);
  private static final int BOUNDARY_SNIFF_LIMIT = 2048;

  private final int maxHeadersPerPart;

  public BoundedAttachmentInterceptor() {
    // Integer.getInteger falls back to the default when the property is absent or not a parseable
    // integer.
    this(Integer.getInteger(MAX_HEADERS_PER_PART_PROPERTY, DEFAULT_MAX_HEADERS_PER_PART));
  }

  public BoundedAttachmentInterceptor(int maxHeadersPerPart) {
    super(Phase.RECEIVE);
    // Registering ahead of CXF's attachment interceptor lets the wrapper be installed before that
    // interceptor starts reading MIME parts.
    addBefore(AttachmentInInterceptor.class.getName());
    this.maxHeadersPerPart = maxHeadersPerPart;
  }

  @Override
  public void handleMessage(Message message) throws Fault {
    Object contentType = message.get(Message.CONTENT_TYPE);
    // Lower-casing and a substring test let mixed-case values and values carrying parameters such
    // as a boundary still match; every other content type passes through unwrapped.
    // The default locale is meant: CXF lower-cases the Content-Type the same way before it parses
    // attachments, so the gate wraps exactly the messages that CXF reads as MIME.
    if (contentType == null || !contentType.toString().toLowerCase(Locale.getDefault()).contains(MULTIPART_RELATED)) {
      return;
    }
    InputStream in = message.getContent(InputStream.class);
    if (in == null) {
      return;
    }
    // Replacing the message content makes every later reader of the stream go through the counting
    // wrapper.
    message.setContent(InputStream.class,
                       new BoundedHeaderInputStream(in, maxHeadersPerPart, parseBoundary(contentType.toString())));
  }

  /**
   * Extracts the MIME boundary from a {@code multipart/related} Content-Type, optionally quoted;
   * returns null when none is declared.
   */
  private static String parseBoundary(String contentType) {
    Matcher m = BOUNDARY_PATTERN.matcher(contentType);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Wraps the incoming stream transparently and enforces the per-part header limit by tracking, with
   * a small byte-state machine, how many MIME header lines each multipart part declares before its
   * body begins (a blank line). Exceeding the limit throws an {@link IOException}.<br>
   * <br>
   * When the multipart boundary is not known from the Content-Type it is sniffed from the start of
   * the stream first and the sniffed bytes are re-emitted unchanged; if no boundary is found the
   * stream is treated as a flat header section.
   */
  static final class BoundedHeaderInputStream extends FilterInputStream {

    private enum State {
      PREAMBLE, AFTER_FIRST_BOUNDARY, AFTER_BOUNDARY, AFTER_CLOSING, HEADERS, BODY, DONE
    }

    private final int maxHeaders;

    private TokenMatcher boundaryMatcher;

    private boolean needsSniff;
    private byte[] sniffed;
    private int sniffedPos;
    private int sniffedLen;

    // parser state
    private State state;
    private int headerCount;
    private boolean currentHeaderLineHasContent;
    private boolean closingDelimiter;
    private int afterBoundaryIndex;
    private boolean firstAfterBoundaryWasDash;
    private boolean eofProcessed;

    BoundedHeaderInputStream(InputStream in, int maxHeaders, String boundary) {
      super(in);
      this.maxHeaders = maxHeaders;
      if (boundary != null) {
        configure(boundary);
      } else {
        // Sniffing is deferred to the first read, so constructing the wrapper performs no I/O.
        this.needsSniff = true;
      }
    }

    private void configure(String boundary) {
      if (boundary != null) {
        // match the delimiter with KMP on raw bytes, case-sensitively
        this.boundaryMatcher = new TokenMatcher(("--" + boundary).getBytes(StandardCharsets.UTF_8));
        this.state = State.PREAMBLE;
      } else {
        this.boundaryMatcher = null;
        this.state = State.HEADERS; // flat header section, no multipart boundaries
      }
    }

    private void ensureSniffed() throws IOException {
      if (!needsSniff) {
        return;
      }
      needsSniff = false;
      byte[] buf = new byte[BOUNDARY_SNIFF_LIMIT];
      int total = 0;
      while (total < buf.length) {
        // Bulk read first; when it yields nothing, fall back to a single-byte read to detect end of stream.
        int n = super.read(buf, total, buf.length - total);
        if (n > 0) {
          total += n;
        } else {
          int one = super.read();
          if (one == -1) {
            break;
          }
          buf[total++] = (byte) one;
        }
      }
      // On an empty stream no sniff buffer is kept, so readRaw goes straight to the wrapped
      // stream.
      if (total > 0) {
        sniffed = buf;
        sniffedPos = 0;
        sniffedLen = total;
      }
      // MULTILINE anchors the pattern to whole lines. \S* stops before CR, so a line "--abc"
      // ending in CRLF yields the boundary "abc".
      Matcher m = INPUT_STREAM_BOUNDARY_PATTERN.matcher(new String(buf, 0, total, StandardCharsets.UTF_8));
      configure(m.find() ? m.group(1) : null);
    }

    private int readRaw() throws IOException {
      if (sniffed != null) {
        // Masking keeps bytes 0x80 to 0xFF positive, so they are not mistaken for -1, which
        // signals end of stream.
        int b = sniffed[sniffedPos++] & 0xFF;
        // Once the sniff buffer is drained it is dropped, and later reads go directly to the
        // wrapped stream.
        if (sniffedPos >= sniffedLen) {
          sniffed = null;
        }
        return b;
      }
      return super.read();
    }

    private int readRaw(byte[] b, int off, int len) throws IOException {
      // A zero-length request returns 0 without touching the stream, as the InputStream contract
      // requires.
      if (len == 0) {
        return 0;
      }
      if (sniffed != null) {
        // While sniffed bytes remain, a read returns only those bytes even if more were requested.
        // Callers must accept short reads.
        int copied = Math.min(len, sniffedLen - sniffedPos);
        System.arraycopy(sniffed, sniffedPos, b, off, copied);
        sniffedPos += copied;
        if (sniffedPos >= sniffedLen) {
          sniffed = null;
        }
        return copied;
      }
      return super.read(b, off, len);
    }

    private void process(int value) throws IOException {
      switch (state) {
        case PREAMBLE:
          if (boundaryMatcher.feed((byte) value)) {
            enterAfterFirstBoundary();
          }
          break;
        case BODY:
          if (boundaryMatcher.feed((byte) value)) {
            enterAfterBoundary();
          }
          break;
        case AFTER_FIRST_BOUNDARY:
          // skip the line terminator (CR then one more byte, or a single non-CR byte) after the first boundary
          if (afterBoundaryIndex == 0) {
            if (value == '\r') {
              afterBoundaryIndex = 1;
            } else {
              enterHeaders();
            }
          } else {
            enterHeaders();
          }
          break;
        case AFTER_BOUNDARY:
          // Exactly two bytes after a delimiter are examined. "--" marks the closing delimiter;
          // any other pair, such as CR LF, is skipped before the part's headers.
          if (afterBoundaryIndex == 0) {
            firstAfterBoundaryWasDash = (value == '-');
            afterBoundaryIndex = 1;
          } else {
            closingDelimiter = firstAfterBoundaryWasDash && (value == '-');
            if (closingDelimiter) {
              state = State.AFTER_CLOSING;
              afterBoundaryIndex = 0;
            } else {
              enterHeaders();
            }
          }
          break;
        case AFTER_CLOSING:
          afterBoundaryIndex++;
          if (afterBoundaryIndex >= 2) { // skip the two bytes following the closing delimiter
            enterHeaders();
          }
          break;
        case HEADERS:
          // CR is ignored, so CRLF and bare LF both end a line. A line with no other bytes is the
          // blank line that ends the header section.
          if (value == '\n') {
            if (currentHeaderLineHasContent) {
              countHeaderLine();
              currentHeaderLineHasContent = false;
            } else {
              endHeaders();
            }
          } else if (value != '\r') {
            currentHeaderLineHasContent = true;
          }
          break;
        default:
          break;
      }
    }

    private void countHeaderLine() throws IOException {
      // The count is per part and checked after incrementing. With a limit of 500, the 501st line
      // throws; a limit of 0 or less throws on the first line.
      if (++headerCount > maxHeaders) {
        throw new IOException("Multipart response attachment part declares more than the maximum of "
            + maxHeaders + " permitted MIME headers; aborting attachment parsing to prevent resource "
            + "exhaustion (CVE-2026-50645). Override with the '" + MAX_HEADERS_PER_PART_PROPERTY
            + "' system property if legitimate responses carry more headers per part.");
      }
    }

    /**
     * On end of stream, a trailing header line with content but no terminating newline is still a
     * header line: count it for the maximum.
     */
    private void processEof() throws IOException {
      // Repeated reads at end of stream must not count the trailing line twice.
      if (eofProcessed) {
        return;
      }
      eofProcessed = true;
      if (state == State.HEADERS && currentHeaderLineHasContent) {
        countHeaderLine();
      }
    }

    private void enterAfterFirstBoundary() {
      state = State.AFTER_FIRST_BOUNDARY;
      afterBoundaryIndex = 0;
    }

    private void enterAfterBoundary() {
      state = State.AFTER_BOUNDARY;
      afterBoundaryIndex = 0;
      firstAfterBoundaryWasDash = false;
      closingDelimiter = false;
    }

    private void enterHeaders() {
      state = State.HEADERS;
      // The counter restarts for every part, so the limit never accumulates across parts.
      headerCount = 0;
      currentHeaderLineHasContent = false;
    }

    private void endHeaders() {
      if (boundaryMatcher != null) {
        state = State.BODY;
        // The body search for the next delimiter starts from an empty match.
        boundaryMatcher.reset();
      } else {
        // Without a boundary only the first header section is counted; everything after its blank
        // line passes through unchecked.
        state = State.DONE;
      }
    }

    @Override
    public int read() throws IOException {
      ensureSniffed();
      int b = readRaw();
      if (b != -1) {
        process(b);
      } else {
        processEof();
      }
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      ensureSniffed();
      int r = readRaw(b, off, len);
      // Each returned byte drives the parser. When r is -1 the loop does not run.
      for (int i = 0; i < r; i++) {
        process(b[off + i] & 0xFF);
      }
      // Only -1 marks end of stream; a 0-byte read does not trigger end-of-stream handling.
      if (r == -1) {
        processEof();
      }
      return r;
    }
  }

  /**
   * Streaming Knuth-Morris-Pratt matcher used to detect when the configured multipart boundary is
   * fed into the parser.
   */
  static final class TokenMatcher {

    private final byte[] pattern;
    private final int[] failure;
    private int matched;

    TokenMatcher(byte[] pattern) {
      this.pattern = pattern;
      this.failure = new int[pattern.length];
      int k = 0;
      // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
      // suffix. For "--b" the table is [0, 1, 0].
      for (int i = 1; i < pattern.length; i++) {
        while (k > 0 && pattern[i] != pattern[k]) {
          k = failure[k - 1];
        }
        if (pattern[i] == pattern[k]) {
          k++;
        }
        failure[i] = k;
      }
    }

    /**
     * Feeds one byte; returns true when the pattern has been fully matched.
     */
    boolean feed(byte b) {
      while (matched > 0 && b != pattern[matched]) {
        matched = failure[matched - 1];
      }
      if (b == pattern[matched]) {
        matched++;
      }
      if (matched == pattern.length) {
        // After a full match the state restarts at zero, so overlapping occurrences are not
        // reported.
        matched = 0;
        return true;
      }
      return false;
    }

    void reset() {
      matched = 0;
    }
  }
}
