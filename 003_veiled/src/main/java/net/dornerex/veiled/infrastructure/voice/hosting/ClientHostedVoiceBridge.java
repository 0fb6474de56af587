/*
 * Forwards client voice-chat initialization events to one replaceable listener, which starts as a
 * no-op, so events before install are ignored.
 */
package net.dornerex.veiled.infrastructure.voice.hosting;

import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;

import java.util.function.Consumer;

public final class ClientHostedVoiceBridge {
   /**
    * Volatile so a listener installed on one thread is seen by the thread delivering events.
    */
   private static volatile Consumer<ClientVoicechatInitializationEvent> listener = event -> {
   };

   private ClientHostedVoiceBridge() {
   }

   public static void install(Consumer<ClientVoicechatInitializationEvent> next) {
      listener = next;
   }

   public static void initializing(ClientVoicechatInitializationEvent event) {
      listener.accept(event);
   }
}
