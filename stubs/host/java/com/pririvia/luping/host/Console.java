// The start command's host: runs the app under Robolectric on the phone of Device and plays the Dart side of the
// two method channels from standard input, one call a line: "<main|record> <method> [argument]" (the argument a
// JSON value or plain text), or "wait N" (N seconds pass on the host's clock). Prints each reply
// ("= value", "! code message", "- no reply"), each call the app makes to Dart ("-> record onRecordStart \"\"")
// and each activity the app starts that the user does not answer ("# started ...").
package com.pririvia.luping.host;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.pririvia.luping.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Console {
    private static final String CHANNEL_PREFIX = "com.pririvia.luping/";
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            Device.setUp();
            Device.onActivityStarted = intent -> print("# started " + describe(intent));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
            messenger.setDartSide((channel, call) ->
                    print("-> " + channel.substring(CHANNEL_PREFIX.length()) + " " + call.method + " " + JSON.toJSONString(call.arguments)));
            Device.settle();

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
                lines.add(END);
            }, "console-input");
            reader.setDaemon(true);
            reader.start();

            while (true) {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) {
                    Device.settle();
                } else if (line.equals(END)) {
                    return;
                } else {
                    execute(messenger, line.trim());
                }
            }
        }

        private void execute(BinaryMessenger messenger, String line) throws InterruptedException {
            String[] parts = line.split("\\s+", 3);
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            if (parts[0].equals("wait") && parts.length == 2) {
                Device.passTime(Double.parseDouble(parts[1]));
                return;
            }
            if (parts.length < 2 || !(parts[0].equals("main") || parts[0].equals("record"))) {
                print("! usage <main|record> <method> [argument] | wait N");
                return;
            }
            AtomicBoolean replied = new AtomicBoolean();
            messenger.callFromDart(CHANNEL_PREFIX + parts[0], parts[1], parts.length > 2 ? argument(parts[2]) : null,
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            replied.set(true);
                            print("= " + JSON.toJSONString(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            replied.set(true);
                            print("! " + errorCode + " " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            replied.set(true);
                            print("! notImplemented " + parts[1]);
                        }
                    });
            Device.settle();
            if (!replied.get()) {
                print("- no reply");
            }
        }

        // JSON values (objects, arrays, strings in quotes, numbers, true/false/null) are decoded; anything else is text
        private static Object argument(String text) {
            if (text.matches("[\\[{\"].*|true|false|null|-?\\d+(\\.\\d+)?")) {
                return JSON.parse(text);
            }
            return text;
        }

        private static String describe(Intent intent) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
            return intent.getAction() + (intent.getCategories() == null ? "" : " " + intent.getCategories());
        }

        private static synchronized void print(String text) {
            System.out.println(text);
            System.out.flush();
        }
    }
}
