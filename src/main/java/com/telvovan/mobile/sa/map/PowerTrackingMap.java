package com.telvovan.mobile.sa.map;

import com.telvovan.mobile.tech.Channel;

/**
 * A map view that plots channel power samples and logs them to KML.
 */
public interface PowerTrackingMap
{
    void update(Channel ch); // Used when channel gets power update
    void clearData();
    void closeKmlLog();
}
