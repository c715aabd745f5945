/*
 * Base for OPI state machines that must show terminal text sent in a DeviceRequest and then answer
 * it. Subclasses drive the states through runState() and moveTo(), and must set deviceRequest and
 * delegate before displayOutput() runs. displayOutput() hands the text lines to the delegate
 * through the callback executor and then switches to the state given as sendDeviceResponse.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import eu.elnerex.mapi.core.serializers.Serializer;
import eu.elnerex.mapi.opi.OpiService;
import eu.elnerex.mapi.opi.TerminalOutputDelegate;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class OpiOutputStateMachine<S, D extends TerminalOutputDelegate> extends OpiStateMachine<S> {

   protected final CallbackExecutor callbackExecutor = new CallbackExecutor();

   protected S state;

   protected D delegate;
   protected CountDownLatch latch;
   protected MAPIError error;
   protected String response;
   protected DeviceRequest deviceRequest;
   protected S sendDeviceResponse;
   private Serializer serializer;

   public OpiOutputStateMachine(final Serializer serializer, final OpiService opiService, final S sendDeviceResponse) {
      super(serializer, opiService);
      this.sendDeviceResponse = sendDeviceResponse;
   }

   /**
    * Leaves sendDeviceResponse null, so displayOutput() on such a machine only logs and stays in
    * its current state.
    */
   public OpiOutputStateMachine(final Serializer serializer, final OpiService opiService) {
      super(serializer, opiService);
   }

   protected abstract void runState();

   protected void displayOutput() {
      if(sendDeviceResponse != null){
         final List<String> lines = deviceRequest.output().textLines();
         if (lines != null && !lines.isEmpty()) {
            callbackExecutor.execute(new CallbackExecutor.Executable() {
               @Override
               public void execute() {
                  delegate.showTerminalOutput(lines);
               }
            });
         }
         // Runs whether or not there were lines, so a request with no text is still answered.
         moveTo(sendDeviceResponse);
      } else {
         MPALogging.log("sendDeviceResponse not set!");
      }
   }
}
