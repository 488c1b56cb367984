package com.telvovan.mobile.sa.map.mapviewer;

/**
 * A default tile factory based on TileFactoryInfo.
 */
public class DefaultTileFactory extends AbstractTileFactory {
    /**
     * Create a new DefaultTileFactory for the specified TileFactoryInfo
     * @param info the TileFactoryInfo to base this factory on
     */
    public DefaultTileFactory(TileFactoryInfo info) {
        // All tile behaviour comes from AbstractTileFactory; this class only binds it to the given
        // info.
        super(info);
    }
    
}
