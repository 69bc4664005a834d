package org.mule.service.soap.runtime.attachments;

/**
 * Runs {@link AttachmentHeaderFloodTestCase} with MTOM enabled.
 */
public class MtomAttachmentHeaderFloodTestCase extends AttachmentHeaderFloodTestCase {

  /**
   * Same header-flood test; only the MTOM setting differs.
   */
  @Override
  protected boolean isMtom() {
    return true;
  }
}
