/*
 * Abstract base of parsed OPI replies that reads the optional RequestType attribute and the
 * required OverallResult attribute, which subclasses expose alongside their own attributes.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.requests.ResultState;

import org.simpleframework.xml.Attribute;

public abstract class Response {

   @Attribute(name = "RequestType", required = false)
   protected RequestType requestType;

   @Attribute(name = "OverallResult")
   protected ResultState overallResult;

   public ResultState overallResult() {
      return overallResult;
   }

   public RequestType requestType() {
      return requestType;
   }

   public String toString() {
      return "Response{" +
            "overallResult=" + overallResult +
            ", requestType=" + requestType +
            '}';
   }
}
