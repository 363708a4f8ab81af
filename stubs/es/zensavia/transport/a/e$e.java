// Stand-in for the string decoder that the code calls as e$e.a: the real one can't be had here.
// It decodes nothing and returns its argument unchanged.
package es.zensavia.transport.a;

public class e$e {

    public static String a(String value) {
        return value;
    }
}
