// Engine stand-in, Java side: the C++ engine (libBigCasino) is absent. stubs/engine/engine.c
// builds a small libBigCasino that implements every native method of the app; each call into it
// is recorded here (name "Class.method", arguments boxed) for the tests and the start example,
// and the queries it answers read the state kept here.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
    /** One call the app made into the engine. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** The engine's game-server connection (SmartFox), answered to the app's isConnected query. */
    public static boolean smartFoxConnected = false;

    private Engine() {}

    /** Called by engine.c for every native call. */
    public static synchronized void record(String name, Object[] args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** The arguments of the last call of that name ("Class.method"), or null. */
    public static synchronized Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).name.equals(name)) return calls.get(i).args;
        }
        return null;
    }

    public static synchronized int count(String name) {
        int n = 0;
        for (Call c : calls) if (c.name.equals(name)) n++;
        return n;
    }
}
