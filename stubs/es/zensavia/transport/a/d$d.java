// Stand-in for the string decoder that the code calls as d$d.s: the real one can't be had here.
// It decodes nothing and returns its argument unchanged.
package es.zensavia.transport.a;

public class d$d {

    public static String s(String value) {
        return value;
    }
}
