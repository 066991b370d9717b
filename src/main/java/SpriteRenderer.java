/*
 * Loads a packed binary sprite format into parallel arrays: cells (bitmaps or simple shapes),
 * child entries, groups of children, sequence frames and sequences, with palettes and encoded
 * pixels. Groups are drawn by drawCell, which walks each group's children, composes mirror and
 * quarter-turn flags with the parent's, and recurses into nested groups. Leaf cells are drawn as
 * shapes through Graphics, as bitmaps from an Image, int or index cache, or decoded on the spot by
 * decodePixels into one shared static buffer; with renderMode 1 they only widen static bounds.
 * Text is drawn glyph by glyph with groups as glyphs, using static slice limits, measured sizes
 * and a saved frame shared across calls. Static blit, fill and line routines draw into int arrays,
 * clipped to the static clip rectangle and blended per pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    /**
     * Frame saved by drawWrapped or drawTextFull so the end of the call, or the '\001' escape
     * followed by 0xff, can restore it; static, so it is shared by every instance.
     */
    private static int savedFrame;
    /**
     * Width of the widest line, set by measureText; drawTextFull subtracts it, or half of it, for
     * right and centre anchors.
     */
    static int textWidth;
    /**
     * Height set by measureText: one ascent, plus ascent and leading for each newline.
     */
    private static int textHeight;
    /**
     * Font metrics taken by setCharMap and computeLineSpacing from the child offsets of group 0;
     * the getters scale them when scale is not negative.
     */
    private int ascent;
    private int leading;
    private int spaceWidth;
    private int baselineOffset;
    /**
     * Current underline and bold state. Text escapes toggle them while drawing, and drawWrapped
     * restores the values from before its call.
     */
    private boolean underline;
    private boolean bold;
    /**
     * Hash buckets for character lookup: each bucket holds one (character, glyph) pair, followed
     * by any extra pairs that setCharMap appends for collisions.
     */
    private short charMap[][];
    private short charMapSize;
    /**
     * Text scale in 1/256 units, so 256 draws at full size and 128 at half size; a negative value,
     * such as the constructor's -1, means unscaled.
     */
    private int scale;
    /**
     * Output of wrapText, reused on every call: a line count, then a triple per line. 1300 shorts
     * hold 1 + 3 * 433, so up to 433 lines.
     */
    private static short wrapBuffer[];
    /**
     * Character range that the text methods draw and measure; -1 means from the start of the
     * string or to its end.
     */
    static int sliceStart = -1;
    static int sliceEnd = -1;
    /**
     * Further end limit for drawTextFull only; -1 means none.
     */
    private static int clipEnd = -1;
    /**
     * Digit buffer that formatInt creates when it is given a null buffer; the caller reads the
     * digits from here, starting at the returned index.
     */
    static char numberBuffer[];
    /**
     * 0 draws; 1 makes drawCell only widen the bounds fields, and is set by measure for the length
     * of one walk.
     */
    private static int renderMode = 0;
    /**
     * Shared 13820-entry scratch arrays: decodePixels writes into pixelBuffer, and
     * getScratchBuffer hands out pixelBuffer or secondaryBuffer so a caller gets an array other
     * than its source.
     */
    private static int pixelBuffer[];
    private static byte byteBuffer[];
    private static int secondaryBuffer[];
    /**
     * Number of cells; every per-cell array below has this length.
     */
    int cellCount;
    /**
     * Per-cell origins; they exist only with formatFlags bit 0x20 and are filled only for bitmap
     * cells.
     */
    private short cellOriginX[];
    private short cellOriginY[];
    /**
     * Cell sizes, read back unsigned as 0 to 65535.
     */
    private short cellWidths[];
    private short cellHeights[];
    /**
     * Extra numbers of arc, triangle and gradient cells, packed end to end; shapeIndex holds
     * (cell, start) pairs into this array, and findShapeIndex searches them.
     */
    private short shapePoints[];
    private short shapeIndex[];
    /**
     * Child count per group, as bytes or as 16-bit values by formatFlags bit 0x800; childStart
     * gives each group's first entry in the child arrays.
     */
    private byte childCounts[];
    private short childCountsWide[];
    private short childStart[];
    /**
     * Four values per group: box x, y, width and height. The 16-bit array is used when formatFlags
     * has 0x400 or flags has 4.
     */
    private byte groupBoxes[];
    private short groupBoxesWide[];
    /**
     * Point data present with formatFlags bit 0x8000, four values per point, 16-bit when 0x400 is
     * set; groupPointStart splits the points by group.
     */
    private byte glyphPoints[];
    private short glyphPointsWide[];
    private short groupPointStart[];
    /**
     * Child entries: a cell or group id, an x and y offset, an optional frame, and a flag byte.
     * The low four bits of the flag byte are a transform, and bit 0x10 marks the id as a nested
     * group.
     */
    private byte childIds[];
    private short childIdsWide[];
    private byte childFlags[];
    private short offsetXWide[];
    private short offsetYWide[];
    private byte offsetX[];
    private byte offsetY[];
    /**
     * Per-child palette frame, present with formatFlags bit 0x4000; drawCell switches currentFrame
     * to it unless flags bit 0x10 is set.
     */
    private byte childFrames[];
    /**
     * Sequences: a frame count and the index of the first entry in the sequence-frame arrays.
     */
    private byte sequenceLengths[];
    private short tileStart[];
    /**
     * Sequence frames: the low byte of a group id, a byte returned by getTileFrame, an offset, and
     * flags. The low four flag bits are a transform, and bits 0xc0 supply bits 8 and 9 of the
     * group id.
     */
    private byte tileIds[];
    private byte tileFrames[];
    private short tileOffsetXWide[];
    private short tileOffsetYWide[];
    private byte tileOffsetX[];
    private byte tileOffsetY[];
    private byte tileFlags[];
    /**
     * Sixteen optional tables that remap one cell id to another; paletteIndex picks the table, and
     * -1 turns remapping off.
     */
    private short indexMap[][];
    private int paletteIndex;
    /**
     * Encoded pixels of all cells back to back; pixelOffsets holds each cell's start.
     */
    private byte pixelData[];
    private int pixelOffsets[];
    /**
     * Header bits that choose field widths and decide which sections exist.
     */
    int formatFlags;
    /**
     * Colour tables as [palette][frame][colour index], with room for 64 frames per palette.
     */
    int frameData[][][];
    /**
     * Frames per palette; load takes it from the last palette it reads, and addFrame raises it.
     */
    int frameCount;
    int playSequence;
    int playLoops;
    /**
     * Colour count of each palette, 1 to 256.
     */
    private int paletteSizes[];
    /**
     * Frame whose colour table decodePixels and the draw paths use.
     */
    private int currentFrame;
    /**
     * Set when some colour has alpha below 255; hasAlpha is also set when some alpha lies strictly
     * between 0 and 255. Both are passed to the pixel drawing calls.
     */
    private boolean hasTransparency;
    private boolean hasAlpha;
    /**
     * Bits of flags: 1 caches decoded cells as int arrays instead of Images. 4 keeps group boxes
     * in the 16-bit array even without format bit 0x400. 8 draws bitmap cells from indexedCache
     * and groups from groupIndices. 0x10 stops child entries from overriding currentFrame.
     */
    private int flags;
    /**
     * Pixel encoding code read after the palettes; decodePixels branches on it.
     */
    private short encoding;
    /**
     * For each palette, the mask that selects the colour index of a run code and the shift that
     * leaves its run length; load derives both from the palette size.
     */
    private int codeMask[];
    private int codeShift[];
    /**
     * Int pixel target set by setTarget; when it is not null, cached Images are read back into
     * ints before drawing.
     */
    static int targetPixels[];
    /**
     * Viewport and canvas size, which setTarget sets together.
     */
    static int viewportWidth = 320;
    static int viewportHeight = 240;
    static int canvasWidth;
    static int canvasHeight;
    static int colorMode;
    /**
     * Clip rectangle that blitRegion, fillSolid and drawLine apply on top of the array bounds.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /**
     * Decoded cells as [frame][cell][pixels], used when flags bit 1 is set; imageCache holds
     * [frame][cell] Images otherwise.
     */
    private int pixelCache[][][];
    private Image imageCache[][];
    /**
     * Palette indices for each bitmap cell, built by cacheIndexed from palette 0.
     */
    private byte indexedCache[][];
    /**
     * Palette indices for each group's box, built by buildGroupIndices.
     */
    byte groupIndices[][];
    /**
     * 20160-entry buffer that buildGroupIndices uses as a render target and drawCell uses to
     * expand index bytes.
     */
    static int scratchPixels[];
    /**
     * Maps the local transform code (1 mirrors x, 2 mirrors y, 4 swaps axes) to the transform
     * argument of Graphics.drawRegion; a result of 0 makes drawCell use drawImage.
     */
    private static int regionTransform[] = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    /**
     * Composes a further mirror in x onto a three-bit transform code: entry t is the code for t
     * followed by the mirror. 0 maps to 1 and 1 maps back to 0, so mirroring twice undoes itself.
     */
    private static int mirrorXTable[] = {
        1, 0, 3, 2, 6, 7, 4, 5
    };
    /**
     * The same for a mirror in y: 0 maps to 2 and 2 maps back to 0.
     */
    private static int mirrorYTable[] = {
        2, 3, 0, 1, 5, 4, 7, 6
    };
    /**
     * The same for the quarter turn that transform bit 4 applies in drawCell: 0 maps to 4.
     */
    private static int rotateTable[] = {
        4, 5, 6, 7, 3, 2, 1, 0
    };
    /**
     * Cell kinds from load: 0 bitmap, 1 rectangle outline, 2 filled rectangle, 3 arc outline, 4
     * filled arc, 5 marker, 6 triangle outline, 7 filled triangle, 8 line, 9 gradient. A null
     * array means every cell is a bitmap.
     */
    private byte cellKinds[];
    /**
     * Palette of each cell, stored with formatFlags bit 4; without it every cell uses palette 0.
     */
    private byte cellPalettes[];
    /**
     * ARGB colour of each shape cell.
     */
    private int cellColors[];
    /**
     * Bounds collected by drawCell in renderMode 1 and copied out by measure.
     */
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    /**
     * Four-entry scratch array shared by load, measure and drawCell; each use overwrites it.
     */
    private static int scratch4[] = new int[4];
    /**
     * When true, load, cacheFrame and releasePixels call System.gc around their large allocations.
     */
    private static boolean gcEnabled = true;
    
    /**
     * Starts with plain, unscaled text; load fills in the sprite data.
     */
    public SpriteRenderer() {
        underline = false;
        bold = false;
        scale = -1;
    }

    /**
     * Drops the loaded tables and caches so they can be collected, nulling each sub-array before
     * its parent. Whether pixelCache or imageCache is cleared follows flags bit 1, the same bit
     * that chose the cache when it was filled.
     */
    final void release()
    {
        cellOriginY = null;
        cellOriginX = null;
        cellWidths = null;
        cellHeights = null;
        childIdsWide = null;
        childIds = null;
        childCountsWide = null;
        childCounts = null;
        tileIds = null;
        sequenceLengths = null;
        childStart = null;
        groupBoxes = null;
        groupBoxesWide = null;
        glyphPoints = null;
        glyphPointsWide = null;
        groupPointStart = null;
        tileStart = null;
        if(indexMap != null)
        {
            for(int n = 0; n < indexMap.length; n++)
                indexMap[n] = null;

            indexMap = null;
        }
        if(frameData != null)
        {
            for(int n = 0; n < frameData.length; n++)
                frameData[n] = null;

            frameData = null;
        }
        if((flags & 1) != 0)
        {
            if(pixelCache != null)
            {
                for(int n = 0; n < pixelCache.length; n++)
                    if(pixelCache[n] != null)
                    {
                        for(int m = 0; m < pixelCache[n].length; m++)
                            pixelCache[n][m] = null;

                        pixelCache[n] = null;
                    }

                pixelCache = null;
            }
        } else
        if(imageCache != null)
        {
            for(int n = 0; n < imageCache.length; n++)
                imageCache[n] = null;

            imageCache = null;
        }
        if(indexedCache != null)
        {
            for(int n = 0; n < indexedCache.length; n++)
                indexedCache[n] = null;

            indexedCache = null;
        }
    }

    /**
     * Parses a sprite buffer into this instance. In order it reads cells, child entries, optional
     * points, groups, sequence frames and sequences. Then, when formatFlags bit 0x1000000 is set
     * and bytes remain, it reads palettes, the encoding code and per-cell pixel data. All
     * multi-byte values are little-endian. Any exception, such as reading past the end, ends the
     * load silently with whatever was parsed so far.
     */
    final void load(byte data[], int id)
    {
        if(data == null)
            return;
        try
        {
            if(gcEnabled)
                System.gc();
            // formatFlags comes from bytes 2 to 5; bytes 0 and 1 are not read.
            formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
            int pos = 6;
            int low = data[pos++] & 0xff;
            // The cell count is a signed 16-bit value; 0 or less skips the cell section and,
            // later, all palette and pixel loading.
            cellCount = (short)(low + ((data[pos++] & 0xff) << 8));
            // cells: a kind byte, then colour, shape points, origin and size depending on the kind
            if(cellCount > 0)
            {
                if((formatFlags & 0x20) != 0)
                {
                    cellOriginX = new short[cellCount];
                    cellOriginY = new short[cellCount];
                }
                cellWidths = new short[cellCount];
                cellHeights = new short[cellCount];
                int shapeCount = 0;
                int pointCount = 0;
                short shapes[][] = null;
                if((formatFlags & 4) != 0)
                    cellPalettes = new byte[cellCount];
                boolean hasColor = false;
                boolean hasOrigin = false;
                boolean hasSize = false;
                for(int cell = 0; cell < cellCount; cell++)
                {
                    boolean hasArc = false;
                    boolean hasTriangle = false;
                    boolean hasGradient = false;
                    // Kind byte 0 marks a bitmap cell with an origin and a size, plus a palette
                    // byte when formatFlags bit 4 is set. Each other value listed here makes a
                    // shape cell, and the booleans set in each branch decide which fields follow.
                    if((data[pos] & 0xff) == 0)
                    {
                        pos++;
                        hasColor = false;
                        hasOrigin = true;
                        hasSize = true;
                        if((formatFlags & 4) != 0)
                            cellPalettes[cell] = data[pos++];
                    } else
                    if((data[pos] & 0xff) == 255)
                    {
                        pos++;
                        // The shape arrays are created at the first shape cell with room for every
                        // cell, so bitmap cells keep kind 0.
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 1;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = true;
                    } else
                    if((data[pos] & 0xff) == 254)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 2;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = true;
                    } else
                    if((data[pos] & 0xff) == 253)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 5;
                        hasColor = false;
                        hasOrigin = false;
                        hasSize = true;
                    } else
                    if((data[pos] & 0xff) == 252)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 3;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = true;
                        hasArc = true;
                    } else
                    if((data[pos] & 0xff) == 251)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 4;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = true;
                        hasArc = true;
                    } else
                    if((data[pos] & 0xff) == 250)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 6;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else
                    if((data[pos] & 0xff) == 249)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 7;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else
                    if((data[pos] & 0xff) == 248)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 8;
                        hasColor = true;
                        hasOrigin = false;
                        hasSize = true;
                        hasTriangle = false;
                    } else
                    if((data[pos] & 0xff) == 247)
                    {
                        pos++;
                        allocateCellArrays(cellCount);
                        cellKinds[cell] = 9;
                        hasColor = true;
                        hasSize = hasGradient = true;
                        hasOrigin = false;
                        hasTriangle = false;
                    }
                    if(hasColor)
                        cellColors[cell] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                    if(hasGradient)
                    {
                        if(shapes == null)
                            shapes = new short[cellCount][];
                        // A gradient stores its second colour split into low and high 16-bit
                        // halves, plus a direction byte; drawCell joins the two halves back
                        // together.
                        short gradient[] = new short[3];
                        pointCount += 3;
                        int secondColor = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        gradient[0] = (short)secondColor;
                        gradient[1] = (short)(secondColor >> 16);
                        gradient[2] = data[pos++];
                        shapes[cell] = gradient;
                        shapeCount++;
                    }
                    if(hasOrigin && (formatFlags & 0x20) != 0)
                    {
                        cellOriginX[cell] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        cellOriginY[cell] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    if(hasSize)
                        if((formatFlags & 0x10) == 0)
                        {
                            cellWidths[cell] = (short)(data[pos++] & 0xff);
                            cellHeights[cell] = (short)(data[pos++] & 0xff);
                        } else
                        {
                            cellWidths[cell] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            cellHeights[cell] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                    if(hasArc)
                    {
                        if(shapes == null)
                            shapes = new short[cellCount][];
                        // An arc carries a start angle and an arc angle.
                        short arc[] = new short[2];
                        arc[0] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        arc[1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        shapes[cell] = arc;
                        shapeCount++;
                        pointCount += 2;
                    }
                    if(hasTriangle)
                    {
                        if(shapes == null)
                            shapes = new short[cellCount][];
                        // A triangle carries two corner offsets from the cell position, as (x, y)
                        // pairs.
                        short triangle[] = new short[4];
                        triangle[0] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        triangle[1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        triangle[2] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        triangle[3] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        shapes[cell] = triangle;
                        shapeCount++;
                        pointCount += 4;
                    }
                }

                // pack the per-cell shape points into one array, indexed by (cell, start) pairs
                if(shapeCount > 0)
                {
                    shapePoints = new short[pointCount];
                    shapeIndex = new short[shapeCount << 1];
                    int entry = 0;
                    int point = 0;
                    for(int cell = 0; cell < cellCount; cell++)
                    {
                        int points;
                        // The point counts must match what was added to pointCount above: 2 for
                        // arcs, 4 for triangles, 3 for gradients. cellKinds is not null here,
                        // because only shape cells raise shapeCount.
                        if(cellKinds[cell] == 3 || cellKinds[cell] == 4)
                            points = 2;
                        else
                        if(cellKinds[cell] == 6 || cellKinds[cell] == 7)
                            points = 4;
                        else
                        if(cellKinds[cell] == 9)
                            points = 3;
                        else
                            points = -1;
                        if(points > 0)
                        {
                            // Example: a triangle in cell 2 and an arc in cell 5 give shapeIndex
                            // 2, 0, 5, 4 and six shape points.
                            shapeIndex[entry << 1] = (short)cell;
                            shapeIndex[(entry << 1) + 1] = (short)point;
                            for(int n = 0; n < points; n++)
                            {
                                shapePoints[point] = shapes[cell][n];
                                point++;
                            }

                            // Each per-cell array is dropped once it has been copied.
                            shapes[cell] = null;
                            entry++;
                        }
                    }

                }
            }
            // child entries: cell id, offset, frame and flags
            short childTotal = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if(childTotal > 0)
            {
                // Child ids are 16-bit with formatFlags bit 0x100000, offsets are 16-bit with
                // 0x400, and a frame byte follows each child with 0x4000.
                if((formatFlags & 0x100000) != 0)
                    childIdsWide = new short[childTotal];
                else
                    childIds = new byte[childTotal];
                if((formatFlags & 0x400) != 0)
                {
                    offsetXWide = new short[childTotal];
                    offsetYWide = new short[childTotal];
                } else
                {
                    offsetX = new byte[childTotal];
                    offsetY = new byte[childTotal];
                }
                childFlags = new byte[childTotal];
                if((formatFlags & 0x4000) != 0)
                    childFrames = new byte[childTotal];
                for(int n = 0; n < childTotal; n++)
                {
                    if((formatFlags & 0x100000) != 0)
                        childIdsWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    else
                        childIds[n] = data[pos++];
                    if((formatFlags & 0x400) != 0)
                    {
                        offsetXWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        offsetYWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    } else
                    {
                        // Narrow offsets are signed bytes, so they range from -128 to 127.
                        offsetX[n] = data[pos++];
                        offsetY[n] = data[pos++];
                    }
                    if((formatFlags & 0x4000) != 0)
                        childFrames[n] = data[pos++];
                    childFlags[n] = data[pos++];
                }

            }
            // Points exist only with formatFlags bit 0x8000: a count, then four values per point.
            // Narrow points are copied in one block; wide ones are decoded two bytes at a time.
            if((formatFlags & 0x8000) != 0)
            {
                short pointTotal = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if((formatFlags & 0x400) == 0)
                {
                    glyphPoints = new byte[pointTotal << 2];
                    System.arraycopy(data, pos, glyphPoints, 0, pointTotal << 2);
                    pos += pointTotal << 2;
                } else
                {
                    glyphPointsWide = new short[pointTotal << 2];
                    int length = pointTotal << 2;
                    for(int n = 0; n < length; n++)
                        glyphPointsWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

                }
            }
            // groups: child count, first child and bounding box
            short groupTotal = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if(groupTotal > 0)
            {
                // Group child counts are 16-bit with formatFlags bit 0x800.
                if((formatFlags & 0x800) != 0)
                    childCountsWide = new short[groupTotal];
                else
                    childCounts = new byte[groupTotal];
                childStart = new short[groupTotal];
                // groupPointStart has one more entry than there are groups, so group n owns points
                // groupPointStart[n] up to groupPointStart[n + 1]. Counts 3 and 2 give 0, 3, 5.
                if((formatFlags & 0x8000) != 0)
                    groupPointStart = new short[groupTotal + 1];
                short pointStart = 0;
                for(int n = 0; n < groupTotal; n++)
                {
                    if((formatFlags & 0x800) != 0)
                        childCountsWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    else
                        childCounts[n] = data[pos++];
                    // The group's children occupy entries childStart through childStart + count -
                    // 1 of the child arrays.
                    childStart[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    if((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0)
                    {
                        groupPointStart[n] = pointStart;
                        // Each group's point count is a signed byte, added to a running total.
                        pointStart += data[pos++];
                    }
                }

                if((formatFlags & 0x8000) != 0)
                    groupPointStart[groupPointStart.length - 1] = pointStart;
                // Boxes are stored in the data only when formatFlags bit 0x1000 is clear;
                // otherwise load measures them after the pixel data.
                if((formatFlags & 0x1000) == 0)
                {
                    int boxValues = groupTotal << 2;
                    if((formatFlags & 0x400) == 0)
                    {
                        groupBoxes = new byte[boxValues];
                        for(int n = 0; n < boxValues; n++)
                            groupBoxes[n] = data[pos++];

                    } else
                    {
                        groupBoxesWide = new short[boxValues];
                        for(int n = 0; n < boxValues; n++)
                            groupBoxesWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

                    }
                }
            }
            // sequence frames: group id, duration, offset and flags
            short tileTotal = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if(tileTotal > 0)
            {
                // Sequence frames are a group id byte, the byte that getTileFrame returns, an x
                // and y offset, and a flag byte; offsets are 16-bit with formatFlags bit 0x40000.
                tileIds = new byte[tileTotal];
                tileFrames = new byte[tileTotal];
                if((formatFlags & 0x40000) != 0)
                {
                    tileOffsetXWide = new short[tileTotal];
                    tileOffsetYWide = new short[tileTotal];
                } else
                {
                    tileOffsetX = new byte[tileTotal];
                    tileOffsetY = new byte[tileTotal];
                }
                tileFlags = new byte[tileTotal];
                for(int n = 0; n < tileTotal; n++)
                {
                    tileIds[n] = data[pos++];
                    tileFrames[n] = data[pos++];
                    if((formatFlags & 0x40000) != 0)
                        if((formatFlags & 0x40000) == 0)
                        {
                            tileOffsetXWide[n] = data[pos++];
                            tileOffsetYWide[n] = data[pos++];
                        } else
                        {
                            tileOffsetXWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            tileOffsetYWide[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        }
                    else
                    {
                        tileOffsetX[n] = data[pos++];
                        tileOffsetY[n] = data[pos++];
                    }
                    tileFlags[n] = data[pos++];
                }

            }
            // sequences: frame count and first frame
            short sequenceTotal = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if(sequenceTotal > 0)
            {
                // Each sequence has a frame count byte and the index of its first sequence frame.
                sequenceLengths = new byte[sequenceTotal];
                tileStart = new short[sequenceTotal];
                for(int n = 0; n < sequenceTotal; n++)
                {
                    sequenceLengths[n] = data[pos++];
                    tileStart[n] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

            }
            // With no cells there is nothing to draw, so the palette, pixel and box-measuring
            // steps are skipped.
            if(cellCount <= 0)
            {
                if(gcEnabled)
                    System.gc();
                return;
            }
            if((formatFlags & 0x1000000) != 0)
            {
                if((formatFlags & 0x1000000) != 0 && pos < data.length)
                {
                    // palettes, then the encoded pixel data of each cell
                    short colorFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    // There is one palette unless formatFlags bit 0x40000000 puts a count byte
                    // here.
                    byte paletteTotal = 1;
                    if((formatFlags & 0x40000000) != 0)
                        paletteTotal = data[pos++];
                    if(paletteSizes == null)
                        paletteSizes = new int[paletteTotal];
                    for(int palette = 0; palette < paletteTotal; palette++)
                    {
                        // Each palette begins with a frame count and a colour count; a colour
                        // count byte of 0 means 256.
                        frameCount = data[pos++] & 0xff;
                        int colors = data[pos++] & 0xff;
                        if(colors == 0)
                            colors = 256;
                        paletteSizes[palette] = colors;
                        if(frameData == null)
                            frameData = new int[paletteTotal][64][];
                        for(int frame = 0; frame < frameCount; frame++)
                        {
                            frameData[palette][frame] = new int[colors];
                            int table[] = frameData[palette][frame];
                            // Format -30584 reads four bytes per colour as ARGB.
                            if(colorFormat == -30584)
                            {
                                for(int n = 0; n < colors; n++)
                                {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                    // Alpha other than 255 marks transparency; alpha other than
                                    // both 0 and 255 also marks partial alpha.
                                    if((color & 0xff000000) != 0xff000000)
                                    {
                                        hasTransparency = true;
                                        if((color & 0xff000000) != 0)
                                            hasAlpha = true;
                                    }
                                    table[n] = color;
                                }

                            } else
                            if(colorFormat == 17476)
                            {
                                // Format 17476 has four bits per channel. Each nibble is copied
                                // into both halves of its byte, so 0xF0A3 becomes 0xFF00AA33.
                                for(int n = 0; n < colors; n++)
                                {
                                    short value = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    if((value & 0xf000) != 61440)
                                    {
                                        hasTransparency = true;
                                        if((value & 0xf000) != 0)
                                            hasAlpha = true;
                                    }
                                    table[n] = (value & 0xf000) << 16 | (value & 0xf000) << 12 | (value & 0xf00) << 12 | (value & 0xf00) << 8 | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4 | value & 0xf;
                                }

                            } else
                            if(colorFormat == 21781)
                            {
                                // Top bit set means opaque; clear means fully transparent. Each
                                // 5-bit channel moves to the top of its byte. A transparent entry
                                // that widens to 0xF800F8 becomes 0x00FF00FF, so it matches the
                                // transparent key used by buildGroupIndices and rasterizeCell.
                                for(int n = 0; n < colors; n++)
                                {
                                    short value = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int color = 0xff000000;
                                    if((value & 0x8000) != 32768)
                                    {
                                        color = 0;
                                        hasTransparency = true;
                                    }
                                    color |= (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                                    if(color == 16253176)
                                        color = 0xff00ff;
                                    table[n] = color;
                                }

                            } else
                            if(colorFormat == 25861)
                            {
                                // Format 25861 has 5, 6 and 5 bits for the three colour channels;
                                // the single value 63519 is the transparent entry.
                                for(int n = 0; n < colors; n++)
                                {
                                    short value = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                                    int color = 0xff000000;
                                    if((value & 0xffff) == 63519)
                                    {
                                        color = 0;
                                        hasTransparency = true;
                                    }
                                    color |= (value & 0xf800) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                                    if(color == 16253176)
                                        color = 0xff00ff;
                                    table[n] = color;
                                }

                            } else
                            if(colorFormat == -30712)
                            {
                                hasAlpha = false;
                                for(int n = 0; n < colors; n++)
                                {
                                    int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16);
                                    if(color == 0xff00ff)
                                        hasTransparency = true;
                                    else
                                        color |= 0xff000000;
                                    table[n] = color;
                                }

                            }
                        }

                    }

                    encoding = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    // These four encodings carry an alpha stream, so both transparency flags are
                    // forced on.
                    if(encoding == -22976 || encoding == -24281 || encoding == -23978 || encoding == -23198)
                    {
                        hasTransparency = true;
                        hasAlpha = true;
                    }
                    if(encoding == 25840 || encoding == -22976)
                    {
                        // split each code byte into a palette index (low bits) and a run length (high bits)
                        if(codeMask == null)
                        {
                            codeMask = new int[paletteTotal];
                            codeShift = new int[paletteTotal];
                        }
                        for(int palette = 0; palette < paletteTotal; palette++)
                        {
                            // Counts the bits needed for the largest index. For 16 colours,
                            // highest is 15 and the loop runs four times, so the mask is 15 and
                            // the shift 4; code 0x35 then means index 5 with run 3.
                            int highest = paletteSizes[palette] - 1;
                            codeMask[palette] = 1;
                            codeShift[palette] = 0;
                            while(highest != 0)
                            {
                                highest >>= 1;
                                codeMask[palette] <<= 1;
                                codeShift[palette]++;
                            }
                            codeMask[palette]--;
                        }

                    }
                    // Two passes: the first turns the size prefixes into offsets and a total, and
                    // the second copies each cell's bytes into one array. Sizes 10 and 6 give
                    // offsets 0 and 10 and a total of 16.
                    if(cellCount > 0)
                    {
                        pixelOffsets = new int[cellCount];
                        int total = 0;
                        int start = pos;
                        for(int cell = 0; cell < cellCount; cell++)
                        {
                            int size;
                            if((formatFlags & 0x80) != 0)
                                size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            else
                                size = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            pixelOffsets[cell] = total;
                            total += size;
                            pos += size;
                        }

                        int copyPos = start;
                        pixelData = new byte[total];
                        for(int cell = 0; cell < cellCount; cell++)
                        {
                            int size;
                            if((formatFlags & 0x80) != 0)
                                size = (data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8) + ((data[copyPos++] & 0xff) << 16) + ((data[copyPos++] & 0xff) << 24);
                            else
                                size = (short)((data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8));
                            System.arraycopy(data, copyPos, pixelData, getPixelOffset(cell), size);
                            copyPos += size;
                        }

                    }
                }
            }
            // No remap table is active after a load.
            paletteIndex = -1;
            indexMap = new short[16][];
            if((formatFlags & 0x1000) != 0)
            {
                // boxes were not stored, so measure every group
                int groups = getGroupCount();
                if(groups > 0)
                {
                    int n = 0;
                    // Measured boxes are stored as bytes unless formatFlags bit 0x400 or flags bit
                    // 4 asks for 16 bits; the box getters test the same two bits.
                    if((formatFlags & 0x400) == 0 && (flags & 4) == 0)
                    {
                        groupBoxes = new byte[groups << 2];
                        for(int group = 0; group < groups; group++)
                        {
                            // measure returns the min and max corners; the box keeps the min
                            // corner plus the width and height.
                            measure(scratch4, group, 0, 0);
                            groupBoxes[n++] = (byte)scratch4[0];
                            groupBoxes[n++] = (byte)scratch4[1];
                            groupBoxes[n++] = (byte)(scratch4[2] - scratch4[0]);
                            groupBoxes[n++] = (byte)(scratch4[3] - scratch4[1]);
                        }

                    } else
                    {
                        groupBoxesWide = new short[groups << 2];
                        for(int group = 0; group < groups; group++)
                        {
                            measure(scratch4, group, 0, 0);
                            groupBoxesWide[n++] = (short)scratch4[0];
                            groupBoxesWide[n++] = (short)scratch4[1];
                            groupBoxesWide[n++] = (short)(scratch4[2] - scratch4[0]);
                            groupBoxesWide[n++] = (short)(scratch4[3] - scratch4[1]);
                        }

                    }
                }
            } else
            if((flags & 4) != 0)
                flags &= -5;
            if(gcEnabled)
                System.gc();
        }
        catch(Exception e) { }
    }

    /**
     * Creates cellKinds and cellColors on first use, with room for every cell; later calls keep
     * the arrays that already exist.
     */
    private void allocateCellArrays(int count)
    {
        if(cellKinds == null)
        {
            cellKinds = new byte[count];
            for(int n = 0; n < count; n++)
                cellKinds[n] = 0;

        }
        if(cellColors == null)
            cellColors = new int[count];
    }

    /**
     * Drops the palettes and encoded pixels. Afterwards decodePixels and getFrameColorsAt return
     * null, so only cells that need neither can still be drawn as bitmaps.
     */
    final void releasePixels()
    {
        frameData = null;
        pixelData = null;
        pixelOffsets = null;
        if(gcEnabled)
            System.gc();
    }

    /**
     * Returns the second byte of a sequence frame, unsigned; frame counts from the sequence's
     * first entry.
     */
    final int getTileFrame(int sequence, int frame)
    {
        return tileFrames[tileStart[sequence] + frame] & 0xff;
    }

    final int getSequenceLength(int sequence)
    {
        return sequenceLengths[sequence] & 0xff;
    }

    /**
     * 16-bit counts are returned signed; byte counts are returned unsigned, 0 to 255.
     */
    final int getChildCount(int group)
    {
        if((formatFlags & 0x800) != 0)
            return childCountsWide[group];
        else
            return childCounts[group] & 0xff;
    }

    /**
     * Without cellKinds, every cell is a bitmap, kind 0.
     */
    private int getCellKind(int cell)
    {
        if(cellKinds != null)
            return cellKinds[cell];
        else
            return 0;
    }

    private int getCellWidth(int cell)
    {
        return cellWidths[cell] & 0xffff;
    }

    private int getCellHeight(int cell)
    {
        return cellHeights[cell] & 0xffff;
    }

    /**
     * Reads from the byte or 16-bit array by formatFlags bit 0x40000; both are signed.
     */
    private int getTileOffsetX(int index)
    {
        if((formatFlags & 0x40000) != 0)
            return tileOffsetXWide[index];
        else
            return tileOffsetX[index];
    }

    /**
     * Offset of frame number frame within the sequence, located through tileStart.
     */
    final int tileOffsetXAt(int sequence, int frame)
    {
        return getTileOffsetX(tileStart[sequence] + frame);
    }

    private int getTileOffsetY(int index)
    {
        if((formatFlags & 0x40000) != 0)
            return tileOffsetYWide[index];
        else
            return tileOffsetY[index];
    }

    final int tileOffsetYAt(int sequence, int frame)
    {
        return getTileOffsetY(tileStart[sequence] + frame);
    }

    /**
     * Child offsets come from the byte or 16-bit arrays by formatFlags bit 0x400; both are signed.
     */
    private int getOffsetX(int index)
    {
        if((formatFlags & 0x400) != 0)
            return offsetXWide[index];
        else
            return offsetX[index];
    }

    private int getOffsetY(int index)
    {
        if((formatFlags & 0x400) != 0)
            return offsetYWide[index];
        else
            return offsetY[index];
    }

    /**
     * Width and height are read unsigned, while x and y are read signed, since a box may begin
     * left of or above the group's origin.
     */
    final int getBoxWidth(int group)
    {
        if((formatFlags & 0x400) == 0 && (flags & 4) == 0)
            return groupBoxes[(group << 2) + 2] & 0xff;
        else
            return groupBoxesWide[(group << 2) + 2] & 0xffff;
    }

    final int getBoxHeight(int group)
    {
        if((formatFlags & 0x400) == 0 && (flags & 4) == 0)
            return groupBoxes[(group << 2) + 3] & 0xff;
        else
            return groupBoxesWide[(group << 2) + 3] & 0xffff;
    }

    final int getBoxX(int group)
    {
        if((formatFlags & 0x400) == 0 && (flags & 4) == 0)
            return groupBoxes[group << 2];
        else
            return groupBoxesWide[group << 2];
    }

    final int getBoxY(int group)
    {
        if((formatFlags & 0x400) == 0 && (flags & 4) == 0)
            return groupBoxes[(group << 2) + 1];
        else
            return groupBoxesWide[(group << 2) + 1];
    }

    /**
     * Narrow ids are read unsigned, 0 to 255; wide ids are signed 16-bit.
     */
    final int getChildId(int group, int child)
    {
        int index = childStart[group] + child;
        int id;
        if((formatFlags & 0x100000) != 0)
            id = childIdsWide[index];
        else
            id = childIds[index] & 0xff;
        return id;
    }

    final int getChildFlags(int group, int child)
    {
        return childFlags[childStart[group] + child] & 0xff;
    }

    final int getChildX(int group, int child)
    {
        return getOffsetX(childStart[group] + child);
    }

    final int getChildY(int group, int child)
    {
        return getOffsetY(childStart[group] + child);
    }

    /**
     * Always reads sequence 0. The top two flag bits raise the id: id byte 5 with flags 0x40 gives
     * 5 | 0x100 = 261.
     */
    final int getTileId(int frame)
    {
        int index = tileStart[0] + frame;
        return (tileIds[index] & 0xff) | ((tileFlags[index] & 0xc0) << 2);
    }

    /**
     * Walks the group as drawCell would, but with renderMode 1 and no Graphics, so leaves only
     * widen the static bounds. bounds receives min x, min y, max x and max y relative to x and y.
     * A group with no leaves leaves the min at Integer.MAX_VALUE and the max at Integer.MIN_VALUE.
     */
    final void measure(int bounds[], int group, int x, int y)
    {
        boundsMinX = 0x7fffffff;
        boundsMinY = 0x7fffffff;
        boundsMaxX = 0x80000000;
        boundsMaxY = 0x80000000;
        renderMode = 1;
        drawCell(null, group, x, y, 0, 0, 0);
        renderMode = 0;
        bounds[0] = boundsMinX;
        bounds[1] = boundsMinY;
        bounds[2] = boundsMaxX;
        bounds[3] = boundsMaxY;
    }

    private int getCellPalette(int cell)
    {
        if(cellPalettes == null)
            return 0;
        else
            return cellPalettes[cell];
    }

    /**
     * Colour table of palette 0 at the given frame.
     */
    final Object getFrameColors(int frame)
    {
        return getFrameColorsAt(0, frame);
    }

    /**
     * Returns null for a frame out of range or before any palette exists; callers that cast and
     * index the result must allow for that.
     */
    private Object getFrameColorsAt(int palette, int frame)
    {
        if(frame >= 0 && frame < frameCount && frameData != null && frame < frameData[palette].length)
            return frameData[palette][frame];
        else
            return null;
    }

    final int getSequenceCount()
    {
        if(sequenceLengths == null)
            return 0;
        else
            return sequenceLengths.length;
    }

    /**
     * Counts the array chosen by formatFlags bit 0x800; 0 when there are no groups.
     */
    final int getGroupCount()
    {
        if((formatFlags & 0x800) != 0)
        {
            if(childCountsWide == null)
                return 0;
            else
                return childCountsWide.length;
        }
        if(childCounts == null)
            return 0;
        else
            return childCounts.length;
    }

    /**
     * Each nested-group child is replaced by that group's own leaf count, so two cells plus a
     * nested group of three leaves give 2 + 3 = 5. A group must not reach itself through nested
     * children, or the recursion never ends.
     */
    final int countLeaves(int group)
    {
        int children = getChildCount(group);
        int total = children;
        for(int child = 0; child < children; child++)
        {
            int id = getChildId(group, child);
            if((getChildFlags(group, child) & 0x10) != 0)
                total = total - 1 + countLeaves(id);
        }

        return total;
    }

    private int getPixelOffset(int cell)
    {
        if(pixelOffsets != null)
            return pixelOffsets[cell];
        else
            return -1;
    }

    /**
     * Offsets of all marker cells among the group's direct children, or null when it has none.
     */
    final int[] getMarkerOffsets(int group)
    {
        return collectMarkerOffsets(group, null, 0, -1);
    }

    /**
     * Makes two passes over the group's direct children. The first counts markers: kind 5, not
     * nested, and equal to match unless match is -1. The second fills their x, y pairs in child
     * order. Nested groups are not searched.
     */
    final int[] collectMarkerOffsets(int group, int buffer[], int offset, int match)
    {
        int children = getChildCount(group);
        int found = 0;
        for(int child = 0; child < children; child++)
        {
            int id = getChildId(group, child);
            if((getChildFlags(group, child) & 0x10) == 0 && getCellKind(id) == 5 && (match == -1 || match == id))
                found++;
        }

        if(found > 0)
        {
            int n = 0;
            int points[] = new int[found << 1];
            int total = getChildCount(group);
            for(int child = 0; child < total; child++)
            {
                int id = getChildId(group, child);
                if((getChildFlags(group, child) & 0x10) == 0 && getCellKind(id) == 5 && (match == -1 || match == id))
                {
                    points[n] = getChildX(group, child);
                    points[n + 1] = getChildY(group, child);
                    n += 2;
                }
            }

            return points;
        } else
        {
            return null;
        }
    }

    /**
     * Returns a scratch array other than buffer, so a routine can read buffer while it writes the
     * result. The 20160-entry scratchPixels is preferred when it exists. Otherwise the result is
     * the 13820-entry pixelBuffer, or secondaryBuffer when buffer is pixelBuffer. Arrays are
     * created on first need.
     */
    static int[] getScratchBuffer(int buffer[])
    {
        if(buffer != null && buffer == pixelBuffer)
        {
            if(buffer != null && buffer == secondaryBuffer)
                return null;
            if(scratchPixels != null && buffer != scratchPixels)
                return scratchPixels;
            if(secondaryBuffer == null)
                secondaryBuffer = new int[13820];
            return secondaryBuffer;
        }
        if(scratchPixels != null && buffer != scratchPixels)
            return scratchPixels;
        if(pixelBuffer == null)
            pixelBuffer = new int[13820];
        return pixelBuffer;
    }

    /**
     * True only when the frame has a cache row; single cells in that row may still be null.
     */
    final boolean hasPixelCache(int frame)
    {
        if(frame < 0)
            return false;
        if(pixelCache == null)
            return false;
        if(frame >= pixelCache.length)
            return false;
        if(pixelCache[frame] == null)
            return false;
        else
            return true;
    }

    /**
     * True only when the frame has an Image row; single cells in that row may still be null.
     */
    final boolean hasImageCache(int frame)
    {
        if(frame < 0)
            return false;
        if(imageCache == null)
            return false;
        if(frame >= imageCache.length)
            return false;
        if(imageCache[frame] == null)
            return false;
        else
            return true;
    }

    /**
     * Turns on drawing from indexedCache and groupIndices. Bitmap cells without index bytes get
     * them on first use, but groups without index bytes fall back to drawing their children.
     */
    final void setCacheMode()
    {
        flags |= 8;
    }

    /**
     * While locked, per-child frame bytes leave currentFrame alone during drawCell.
     */
    final void setFrameLocked(boolean locked)
    {
        if(locked)
            flags |= 0x10;
        else
            flags &= -17;
    }

    /**
     * Copies a width by height int image into dest at x, y, clipped to dest and to the static
     * clip, in one of eight orientations (transform bit 4 swaps axes). mode 0 copies, and 1 skips
     * alpha 0. Otherwise, blendMode 0 blends by source alpha into an opaque result, mode 3 skips
     * the value -1, and every other case composites alpha over alpha.
     */
    static void blitRegion(int dest[], int destWidth, int destHeight, int blendMode, int x, int y, 
            int src[], int width, int height, int mode, int transform, int k)
    {
        if(width <= 0 || height <= 0)
            return;
        // Width and height are swapped first, so the clip is worked out in destination space.
        if((transform & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x > 0 ? x : 0;
        int right = x + width < destWidth ? x + width : destWidth;
        int top = y > 0 ? y : 0;
        int bottom = y + height < destHeight ? y + height : destHeight;
        int clipLeft = left > clipX ? left : clipX;
        int clipRight = right < clipX + clipWidth ? right : clipX + clipWidth;
        int clipTop = top > clipY ? top : clipY;
        int clipBottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;
        // Equal edges pass this test but give zero rows or columns, so nothing is drawn.
        if(clipLeft > clipRight || clipTop > clipBottom)
            return;
        int cols = clipRight - clipLeft;
        int rows = clipBottom - clipTop;
        int srcSkip = width - cols;
        int destStep = 0;
        int destSkip = 0;
        int destPos = 0;
        int srcPos = 0;
        int orientation = transform & 7;
        // For the axis-swapping orientations, the clipped counts and sizes swap back to source
        // terms, and srcSkip is recomputed from the source row length.
        if((orientation & 4) != 0)
        {
            int swap = cols;
            cols = rows;
            rows = swap;
            swap = width;
            width = height;
            height = swap;
            srcSkip = width - cols;
        }
        // walk the destination so that the source is read in row order
        if(orientation == 0)
        {
            // Positions start one step before the first pixel because the inner loop steps before
            // each write. Example: x -2, width 5 and a full clip give clipLeft 0, cols 3 and
            // srcSkip 2. srcPos starts at 1, so the first read is src[2], past the two columns
            // left of dest.
            destStep = 1;
            destSkip = destWidth - cols;
            destPos = clipTop * destWidth + clipLeft - 1;
            srcPos = (clipTop - y) * width + (clipLeft - x) - 1;
        } else
        if(orientation == 1)
        {
            // Orientation 1 walks each destination row right to left, which mirrors the source in
            // x; destSkip jumps to the right end of the next row.
            destStep = -1;
            destSkip = destWidth + cols;
            destPos = clipTop * destWidth + clipRight;
            srcPos = (clipTop - y) * width + (width - (clipRight - x)) - 1;
        } else
        if(orientation == 2)
        {
            // Orientation 2 walks the rows bottom to top, mirroring in y; orientation 3 does both.
            destStep = 1;
            destSkip = -(destWidth + cols);
            destPos = (clipBottom - 1) * destWidth + clipLeft - 1;
            srcPos = (height - (clipBottom - y)) * width + (clipLeft - x) - 1;
        } else
        if(orientation == 3)
        {
            destStep = -1;
            destSkip = -(destWidth - cols);
            destPos = (clipBottom - 1) * destWidth + clipRight;
            srcPos = (height - (clipBottom - y)) * width + (width - (clipRight - x)) - 1;
        } else
        if(orientation == 4)
        {
            // Orientations 4 to 7 step the destination by whole rows in the inner loop, so each
            // source row becomes a destination column.
            destStep = destWidth;
            destSkip = -(destWidth * cols) - 1;
            destPos = (clipTop - 1) * destWidth + clipRight - 1;
            srcPos = (height - (clipRight - x)) * width + (clipTop - y) - 1;
        } else
        if(orientation == 5)
        {
            destStep = -destWidth;
            destSkip = destWidth * cols - 1;
            destPos = clipBottom * destWidth + clipRight - 1;
            srcPos = (height - (clipRight - x)) * width + (width - (clipBottom - y)) - 1;
        } else
        if(orientation == 6)
        {
            destStep = destWidth;
            destSkip = -(destWidth * cols) + 1;
            destPos = (clipTop - 1) * destWidth + clipLeft;
            srcPos = (clipLeft - x) * width + (clipTop - y) - 1;
        } else
        if(orientation == 7)
        {
            destStep = -destWidth;
            destSkip = destWidth * cols + 1;
            destPos = clipBottom * destWidth + clipLeft;
            srcPos = (clipLeft - x) * width + (width - (clipBottom - y)) - 1;
        }
        int row = rows;
        // A plain copy, alpha included.
        if(mode == 0)
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    destPos += destStep;
                    srcPos++;
                    dest[destPos] = src[srcPos];
                }
                destPos += destSkip;
                srcPos += srcSkip;
            }
        } else
        if(mode == 1)
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    destPos += destStep;
                    srcPos++;
                    if((src[srcPos] & 0xff000000) != 0)
                        dest[destPos] = src[srcPos];
                }
                destPos += destSkip;
                srcPos += srcSkip;
            }
        } else
        if(blendMode == 0)
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    destPos += destStep;
                    srcPos++;
                    int alpha;
                    if((alpha = src[srcPos] >>> 24) == 255)
                    {
                        dest[destPos] = src[srcPos];
                        continue;
                    }
                    if(alpha != 0)
                    {
                        int redBlue = dest[destPos] & 0xff00ff;
                        // Red and blue are blended together in one int and green separately, so no
                        // channel carries into the next. Dest red 0, source red 255 and alpha 128
                        // give 255 * 128 >> 8 = 127.
                        int blended = 0xff000000 | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * alpha >> 8) & 0xff00ff;
                        int green = dest[destPos] & 0xff00;
                        dest[destPos] = blended | green + (((src[srcPos] & 0xff00) - green) * alpha >> 8) & 0xff00;
                    }
                }
                destPos += destSkip;
                srcPos += srcSkip;
            }
        } else
        if(mode == 3)
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    destPos += destStep;
                    srcPos++;
                    if(src[srcPos] != -1)
                        dest[destPos] = src[srcPos];
                }
                destPos += destSkip;
                srcPos += srcSkip;
            }
        } else
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    destPos += destStep;
                    srcPos++;
                    int destAlpha = dest[destPos] >>> 24;
                    int srcAlpha = src[srcPos] >>> 24;
                    if(destAlpha != 0 && srcAlpha != 255)
                    {
                        if(srcAlpha != 0)
                        {
                            if(destAlpha == 255)
                            {
                                int redBlue = dest[destPos] & 0xff00ff;
                                int blended = 0xff000000 | redBlue + (((src[srcPos] & 0xff00ff) - redBlue) * srcAlpha >> 8) & 0xff00ff;
                                int green = dest[destPos] & 0xff00;
                                dest[destPos] = blended | green + (((src[srcPos] & 0xff00) - green) * srcAlpha >> 8) & 0xff00;
                                continue;
                            }
                            int outAlpha;
                            // The result alpha is 1 - (1 - da)(1 - sa) in 0..255 units: da 128 and
                            // sa 128 give (65025 - 127 * 127) >> 8 = 191. Each colour is the
                            // source weighted by its alpha, plus the destination weighted by what
                            // shows through, divided by the result alpha.
                            if((outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8) == 0)
                            {
                                dest[destPos] = 0;
                                continue;
                            }
                            int weight = (255 - srcAlpha) * destAlpha;
                            int destRed = dest[destPos] >> 16 & 0xff;
                            int red = ((src[srcPos] >> 16 & 0xff) * srcAlpha + (weight * destRed >> 8)) / outAlpha;
                            int destGreen = dest[destPos] >> 8 & 0xff;
                            int green = ((src[srcPos] >> 8 & 0xff) * srcAlpha + (weight * destGreen >> 8)) / outAlpha;
                            int destBlue = dest[destPos] & 0xff;
                            int blue = ((src[srcPos] & 0xff) * srcAlpha + (weight * destBlue >> 8)) / outAlpha;
                            // Integer rounding can push a channel past 255, so each channel is
                            // clamped.
                            if(red > 255)
                                red = 255;
                            if(green > 255)
                                green = 255;
                            if(blue > 255)
                                blue = 255;
                            dest[destPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                        }
                        continue;
                    }
                    // Reached when the destination is fully transparent or the source fully
                    // opaque; in both cases the source replaces the destination.
                    dest[destPos] = src[srcPos];
                }
                destPos += destSkip;
                srcPos += srcSkip;
            }
        }
    }

    /**
     * Fills a rectangle, clipped as in blitRegion. Opaque colours are written directly and alpha 0
     * draws nothing. Otherwise, blendMode 0 blends into an opaque result, and other modes
     * composite alpha over alpha as blitRegion does.
     */
    static void fillSolid(int dest[], int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color)
    {
        if(width <= 0 || height <= 0)
            return;
        int left = x > 0 ? x : 0;
        int right = x + width < destWidth ? x + width : destWidth;
        int top = y > 0 ? y : 0;
        int bottom = y + height < destHeight ? y + height : destHeight;
        int clipLeft = left > clipX ? left : clipX;
        int clipRight = right < clipX + clipWidth ? right : clipX + clipWidth;
        int clipTop = top > clipY ? top : clipY;
        int clipBottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;
        if(clipLeft > clipRight || clipTop > clipBottom)
            return;
        int alpha = color >>> 24;
        if(alpha == 0)
            return;
        int cols = clipRight - clipLeft;
        int rows = clipBottom - clipTop;
        int skip = destWidth - cols;
        int pos = clipTop * destWidth + clipLeft - 1;
        int row = rows;
        if(alpha == 255)
        {
            while(--row >= 0) 
            {
                int col = cols;
                while(--col >= 0)
                {
                    pos++;
                    dest[pos] = color;
                }
                pos += skip;
            }
        } else
        {
            // Blends from the colour's side: result = colour + (dest - colour) * (255 - alpha) >>
            // 8, which is the same source-over mix.
            int redBlue = color & 0xff00ff;
            int green = color & 0xff00;
            if(blendMode == 0)
            {
                int inverse = 255 - alpha;
                while(--row >= 0) 
                {
                    int col = cols;
                    while(--col >= 0)
                    {
                        pos++;
                        dest[pos] = 0xff000000 | redBlue + (((dest[pos] & 0xff00ff) - redBlue) * inverse >> 8) & 0xff00ff | green + (((dest[pos] & 0xff00) - green) * inverse >> 8) & 0xff00;
                    }
                    pos += skip;
                }
            } else
            {
                while(--row >= 0)
                {
                    int col = cols;
                    while(--col >= 0)
                    {
                        pos++;
                        int destAlpha;
                        // A fully transparent destination simply takes the colour.
                        if((destAlpha = dest[pos] >>> 24) == 0)
                        {
                            dest[pos] = color;
                            continue;
                        }
                        if(destAlpha == 255)
                        {
                            int inverse = 255 - alpha;
                            dest[pos] = 0xff000000 | redBlue + (((dest[pos] & 0xff00ff) - redBlue) * inverse >> 8) & 0xff00ff | green + (((dest[pos] & 0xff00) - green) * inverse >> 8) & 0xff00;
                            continue;
                        }
                        int outAlpha;
                        if((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0)
                        {
                            dest[pos] = 0;
                            continue;
                        }
                        int weight = (255 - alpha) * destAlpha;
                        int red = ((color >> 16 & 0xff) * alpha + (weight * (dest[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                        int greenValue = ((color >> 8 & 0xff) * alpha + (weight * (dest[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                        int blue = ((color & 0xff) * alpha + (weight * (dest[pos] & 0xff) >> 8)) / outAlpha;
                        if(red > 255)
                            red = 255;
                        if(greenValue > 255)
                            greenValue = 255;
                        if(blue > 255)
                            blue = 255;
                        dest[pos] = outAlpha << 24 | red << 16 | greenValue << 8 | blue;
                    }
                    pos += skip;
                }
            }
        }
    }

    /**
     * The right and bottom edges sit at x + width and y + height, so the outline spans width + 1
     * by height + 1 pixels. The corners are drawn twice, which shows with translucent colours.
     */
    static void drawRectOutline(int dest[], int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color)
    {
        drawLine(dest, destWidth, destHeight, blendMode, x, y, x + width, y, color);
        drawLine(dest, destWidth, destHeight, blendMode, x, y, x, y + height, color);
        drawLine(dest, destWidth, destHeight, blendMode, x + width, y, x + width, y + height, color);
        drawLine(dest, destWidth, destHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    /**
     * Bresenham line from (x1, y1) to (x2, y2), both ends included, clipped to dest and to the
     * static clip; a colour with alpha 0 draws nothing.
     */
    static void drawLine(int dest[], int destWidth, int destHeight, int blendMode, int x1, int y1, int x2, int y2, int color)
    {
        int alpha;
        if((alpha = color >>> 24) == 0)
            return;
        int minX = clipX > 0 ? clipX : 0;
        int maxX = clipX + clipWidth < destWidth ? clipX + clipWidth : destWidth;
        int minY = clipY > 0 ? clipY : 0;
        int maxY = clipY + clipHeight < destHeight ? clipY + clipHeight : destHeight;
        // The limits become inclusive last indices.
        maxX--;
        maxY--;
        // Returns early when the line's bounding box lies fully outside the window.
        if((x1 > x2 ? x1 : x2) < minX || (x1 < x2 ? x1 : x2) > maxX || (y1 > y2 ? y1 : y2) < minY || (y1 < y2 ? y1 : y2) > maxY)
            return;
        int dx = x2 - x1;
        int dy = y2 - y1;
        boolean steep = false;
        // steep lines are walked with x and y exchanged
        if((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx))
        {
            steep = true;
            int swap = x1;
            x1 = y1;
            y1 = swap;
            swap = x2;
            x2 = y2;
            y2 = swap;
            swap = minX;
            minX = minY;
            minY = swap;
            swap = maxX;
            maxX = maxY;
            maxY = swap;
        }
        // The line is always walked left to right along its major axis.
        if(x1 > x2)
        {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
        }
        int deltaX = x2 - x1;
        int deltaY = y2 - y1 < 0 ? -(y2 - y1) : y2 - y1;
        // error starts at half the major length. Each step subtracts the minor length, and when
        // error falls below zero the line moves one minor step and adds the major length back.
        int error = deltaX / 2;
        int stepY = y1 < y2 ? 1 : -1;
        // Steps left of the window are simulated without drawing, so the minor coordinate stays on
        // the same line.
        if(x1 < minX)
        {
            for(; x1 < minX; x1++)
            {
                if((error -= deltaY) < 0)
                {
                    y1 += stepY;
                    error += deltaX;
                }
            }
            x1 = minX;
        }
        // Then the walk continues until the minor coordinate is inside the window too.
        while(y1 < minY || y1 > maxY) 
        {
            x1++;
            if((error -= deltaY) < 0)
            {
                y1 += stepY;
                error += deltaX;
            }
        }
        // Pixels left to draw, up to the clipped end inclusive: x1 3, x2 10 and maxX 7 give 7 - 2
        // = 5.
        int remaining = (x2 < maxX ? x2 : maxX) - (x1 - 1);
        int pos;
        int majorStep;
        int minorStep;
        // In steep mode x1 holds the row and y1 the column, so the start position and the steps
        // are built swapped.
        if(steep)
        {
            pos = x1 * destWidth + y1;
            majorStep = destWidth;
            minorStep = stepY;
        } else
        {
            pos = y1 * destWidth + x1;
            majorStep = 1;
            minorStep = stepY > 0 ? destWidth : -destWidth;
        }
        if(alpha == 255)
        {
            while(--remaining >= 0) 
            {
                dest[pos] = color;
                pos += majorStep;
                if((error -= deltaY) < 0)
                {
                    y1 += stepY;
                    pos += minorStep;
                    error += deltaX;
                    // Once the minor coordinate leaves the window the rest of the line is outside
                    // too, so drawing stops.
                    if(y1 < minY || y1 > maxY)
                        return;
                }
            }
            return;
        }
        if(blendMode == 0)
        {
            while(--remaining >= 0) 
            {
                int redBlue = dest[pos] & 0xff00ff;
                int blended = 0xff000000 | redBlue + (((color & 0xff00ff) - redBlue) * alpha >> 8) & 0xff00ff;
                int green = dest[pos] & 0xff00;
                dest[pos] = blended | green + (((color & 0xff00) - green) * alpha >> 8) & 0xff00;
                pos += majorStep;
                if((error -= deltaY) >= 0)
                    continue;
                y1 += stepY;
                pos += minorStep;
                error += deltaX;
                if(y1 < minY || y1 > maxY)
                    break;
            }
            return;
        }
        while(--remaining >= 0)
        {
            int destAlpha;
            if((destAlpha = dest[pos] >>> 24) == 0)
            {
                dest[pos] = color;
            } else
            if(destAlpha == 255)
            {
                int redBlue = dest[pos] & 0xff00ff;
                int blended = 0xff000000 | redBlue + (((color & 0xff00ff) - redBlue) * alpha >> 8) & 0xff00ff;
                int green = dest[pos] & 0xff00;
                dest[pos] = blended | green + (((color & 0xff00) - green) * alpha >> 8) & 0xff00;
            } else
            {
                int outAlpha;
                if((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0)
                {
                    dest[pos] = 0;
                } else
                {
                    int weight = (255 - alpha) * destAlpha;
                    int red = ((color >> 16 & 0xff) * alpha + (weight * (dest[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                    int green = ((color >> 8 & 0xff) * alpha + (weight * (dest[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                    int blue = ((color & 0xff) * alpha + (weight * (dest[pos] & 0xff) >> 8)) / outAlpha;
                    if(red > 255)
                        red = 255;
                    if(green > 255)
                        green = 255;
                    if(blue > 255)
                        blue = 255;
                    dest[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                }
            }
            pos += majorStep;
            if((error -= deltaY) < 0)
            {
                y1 += stepY;
                pos += minorStep;
                error += deltaX;
                if(y1 < minY || y1 > maxY)
                    break;
            }
        }
    }

    /**
     * Expands one bitmap cell into the shared pixelBuffer as ARGB, using the colour table of the
     * cell's palette at currentFrame. The next decode overwrites the returned array, so callers
     * copy what they keep. Returns null once the pixels are released or when the frame has no
     * table. The buffer holds 13820 pixels, so width times height must not exceed that.
     */
    private int[] decodePixels(int cell)
    {
        if(pixelOffsets != null && pixelData != null)
        {
            int palette = getCellPalette(cell);
            byte data[] = pixelData;
            int pos = getPixelOffset(cell);
            int width = getCellWidth(cell);
            int height = getCellHeight(cell);
            int out = 0;
            int total = width * height;
            if(pixelBuffer == null)
                pixelBuffer = new int[13820];
            int colors[] = (int[])getFrameColorsAt(palette, currentFrame);
            if(colors == null)
                return null;
            if(encoding == 25840)
            {
                // run length in the high bits, palette index in the low bits
                while(out < total)
                {
                    // Example with 16 colours: code 0x35 gives colour 5 and run 3. The loop runs
                    // run + 1 times, so it writes four pixels.
                    int code = data[pos++] & 0xff;
                    int color = colors[code & codeMask[palette]];
                    int run = code >> codeShift[palette];
                    while(run-- >= 0)
                        pixelBuffer[out++] = color;
                }
            } else
            if(encoding == 10225)
            {
                // A code above 127 is followed by an index repeated code - 128 times, so 0x83 0x05
                // gives three pixels of colour 5; a smaller code is a single index.
                while(out < total)
                {
                    int code;
                    if((code = data[pos++] & 0xff) > 127)
                    {
                        int color = colors[data[pos++] & 0xff];
                        code -= 128;
                        while(code-- > 0)
                            pixelBuffer[out++] = color;
                        continue;
                    }
                    pixelBuffer[out++] = colors[code];
                }
            } else
            if(encoding == 22258)
            {
                // pos, out and total start one below so each pass can pre-increment. A negative
                // code c starts c + 128 literal indices; a non-negative c repeats the next index c
                // times, and at least once because of the do loop. Bytes -126, 4, 9 give colours 4
                // and 9; bytes 3, 7 give three pixels of colour 7.
                pos--;
                out--;
                total--;
                while(out < total)
                {
                    pos++;
                    int code;
                    if((code = data[pos]) < 0)
                    {
                        code += 128;
                        do
                        {
                            out++;
                            pos++;
                            pixelBuffer[out] = colors[data[pos] & 0xff];
                        } while(--code > 0);
                        continue;
                    }
                    pos++;
                    int color = colors[data[pos] & 0xff];
                    do
                    {
                        out++;
                        pixelBuffer[out] = color;
                    } while(--code > 0);
                }
            } else
            if(encoding == 5632)
            {
                // Two pixels per byte, high nibble first. The byte count rounds up, so an odd
                // total writes one entry past the cell: total 5 reads 3 bytes and writes 6
                // entries.
                int bytes = total + ((total & 1) == 0 ? 0 : 2) >> 1;
                while(--bytes >= 0) 
                {
                    byte packed = data[pos++];
                    pixelBuffer[out++] = colors[packed >> 4 & 0xf];
                    pixelBuffer[out++] = colors[packed & 0xf];
                }
            } else
            if(encoding == 1024)
            {
                // Four 2-bit pixels per byte, highest bits first; total 5 reads 2 bytes and writes
                // 8 entries.
                int bytes = total + ((total & 3) == 0 ? 0 : 4) >> 2;
                while(--bytes >= 0) 
                {
                    byte packed = data[pos++];
                    pixelBuffer[out++] = colors[packed >> 6 & 3];
                    pixelBuffer[out++] = colors[packed >> 4 & 3];
                    pixelBuffer[out++] = colors[packed >> 2 & 3];
                    pixelBuffer[out++] = colors[packed & 3];
                }
            } else
            if(encoding == 512)
            {
                // Eight 1-bit pixels per byte, highest bit first, with the count rounded up as
                // above.
                int bytes = total + ((total & 7) == 0 ? 0 : 8) >> 3;
                while(--bytes >= 0) 
                {
                    byte packed = data[pos++];
                    pixelBuffer[out++] = colors[packed >> 7 & 1];
                    pixelBuffer[out++] = colors[packed >> 6 & 1];
                    pixelBuffer[out++] = colors[packed >> 5 & 1];
                    pixelBuffer[out++] = colors[packed >> 4 & 1];
                    pixelBuffer[out++] = colors[packed >> 3 & 1];
                    pixelBuffer[out++] = colors[packed >> 2 & 1];
                    pixelBuffer[out++] = colors[packed >> 1 & 1];
                    pixelBuffer[out++] = colors[packed & 1];
                }
            } else
            if(encoding == 22018)
            {
                // One index byte per pixel.
                while(--total >= 0)
                    pixelBuffer[out++] = colors[data[pos++] & 0xff];
            } else
            if(encoding == -23198)
            {
                // alpha byte followed by palette index
                while(--total >= 0)
                    pixelBuffer[out++] = (data[pos++] & 0xff) << 24 | colors[data[pos++] & 0xff] & 0xffffff;
            } else
            if(encoding == -22976)
            {
                // A colour pass as in encoding 25840, then an alpha pass that replaces the top
                // byte of each pixel.
                while(out < total)
                {
                    int code = data[pos++] & 0xff;
                    int color = colors[code & codeMask[palette]];
                    int run = code >> codeShift[palette];
                    while(run-- >= 0)
                        pixelBuffer[out++] = color;
                }
                // alpha channel: 254 starts a run of one alpha value
                int n = 0;
                while(n < total)
                {
                    int value;
                    // Byte 254 is followed by a count and an alpha value, so 254, 3, 128 sets
                    // three pixels to alpha 128. Any other byte is the alpha of one pixel, so the
                    // alpha 254 itself can only be written as a run.
                    if((value = data[pos++] & 0xff) == 254)
                    {
                        int run = data[pos++] & 0xff;
                        int alpha = data[pos++] & 0xff;
                        while(run-- > 0)
                        {
                            pixelBuffer[n] = alpha << 24 | pixelBuffer[n] & 0xffffff;
                            n++;
                        }
                        continue;
                    }
                    pixelBuffer[n] = value << 24 | pixelBuffer[n] & 0xffffff;
                    n++;
                }
            } else
            if(encoding == -24281)
            {
                // A colour pass as in encoding 10225, then the same alpha pass.
                while(out < total)
                {
                    int code;
                    if((code = data[pos++] & 0xff) > 127)
                    {
                        int color = colors[data[pos++] & 0xff];
                        code -= 128;
                        while(code-- > 0)
                            pixelBuffer[out++] = color;
                        continue;
                    }
                    pixelBuffer[out++] = colors[code];
                }
                int n = 0;
                while(n < total)
                {
                    int value;
                    if((value = data[pos++] & 0xff) == 254)
                    {
                        int run = data[pos++] & 0xff;
                        int alpha = data[pos++] & 0xff;
                        while(run-- > 0)
                        {
                            pixelBuffer[n] = alpha << 24 | pixelBuffer[n] & 0xffffff;
                            n++;
                        }
                        continue;
                    }
                    pixelBuffer[n] = value << 24 | pixelBuffer[n] & 0xffffff;
                    n++;
                }
            } else
            if(encoding == -23978)
            {
                // Here a code above 127 starts code - 128 literal indices, and a smaller code
                // repeats the next index code times; the alpha pass follows.
                while(out < total)
                {
                    int code;
                    if((code = data[pos++] & 0xff) > 127)
                    {
                        code -= 128;
                        while(code-- > 0)
                            pixelBuffer[out++] = colors[data[pos++] & 0xff];
                        continue;
                    }
                    int color = colors[data[pos++] & 0xff];
                    while(code-- > 0)
                        pixelBuffer[out++] = color;
                }
                int n = 0;
                while(n < total)
                {
                    int value;
                    if((value = data[pos++] & 0xff) == 254)
                    {
                        int run = data[pos++] & 0xff;
                        int alpha = data[pos++] & 0xff;
                        while(run-- > 0)
                        {
                            pixelBuffer[n] = alpha << 24 | pixelBuffer[n] & 0xffffff;
                            n++;
                        }
                        continue;
                    }
                    pixelBuffer[n] = value << 24 | pixelBuffer[n] & 0xffffff;
                    n++;
                }
            }
            return pixelBuffer;
        }
        return null;
    }

    /**
     * Builds the character lookup. table[0] is the bucket count, followed by one (character,
     * glyph) pair per bucket. Then, for each bucket with collisions, come its number, a count and
     * that many extra pairs. Glyphs are group numbers and the metrics are read from group 0, so
     * load must have run first.
     */
    final void setCharMap(short table[])
    {
        charMapSize = table[0];
        charMap = new short[charMapSize][];
        int pos = 1;
        for(int n = 0; n < charMapSize; n++)
        {
            charMap[n] = new short[2];
            charMap[n][0] = table[pos++];
            charMap[n][1] = table[pos++];
        }

        // extra (character, glyph) pairs for buckets with collisions
        for(int k = pos; k < table.length;)
        {
            short bucket = table[k++];
            short extra = table[k++];
            short entries[];
            (entries = new short[(extra << 1) + 2])[0] = charMap[bucket][0];
            entries[1] = charMap[bucket][1];
            for(int m = 0; m < extra; m++)
            {
                entries[(m << 1) + 2] = table[k++];
                entries[(m << 1) + 3] = table[k++];
            }

            charMap[bucket] = entries;
        }

        // font metrics are stored as the child offsets of group 0
        baselineOffset = -getChildY(0, 0);
        // ascent is the gap between the y offsets of children 0 and 1 of group 0, and leading is
        // the gap between children 1 and 2, so group 0 needs at least three children. drawTextFull
        // moves y by baselineOffset. The space width is the x offset of the first child of the glyph
        // for ' '.
        int top = getChildY(0, 1);
        ascent = baselineOffset + top;
        computeLineSpacing();
        spaceWidth = getChildX(getGlyphIndex(32), 0);
    }

    /**
     * With 10 buckets, 'A' (65) goes to bucket 5; if the first pair there is not 'A', the extra
     * pairs are scanned. Unknown characters map to glyph 1, and with no map every character maps
     * to glyph 0.
     */
    private int getGlyphIndex(int ch)
    {
        if(charMap == null)
            return 0;
        int bucket = ch % charMapSize;
        if(charMap[bucket][0] == ch)
            return charMap[bucket][1];
        int k = 2;
        int length = charMap[bucket].length;
        for(; k < length && charMap[bucket][k] != ch; k += 2);
        if(k >= length)
            return 1;
        else
            return charMap[bucket][k + 1];
    }

    /**
     * scale is in 1/256 units: leading 4 at scale 384 gives 6.
     */
    private int getLeading()
    {
        if(scale >= 0)
            return leading * scale >> 8;
        else
            return leading;
    }

    /**
     * Leading is the y offset of child 2 minus that of child 1 in group 0.
     */
    final void computeLineSpacing()
    {
        leading = getChildY(0, 2) - getChildY(0, 1);
    }

    private int getSpaceWidth()
    {
        if(scale >= 0)
            return spaceWidth * scale >> 8;
        else
            return spaceWidth;
    }

    /**
     * The gap between characters is 0 whether or not the text is scaled.
     */
    private int getCharGap()
    {
        if(scale >= 0)
            return 0 * scale >> 8;
        else
            return 0;
    }

    private int getAscent()
    {
        if(scale >= 0)
            return ascent * scale >> 8;
        else
            return ascent;
    }

    /**
     * Three lines with ascent 10 and leading 2 give 3 * 10 + 2 * 2 = 34.
     */
    final int getTextHeight(int lines)
    {
        return lines * getAscent() + (lines - 1) * getLeading();
    }

    /**
     * Lines from wrapText sit in triples after the count, so line n ends at entry 3n + 1, has its
     * width at 3n + 2 and its style at 3n + 3.
     */
    private static final int getLineEnd(short lines[], int line)
    {
        return lines[line * 3 + 1];
    }

    private static final int getLineWidth(short lines[], int line)
    {
        return lines[line * 3 + 2];
    }

    /**
     * Breaks s into lines no wider than maxWidth and returns the shared wrapBuffer. Entry 0 is the
     * line count, followed by each line's end index, width and style (frame in the low 12 bits,
     * 0x1000 bold, 0x2000 underline). Lines break after the last space that fits, mid-word when a
     * word alone is too wide, and at each newline. The next call reuses the array.
     */
    final short[] wrapText(String s, int maxWidth, boolean flag)
    {
        if(wrapBuffer == null)
            wrapBuffer = new short[1300];
        int length = s.length();
        short lineWidth = 0;
        short out = 1;
        short breakPos = 0;
        boolean breakBold = bold;
        boolean breakUnderline = underline;
        int breakFrame = currentFrame;
        boolean hasBreak = false;
        short wordWidth = 0;
        boolean curBold = bold;
        boolean curUnderline = underline;
        int curFrame = currentFrame;
        // each line is stored as (end index, width, style) where style packs frame, bold and underline
        int lineStyle = curFrame & 0xfff | (curBold ? 4096 : 0) | (curUnderline ? 0x2000 : 0);
        for(int n = 0; n < length; n++)
        {
            char ch;
            // A space records a break point and the style in force there, so a later overflow can
            // return to it.
            if((ch = s.charAt(n)) == ' ')
            {
                lineWidth += (short)getSpaceWidth();
                breakPos = (short)n;
                breakBold = curBold;
                hasBreak = true;
                wordWidth = 0;
                breakUnderline = curUnderline;
                breakFrame = curFrame;
                // When the space itself overflows, trailing spaces come off the width, the spaces
                // after it are skipped, and the line ends after them.
                if(lineWidth > maxWidth)
                {
                    hasBreak = false;
                    for(int back = breakPos; back >= 0 && s.charAt(back) == ' '; back--)
                        lineWidth -= (short)getSpaceWidth();

                    for(; breakPos < length && s.charAt(breakPos) == ' '; breakPos++);
                    // n is set one before the next non-space, so the loop's increment lands on it.
                    n = --breakPos;
                    curBold = breakBold;
                    wrapBuffer[out++] = (short)(breakPos + 1);
                    wrapBuffer[out++] = lineWidth;
                    wrapBuffer[out++] = (short)lineStyle;
                    curUnderline = breakUnderline;
                    curFrame = breakFrame;
                    lineStyle = breakFrame & 0xfff | (breakBold ? 4096 : 0) | (breakUnderline ? 0x2000 : 0);
                    lineWidth = 0;
                }
            } else
            if(ch == '\\')
            {
                // Escapes change the style of the following text without adding width. Any
                // character other than ^ or _ selects frame next - 48 when that is below
                // frameCount.
                n++;
                char next;
                if((next = s.charAt(n)) == '^')
                {
                    curBold = !curBold;
                } else
                if(next == '_')
                {
                    curUnderline = !curUnderline;
                } else
                {
                    int frame = next & 0xff;
                    frame -= 48;
                    if(frame < frameCount)
                        curFrame = frame;
                }
            } else
            if(ch == '\n')
            {
                // A newline ends the line at its own index; drawWrapped skips it at the start of
                // the next line.
                wrapBuffer[out++] = (short)n;
                wrapBuffer[out++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                wrapBuffer[out++] = (short)lineStyle;
                lineStyle = curFrame & 0xfff | (curBold ? 4096 : 0) | (curUnderline ? 0x2000 : 0);
            } else
            {
                int glyph;
                if(ch < ' ')
                {
                    // '\001' skips the next character, which drawTextFull reads as a frame number.
                    // '\002' takes the next character as a glyph number, and other control
                    // characters are ignored.
                    if(ch == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(ch != '\002')
                        continue;
                    n++;
                    glyph = s.charAt(n);
                } else
                {
                    glyph = getGlyphIndex(ch);
                }
                // Glyph numbers past the last group fall back to glyph 0.
                if(glyph >= getGroupCount())
                    glyph = 0;
                int charWidth = getCharWidth(glyph) + getCharGap();
                // Bold draws each glyph twice, one pixel apart, so the glyph is one pixel wider.
                if(curBold)
                    charWidth++;
                wordWidth += (short)charWidth;
                // On overflow the line ends at the last space. Without one, it ends before the
                // current character, which then starts the next line. The stored width leaves out
                // the word carried over.
                if((lineWidth += (short)charWidth) > maxWidth)
                {
                    boolean noBreak = !hasBreak;
                    if(noBreak)
                    {
                        lineWidth -= (short)charWidth;
                        breakPos = (short)(n - 1);
                    }
                    hasBreak = false;
                    for(int back = breakPos; back >= 0 && s.charAt(back) == ' '; back--)
                        lineWidth -= (short)getSpaceWidth();

                    if(noBreak)
                    {
                        breakBold = curBold;
                        breakUnderline = curUnderline;
                        breakFrame = curFrame;
                        wordWidth = 0;
                    }
                    wrapBuffer[out++] = (short)(breakPos + 1);
                    wrapBuffer[out++] = (short)(lineWidth - wordWidth);
                    wrapBuffer[out++] = (short)lineStyle;
                    curUnderline = breakUnderline;
                    curFrame = breakFrame;
                    lineStyle = breakFrame & 0xfff | (breakBold ? 4096 : 0) | (breakUnderline ? 0x2000 : 0);
                    lineWidth = 0;
                    // n moves back to the break, so the carried word is measured again on the new
                    // line.
                    n = breakPos;
                    curBold = breakBold;
                }
            }
        }

        wrapBuffer[out++] = (short)length;
        wrapBuffer[out++] = lineWidth;
        wrapBuffer[out++] = (short)lineStyle;
        // out counts the used entries including entry 0: one line gives out 4 and 4 / 3 = 1, two
        // lines give out 7 and 2.
        wrapBuffer[0] = (short)(out / 3);
        return wrapBuffer;
    }

    /**
     * Draws the lines from wrapText one at a time through drawText, setting sliceStart and
     * sliceEnd to each line's range and applying its stored style. Lines more than one line height
     * outside the Graphics clip are skipped. Afterwards the slice limits are cleared, and the
     * frame, bold and underline from before the call are restored.
     */
    final void drawWrapped(Graphics g, String s, short lines[], int x, int y, int k, int l, int anchor, int m, boolean flag)
    {
        short lineCount = lines[0];
        int ascentHeight = getAscent();
        int lineHeight = getLeading() + ascentHeight;
        // Bottom and centre anchors move the first line up by the height of the others: 3 lines of
        // height 12 with BOTTOM move y up by 24.
        if((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight * (lineCount - 1);
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight * (lineCount - 1) >> 1;
        // The style state is saved so each line's style can be applied freely and undone at the
        // end.
        savedFrame = currentFrame;
        boolean oldBold = bold;
        boolean oldUnderline = underline;
        int clipTop;
        int clipBottom = (clipTop = Game.getClipY(g)) + Game.getClipHeight(g);
        int minY = clipTop - lineHeight;
        int maxY = clipBottom + lineHeight;
        int row = 0;
        for(int line = 0; line < lineCount && row <= lineCount - 1; line++, row++)
        {
            // Line n starts where line n - 1 ended; a newline at that start is skipped so it is
            // not drawn.
            sliceStart = line > 0 ? getLineEnd(lines, line - 1) : 0;
            sliceEnd = getLineEnd(lines, line);
            if(sliceStart < s.length() && s.charAt(sliceStart) == '\n')
                sliceStart++;
            int lineX = x;
            int lineY;
            // Lines above the clip are skipped, and the loop stops at the first line below it.
            if((lineY = y + row * lineHeight) < minY)
                continue;
            if(lineY > maxY)
                break;
            // 0x2b is BOTTOM, RIGHT, VCENTER and HCENTER together, so left-top text needs no
            // shift. Scaled widths use >> 8 for the full width and >> 9 for half of it.
            if((anchor & 0x2b) != 0)
            {
                if(scale >= 0)
                {
                    if((anchor & Graphics.RIGHT) != 0)
                        lineX = x - (getLineWidth(lines, line) * scale >> 8);
                    else
                    if((anchor & Graphics.HCENTER) != 0)
                        lineX = x - (getLineWidth(lines, line) * scale >> 9);
                } else
                if((anchor & Graphics.RIGHT) != 0)
                    lineX = x - getLineWidth(lines, line);
                else
                if((anchor & Graphics.HCENTER) != 0)
                    lineX = x - (getLineWidth(lines, line) >> 1);
                if((anchor & Graphics.BOTTOM) != 0)
                    lineY -= getAscent();
                else
                if((anchor & Graphics.VCENTER) != 0)
                    lineY -= getAscent() >> 1;
            }
            short style = lines[line * 3 + 3];
            bold = (style & 0x1000) != 0;
            underline = (style & 0x2000) != 0;
            setFrame(style & 0xfff);
            // The anchor is 0 because the line is already placed. saveFrame is false so the frame
            // set just above is not undone for each line.
            drawText(g, s, lineX, lineY, 0, false);
        }

        sliceStart = -1;
        sliceEnd = -1;
        clipEnd = -1;
        currentFrame = savedFrame;
        bold = oldBold;
        underline = oldUnderline;
    }

    /**
     * Sets textWidth to the widest line, and textHeight to one ascent plus ascent and leading for
     * every newline. Among the escapes, only bold changes the width.
     */
    final void measureText(String s, char chars[])
    {
        // Honours sliceStart and sliceEnd but not clipEnd. '\001' skips one character, and '\002'
        // counts the next character as a glyph number.
        if(s == null && chars == null)
            return;
        textWidth = 0;
        textHeight = getAscent();
        int width = 0;
        boolean useString = s != null;
        int n = sliceStart >= 0 ? sliceStart : 0;
        int end;
        if(useString)
            end = sliceEnd >= 0 ? sliceEnd : s.length();
        else
            end = sliceEnd >= 0 ? sliceEnd : chars.length;
        boolean isBold = bold;
        for(; n < end; n++)
        {
            char ch;
            if((ch = useString ? s.charAt(n) : chars[n]) == '\\')
            {
                n++;
                if((useString ? s.charAt(n) : chars[n]) == '^')
                    isBold = !isBold;
            } else
            {
                int glyph;
                if(ch > ' ')
                {
                    glyph = getGlyphIndex(ch);
                } else
                {
                    if(ch == ' ')
                    {
                        width += getSpaceWidth();
                        continue;
                    }
                    if(ch == ' ')
                    {
                        width += getSpaceWidth();
                        continue;
                    }
                    if(ch == '\n')
                    {
                        // Each newline closes a line, and the widest line so far is kept.
                        if(width > textWidth)
                            textWidth = width;
                        width = 0;
                        textHeight += getLeading() + getAscent();
                        continue;
                    }
                    if(ch == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(ch != '\002')
                        continue;
                    n++;
                    glyph = useString ? s.charAt(n) : chars[n];
                }
                width += getCharWidth(glyph) + getCharGap();
                if(isBold)
                    width++;
            }
        }
        if(width > textWidth)
            textWidth = width;
        // The trailing gap after the last character is removed.
        if(textWidth > 0)
            textWidth -= getCharGap();
    }

    /**
     * Draws with the frame in use before the call restored afterwards.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawText(g, s, x, y, anchor, true);
    }

    private void drawText(Graphics g, String s, int x, int y, int anchor, boolean saveFrame)
    {
        drawTextFull(g, s, null, x, y, anchor, saveFrame, true);
    }

    /**
     * Draws s, or chars when s is null, from sliceStart to sliceEnd and no further than clipEnd. y
     * is moved by the scaled baselineOffset before anchoring. With saveFrame set, the frame in use
     * before the call is restored at the end.
     */
    final void drawTextFull(Graphics g, String s, char chars[], int x, int y, int anchor, boolean saveFrame, boolean flag)
    {
        if(s == null && chars == null)
            return;
        // The pen starts baselineOffset below y, scaled like the other metrics.
        int drawY;
        if(scale >= 0)
            drawY = y + (baselineOffset * scale >> 8);
        else
            drawY = y + baselineOffset;
        boolean useString = s != null;
        // measureText sets textWidth and textHeight for anchoring over the same slice limits.
        measureText(s, chars);
        if((anchor & 0x2b) != 0)
        {
            if((anchor & Graphics.RIGHT) != 0)
                x -= textWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                x -= textWidth >> 1;
            if((anchor & Graphics.BOTTOM) != 0)
                drawY -= textHeight;
            else
            if((anchor & Graphics.VCENTER) != 0)
                drawY -= textHeight >> 1;
        }
        int penX = x;
        if(saveFrame)
            savedFrame = currentFrame;
        int start = sliceStart >= 0 ? sliceStart : 0;
        int end;
        if(useString)
            end = sliceEnd >= 0 ? sliceEnd : s.length();
        else
            end = sliceEnd >= 0 ? sliceEnd : chars.length;
        // clipEnd shortens the drawn range but not the measured one, so anchoring stays where the
        // full text would be.
        if(clipEnd >= 0 && end > clipEnd)
            end = clipEnd;
        // "\\_" toggles underline, "\\^" toggles bold, "\\<digit>" selects a palette frame
        for(int n = start; n < end; n++)
        {
            char ch;
            if((ch = useString ? s.charAt(n) : chars[n]) == '\\')
            {
                n++;
                char next;
                if((next = useString ? s.charAt(n) : chars[n]) == '_')
                    underline = !underline;
                else
                if(next == '^')
                    bold = !bold;
                else
                    setFrame((next & 0xff) - 48);
            } else
            {
                int glyph;
                if(ch > ' ')
                {
                    glyph = getGlyphIndex(ch);
                } else
                {
                    if(ch == ' ')
                    {
                        // Under a space, the '_' glyph (95) is centred in the space width.
                        if(underline)
                        {
                            int bar = getGlyphIndex(95);
                            drawCell(g, bar, penX + (getSpaceWidth() - getCharWidth(bar) >> 1), drawY, 0, 0, 0);
                        }
                        penX += getSpaceWidth();
                        continue;
                    }
                    if(ch == '\n')
                    {
                        penX = x;
                        drawY += getLeading() + getAscent();
                        continue;
                    }
                    if(ch == '\001')
                    {
                        n++;
                        char frame;
                        // '\001' is followed by a frame number as a raw character: values below
                        // frameCount select that frame, and 0xff returns to the saved frame.
                        if((frame = useString ? s.charAt(n) : chars[n]) < frameCount)
                            setFrame(frame);
                        if(frame == '\u00ff')
                            currentFrame = savedFrame;
                        continue;
                    }
                    if(ch != '\002')
                        continue;
                    n++;
                    glyph = useString ? s.charAt(n) : chars[n];
                }
                drawCell(g, glyph, penX, drawY, 0, 0, 0);
                if(underline)
                {
                    int bar = getGlyphIndex(95);
                    // The underline is the '_' glyph centred under the character; widths 8 and 4
                    // put it 2 pixels in.
                    drawCell(g, bar, penX + (getCharWidth(glyph) - getCharWidth(bar) >> 1), drawY, 0, 0, 0);
                }
                if(bold)
                {
                    // Bold draws the glyph again one pixel to the right; the advance below then
                    // includes that pixel.
                    penX++;
                    drawCell(g, glyph, penX, drawY, 0, 0, 0);
                }
                penX += getCharWidth(glyph) + getCharGap();
            }
        }

        if(saveFrame)
            currentFrame = savedFrame;
    }

    /**
     * A glyph's advance is the x offset of its first child.
     */
    private final int getCharWidth(int glyph)
    {
        if(scale >= 0)
            return getChildX(glyph, 0) * scale >> 8;
        else
            return getChildX(glyph, 0);
    }

    /**
     * Writes value's decimal digits so that they end at the last element of buffer, and returns
     * the index of the first character; with a null buffer it fills numberBuffer (33 chars)
     * instead. -42 writes '2' at 32, '4' at 31 and '-' at 30, returning 30; 7 returns 32.
     */
    static int formatInt(char buffer[], int value, int j, int k)
    {
        if(buffer == null)
            buffer = numberBuffer = new char[33];
        int length = buffer.length;
        int pos = length - 1;
        // digits are produced from the negated value so that Integer.MIN_VALUE works
        boolean negative = value < 0;
        if(!negative)
            value = -value;
        for(; value <= -10; value /= 10)
            buffer[pos--] = (char)(48 - value % 10);

        buffer[pos] = (char)(48 - value);
        while(length - pos < 0)
        {
            pos--;
            buffer[pos] = '0';
        }
        if(negative)
        {
            pos--;
            buffer[pos] = '-';
        }
        return pos;
    }

    /**
     * An out-of-range frame is ignored, and the current frame stays.
     */
    final void setFrame(int frame)
    {
        if(frame >= frameCount || frame < 0)
        {
            return;
        } else
        {
            currentFrame = frame;
            return;
        }
    }

    /** Starts the animation player over: sequence 0, no loops left. */
    final void reset()
    {
        playSequence = 0;
        playLoops = 0;
    }

    /** Plays a sequence for the given number of loops; -1 loops for ever. */
    final void play(int sequence, int loops)
    {
        playSequence = sequence;
        playLoops = loops;
    }

    final int getCurrentFrame()
    {
        return currentFrame;
    }

    /**
     * Writes a darker copy of source into the colour table of palette 0 at frame, keeping alpha
     * and dividing each channel by four: 0xFFFF8040 becomes 0xFF3F2010. That table must exist and
     * be at least as long as source.
     */
    final int[] darken(int i, int source[], int frame)
    {
        int target[] = (int[])getFrameColorsAt(0, frame);
        for(int n = 0; n < source.length; n++)
            target[n] = source[n] & 0xff000000 | (source[n] & 0xfc0000) >> 2 | (source[n] & 0xfc00) >> 2 | (source[n] & 0xfc) >> 2;

        return target;
    }

    /**
     * Appends a frame to palette 0 with an empty colour table and grows the cache in use by one
     * frame when it is full. It then raises frameCount and returns the new frame's index. Example:
     * frameCount 2 gives frame 2, a 2-frame cache grows to 3, and frameCount becomes 3. Palette 0
     * has room for 64 frames.
     */
    final int addFrame()
    {
        int frame = frameCount;
        int colors = paletteSizes[0];
        frameData[0][frame] = new int[colors];
        int newSize = frame;
        int slot = -1;
        if((flags & 1) != 0)
        {
            if(pixelCache != null)
            {
                slot = frame;
                if(frame >= pixelCache.length)
                {
                    newSize++;
                    int old[][][] = pixelCache;
                    pixelCache = new int[newSize][][];
                    int n = old.length;
                    while(--n >= 0) 
                        pixelCache[n] = old[n];
                }
            }
        } else
        if(imageCache != null)
        {
            slot = frame;
            if(frame >= imageCache.length)
            {
                newSize++;
                Image old[][] = imageCache;
                imageCache = new Image[newSize][];
                int n = old.length;
                while(--n >= 0) 
                    imageCache[n] = old[n];
            }
        }
        if(slot > -1)
        {
            if(frameCount <= slot)
                frameCount = slot + 1;
            ensureCacheSlot(slot);
        }
        if(slot < 0 && frame >= frameCount)
            frameCount = frame + 1;
        return frame;
    }

    /**
     * Decodes every bitmap cell from first through the last cell with frame's colour table, runs
     * the active effects over it, and keeps the result. The result is an Image or an int copy,
     * chosen by flags bit 1. Nothing is decoded unless formatFlags has bit 8 or 0x1000000 set.
     * currentFrame is restored afterwards.
     */
    final void cacheFrame(int frame, int first, int k, int l)
    {
        ensureCacheSlot(frame);
        if(cellCount == 0)
            return;
        int last = cellCount - 1;
        if((formatFlags & 0x1000008) != 0)
        {
            int oldFrame = currentFrame;
            currentFrame = frame;
            if(gcEnabled)
                System.gc();
            for(; first <= last; first++)
            {
                if(getCellKind(first) != 0)
                    continue;
                int width = getCellWidth(first);
                int height = getCellHeight(first);
                int pixels[];
                // Empty cells, and cells whose pixels or palette are gone, are skipped.
                if(width <= 0 || height <= 0 || (pixels = decodePixels(first)) == null)
                    continue;
                // Effects may change the size, so the stored dimensions come from the effect's
                // result.
                if(Game.effectsEnabled && (Game.effectFlags & 0x3f7e0) != 0)
                {
                    pixels = Game.applyEffects(null, pixels, 0, 0, width, height, 0, hasTransparency, hasAlpha, false);
                    width = Game.effectWidth;
                    height = Game.effectHeight;
                }
                int size = width * height;
                if((flags & 1) == 0)
                {
                    boolean translucent = false;
                    // The Image is created with alpha only when some pixel is not fully opaque.
                    for(int n = 0; n < size; n++)
                    {
                        if((pixels[n] & 0xff000000) != 0xff000000)
                        {
                            translucent = true;
                            break;
                        }
                    }

                    imageCache[frame][first] = Game.createImage(pixels, width, height, translucent);
                    continue;
                }
                // The decode buffer is shared, so the pixels are copied into a cache array, which
                // is reused when its size already matches.
                if(pixelCache[frame][first] == null || pixelCache[frame][first].length != size)
                    pixelCache[frame][first] = new int[size];
                System.arraycopy(pixels, 0, pixelCache[frame][first], 0, size);
            }

            if(gcEnabled)
                System.gc();
            currentFrame = oldFrame;
        }
        if(gcEnabled)
            System.gc();
    }

    /**
     * Builds indexedCache for bitmap cells first to last (-1 means to the end). It decodes with
     * the table of palette 0, frame 0 replaced by 0, 1, 2 and so on, so each pixel comes out as
     * its own index. The table is restored afterwards. Palettes hold at most 256 colours, so every
     * index fits in a byte read back with & 0xff.
     */
    final void cacheIndexed(int first, int last)
    {
        if(cellCount == 0)
            return;
        if(last == -1)
            last = cellCount - 1;
        if(indexedCache == null)
            indexedCache = new byte[cellCount][];
        int oldFrame = currentFrame;
        int colors = paletteSizes[0];
        setFrame(0);
        int saved[] = new int[colors];
        int palette[] = (int[])getFrameColorsAt(0, 0);
        System.arraycopy(palette, 0, saved, 0, colors);
        // decode with an identity palette so the pixels come out as indices
        int n = colors;
        while(--n >= 0) 
            palette[n] = n;
        for(int cell = first; cell <= last; cell++)
        {
            if(getCellKind(cell) != 0)
                continue;
            int size = getCellWidth(cell) * getCellHeight(cell);
            if(indexedCache[cell] == null)
                indexedCache[cell] = new byte[size];
            int pixels[] = decodePixels(cell);
            byte indices[] = indexedCache[cell];
            // Only the low byte is kept; for encodings with an alpha pass, the alpha bits above it
            // are dropped.
            while(--size >= 0)
                indices[size] = (byte)pixels[size];

        }

        setFrame(oldFrame);
        System.arraycopy(saved, 0, palette, 0, colors);
    }

    /**
     * Creates the outer cache, sized by frameCount, and the row for frame when they are missing;
     * existing rows are kept.
     */
    private void ensureCacheSlot(int frame)
    {
        if((flags & 1) != 0)
        {
            if(pixelCache == null)
                pixelCache = new int[frameCount][][];
            if(pixelCache[frame] == null)
                pixelCache[frame] = new int[cellCount][];
        } else
        {
            if(imageCache == null)
                imageCache = new Image[frameCount][];
            if(imageCache[frame] == null)
                imageCache[frame] = new Image[cellCount];
        }
    }

    /**
     * A cell of -1 drops the whole frame row; otherwise only that cell is dropped. Frames past the
     * cache length are ignored.
     */
    final void clearCacheSlot(int frame, int cell)
    {
        if((flags & 1) != 0)
        {
            if(pixelCache != null && frame < pixelCache.length)
                if(cell == -1)
                    pixelCache[frame] = null;
                else
                if(pixelCache[frame] != null)
                    pixelCache[frame][cell] = null;
        } else
        if(imageCache != null && frame < imageCache.length)
            if(cell == -1)
                imageCache[frame] = null;
            else
            if(imageCache[frame] != null)
                imageCache[frame][cell] = null;
    }

    /**
     * Renders a group through Graphics into a new Image the size of its box and reads the pixels
     * back. Background pixels become 0xff00ff with alpha 0. The group is drawn at minus the box
     * corner, so the box lands at 0, 0. For an empty box, pixels is returned unchanged, possibly
     * null.
     */
    final int[] rasterizeCell(int group, int frame, int pixels[], int k, int l)
    {
        int width = getBoxWidth(group);
        int height = getBoxHeight(group);
        int boxX = getBoxX(group);
        int boxY = getBoxY(group);
        int drawX = -boxX;
        int drawY = -boxY;
        // Effect 13 scales by percent, so width 40 at 50% gives 20.
        if(Game.isEffectEnabled(13))
        {
            int scaleX = Game.getScaleX();
            int scaleY = Game.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        if(width != 0 && height != 0)
        {
            if(pixels == null || pixels.length < size)
                pixels = new int[size];
            int oldFrame = currentFrame;
            currentFrame = frame;
            Image image = Image.createImage(width, height);
            Graphics graphics = image.getGraphics();
            // magenta background marks the transparent pixels
            graphics.setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            drawCell(graphics, group, drawX, drawY, 0, 0, 0);
            Game.getRGB(image, pixels, width, 0, width, height);
            // Pixels whose RGB equals the key, as converted by Game.toDisplayColor, are untouched
            // background.
            int key = Game.toDisplayColor(0xff00ff);
            while(size > 0) 
            {
                size--;
                if((pixels[size] & 0xffffff) == key)
                    pixels[size] = 0xff00ff;
            }

            currentFrame = oldFrame;
            return pixels;
        }
        return pixels;
    }

    final boolean hasGroupIndices(int group)
    {
        if(groupIndices != null && groupIndices[group] != null)
            return true;
        else
            return false;
    }

    /**
     * Renders groups first to last (-1 or past the end means all) into scratchPixels through
     * setTarget, with palette 0 replaced by its own indices. Each pixel's low byte is kept as its
     * palette index, then flags bit 8 is turned on so drawCell draws those groups from the indices.
     * A box must fit in the 20160 pixels of scratchPixels.
     */
    final void buildGroupIndices(int first, int last)
    {
        int groups = getGroupCount();
        if(last == -1 || last >= groups)
            last = groups - 1;
        if(groupIndices == null)
            groupIndices = new byte[groups][];
        if(scratchPixels == null)
            scratchPixels = new int[20160];
        // keyIndex becomes the index of the 0xff00ff entry, or 0 when there is none; scratchPixels
        // is filled with it, so untouched pixels read back as that index.
        int keyIndex = -1;
        int oldFrame = currentFrame;
        int colors = paletteSizes[0];
        setFrame(0);
        int saved[] = new int[colors];
        int palette[] = (int[])getFrameColorsAt(0, 0);
        System.arraycopy(palette, 0, saved, 0, colors);
        // replace the palette with opaque indices; the magenta entry keeps its bare index
        int n = colors;
        while(--n >= 0)
        {
            if(palette[n] == 0xff00ff)
            {
                keyIndex = n;
                // The key entry keeps alpha 0, so draw modes that skip transparent pixels leave
                // the fill beneath them.
                palette[n] = keyIndex;
                continue;
            }
            palette[n] = n | 0xff000000;
        }
        if(keyIndex == -1)
            keyIndex = 0;
        // flags bit 8 is cleared because groupIndices[group] is allocated before the group is
        // drawn. Otherwise drawCell would take the index path for the half-built indices instead of
        // drawing the children into scratchPixels.
        flags &= -9;
        for(int group = first; group <= last; group++)
        {
            // A box of width 40 and height 30 needs 1200 index bytes, read from the start of
            // scratchPixels with rows as long as the box width.
            int size = getBoxWidth(group) * getBoxHeight(group);
            groupIndices[group] = new byte[size];
            Game.fillArray(scratchPixels, keyIndex);
            int width = getBoxWidth(group);
            int height = getBoxHeight(group);
            int drawX = -getBoxX(group);
            int drawY = -getBoxY(group);
            if(Game.isEffectEnabled(13))
            {
                int scaleX = Game.getScaleX();
                int scaleY = Game.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
                drawX = drawX * scaleX / 100;
                drawY = drawY * scaleY / 100;
            }
            // Mode 2 targets scratchPixels at the box size; the null call afterwards returns
            // drawing to the screen size.
            setTarget(scratchPixels, width, height, 2);
            drawCell(Game.bufferGraphics, group, drawX, drawY, 0, 0, 0);
            setTarget(null, 0, 0, 2);
            byte indices[] = groupIndices[group];
            int p = size;
            while(--p >= 0)
                indices[p] = (byte)scratchPixels[p];
        }

        // Turning bit 8 on after the loop makes drawCell use the finished indices.
        flags |= 8;
        setFrame(oldFrame);
        System.arraycopy(saved, 0, palette, 0, colors);
    }

    /**
     * Linear search of shapeIndex for the cell; returns its start in shapePoints, or -1 when it
     * has none.
     */
    private int findShapeIndex(int cell)
    {
        if(shapeIndex != null)
        {
            for(int n = 0; n < shapeIndex.length; n += 2)
                if(shapeIndex[n] == cell)
                    return shapeIndex[n + 1];

        }
        return -1;
    }

    /**
     * Points the int drawing routines at pixels with the given size, and resets the clip of
     * Game.bufferGraphics to match; a null array returns to the screen size.
     */
    static void setTarget(int pixels[], int width, int height, int mode)
    {
        if(pixels == null)
        {
            width = Game.screenWidth;
            height = Game.screenHeight;
        }
        targetPixels = pixels;
        viewportWidth = width;
        viewportHeight = height;
        colorMode = mode;
        canvasWidth = width;
        canvasHeight = height;
        Game.setClip(Game.bufferGraphics, 0, 0, width, height);
    }

    /**
     * Draws one sequence frame: the frame's group at x, y plus the frame's offset, under the
     * frame's transform. flip bits 1, 2 and 4 mirror in x, mirror in y and turn a quarter. Each
     * one composes onto the transform and moves the offset the same way, so offset 3, 5 with flip
     * 4 becomes -5, 3.
     */
    final void drawSequenceFrame(Graphics g, int sequence, int frame, int x, int y, int flip, int k, int l)
    {
        int index = tileStart[sequence] + frame;
        int group = (tileIds[index] & 0xff) | ((tileFlags[index] & 0xc0) << 2);
        int dx = getTileOffsetX(index);
        int dy = getTileOffsetY(index);
        int transform = tileFlags[index] & 0xf;
        if((flip & 1) != 0)
        {
            // Only the low three bits are remapped; the 8 bit of the transform passes through.
            transform = mirrorXTable[transform & 7] | (transform & -8);
            dx = -dx;
        }
        if((flip & 2) != 0)
        {
            transform = mirrorYTable[transform & 7] | (transform & -8);
            dy = -dy;
        }
        if((flip & 4) != 0)
        {
            transform = rotateTable[transform & 7] | (transform & -8);
            int swap = dx;
            dx = -dy;
            dy = swap;
        }
        // Scaling applies only to the offset here; drawCell scales the group's own contents.
        if(Game.isEffectEnabled(13))
        {
            int scaleX = Game.getScaleX();
            int scaleY = Game.getScaleY();
            dx = scaleX * dx / 100;
            dy = scaleY * dy / 100;
        }
        drawCell(g, group, x + dx, y + dy, transform, 0, 0);
    }

    /**
     * Draws a group at x, y under a three-bit transform. A group with index bytes is drawn from
     * them while flags bit 8 is on; otherwise each child entry is visited. Nested groups recurse
     * with the child's transform. Leaf cells become shapes, bounds updates in renderMode 1, or
     * bitmaps taken from a cache or decoded. A child's frame byte may change currentFrame, and
     * this method does not restore it.
     */
    final void drawCell(Graphics g, int group, int x, int y, int transform, int k, int l)
    {
        int childTotal = -1;
        if(renderMode == 0 && hasGroupIndices(group))
        {
            boolean drawn = false;
            int width = getBoxWidth(group);
            int height = getBoxHeight(group);
            int boxX = getBoxX(group);
            int boxY = getBoxY(group);
            // The box offset is moved the same way children are, so the indexed image lands where
            // the children would have been drawn.
            if((transform & 4) != 0)
            {
                int swap = boxX;
                boxX = boxY;
                boxY = swap;
            }
            // Mirroring flips the box about the origin: box x 2 with width 10 becomes -12.
            if((transform & 1) != 0)
                boxX = -boxX - width;
            if((transform & 2) != 0)
                boxY = -boxY - height;
            if((transform & 4) != 0)
            {
                int swap = boxX;
                boxX = -boxY - height;
                boxY = swap;
            }
            int drawX = x + boxX;
            int drawY = y + boxY;
            // With effect 13, the box offset is scaled by percent and the draw position moves to
            // the scaled corner: box x -20 at 50% moves drawX 10 to the right.
            if(Game.isEffectEnabled(13))
            {
                int scaleX = Game.getScaleX();
                int scaleY = Game.getScaleY();
                boxX -= scaleX * boxX / 100;
                boxY -= scaleY * boxY / 100;
                drawX -= boxX;
                drawY -= boxY;
            }
            // With effect 15 alone, the corner offset is taken off again and the image's top-left
            // lands at x, y.
            if(Game.isEffectEnabled(15))
            {
                drawX -= boxX;
                drawY -= boxY;
            }
            // Index bytes are used only while flags bit 8 is on; otherwise the children are drawn.
            if((flags & 8) != 0 && groupIndices != null && groupIndices[group] != null)
            {
                // Active effects receive the index bytes and colour table directly. Otherwise the
                // indices are expanded through the current frame's table into scratchPixels and
                // drawn with the transform.
                if(Game.effectsEnabled && (Game.effectFlags & 0x3f7e0) != 0)
                {
                    int pixels[];
                    if((pixels = Game.applyEffectsIndexed(g, groupIndices[group], (int[])getFrameColorsAt(0, currentFrame), drawX, drawY, width, height, transform, hasTransparency, hasAlpha, true)) != null)
                        Game.drawPixels(g, pixels, Game.effectWidth, drawX, drawY, Game.effectWidth, Game.effectHeight, Game.effectHasAlpha, true, 0);
                } else
                {
                    byte indices[] = groupIndices[group];
                    int length = indices.length;
                    if(scratchPixels == null)
                        scratchPixels = new int[20160];
                    int palette[] = (int[])getFrameColorsAt(0, currentFrame);
                    int n = length;
                    while(--n >= 0) 
                        scratchPixels[n] = palette[indices[n] & 0xff];
                    Game.drawPixels(g, scratchPixels, width, drawX, drawY, width, height, hasTransparency, hasAlpha, transform);
                }
                drawn = true;
            }
            if(!drawn)
                childTotal = getChildCount(group);
        } else
        {
            childTotal = getChildCount(group);
        }
        if(childTotal > 0)
        {
            for(int child = 0; child < childTotal; child++)
            {
                int index = childStart[group] + child;
                int childFlag = childFlags[index] & 0xff;
                int childId;
                if((formatFlags & 0x100000) != 0)
                    childId = childIdsWide[index];
                else
                    childId = childIds[index] & 0xff;
                // A child's frame byte switches currentFrame for that child and for all later
                // drawing, unless flags bit 0x10 locks it.
                if((formatFlags & 0x4000) != 0 && (flags & 0x10) == 0)
                    currentFrame = childFrames[index] & 0xff;
                int originalId = childId;
                int childWidth = 0;
                int childHeight = 0;
                // With a remap table active, leaf ids go through indexMap; nested group ids do
                // not.
                if((childFlag & 0x10) == 0 && paletteIndex >= 0)
                    childId = indexMap[paletteIndex][childId];
                if((childFlag & 0x10) == 0)
                {
                    childWidth = getCellWidth(childId);
                    childHeight = getCellHeight(childId);
                }
                int baseWidth = childWidth;
                int baseHeight = childHeight;
                int dx = getOffsetX(index);
                int dy = getOffsetY(index);
                // Transform bit 4 of the child swaps the child's own size before the parent's
                // transform moves it.
                if((childFlag & 4) != 0)
                {
                    int swap = childWidth;
                    childWidth = childHeight;
                    childHeight = swap;
                }
                if((transform & 1) != 0)
                {
                    childFlag = mirrorXTable[childFlag & 7] | (childFlag & -8);
                    // Mirroring puts the child's far edge where its near edge was: dx 3 with width
                    // 5 gives -8, so the child covers -8 to -3 instead of 3 to 8.
                    dx = -dx - childWidth;
                }
                if((transform & 2) != 0)
                {
                    childFlag = mirrorYTable[childFlag & 7] | (childFlag & -8);
                    dy = -dy - childHeight;
                }
                if((transform & 4) != 0)
                {
                    childFlag = rotateTable[childFlag & 7] | (childFlag & -8);
                    int swap = dx;
                    // The quarter turn maps the offset (dx, dy) to (-dy - height, dx).
                    dx = -dy - childHeight;
                    dy = swap;
                }
                // Offsets are scaled when drawing but not in renderMode 1, so measured boxes stay
                // in unscaled units.
                if(Game.isEffectEnabled(13) && renderMode != 1)
                {
                    int scaleX = Game.getScaleX();
                    int scaleY = Game.getScaleY();
                    dx = scaleX * dx / 100;
                    dy = scaleY * dy / 100;
                }
                int childX = x + dx;
                int childY = y + dy;
                if((childFlag & 0x10) != 0)
                {
                    drawCell(g, childId, childX, childY, childFlag & 0xf, k, l);
                    continue;
                }
                // leaf cell: a shape, a bitmap or a bounds update
                scratch4[0] = baseWidth;
                scratch4[1] = baseHeight;
                int leafTransform = childFlag & 0xf;
                int leafId = originalId;
                if(paletteIndex >= 0)
                    leafId = indexMap[paletteIndex][leafId];
                if(renderMode == 3)
                {
                    ((byte[])null)[leafId] |= (byte)(1 << (leafTransform & 7));
                    continue;
                }
                int srcWidth = scratch4[0];
                int srcHeight = scratch4[1];
                int w = srcWidth;
                int h = srcHeight;
                int drawWidth = w;
                int drawHeight = h;
                if((leafTransform & 4) != 0)
                {
                    int swap = w;
                    w = h;
                    h = swap;
                }
                // Shape cells need a Graphics, so during measure, where g is null, they reach the
                // bounds branch instead.
                if(getCellKind(leafId) != 0 && g != null)
                {
                    if(Game.isEffectEnabled(13))
                    {
                        int scaleX = Game.getScaleX();
                        int scaleY = Game.getScaleY();
                        w = w * scaleX / 100;
                        h = h * scaleY / 100;
                    }
                    g.setColor(cellColors[leafId]);
                    switch(cellKinds[leafId])
                    {
                    case 1:
                        // drawRect covers w + 1 by h + 1 pixels, so one is taken off each side
                        // length to match the cell size.
                        w--;
                        h--;
                        Game.drawRect(g, childX, childY, w, h);
                        break;

                    case 2:
                        // Partly transparent colours use the alpha fill; fully opaque or fully
                        // transparent colours use the plain fill.
                        if((cellColors[leafId] & 0xff000000) != 0xff000000 && (cellColors[leafId] & 0xff000000) != 0)
                        {
                            Game.setAlphaColor(cellColors[leafId]);
                            Game.fillRectAlpha(g, childX, childY, w, h);
                            break;
                        }
                        Game.fillRect(g, childX, childY, w, h);
                        break;

                    case 3:
                    case 4:
                        {
                            int shape;
                            if((shape = findShapeIndex(leafId)) != -1)
                            {
                                int startAngle = shapePoints[shape];
                                int arcAngle = shapePoints[shape + 1];
                                // The angles follow the leaf transform: mirror y negates both
                                // angles, and the quarter turn moves the start by -90.
                                if((leafTransform & 1) != 0)
                                    startAngle = 90 - startAngle;
                                if((leafTransform & 2) != 0)
                                {
                                    startAngle = -startAngle;
                                    arcAngle = -arcAngle;
                                }
                                if((leafTransform & 4) != 0)
                                    startAngle -= 90;
                                if(cellKinds[leafId] == 3)
                                {
                                    Game.drawArc(g, childX, childY, w, h, startAngle, arcAngle);
                                    break;
                                }
                                Game.fillArc(g, childX, childY, w, h, startAngle, arcAngle);
                            }
                            break;
                        }

                    case 6:
                    case 7:
                        {
                            int shape;
                            if((shape = findShapeIndex(leafId)) != -1)
                            {
                                int ax = shapePoints[shape];
                                int ay = shapePoints[shape + 1];
                                int bx = shapePoints[shape + 2];
                                int by = shapePoints[shape + 3];
                                int startX = childX;
                                int startY = childY;
                                // Triangle corners are offsets from the cell position. A mirror
                                // negates them and shifts the start by the largest offset, so the
                                // shape stays on the same side: ax 4 and bx 6, mirrored, start 6
                                // further right.
                                if((leafTransform & 1) != 0)
                                {
                                    ax = -ax;
                                    bx = -bx;
                                    childX += Math.abs(ax) > Math.abs(bx) ? Math.abs(ax) : Math.abs(bx);
                                }
                                if((leafTransform & 2) != 0)
                                {
                                    ay = -ay;
                                    by = -by;
                                    childY += Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by);
                                }
                                if((leafTransform & 4) != 0)
                                {
                                    // The quarter turn rotates the corner offsets to (-y, x) and
                                    // moves the start point to match.
                                    int extent = Math.abs(ay) > Math.abs(by) ? Math.abs(ay) : Math.abs(by);
                                    int shiftY = childY - startY;
                                    childY = startY + (childX - startX);
                                    childX = startX - shiftY + extent;
                                    int swap = ax;
                                    ax = -ay;
                                    ay = swap;
                                    swap = bx;
                                    bx = -by;
                                    by = swap;
                                }
                                if(cellKinds[leafId] == 6)
                                {
                                    Game.drawLine(g, childX, childY, childX + ax, childY + ay);
                                    Game.drawLine(g, childX + ax, childY + ay, childX + bx, childY + by);
                                    Game.drawLine(g, childX, childY, childX + bx, childY + by);
                                    break;
                                }
                                Game.fillTriangle(g, childX, childY, childX + ax, childY + ay, childX + bx, childY + by);
                            }
                            break;
                        }

                    case 8:
                        {
                            // A line cell runs from its corner across its width and height, with
                            // its ends swapped by the mirror bits.
                            int fromX = childX;
                            int toX = childX + w;
                            int fromY = childY;
                            int toY = childY + h;
                            if((leafTransform & 1) != 0)
                            {
                                fromX = toX;
                                toX = childX;
                            }
                            if((leafTransform & 2) != 0)
                            {
                                fromY = toY;
                                toY = childY;
                            }
                            if((leafTransform & 4) != 0)
                            {
                                int swap = fromX;
                                fromX = toX;
                                toX = swap;
                            }
                            Game.drawLine(g, fromX, fromY, toX, toY);
                            break;
                        }

                    case 9:
                        {
                            int shape;
                            if((shape = findShapeIndex(leafId)) != -1)
                            {
                                int fromColor = cellColors[leafId];
                                // The second colour is rebuilt from its two 16-bit halves.
                                // Directions 0 and 1 are horizontal and swap colours under a
                                // mirror in x; 2 and 3 are vertical and swap under a mirror in y.
                                int toColor = shapePoints[shape] & 0xffff | shapePoints[shape + 1] << 16 & 0xffff0000;
                                short direction = shapePoints[shape + 2];
                                if((leafTransform & 1) != 0 && direction < 2)
                                {
                                    int swap = fromColor;
                                    fromColor = toColor;
                                    toColor = swap;
                                }
                                if((leafTransform & 2) != 0 && direction > 1)
                                {
                                    int swap = fromColor;
                                    fromColor = toColor;
                                    toColor = swap;
                                }
                                int gradientAnchor;
                                if(direction == 0)
                                    gradientAnchor = Graphics.LEFT;
                                else
                                if(direction == 1)
                                    gradientAnchor = Graphics.RIGHT;
                                else
                                if(direction == 2)
                                    gradientAnchor = Graphics.TOP;
                                else
                                    gradientAnchor = Graphics.BOTTOM;
                                // A quarter turn rotates the gradient's anchor side: left to top,
                                // right to bottom, top to right, bottom to left.
                                if((leafTransform & 4) != 0)
                                {
                                    if(gradientAnchor == Graphics.LEFT)
                                        gradientAnchor = Graphics.TOP;
                                    else
                                    if(gradientAnchor == Graphics.RIGHT)
                                        gradientAnchor = Graphics.BOTTOM;
                                    else
                                    if(gradientAnchor == Graphics.TOP)
                                        gradientAnchor = Graphics.RIGHT;
                                    else
                                    if(gradientAnchor == Graphics.BOTTOM)
                                        gradientAnchor = Graphics.LEFT;
                                }
                                Game.fillGradient(g, childX, childY, w, h, fromColor, toColor, gradientAnchor);
                            }
                            break;
                        }

                    default:
                        break;
                    }
                } else
                if(renderMode == 1)
                {
                    // Markers are centred on their offset, so their box reaches half their size
                    // each way.
                    if(getCellKind(leafId) == 5)
                    {
                        childX -= w >> 1;
                        childY -= h >> 1;
                    }
                    if(childX < boundsMinX)
                        boundsMinX = childX;
                    if(childY < boundsMinY)
                        boundsMinY = childY;
                    if(childX + w > boundsMaxX)
                        boundsMaxX = childX + w;
                    if(childY + h > boundsMaxY)
                        boundsMaxY = childY + h;
                } else
                if(getCellKind(leafId) == 0 && w > 0 && h > 0)
                {
                    int pixels[] = null;
                    Image image = null;
                    // Without pixel data or caches (formatFlags bits 8 and 0x1000000 both clear),
                    // bitmaps are skipped.
                    if((formatFlags & 0x1000008) == 0)
                        continue;
                    if(imageCache != null && imageCache[currentFrame] != null)
                        image = imageCache[currentFrame][leafId];
                    if(pixelCache != null && pixelCache[currentFrame] != null)
                        pixels = pixelCache[currentFrame][leafId];
                    // In cache mode, a bitmap cell without index bytes gets them now, once.
                    if(image == null && (flags & 8) != 0 && (indexedCache == null || indexedCache[leafId] == null))
                        cacheIndexed(leafId, leafId);
                    boolean transparent = hasTransparency;
                    // The Image path is taken without flags bit 1, when a cached Image exists or
                    // cache mode is off. Otherwise the int path draws cached or decoded pixels, or
                    // expands index bytes.
                    if((flags & 1) == 0 && (image != null || (flags & 8) == 0))
                    {
                        if(image == null)
                        {
                            int decoded[] = pixels;
                            if(pixels == null)
                                decoded = decodePixels(leafId);
                            if(decoded != null)
                            {
                                // Effects return their own position and size, which replace the
                                // cell's for drawing; the transform is already applied, so 0 is
                                // passed.
                                if(Game.effectsEnabled && (Game.effectFlags & 0x3f7e0) != 0)
                                {
                                    if((decoded = Game.applyEffects(g, decoded, childX, childY, drawWidth, drawHeight, leafTransform, transparent, hasAlpha, true)) == null)
                                        continue;
                                    transparent = Game.effectHasAlpha;
                                    leafTransform = 0;
                                    childX = Game.effectX;
                                    childY = Game.effectY;
                                    drawWidth = Game.effectWidth;
                                    drawHeight = Game.effectHeight;
                                    Game.drawPixels(g, decoded, drawWidth, childX, childY, drawWidth, drawHeight, transparent, transparent, 0);
                                } else
                                {
                                    Game.drawPixels(g, decoded, drawWidth, childX, childY, drawWidth, drawHeight, transparent, transparent, leafTransform);
                                }
                            }
                        } else
                        if(Game.effectsEnabled && (Game.effectFlags & 0x3f7e0) != 0)
                        {
                            int result[];
                            if((result = Game.applyEffectsToImage(g, image, childX, childY, drawWidth, drawHeight, leafTransform, transparent, hasAlpha, true)) != null)
                            {
                                boolean resultAlpha = Game.effectHasAlpha;
                                int resultX = Game.effectX;
                                int resultY = Game.effectY;
                                int resultWidth = Game.effectWidth;
                                int resultHeight = Game.effectHeight;
                                Game.drawPixels(g, result, resultWidth, resultX, resultY, resultWidth, resultHeight, resultAlpha, true, 0);
                            }
                        } else
                        {
                            int imageWidth = srcWidth;
                            int imageHeight = srcHeight;
                            // With an int target, the Image is read back into a scratch buffer
                            // other than the target and drawn as ints.
                            if(targetPixels != null)
                            {
                                int buffer[] = getScratchBuffer(targetPixels);
                                Game.getRGB(image, buffer, imageWidth, 0, imageWidth, imageHeight);
                                Game.drawPixels(g, buffer, imageWidth, childX, childY, imageWidth, imageHeight, transparent, transparent, leafTransform);
                            } else
                            if(image != null)
                            {
                                // Transforms that map to drawRegion value 0 use drawImage instead.
                                if(regionTransform[leafTransform & 7] == 0)
                                    g.drawImage(image, childX, childY, 0);
                                else
                                    g.drawRegion(image, 0, 0, imageWidth, imageHeight, regionTransform[leafTransform & 7], childX, childY, 0);
                            }
                        }
                    } else
                    {
                        // With cache mode off, missing cached pixels are decoded now.
                        if(pixels == null && (flags & 8) == 0)
                            pixels = decodePixels(leafId);
                        if(Game.effectsEnabled && (Game.effectFlags & 0x3f7e0) != 0)
                        {
                            if((flags & 8) != 0)
                            {
                                int palette[] = (int[])getFrameColorsAt(getCellPalette(leafId), currentFrame);
                                pixels = Game.applyEffectsIndexed(g, indexedCache[leafId], palette, childX, childY, drawWidth, drawHeight, leafTransform, hasTransparency, hasAlpha, true);
                            } else
                            {
                                pixels = Game.applyEffects(g, pixels, childX, childY, drawWidth, drawHeight, leafTransform, transparent, hasAlpha, true);
                            }
                            if(pixels == null)
                                continue;
                            transparent = Game.effectHasAlpha;
                            leafTransform = 0;
                            childX = Game.effectX;
                            childY = Game.effectY;
                            drawWidth = Game.effectWidth;
                            drawHeight = Game.effectHeight;
                        } else
                        if((flags & 8) != 0)
                        {
                            // Index bytes are expanded through the cell's palette at the current
                            // frame into a scratch buffer.
                            pixels = getScratchBuffer(null);
                            int palette[] = (int[])getFrameColorsAt(getCellPalette(leafId), currentFrame);
                            byte indices[] = indexedCache[leafId];
                            int n = indices.length;
                            while(--n >= 0)
                                pixels[n] = palette[indices[n] & 0xff];
                        }
                        if(pixels != null)
                            Game.drawPixels(g, pixels, drawWidth, childX, childY, drawWidth, drawHeight, transparent, transparent, leafTransform);
                    }
                }
            }

        }
    }

    /**
     * Draws with effect 13 on at scalePercent for this call only; the effect is off again
     * afterwards.
     */
    final void drawSequenceFrameSized(Graphics g, int sequence, int frame, int x, int y, int flip, int scalePercent)
    {
        Game.enableEffect(13);
        Game.setScale(scalePercent);
        drawSequenceFrame(g, sequence, frame, x, y, flip, 0, 0);
        Game.disableEffect(13);
    }

    /**
     * Draws the group scaled by one percentage on both axes, with effect 13 on for this call only.
     */
    final void drawCellSized(Graphics g, int group, int x, int y, int transform, int scalePercent)
    {
        Game.enableEffect(13);
        Game.setScale(scalePercent);
        drawCell(g, group, x, y, transform, 0, 0);
        Game.disableEffect(13);
    }

    /**
     * Like drawCellSized but with separate x and y percentages and no transform.
     */
    final void drawCellSizedXY(Graphics g, int group, int x, int y, int scaleX, int scaleY)
    {
        Game.enableEffect(13);
        Game.setScaleX(scaleX);
        Game.setScaleY(scaleY);
        drawCell(g, group, x, y, 0, 0, 0);
        Game.disableEffect(13);
    }

    /**
     * Draws the group with effect 15 on. Slot 0 of its parameters gets 2, and slots 1, 2, 4 and 6
     * get the four values. The effect is turned off afterwards.
     */
    final void drawFrame(Graphics g, int group, int x, int y, int param1, int param2, int param4, int param6)
    {
        Game.enableEffect(15);
        Game.effectParams[15][0] = 2;
        Game.effectParams[15][1] = param1;
        Game.effectParams[15][2] = param2;
        Game.effectParams[15][4] = param4;
        Game.effectParams[15][6] = param6;
        drawCell(g, group, x, y, 0, 0, 0);
        Game.disableEffect(15);
    }

    /**
     * Returns src unchanged for transform 0. Otherwise it writes the transformed image into a
     * scratch buffer from getScratchBuffer, which differs from src, and returns that buffer. Later
     * users of the same buffer overwrite the result.
     */
    static final int[] rotateFlipInts(int src[], int width, int height, int transform, int dest[])
    {
        if((transform & 7) == 0)
            return src;
        int out[] = getScratchBuffer(src);
        int outPos = 0;
        int srcPos = 0;
        switch(transform & 7)
        {
        // Case 1 reverses each row (mirror in x), case 2 reverses the row order (mirror in y), and
        // case 3 reverses every pixel (both).
        case 1:
            {
                int pos = width * height;
                int from = width * (height - 1);
                for(int row = height; --row >= 0;)
                {
                    for(int col = width; --col >= 0;)
                        out[--pos] = src[from++];

                    from -= width << 1;
                }

                break;
            }

        case 2:
            {
                int pos = (height - 1) * width;
                for(int row = height; --row >= 0;)
                {
                    System.arraycopy(src, srcPos, out, pos, width);
                    pos -= width;
                    srcPos += width;
                }

                break;
            }

        case 3:
            {
                int pos = width * height - 1;
                while(pos >= 0) 
                    out[outPos++] = src[pos--];
                break;
            }

        case 4:
            {
                // Cases 4 to 7 read the source with a stride of height. There the source rows are
                // height long and the output rows width long, and each case fills the output from
                // its end.
                int pos = width * height;
                for(int row = height; --row >= 0;)
                {
                    int from = row;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from += height;
                    }

                }

                break;
            }

        case 5:
            {
                int pos = width * height;
                for(int row = height; --row >= 0;)
                {
                    int from = height - 1 - row;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from += height;
                    }

                }

                break;
            }

        case 6:
            {
                int pos = width * height;
                int start = pos - 1;
                for(int row = height; --row >= 0;)
                {
                    int from = start--;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from -= height;
                    }

                }

                break;
            }

        case 7:
            {
                int pos = width * height;
                int start = pos - height;
                for(int row = height; --row >= 0;)
                {
                    int from = start++;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from -= height;
                    }

                }

                break;
            }

        default:
            break;
        }
        return out;
    }

    /**
     * Same as getScratchBuffer: an int scratch array other than buffer.
     */
    static final int[] getSecondaryBuffer(int buffer[])
    {
        return getScratchBuffer(buffer);
    }

    /**
     * Byte version of rotateFlipInts, writing into the shared 13820-byte byteBuffer with the same
     * eight cases.
     */
    static final byte[] rotateFlipBytes(byte src[], int width, int height, int transform, byte dest[])
    {
        if((transform & 7) == 0)
            return src;
        byte out[] = src == null || src != byteBuffer ? byteBuffer != null ? byteBuffer : (byteBuffer = new byte[13820]) : null;
        int outPos = 0;
        int srcPos = 0;
        switch(transform & 7)
        {
        case 1:
            {
                int pos = width * height;
                int from = width * (height - 1);
                for(int row = height; --row >= 0;)
                {
                    for(int col = width; --col >= 0;)
                        out[--pos] = src[from++];

                    from -= width << 1;
                }

                break;
            }

        case 2:
            {
                int pos = (height - 1) * width;
                for(int row = height; --row >= 0;)
                {
                    System.arraycopy(src, srcPos, out, pos, width);
                    pos -= width;
                    srcPos += width;
                }

                break;
            }

        case 3:
            {
                int pos = width * height - 1;
                while(pos >= 0) 
                    out[outPos++] = src[pos--];
                break;
            }

        case 4:
            {
                int pos = width * height;
                for(int row = height; --row >= 0;)
                {
                    int from = row;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from += height;
                    }

                }

                break;
            }

        case 5:
            {
                int pos = width * height;
                for(int row = height; --row >= 0;)
                {
                    int from = height - 1 - row;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from += height;
                    }

                }

                break;
            }

        case 6:
            {
                int pos = width * height;
                int start = pos - 1;
                for(int row = height; --row >= 0;)
                {
                    int from = start--;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from -= height;
                    }

                }

                break;
            }

        case 7:
            {
                int pos = width * height;
                int start = pos - height;
                for(int row = height; --row >= 0;)
                {
                    int from = start++;
                    for(int col = width; --col >= 0;)
                    {
                        out[--pos] = src[from];
                        from -= height;
                    }

                }

                break;
            }

        default:
            break;
        }
        return out;
    }

}
