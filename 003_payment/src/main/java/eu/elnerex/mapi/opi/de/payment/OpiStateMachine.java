/*
 * Shared base for the OPI state machines. It keeps the serializer, the OPI service and the
 * workstation ID, which is read once at construction. It converts objects to and from XML and
 * sorts incoming messages by the root tag they contain, while subclasses define the states and
 * moveTo().
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;

import java.util.concurrent.CountDownLatch;

public abstract class OpiStateMachine<S> {

   private final Serializer serializer;

   protected final OpiService opiService;
   protected final String workstationId;

   public OpiStateMachine(final Serializer serializer, final OpiService opiService) {
      this.serializer = serializer;
      this.opiService = opiService;
      this.workstationId = Workstation.id();
   }

   protected abstract void moveTo(final S nextState);

   /**
    * Any deserialization failure is swallowed and gives null, so callers must treat null as an
    * unreadable message.
    */
   protected <T> T fromXml(final String xml, final Class<T> clazz)  {
      try {
         return serializer.deserialize(xml, clazz);
      } catch (Exception ex) {
         return null;
      }
   }

   protected String toXml(final Object o) {
      return serializer.serialize(o);
   }

   /**
    * Releases a send() that still waits on the latch, so that it reports the error itself, once.
    * Gives false when no send() waits, and the caller then reports the error.
    */
   protected boolean releaseWaitingSend(final CountDownLatch latch) {
      if (latch != null && latch.getCount() > 0) {
         latch.countDown();
         return true;
      }
      return false;
   }

   protected void connectToTerminal() {
      opiService.connect();
   }

   protected boolean isCardServiceResponse(final String xml) {
      return xml != null && xml.toLowerCase().contains("<cardserviceresponse");
   }

   /**
    * Case-insensitive substring test for the opening tag anywhere in the text; a
    * "<CardServiceResponse" does not match here, because the character before "serviceresponse" is
    * not '<'.
    */
   protected boolean isServiceResponse(final String xml) {
      return xml != null && xml.toLowerCase().contains("<serviceresponse");
   }

   protected boolean isDeviceRequest(final String xml) {
      return xml != null && xml.toLowerCase().contains("<devicerequest");
   }
}
