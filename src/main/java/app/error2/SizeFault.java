/*
 * Unchecked exception; CircleGauge catches and ignores it while drawing and clamping.
 */
package app.error2;

public class SizeFault extends RuntimeException { }
