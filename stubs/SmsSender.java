/*
 * Stand-in for the handset's premium-SMS billing (the phone sends a paid text message).
 * No handset and no operator are here, so every send answers false: unpaid. Only a test's own call
 * may set {@link #answer}.
 */
final class SmsSender {
   static boolean answer = false;

   boolean send(String text, String phoneNumber) {
      return answer;
   }
}
