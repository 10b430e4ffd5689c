// Stand-in for the Flutter engine (io.flutter, not served on Maven Central): the link to Dart.
// There is no Dart here, so a test or a run plays the Dart side: callFromDart calls a channel's
// handler as Dart would and returns its answer; `sent` holds what native sent with invokeMethod.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The calls native sent to Dart with MethodChannel.invokeMethod, oldest first; clear it at will. */
    public final List<MethodCall> sent = new ArrayList<>();

    /** Calls method on channel as Dart would; a channel without a handler answers not-implemented. */
    public Answer callFromDart(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), answer);
        }
        return answer;
    }

    /** The reply Dart receives: status is null until the handler answers, then "success", "error" or "notImplemented". */
    public static final class Answer implements MethodChannel.Result {
        public String status;
        public Object value;
        public String errorCode;
        public String errorMessage;

        private void reply(String status) {
            if (this.status != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.status = status;
        }

        @Override
        public void success(Object result) {
            reply("success");
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply("error");
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            value = errorDetails;
        }

        @Override
        public void notImplemented() {
            reply("notImplemented");
        }
    }
}
