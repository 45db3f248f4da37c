/*
 * A shared record of what reached the engine. Shadows append to it through record, from any
 * thread, and tests read it with take or has. Because the list is synchronized, single adds and
 * reads are safe across threads.
 */
package shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What reached the engine: the shadows of the classes that declare native methods record each
 * call here as "name(arg,arg)".
 */
public final class EngineCalls {
    /**
     * Nothing empties it on its own; tests clear it or take from it.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // For example, record("nativeOnTrimMemory", 15) gives "nativeOnTrimMemory(15)", and a
            // call with no arguments gives "name()"; a null argument prints as null.
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    /** The calls recorded so far, oldest first; the record starts empty again. */
    public static List<String> take() {
        // Holding the list's lock over both the copy and the clear means no call added by another
        // thread can slip in between and be lost.
        synchronized (calls) {
            List<String> taken = new ArrayList<String>(calls);
            calls.clear();
            return taken;
        }
    }

    public static boolean has(String call) {
        return calls.contains(call);
    }
}
