package com.telvovan.mobile.sa.map.mapviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * TileCache is meant for storing and retrieving tiles both from memory and disk.
 */
public class TileCache {
    /** Maximum number of bytes for the image map */
    public static final int MAX_IMAGE_SIZE = 10 * 512 * 512; //about 2.5 MB
    /** Maximum number of bytes for the byte map */
    public static final int MAX_BYTE_SIZE = 10 * 512 * 512;  //about 2.5 MB
    /** Instance of a HashMap<URI,Bitmap>. */
    private Map<URI, Bitmap> imgmap = new HashMap<URI, Bitmap>();
    /** Instance of a LinkedList<URI>. */
    private LinkedList<URI> imgmapAccessQueue = new LinkedList<URI>();
    /** Number of size of images stored in memory. */
    private int imagesize = 0;
    
    /**
     * Encoded tile bytes, kept apart from the decoded bitmaps and evicted in access order under
     * MAX_BYTE_SIZE.
     */
    private Map<URI, byte[]> bytemap = new HashMap<URI, byte[]>();
    private LinkedList<URI> bytemapAccessQueue = new LinkedList<URI>();
    private int bytesize = 0;
    
    /**
     * Inserts the byte image into the cache, evicting the least recently used
     * entries when the cache has grown too large, and writes it to the file cache.
     * 
     * @param uri
     *            ; is used as a key value.
     * @param bimg
     *            ; is stored by URI
     * @param img
     *            ; is stored by URI
     */
    public void put(Tile tile, URI uri, byte[] bimg, Bitmap img) {
        // Eviction runs before insertion, so after a put the total can exceed MAX_BYTE_SIZE by up
        // to one entry.
        synchronized (bytemap) {
            while (bytesize > MAX_BYTE_SIZE) {
                if (!bytemapAccessQueue.isEmpty()) {
                    URI olduri = bytemapAccessQueue.removeFirst();
                    byte[] oldbimg = bytemap.remove(olduri);
                    bytesize -= oldbimg.length;
                    p("removed 1 img from byte cache");
                } else if (!bytemap.isEmpty()) {
                    // The queue is empty but the map is not, so drop everything to let the loop
                    // end.
                    bytemap.clear();
                    bytesize = 0;
                } else {
                    // Nothing left to evict; resetting the counter is what ends the loop.
                    bytesize = 0;
                }
            }
            bytemap.put(uri, bimg);
            bytesize += bimg.length;
            bytemapAccessQueue.addLast(uri);
        }
        // The image cache takes its own lock on imgmap, after the bytemap lock has been released.
        addToImageCache(uri, img);

        // add to file cache
        addImageDataToFile(tile, uri, bytemap.get(uri), img);
    }
    
    /**
     * Returns an image decoded from either the cache or the HDD given by its
     * uri.
     * @param uri image uri
     * @return the image
     * @throws IOException thrown if an I/O operation fails
     */
    public Bitmap get(Tile tile, URI uri) throws IOException {
        Bitmap bimg;
        
        //look in imagecache first
        synchronized (imgmap) {
            // A hit moves the uri to the tail of the queue, so the head is always the least
            // recently used entry.
            if (imgmap.containsKey(uri)) {
                //just a peek, not a remove
                imgmapAccessQueue.remove(uri);
                imgmapAccessQueue.addLast(uri);
                return imgmap.get(uri);
            }
        }
        
        synchronized (bytemap) {
            if (bytemap.containsKey(uri)) {
                p("retrieving from bytes");
                //just a peek, not removal
                bytemapAccessQueue.remove(uri);
                bytemapAccessQueue.addLast(uri);
                // Decodes from the encoded copy and puts the result into the image cache for later
                // hits.
                bimg = BitmapFactory.decodeStream(new ByteArrayInputStream(bytemap.get(uri)));
                addToImageCache(uri, bimg);
                
                // not already in file cache, add it now
                addImageDataToFile(tile, uri, bytemap.get(uri), bimg);
                return bimg;
            }
        }
        
        // The tile is in neither memory cache, so fall back to the file on external storage and
        // refill both caches through put.
        byte[] buffer = this.getImageDataFromFile(tile, uri);
        if (buffer != null) {
            bimg = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer));
            //no it's not in any cache so add it       
            if (bimg != null) {
                put(tile, uri, buffer, bimg);
            }
        } else {
            // A null result means the tile is in no cache at all.
            bimg = null;
        }

        return bimg;
    }
    
    protected byte[] getImageDataFromFile(Tile tile, URI uri) {
        byte[] buffer = null;
        
        System.out.println("GET: " + uri);
        File root = Environment.getExternalStorageDirectory();
        // The path layout must match addImageDataToFile. For example, zoom 5, x 3, y 7 gives
        // era/maps/<host>/5/3_7.jpg.
        File rootDir = new File(root, "era/maps/" + uri.getHost() + "/" + tile.getZoom() + "/");
        File f = new File(rootDir, tile.getX() + "_" + tile.getY() + ".jpg");
        
        if (f.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f);
                try {
                    buffer = cacheInputStream(fis);
                } finally {
                    fis.close();
                }
                System.out.println("Read tile from file system cache!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return buffer;
    }
    
    private byte[] cacheInputStream(InputStream ins) throws IOException {
        // Turn InputStream into ByteArrayInputStream, for possible re-reading
        // later
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Reads in 256-byte chunks until the end of the stream, so the whole file ends up in
        // memory.
        byte[] buf = new byte[256];
        int n;
        
        while ((n = ins.read(buf)) != -1) {
            bout.write(buf, 0, n);
        }
        
        return bout.toByteArray();
    }
    
    protected void addImageDataToFile(Tile tile, URI uri, byte[] data, Bitmap img) {
        System.out.println("ADD: " + tile.getZoom() + "/" + tile.getX() + "/" + tile.getY() + " - " + uri.getHost());
        File root = Environment.getExternalStorageDirectory();
        File rootDir = new File(root, "era/maps/" + uri.getHost() + "/" + tile.getZoom() + "/");
        
        if (! rootDir.exists()) {
            rootDir.mkdirs();
        }
        
        File f = new File(rootDir, tile.getX() + "_" + tile.getY() + ".jpg");

        // An existing file is never overwritten, so the first bytes stored for a tile are kept.
        if (! f.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(data, 0, data.length);
                } finally {
                    fos.close();
                }
                
                System.out.println("wrote file to file cache!!!");
            } catch (Exception e) {
                f.delete();
                e.printStackTrace();
            }
        }
    }    
    
    /**
     * Asks the cache to free some memory by emptying the image cache
     */
    public void needMoreMemory() {        
        // Only decoded bitmaps are dropped; the byte map and files stay, so tiles can still be
        // decoded again.
        synchronized (imgmap) {
            imgmap.clear();
            imgmapAccessQueue.clear();
            imagesize = 0;
        }
        p("HACK! need more memory: freeing up memory");
    }
    
    /**
     * Adds the given image to the cache
     * @param uri image uri
     * @param img the image buffer
     */
    private void addToImageCache(URI uri, Bitmap img) {
        //manage the queue
        synchronized (imgmap) {
            // Evicts the oldest entries while over the limit; the new image is then added whatever
            // its size.
            while (imagesize > MAX_IMAGE_SIZE) {
                if (! imgmapAccessQueue.isEmpty()) {                 
                    URI olduri = imgmapAccessQueue.removeFirst();
                    Bitmap oldimg = imgmap.remove(olduri);

                    // The size is estimated at 4 bytes per pixel. A 256x256 tile counts as 262,144
                    // bytes, so about ten fit under MAX_IMAGE_SIZE.
                    imagesize -= oldimg.getWidth() * oldimg.getHeight() * 4;

                    p("removed 1 img from image cache");
                } else if (! imgmap.isEmpty()) {
                    imgmap.clear();
                    imagesize = 0;
                } else {
                    imagesize = 0;
                }
            }

            //finally, add the new image to the cache
            imgmap.put(uri, img);
            imagesize += img.getWidth() * img.getHeight() * 4;
            imgmapAccessQueue.addLast(uri);
        }
        p("added to cache:  uncompressed = " + imgmap.keySet().size() + " / " + (imagesize/1000) + "k compressed = " + bytemap.keySet().size() + " / " + (bytesize/1000) + "k");
    }
    

    private void p(String string) {
        System.out.println(string);
    }

}
