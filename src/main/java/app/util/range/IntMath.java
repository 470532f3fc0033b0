package app.util.range;

import kotlin.ranges.IntProgression;

abstract class IntMath {

    /**
     * With equal arguments either one is returned; the result is the same.
     */
    public  static int  min( int a, int b) {
        return a > b ? b : a;
    }


    public   static  int  max( int a, int b) {
        return a < b ? b : a;
    }


    /**
     * Creates a progression from [begin] down to [end] with step -1.
     */

    public static IntProgression rangeTo(int begin, int end) {
        return IntProgression.Companion.fromClosedRange(begin, end, -1);
    }
}
