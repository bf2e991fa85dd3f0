/*
 * Reads a binary tile map (a "map" tag, a version byte, size, tile size, tileset image names, tile
 * definitions, sparse layers, a top-layer split index and collision boxes) and then loads the
 * tileset images it names. load runs parseMap and then loadImages, which either keeps the whole
 * images or, when Settings.cacheTileImages is set, cuts one image per tile and drops the sources.
 * Painting clips each layer to the viewport set by setViewport: paint draws the layers below
 * topLayerStart and paintTopLayers draws the rest. intersects tests caller rectangles against the
 * collision boxes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State is held in parallel arrays: tile definitions indexed by tile id, layer cells indexed by
 * layer and then by cell, and collision data indexed by box.
 */
public final class TileMap2 {

    //Screen
    private short viewX;

    /**
     * viewX and viewY are the top-left corner of the visible window in map pixels, and viewWidth
     * and viewHeight are its size; paintLayer uses all four to pick the visible cells and to
     * translate drawing.
     */
    private short viewY;

    private short viewWidth;

    private short viewHeight;

    //Map
    private byte mapVersion = 1;

    /**
     * Read as a short from the header; paint also uses this value and mapHeight as the pixel size
     * of the cached map image.
     */
    private short mapWidth;

    private short mapHeight;

    /**
     * Cell size in pixels; paintLayer multiplies cell coordinates by it and divides viewport
     * distances by it, so it must be non-zero before painting.
     */
    private byte tileWidth;

    private byte tileHeight;

    //Tileset
    private String[] imageNames;  //Relative to basePath

    private Image[] images;

    /**
     * Tile ids are positions in these parallel arrays; this entry picks the element of images that
     * holds the tile's source region.
     */
    private byte[] tileImageIndex;  //index into images

    private short[] tileSrcX;

    private short[] tileSrcY;

    private short[] tileSrcW;

    private short[] tileSrcH;

    /**
     * Passed as the transform argument to Image.createImage and Graphics.drawRegion.
     */
    private byte[] tileTransform;

    /**
     * Filled only when Settings.cacheTileImages is set, with one pre-cut image per tile id; after
     * that, images is null and painting reads only this array.
     */
    private Image[] tileCache;

    //Layer
    private byte[][] layerX;

    /**
     * layerX and layerY hold signed-byte column and row values for each stored cell, parallel with
     * layerTile; only cells listed in the file exist, so a layer is sparse.
     */
    private byte[][] layerY;

    private short[][] layerTile;

    /**
     * Layers from this index onward belong to paintTopLayers; a negative value, such as the -1 set
     * by reset, makes every layer a base layer.
     */
    private byte topLayerStart;

    //Collision
    private short[] collX;

    /**
     * Collision boxes are in map pixels: collX and collY give the corner, collW and collH the
     * size, and collType one byte per box.
     */
    private short[] collY;

    private short[] collW;

    private short[] collH;

    private byte[] collType;

    private String basePath;

    private Image mapCache;

    /**
     * paint takes its cached branch only while this is true; mapCache is then built on first use.
     */
    private boolean cached;

    /**
     * Each argument is cast to short, so values outside -32768..32767 wrap.
     */
    public final void setViewport(int x, int y, int width, int height) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    /**
     * Clears the map data but leaves basePath, the viewport, mapVersion and cached as they were.
     */
    public final void reset() {
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        imageNames = null;
        images = null;
        tileImageIndex = null;
        tileSrcX = null;
        tileSrcY = null;
        tileSrcW = null;
        tileSrcH = null;
        tileTransform = null;
        tileCache = null;
        layerX = null;
        layerY = null;
        layerTile = null;
        topLayerStart = -1;
        collX = null;
        collY = null;
        collW = null;
        collH = null;
        collType = null;
        mapCache = null;
    }

    /**
     * Bytes come from the resource pack or straight from the path, depending on
     * Settings.usePackedResources; images are loaded only if parseMap accepts the data.
     */
    public final void load(String path, String imageDir) {
        byte[] bytes;
        if (Settings.usePackedResources) {
            bytes = ImageLoader.loadImageData(path, Settings.resourcePack);
        } else {
            bytes = TextUtil.readBytes(path);
        }
        // With no image directory, images sit next to the map file, so "levels/a.map" gives
        // "levels/", which the steps below then turn into "/levels/".
        if (imageDir == null) {
            this.basePath = path.substring(0, path.lastIndexOf('/') + 1);
        } else {
            this.basePath = imageDir;
        }
        if (parseMap(bytes)) {
            // The slash fixes run only after a successful parse, so image paths are always
            // absolute and end in a separator when loadImages joins them with the names.
            if (!this.basePath.startsWith("/")) {
                this.basePath = new StringBuffer().append("/").append(this.basePath).toString();
            }
            if (!this.basePath.endsWith("/")) {
                this.basePath = new StringBuffer().append(this.basePath).append("/").toString();
            }
            loadImages();
        }
    }

    public final void load(String path) {
        load(path, null);
    }

    public final void loadImages() {
        String name = null;
        this.images = new Image[this.imageNames != null ? this.imageNames.length : 0];
        // Collects garbage and pauses briefly before decoding images, so memory freed from earlier
        // images can be reclaimed first.
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < this.images.length; i++) {
            name = this.imageNames[i];
            // A name that fails to load leaves a null slot; the tile-cache pass below skips tiles
            // whose source image is null.
            this.images[i] = ImageLoader.load(new StringBuffer().append(this.basePath).append(name).toString());
        }
        if (Settings.cacheTileImages) {
            // Sized from tileSrcX, which stays null when the file declares no tiles.
            this.tileCache = new Image[this.tileSrcX.length];
            for (int tile = 0; tile < this.tileSrcX.length; tile++) {
                if (this.images[this.tileImageIndex[tile]] != null) {
                    this.tileCache[tile] = Image.createImage(this.images[this.tileImageIndex[tile]], this.tileSrcX[tile], this.tileSrcY[tile], this.tileSrcW[tile], this.tileSrcH[tile], this.tileTransform[tile]);
                }
            }
            // Once the tiles are cut, the whole source images are released, so memory holds only
            // the per-tile images.
            this.images = null;
        }
    }

    public final void releaseImages() {
        this.images = null;
        this.tileCache = null;
        this.mapCache = null;
    }

    /**
     * Returns false for null data, a wrong tag, a version other than mapVersion, or an IOException
     * such as data that ends too soon; fields read before the failure keep their new values.
     */
    private boolean parseMap(byte[] data) {
        if (data == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            byte[] magic = new byte[3];
            dis.read(magic);
            if (!"map".equals(new String(magic))) {
                return false;
            }
            if (dis.readByte() != this.mapVersion) {
                return false;
            }
            this.mapWidth = dis.readShort();
            this.mapHeight = dis.readShort();
            this.tileWidth = dis.readByte();
            this.tileHeight = dis.readByte();
            // Masked to an unsigned count of 0..255; with zero, imageNames is left unchanged and
            // loadImages allocates no images.
            short imageCount = (short) (dis.readByte() & 255);
            if (imageCount > 0) {
                this.imageNames = new String[imageCount];
                for (short n = 0; n < this.imageNames.length; n++) {
                    this.imageNames[n] = dis.readUTF();
                }
            }
            byte layerCount;
            // A zero or negative count leaves every tile array unset.
            short tileCount = dis.readShort();
            if (tileCount > 0) {
                this.tileImageIndex = new byte[tileCount];
                this.tileSrcX = new short[tileCount];
                this.tileSrcY = new short[tileCount];
                this.tileSrcW = new short[tileCount];
                this.tileSrcH = new short[tileCount];
                this.tileTransform = new byte[tileCount];
                // per-field flags: 1 = stored as short, otherwise as unsigned byte
                byte[] wideFields = new byte[4];
                dis.read(wideFields);
                for (int i = 0; i < this.tileImageIndex.length; i++) {
                    // Each tile record is an index byte, four fields of one or two bytes chosen by
                    // wideFields, then a transform byte; flags {1,0,0,0} give 2+1+1+1 field bytes,
                    // for 7 bytes in all.
                    this.tileImageIndex[i] = dis.readByte();
                    if (wideFields[0] == 1) {
                        this.tileSrcX[i] = dis.readShort();
                    } else {
                        this.tileSrcX[i] = (short) (dis.readByte() & 255);
                    }
                    if (wideFields[1] == 1) {
                        this.tileSrcY[i] = dis.readShort();
                    } else {
                        this.tileSrcY[i] = (short) (dis.readByte() & 255);
                    }
                    if (wideFields[2] == 1) {
                        this.tileSrcW[i] = dis.readShort();
                    } else {
                        this.tileSrcW[i] = (short) (dis.readByte() & 255);
                    }
                    if (wideFields[3] == 1) {
                        this.tileSrcH[i] = dis.readShort();
                    } else {
                        this.tileSrcH[i] = (short) (dis.readByte() & 255);
                    }
                    this.tileTransform[i] = dis.readByte();
                }
            }
            // Read as a signed byte, so only counts of 1..127 build layers.
            layerCount = dis.readByte();
            if (layerCount > 0) {
                this.layerX = new byte[layerCount][];
                this.layerY = new byte[layerCount][];
                this.layerTile = new short[layerCount][];
                for (int layer = 0; layer < this.layerX.length; layer++) {
                    short cellCount = dis.readShort();
                    // A layer with no cells keeps null arrays; paintLayer checks for this before
                    // looping.
                    if (cellCount > 0) {
                        this.layerX[layer] = new byte[cellCount];
                        this.layerY[layer] = new byte[cellCount];
                        this.layerTile[layer] = new short[cellCount];
                        for (short j = 0; j < this.layerX[layer].length; j++) {
                            this.layerX[layer][j] = dis.readByte();
                            this.layerY[layer][j] = dis.readByte();
                            // tile indices need a short only when there are more than 255 tiles
                            if (tileCount > 255) {
                                this.layerTile[layer][j] = dis.readShort();
                            } else {
                                this.layerTile[layer][j] = (short) (dis.readByte() & 255);
                            }
                        }
                    }
                }
            }
            this.topLayerStart = dis.readByte();
            short collCount = dis.readShort();
            if (collCount > 0) {
                // These four flags follow the box count; X and Y in byte form are signed
                // (-128..127), while W and H in byte form are unsigned (0..255).
                byte[] collWideFields = new byte[4];
                dis.read(collWideFields);
                this.collX = new short[collCount];
                this.collY = new short[collCount];
                this.collW = new short[collCount];
                this.collH = new short[collCount];
                this.collType = new byte[collCount];
                for (int box = 0; box < this.collX.length; box++) {
                    if (collWideFields[0] == 1) {
                        this.collX[box] = dis.readShort();
                    } else {
                        this.collX[box] = dis.readByte();
                    }
                    if (collWideFields[1] == 1) {
                        this.collY[box] = dis.readShort();
                    } else {
                        this.collY[box] = dis.readByte();
                    }
                    if (collWideFields[2] == 1) {
                        this.collW[box] = dis.readShort();
                    } else {
                        this.collW[box] = (short) (dis.readByte() & 255);
                    }
                    if (collWideFields[3] == 1) {
                        this.collH[box] = dis.readShort();
                    } else {
                        this.collH[box] = (short) (dis.readByte() & 255);
                    }
                    this.collType[box] = dis.readByte();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws the cells of one layer whose map origin sits at offsetX, offsetY on screen. With viewX
     * 50, offsetX 0, tileWidth 16 and viewWidth 176, minCol is 50/16 = 3 and maxCol is 226/16 + 1
     * = 15, so only columns 3 to 15 are drawn.
     */
    private void paintLayer(Graphics graphics, int layer, int offsetX, int offsetY) {
        short minCol = 0;
        short minRow = 0;
        short maxCol = 0;
        short maxRow = 0;
        int viewRight = this.viewX + this.viewWidth;
        int viewBottom = this.viewY + this.viewHeight;
        if (offsetX < this.viewX) {
            minCol = (short) ((this.viewX - offsetX) / this.tileWidth);
        }
        if (offsetY < this.viewY) {
            minRow = (short) ((this.viewY - offsetY) / this.tileHeight);
        }
        if (viewRight > offsetX) {
            maxCol = (short) (((viewRight - offsetX) / this.tileWidth) + 1);
        }
        if (viewBottom > offsetY) {
            maxRow = (short) (((viewBottom - offsetY) / this.tileHeight) + 1);
        }
        // Moves the origin so a cell draws at column*tileWidth and row*tileHeight; the opposite
        // translate at the end restores the caller's origin, and all later drawing would be
        // shifted without it.
        graphics.translate(offsetX - this.viewX, offsetY - this.viewY);
        for (int cell = 0; this.layerX[layer] != null && cell < this.layerX[layer].length; cell++) {
            // A tile no larger than a cell can be kept or skipped by the cheap row and column
            // range test; a larger source region can spill into other cells, so it is tested by
            // rectangle overlap against the view instead.
            if (this.tileSrcW[this.layerTile[layer][cell]] <= this.tileWidth && this.tileSrcH[this.layerTile[layer][cell]] <= this.tileHeight) {
                if (this.layerX[layer][cell] >= minCol && this.layerX[layer][cell] <= maxCol && this.layerY[layer][cell] >= minRow && this.layerY[layer][cell] <= maxRow) {
                    if (Settings.cacheTileImages) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the cell's pixel position
                        // is the image's top-left corner.
                        graphics.drawImage(this.tileCache[this.layerTile[layer][cell]], this.layerX[layer][cell] * this.tileWidth, this.layerY[layer][cell] * this.tileHeight, 20);
                    } else {
                        graphics.drawRegion(this.images[this.tileImageIndex[this.layerTile[layer][cell]]], this.tileSrcX[this.layerTile[layer][cell]], this.tileSrcY[this.layerTile[layer][cell]], this.tileSrcW[this.layerTile[layer][cell]], this.tileSrcH[this.layerTile[layer][cell]], this.tileTransform[this.layerTile[layer][cell]], this.layerX[layer][cell] * this.tileWidth, this.layerY[layer][cell] * this.tileHeight, 20);
                    }
                }
            } else if (TextUtil.rectsOverlap(this.viewX - offsetX, this.viewY - offsetY, this.viewWidth, this.viewHeight, this.layerX[layer][cell] * this.tileWidth, this.layerY[layer][cell] * this.tileHeight, this.tileSrcW[this.layerTile[layer][cell]], this.tileSrcH[this.layerTile[layer][cell]])) {
                // oversized tiles are tested against the view rectangle directly
                if (Settings.cacheTileImages) {
                    graphics.drawImage(this.tileCache[this.layerTile[layer][cell]], this.layerX[layer][cell] * this.tileWidth, this.layerY[layer][cell] * this.tileHeight, 20);
                } else {
                    graphics.drawRegion(this.images[this.tileImageIndex[this.layerTile[layer][cell]]], this.tileSrcX[this.layerTile[layer][cell]], this.tileSrcY[this.layerTile[layer][cell]], this.tileSrcW[this.layerTile[layer][cell]], this.tileSrcH[this.layerTile[layer][cell]], this.tileTransform[this.layerTile[layer][cell]], this.layerX[layer][cell] * this.tileWidth, this.layerY[layer][cell] * this.tileHeight, 20);
                }
            }
        }
        graphics.translate(-(offsetX - this.viewX), -(offsetY - this.viewY));
    }

    /**
     * Draws the base layers with the map origin at vertical offset y. In the cached branch, the
     * first call renders them once into mapCache at full map size, and each call then blits that
     * image shifted by the viewport.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (this.cached) {
            if (this.mapCache == null) {
                this.mapCache = Image.createImage(this.mapWidth, this.mapHeight);
                Graphics cacheGraphics = this.mapCache.getGraphics();
                // Replaces the caller's viewport with the whole map, so every cell passes the
                // visibility test while the cache is drawn.
                setViewport(0, 0, this.mapWidth, this.mapHeight);
                if (this.topLayerStart >= 0) {
                    for (int layer = 0; layer < this.topLayerStart; layer++) {
                        paintLayer(cacheGraphics, layer, 0, 0);
                    }
                } else {
                    for (int layer = 0; this.layerX != null && layer < this.layerX.length; layer++) {
                        paintLayer(cacheGraphics, layer, 0, 0);
                    }
                }
                this.cached = true;
            }
            // The translate pair places the cached image relative to the view and then restores
            // the origin.
            graphics.translate(-this.viewX, (-this.viewY) + y);
            graphics.drawImage(this.mapCache, 0, 0, 20);
            graphics.translate(this.viewX, this.viewY - y);
            return;
        }
        if (this.topLayerStart >= 0) {
            for (int layer = 0; layer < this.topLayerStart; layer++) {
                paintLayer(graphics, layer, 0, y);
            }
            return;
        }
        for (int layer = 0; this.layerX != null && layer < this.layerX.length; layer++) {
            paintLayer(graphics, layer, 0, y);
        }
    }

    /**
     * Draws layers from topLayerStart to the last one and nothing when the index is negative, so
     * together with paint each layer is drawn once, with paint's layers underneath.
     */
    public final void paintTopLayers(Graphics graphics, int x, int y) {
        if (this.topLayerStart >= 0) {
            for (int layer = this.topLayerStart; this.layerX != null && layer < this.layerX.length; layer++) {
                paintLayer(graphics, layer, 0, y);
            }
        }
    }

    /**
     * Draws every layer with the map origin at 0, 0, whatever x and y are passed.
     */
    public final void paintAllLayers(Graphics graphics, int x, int y) {
        for (int layer = 0; this.layerX != null && layer < this.layerX.length; layer++) {
            paintLayer(graphics, layer, 0, 0);
        }
    }

    /**
     * rects packs rectangles as x, y, width, height in groups of four, so its length must be a
     * multiple of four; the method returns true at the first overlap with any collision box, and
     * false for null or empty input or when there are no boxes.
     */
    public final boolean intersects(short[] rects, int index) {
        for (int r = 0; rects != null && r < rects.length; r += 4) {
            for (int box = 0; this.collX != null && box < this.collX.length; box++) {
                if (TextUtil.rectsOverlap(rects[r], rects[r + 1], rects[r + 2], rects[r + 3], this.collX[box], this.collY[box], this.collW[box], this.collH[box])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Outlines the boxes at their raw map coordinates, with no viewport translation applied.
     */
    public final void drawCollisionBoxes(Graphics graphics) {
        graphics.setColor(16711680);
        for (int i = 0; this.collX != null && i < this.collX.length; i++) {
            graphics.drawRect(this.collX[i], this.collY[i], this.collW[i], this.collH[i]);
        }
    }

    public final short getMapWidth() {
        return this.mapWidth;
    }

    public final short getMapHeight() {
        return this.mapHeight;
    }
}
