/*
 * XML payload for the PrivateData element, holding either a CardRead block with a chip flag or a
 * last receipt number. lastReceiptNumber() fills only the receipt number. cardReadBuilder() gives
 * a builder that fills only the CardRead block.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PrivateData")
public class PrivateData {

   @Root(name = "CardRead")
   public static class CardRead {
      @Element(name = "Chip", required = false)
      public boolean chip;
   }

   @Element(name = "CardRead", required = false)
   private CardRead cardRead;

   @Element(name = "LastReceiptNumber", required = false)
   private String lastReceiptNumber;

   private PrivateData(final CardRead cardRead) {
      this.cardRead = cardRead;
   }

   private PrivateData() {
   }

   public static PrivateData lastReceiptNumber(final String receiptNumber) {
      PrivateData instance = new PrivateData();
      instance.lastReceiptNumber = receiptNumber;
      return instance;
   }

   public static Builder cardReadBuilder() {
      return new Builder();
   }

   public static class Builder {

      private PrivateData instance = new PrivateData(new CardRead());

      public Builder chip(final boolean chip) {
         instance.cardRead.chip = chip;
         return this;
      }

      /**
       * Hands out the instance and drops it, so each builder yields one object: a second build()
       * returns null and chip() after build() throws NullPointerException.
       */
      public PrivateData build() {
         PrivateData result = instance;
         instance = null;
         return result;
      }
   }
}
