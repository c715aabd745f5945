/*
 * Common base of the OPI request messages serialized with Simple XML: request ID, request type,
 * workstation ID, tunnel callback flag, and optional POS data and private data. Subclasses fill
 * the protected fields directly or through the generic Builder. The nested POSData carries the POS
 * timestamp and the preselected card flag and has its own single-use builder.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.opi.serialization.DateToTimestampConverter;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
@NamespaceList({
      @Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")
})
public class Request {

   @Attribute(name = "RequestID", required = false)
   protected String requestId;

   @Attribute(name = "RequestType")
   protected RequestType requestType;

   @Attribute(name = "WorkStationID", required = false)
   protected String workStationID;

   // Required attribute, so every request must set it before it is serialized.
   @Attribute(name = "ElmeTunnelCallback")
   protected String elmeTunnelCallback;

   @Element(name = "POSdata", required = false)
   protected POSData posData;

   @Element(name = "PrivateData", required = false)
   protected PrivateData privateData;

   // B is the concrete builder type returned by each setter, so subclass builders can chain their
   // own methods; the unchecked (B) this cast holds only when the builder is an instance of B.
   public static class Builder<B, C extends Request> {

      protected C instance;

      public Builder(final C target) {
         instance = target;
      }

      public B elmeTunnelCallback(final String elmeTunnelCallback) {
         instance.elmeTunnelCallback = elmeTunnelCallback;
         return (B) this;
      }

      public B workStationID(final String workStationID) {
         instance.workStationID = workStationID;
         return (B) this;
      }

      public B lastReceiptNumber(final String receiptNumber) {
         // Replaces any PrivateData already set, including a card read block.
         instance.privateData = PrivateData.lastReceiptNumber(receiptNumber);
         return (B) this;
      }

      public B posData(final POSData posData) {
         instance.posData = posData;
         return (B) this;
      }

   }

   public static class POSData {

      @Element(name = "POSTimeStamp")
      @Convert(DateToTimestampConverter.class)
      private Date timestamp;

      @Element(name = "UsePreselectedCard")
      private boolean usePreSelectedCard;

      public POSData(final Date date) {
         timestamp = date;
      }

      public static POSData now() {
         return new POSData(new Date());
      }

      private POSData() {
      }

      public static Builder newBuilder() {
         return new Builder();
      }

      public static class Builder {

         private POSData instance = new POSData();

         public Builder usePreSelectedCard(final boolean usePreSelectedCard) {
            instance.usePreSelectedCard = usePreSelectedCard;
            return this;
         }

         public Builder timestamp(final Date timestamp) {
            instance.timestamp = timestamp;
            return this;
         }

         /**
          * Single use like PrivateData.Builder: later calls return null. Call timestamp() first
          * when the result is to be serialized, because POSTimeStamp is a required element.
          */
         public POSData build() {
            POSData result = instance;
            instance = null;
            return result;
         }

      }

      public String toString() {
         return "POSData{" +
               "timestamp=" + timestamp +
               ", usePreselectedCard=" + usePreSelectedCard +
               '}';
      }
   }

}
