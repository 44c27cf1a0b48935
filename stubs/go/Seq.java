// Stand-in for gomobile's runtime class go.Seq, which the generated core/ bindings call. The Go
// engine is not part of this build (core/ is written in Java), so there is no shared library to
// load and no Go references to count: the members below only keep the bindings' calls.
package go;

public final class Seq {
    private Seq() {}

    /** Marks a Java object that a Go reference number stands for. */
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy obj) {}

    public static void trackGoRef(int refnum, Proxy obj) {}
}
