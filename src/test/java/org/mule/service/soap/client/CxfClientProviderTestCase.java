/*
 * Checks, for MTOM off and on, that the CXF client built by CxfClientProvider carries
 * BoundedAttachmentInterceptor in its inbound chain ahead of AttachmentInInterceptor. Each test
 * builds a fresh client from the injected mtomEnabled flag and closes it when done. The checks get
 * stricter in turn: the guard is in the client's own list, the guard declares the ordering, and
 * the guard is placed first in a chain rebuilt and sorted by resolvedReceivePhaseInterceptors.
 * indexOfType then finds positions in that sorted chain.
 */
package org.mule.service.soap.client;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.interceptor.AttachmentInInterceptor;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptor;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.phase.PhaseManager;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.soap.api.client.SoapClientConfiguration;
import org.mule.service.soap.interceptor.BoundedAttachmentInterceptor;

/**
 * The {@link BoundedAttachmentInterceptor} guard must be present in the CXF client inbound chain
 * regardless of whether MTOM is enabled, and must be ordered ahead of CXF's {@code AttachmentInInterceptor}.
 */
@Feature("WSC Extension")
@Story("Attachments")
@RunWith(Parameterized.class)
public class CxfClientProviderTestCase {

  /**
   * The Parameterized runner fills this public field from element 0 of the current data() row
   * before each test method runs.
   */
  @Parameterized.Parameter
  public boolean mtomEnabled;

  @Parameterized.Parameters(name = "mtomEnabled={0}")
  public static Collection<Object[]> data() {
    // Two rows, so every test method runs twice, shown as mtomEnabled=false and mtomEnabled=true.
    return Arrays.asList(new Object[][] {{false}, {true}});
  }

  /**
   * Only the MTOM flag differs between the two configurations, so a failure in just one run points
   * at that flag.
   */
  private Client buildClient() {
    final SoapClientConfiguration config = SoapClientConfiguration.builder()
        .withWsdlLocation("http://localhost/test?wsdl")
        .withAddress("http://localhost/test")
        .withService("TestService")
        .withPort("TestPort")
        .enableMtom(mtomEnabled)
        .build();

    return new CxfClientProvider().getClient(config);
  }

  @Test
  @Description("The bounded-attachment guard is installed on the client's inbound chain regardless of MTOM.")
  public void guardIsInstalledIndependentlyOfMtom() throws Exception {
    // Try-with-resources closes the client after each run, even when an assertion fails.
    try (Client client = buildClient()) {
      // This is only the client-level list. Interceptors that come from the bus, endpoint or
      // binding are not seen here.
      final List<Interceptor<? extends Message>> in = client.getInInterceptors();

      MatcherAssert.assertThat("guard must be wired for mtomEnabled=" + mtomEnabled,
                               in, Matchers.hasItem(Matchers.instanceOf(BoundedAttachmentInterceptor.class)));
    }
  }

  @Test
  @Description("The guard declares that it must run before CXF's AttachmentInInterceptor, so it wraps the "
      + "response stream before the vulnerable header-parsing loop consumes it.")
  public void guardRunsBeforeTheAttachmentSink() throws Exception {
    try (Client client = buildClient()) {
      // Takes the first guard instance. If there is none, the AssertionError names the MTOM
      // setting instead of surfacing a bare NoSuchElementException.
      final BoundedAttachmentInterceptor guard = client.getInInterceptors().stream()
          .filter(BoundedAttachmentInterceptor.class::isInstance)
          .map(BoundedAttachmentInterceptor.class::cast)
          .findFirst()
          .orElseThrow(() -> new AssertionError("guard not installed for mtomEnabled=" + mtomEnabled));

      // getBefore holds the IDs this interceptor asks to precede, matched here by class name. This
      // checks the declaration only, not where the chain actually places it.
      MatcherAssert.assertThat(guard.getBefore().contains(AttachmentInInterceptor.class.getName()), Matchers.is(true));
    }
  }

  /**
   * Checks the resolved inbound chain: the {@code BoundedAttachmentInterceptor} must be the first
   * RECEIVE-phase interceptor and must resolve ahead of CXF's {@code AttachmentInInterceptor}. This acts
   * as a tripwire: it fails as soon as another RECEIVE-phase interceptor sorts ahead of the guard or of
   * the sink.
   */
  @Test
  @Description("In the fully resolved inbound interceptor chain (bus + client + endpoint + binding + "
      + "databinding, sorted by CXF's PhaseManager exactly as ClientImpl builds it at dispatch), the "
      + "guard is the very first RECEIVE-phase interceptor and resolves before CXF's AttachmentInInterceptor. "
      + "Being first is the invariant that protects the CVE: the guard replaces the response InputStream "
      + "with its bounded wrapper before any other interceptor reads it, so the vulnerable header-parsing "
      + "loop necessarily reads through the wrapper. This is a tripwire — it fails if a future CXF upgrade "
      + "adds a RECEIVE-phase interceptor that sorts ahead of the guard or ahead of the sink, which would "
      + "need review for whether it reads or replaces the stream and could reopen CVE-2026-50645.")
  public void guardIsFirstInResolvedReceivePhaseAheadOfTheAttachmentSink() throws Exception {
    try (Client client = buildClient()) {
      final List<Interceptor<? extends Message>> receivePhase = resolvedReceivePhaseInterceptors(client);
      final int guardIndex = indexOfType(receivePhase, BoundedAttachmentInterceptor.class);
      final int sinkIndex = indexOfType(receivePhase, AttachmentInInterceptor.class);

      // Both presence checks come before the index checks because indexOfType returns -1 when a
      // type is missing. With guard -1 and sink 3, guardIndex < sinkIndex would pass wrongly.
      MatcherAssert.assertThat("the guard must be present in the resolved RECEIVE phase (mtomEnabled=" + mtomEnabled + ")",
                               guardIndex >= 0, Matchers.is(true));
      MatcherAssert.assertThat("CXF's AttachmentInInterceptor (the vulnerable sink) must be present in the resolved RECEIVE phase (mtomEnabled="
          + mtomEnabled + ")", sinkIndex >= 0, Matchers.is(true));
      // Index 0 is counted within the RECEIVE-only list, so interceptors in other phases do not
      // shift it.
      MatcherAssert.assertThat("the guard must be the first RECEIVE-phase interceptor so it wraps the stream before "
          + "anyone reads it (mtomEnabled=" + mtomEnabled + "); resolved RECEIVE order: "
          + receivePhase, guardIndex, Matchers.is(0));
      MatcherAssert.assertThat("the guard must resolve before CXF's AttachmentInInterceptor (mtomEnabled=" + mtomEnabled
          + "); resolved RECEIVE order: " + receivePhase, guardIndex < sinkIndex, Matchers.is(true));
    }
  }

  /**
   * Gathers the inbound interceptors contributed by the bus, the client, the endpoint, the binding and the
   * data binding, sorts them into a {@link PhaseInterceptorChain} over the {@link PhaseManager}'s inbound
   * phases, and returns only the RECEIVE-phase interceptors in their resolved order.
   */
  private static List<Interceptor<? extends Message>> resolvedReceivePhaseInterceptors(Client client) {
    final Endpoint endpoint = client.getEndpoint();
    // The bus's PhaseManager supplies the ordered inbound phases that the rebuilt chain sorts
    // into.
    final PhaseManager phaseManager = client.getBus().getExtension(PhaseManager.class);

    // Collects the contributions from every source so the guard's position is judged against all
    // of them, not just the client's own list.
    final List<Interceptor<? extends Message>> aggregated = new ArrayList<>();
    aggregated.addAll(client.getBus().getInInterceptors());
    aggregated.addAll(client.getInInterceptors());
    aggregated.addAll(endpoint.getInInterceptors());
    aggregated.addAll(endpoint.getBinding().getInInterceptors());
    // The data binding is consulted only when it implements InterceptorProvider; otherwise it adds
    // nothing.
    if (endpoint.getService().getDataBinding() instanceof InterceptorProvider) {
      aggregated.addAll(((InterceptorProvider) endpoint.getService().getDataBinding()).getInInterceptors());
    }

    // add places each interceptor by its phase and its before/after constraints, so iterating the
    // chain yields the resolved order.
    final PhaseInterceptorChain chain = new PhaseInterceptorChain(phaseManager.getInPhases());
    chain.add(aggregated);

    final List<Interceptor<? extends Message>> receivePhase = new ArrayList<>();
    final Iterator<Interceptor<? extends Message>> it = chain.iterator();
    while (it.hasNext()) {
      final Interceptor<? extends Message> interceptor = it.next();
      // Filtering keeps the sorted sequence. Interceptors that are not PhaseInterceptors, or that
      // sit in other phases, are dropped.
      if (interceptor instanceof PhaseInterceptor && "receive".equals(((PhaseInterceptor<?>) interceptor).getPhase())) {
        receivePhase.add(interceptor);
      }
    }
    return receivePhase;
  }

  /**
   * Returns the first position whose element is an instance of type, subclasses included, or -1
   * when none matches. For [X, guard, sink] the guard gives 1 and the sink gives 2.
   */
  private static int indexOfType(List<Interceptor<? extends Message>> interceptors, Class<?> type) {
    for (int i = 0; i < interceptors.size(); i++) {
      if (type.isInstance(interceptors.get(i))) {
        return i;
      }
    }
    return -1;
  }
}
