/*
 * Converts dp values to rounded pixels using the system display density.
 */
package com.telvovan.mobile.util;

import android.content.res.Resources;

public class DisplayDensity
{
    public static int scale(float dps)
    {
        // Adding 0.5 before truncating rounds non-negative products to the nearest pixel.
        return (int) (dps * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
