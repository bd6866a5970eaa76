/*
 * Measures elapsed wall-clock milliseconds between start() and stop().
 */
package app.support;

public class Stopwatch
{
    /**
     * endTime is 0 until stop() runs, so the difference taken before that is negative.
     */
    public long startTime, endTime;

    public static Stopwatch start()
    {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.endTime = 0;
        stopwatch.startTime = System.currentTimeMillis();
        return stopwatch;
    }

    public Stopwatch stop()
    {
        endTime = System.currentTimeMillis();
        return this;
    }

    public void log(String caller)
    {
        String.format("%s: %d", caller, endTime - startTime);
    }
}
