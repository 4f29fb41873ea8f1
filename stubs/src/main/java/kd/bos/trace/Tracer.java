package kd.bos.trace;

/**
 * Stand-in for the host platform's tracer.
 */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
