/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a tiled image layer described by a layer document (wwconfig/*.xml). It reads DisplayName,
 * Service (serviceName "OGC:WMS" with version, GetMapURL, LayerNames, StyleNames; or a tile
 * service with URL, asked ?T=<DatasetName>&L=<level>&X=<column>&Y=<row>), DatasetName,
 * ImageFormat, NumLevels (count, numEmpty), Sector (SouthWest/NorthEast LatLon), TileOrigin,
 * LevelZeroTileDelta (LatLon) and TileSize (Dimension). Each frame it draws the fetched tiles of
 * the visible sector at the level that suits the viewport and fetches missing ones in the
 * background (HTTP, so the JVM's proxy settings apply).
 */
package gov.nasa.worldwind.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.cache.BasicMemoryCache;
import gov.nasa.worldwind.cache.MemoryCache;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.render.BasicGpuTextureFactory;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GpuTextureData;
import gov.nasa.worldwind.render.GpuTextureTile;
import gov.nasa.worldwind.util.Level;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.WWXML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicTiledImageLayer extends AbstractLayer {
    /**
     * When a frame needs more tiles than this, doRender draws nothing for the layer at all.
     * WorldWind sets no such cap, because its level-of-detail selection uses coarser tiles for
     * distant areas instead.
     */
    protected static final int MAX_TILES_PER_FRAME = 64;

    protected final String name, serviceName, serviceVersion, serviceUrl, layerNames, styleNames, datasetName,
        imageFormat;
    protected final LevelSet levels;
    protected final MemoryCache textureCache = new BasicMemoryCache(24L << 20, 32L << 20);
    protected final BasicGpuTextureFactory textureFactory = new BasicGpuTextureFactory();
    /**
     * Each layer keeps only its 128 most recently used loaded tiles and its own texture cache, and
     * it writes nothing to disk. WorldWind instead keeps retrieved images in its file store and
     * shares the draw context's GPU resource cache among layers.
     */
    protected final Map<String, GpuTextureTile> loadedTiles = new LinkedHashMap<String, GpuTextureTile>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, GpuTextureTile> eldest) {
            return size() > 2 * MAX_TILES_PER_FRAME;
        }
    };
    protected final Set<String> requestedTiles = Collections.synchronizedSet(new HashSet<String>());
    protected ExecutorService retriever;
    protected volatile boolean networkRetrievalEnabled = true;

    public BasicTiledImageLayer(Document dom, AVList params) {
        Element root = dom.getDocumentElement();
        Element service = WWXML.getElement(root, "Service");
        name = WWXML.getText(root, "DisplayName");
        serviceName = service == null ? null : service.getAttribute("serviceName");
        serviceVersion = service == null ? null : service.getAttribute("version");
        serviceUrl = service == null ? null
            : WWXML.getText(service, "OGC:WMS".equals(serviceName) ? "GetMapURL" : "URL");
        layerNames = WWXML.getText(root, "LayerNames");
        String styles = WWXML.getText(root, "StyleNames");
        styleNames = styles == null ? "" : styles;
        datasetName = WWXML.getText(root, "DatasetName");
        String format = WWXML.getText(root, "ImageFormat");
        imageFormat = format == null ? "image/png" : format;

        AVList p = new AVListImpl();
        Element numLevels = WWXML.getElement(root, "NumLevels");
        if (numLevels != null) {
            p.setValue("gov.nasa.worldwind.avkey.NumLevels", Integer.valueOf(numLevels.getAttribute("count")));
            String numEmpty = numLevels.getAttribute("numEmpty");
            p.setValue("gov.nasa.worldwind.avkey.NumEmptyLevels", numEmpty.isEmpty() ? 0 : Integer.valueOf(numEmpty));
        }
        p.setValue("gov.nasa.worldwind.avkey.LevelZeroTileDelta", latLon(root, "LevelZeroTileDelta"));
        p.setValue("gov.nasa.worldwind.avkey.TileOrigin", latLon(root, "TileOrigin"));
        LatLon sw = latLon(root, "SouthWest"), ne = latLon(root, "NorthEast");
        p.setValue("gov.nasa.worldwind.avkey.Sector", sw == null || ne == null ? Sector.FULL_SPHERE
            : new Sector(sw.latitude, ne.latitude, sw.longitude, ne.longitude));
        Element size = WWXML.getElement(root, "TileSize");
        if (size != null) {
            Element d = WWXML.getElement(size, "Dimension");
            p.setValue("gov.nasa.worldwind.avkey.TileWidth", Integer.valueOf(d.getAttribute("width")));
            p.setValue("gov.nasa.worldwind.avkey.TileHeight", Integer.valueOf(d.getAttribute("height")));
        }
        levels = new LevelSet(p);
    }

    /** The LatLon element (latitude, longitude in degrees) under the named element, or null. */
    protected static LatLon latLon(Element root, String name) {
        Element e = WWXML.getElement(root, name);
        Element ll = e == null ? null : WWXML.getElement(e, "LatLon");
        return ll == null ? null
            : LatLon.fromDegrees(Double.parseDouble(ll.getAttribute("latitude")),
                Double.parseDouble(ll.getAttribute("longitude")));
    }

    public void setNetworkRetrievalEnabled(boolean networkRetrievalEnabled) {
        this.networkRetrievalEnabled = networkRetrievalEnabled;
    }

    /** The tiles of the level that cover the sector, south row first, west column first. */
    public GpuTextureTile[][] getTilesInSector(Sector sector, int levelNumber) {
        Level level = levels.getLevel(levelNumber);
        if (level == null) {
            throw new IllegalArgumentException("No level " + levelNumber);
        }
        double dLat = level.getTileDelta().latitude.degrees, dLon = level.getTileDelta().longitude.degrees;
        double oLat = levels.getTileOrigin().latitude.degrees, oLon = levels.getTileOrigin().longitude.degrees;
        int r0 = (int) Math.floor((sector.minLatitude.degrees - oLat) / dLat);
        int r1 = Math.max(r0, (int) Math.ceil((sector.maxLatitude.degrees - oLat) / dLat) - 1);
        int c0 = (int) Math.floor((sector.minLongitude.degrees - oLon) / dLon);
        int c1 = Math.max(c0, (int) Math.ceil((sector.maxLongitude.degrees - oLon) / dLon) - 1);
        GpuTextureTile[][] tiles = new GpuTextureTile[r1 - r0 + 1][c1 - c0 + 1];
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                Sector s = Sector.fromDegrees(oLat + r * dLat, oLat + (r + 1) * dLat, oLon + c * dLon,
                    oLon + (c + 1) * dLon);
                tiles[r - r0][c - c0] = new GpuTextureTile(s, level, r, c, textureCache, textureFactory);
            }
        }
        return tiles;
    }

    /** The WMS GetMap URL of an image of the sector (bbox minLon,minLat,maxLon,maxLat). */
    protected String getMapUrl(Sector s, int width, int height, String format) {
        boolean v13 = serviceVersion != null && serviceVersion.startsWith("1.3");
        return serviceUrl + (serviceUrl.contains("?") ? "&" : "?") + "service=WMS&request=GetMap&version="
            + (v13 ? "1.3.0" : "1.1.1") + "&layers=" + layerNames + "&styles=" + styleNames + "&format=" + format
            + "&transparent=TRUE&width=" + width + "&height=" + height + (v13 ? "&crs=CRS:84" : "&srs=EPSG:4326")
            + "&bbox=" + s.minLongitude.degrees + "," + s.minLatitude.degrees + "," + s.maxLongitude.degrees + ","
            + s.maxLatitude.degrees;
    }

    protected String tileUrl(GpuTextureTile tile) {
        if ("OGC:WMS".equals(serviceName)) {
            return getMapUrl(tile.getSector(), tile.getLevel().getTileWidth(), tile.getLevel().getTileHeight(),
                imageFormat);
        }
        return serviceUrl + "?T=" + datasetName + "&L=" + tile.getLevel().getLevelNumber() + "&X="
            + tile.getColumn() + "&Y=" + tile.getRow();
    }

    protected static Bitmap fetchImage(String url, int timeoutMillis) throws IOException {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(timeoutMillis);
        c.setReadTimeout(timeoutMillis);
        InputStream in = c.getInputStream();
        try {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                throw new IOException("Not an image: " + url);
            }
            return b;
        } finally {
            in.close();
        }
    }

    @Override
    protected void doRender(DrawContext dc) {
        Sector v = dc.getVisibleSector();
        // The finest level whose tiles still show at least half their pixels on screen.
        Level level = levels.getLevel(0);
        // A single level serves the whole view, chosen from the visible sector's height, whereas
        // WorldWind picks a level for each tile from that tile's distance to the eye.
        for (int i = 1; i < levels.getNumLevels(); i++) {
            Level l = levels.getLevel(i);
            if (l.getTileDelta().latitude.degrees / v.getDeltaLatDegrees() * dc.getViewportHeight()
                < l.getTileHeight() / 2.0) {
                break;
            }
            level = l;
        }
        if (level.isEmpty() || !v.intersects(levels.getSector())) {
            return;
        }
        GpuTextureTile[][] tiles = getTilesInSector(v, level.getLevelNumber());
        if (tiles.length * tiles[0].length > MAX_TILES_PER_FRAME) {
            return;
        }
        for (GpuTextureTile[] row : tiles) {
            for (final GpuTextureTile tile : row) {
                final String key = level.getLevelNumber() + "/" + tile.getRow() + "/" + tile.getColumn();
                GpuTextureTile loaded;
                synchronized (loadedTiles) {
                    loaded = loadedTiles.get(key);
                }
                // A tile that has not been fetched yet is simply left blank. WorldWind draws a
                // coarser ancestor tile in its place until the finer one arrives.
                if (loaded != null) {
                    dc.getSurfaceTileRenderer().renderTile(dc, loaded);
                } else if (networkRetrievalEnabled && !WorldWind.getNetworkStatus().isOfflineMode()
                    && tile.getSector().intersects(levels.getSector()) && requestedTiles.add(key)) {
                    retriever().submit(new Runnable() {
                        public void run() {
                            try {
                                // Images go straight from HTTP into a texture. This skips
                                // WorldWind's retrieval service and its later retry of tiles
                                // marked absent.
                                Bitmap b = fetchImage(tileUrl(tile), 10000);
                                tile.setTextureData(GpuTextureData.fromBitmap(b, b.getByteCount()));
                                synchronized (loadedTiles) {
                                    loadedTiles.put(key, tile);
                                }
                                requestedTiles.remove(key);
                            } catch (Exception e) {
                                // Stays in requestedTiles: a failed tile is not asked for again.
                                System.err.println("Tile " + key + " of " + name + " failed: " + e);
                            }
                        }
                    });
                }
            }
        }
    }

    protected synchronized ExecutorService retriever() {
        if (retriever == null) {
            retriever = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "tile retriever " + name);
                t.setDaemon(true);
                return t;
            });
        }
        return retriever;
    }
}
