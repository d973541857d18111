/*
 * Turns packed sprite resources into MIDP Images. load reads a length-prefixed blob and, for each
 * frame, wraps the stored palette-indexed rows in a PNG it assembles itself: template header,
 * PLTE, optional tRNS, uncompressed zlib stored blocks, a stored trailer and IEND. It then decodes
 * that PNG with Image.createImage. Palette transforms and horizontal or vertical flips are applied
 * to the bytes before decoding, and the stored trailer that matches the applied flips is chosen.
 * Decoded frames are either doubled by scale2x or, at native resolution and depending on flags,
 * passed through toGrayscale; draw places them using per-frame offsets. The static loadCached and
 * loadNumbered keep sheets in a cache held in MainMidlet arrays.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Read once when the class initialises and masked to 0..255, so later changes to parameter
     * bytes 22 to 27 don't affect brightness mode.
     */
    public static final int redScale   = GameCanvas.GetParameterByte(22) & 255;
    public static final int greenScale = GameCanvas.GetParameterByte(23) & 255;
    public static final int blueScale  = GameCanvas.GetParameterByte(24) & 255;
    /**
     * Pre-multiplied so that in brightness mode a channel c becomes (c*scale + (256-scale)*p) >>
     * 8, where p is the parameter byte at 25, 26 or 27: a blend of c toward p weighted by
     * scale/256. Example: scale 128, p 255 and c 0 give (0 + 128*255) >> 8 = 127. The extra *256
     * matches the channel being shifted left by 8 before it is scaled.
     */
    public static final int redOffset   = (256 - redScale)   * (GameCanvas.GetParameterByte(25) & 255) * 256;
    public static final int greenOffset = (256 - greenScale) * (GameCanvas.GetParameterByte(26) & 255) * 256;
    public static final int blueOffset  = (256 - blueScale)  * (GameCanvas.GetParameterByte(27) & 255) * 256;
    /**
     * Copied piecewise into each assembled PNG and never modified. The 13-byte tRNS chunk (length,
     * type, one data byte, CRC) and the IEND chunk get no computed CRC and are copied whole. The
     * IHDR and PLTE pieces get their sizes and CRCs written afterwards.
     */
    public static final byte pngTemplate[] = {
        (byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00,
        0x00, 0x0d, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x01, 0x74, 0x52, 0x4e, 0x53, 0x00,
        0x40, (byte)0xe6, (byte)0xd8, 0x66, 0x49, 0x44, 0x41, 0x54, 0x78, (byte)0xda,
        0x01, 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte)0xae,
        0x42, 0x60, (byte)0x82, 0x00, 0x00, 0x00, 0x00, 0x50, 0x4c, 0x54, 0x45
    };    // 0-28: PNG signature and IHDR, 29-41: tRNS chunk, 42-47: IDAT type and zlib header, 49-60: IEND chunk, 61-68: PLTE chunk header

    /**
     * Per-frame placement inside the sheet. draw reads X as unsigned (0..255) and Y as signed
     * (-128..127), and load mirrors both within the sheet when it applies a flip.
     */
    public byte frameX[];
    public byte frameY[];
    /**
     * One entry per frame counted in the file. An entry stays null when the frame has zero width
     * or zero height, or when loading stopped early on an exception.
     */
    public Image frames[];

    /**
     * Sheet size from the header, replaced by 320x480 or 360x480 for the full-screen markers, or
     * the pixel size of a plain image. Flips mirror frame offsets against it.
     */
    private int width;
    private int height;

    /**
     * When false, frames are doubled by scale2x and draw doubles the offsets, so coordinates are
     * in half-size units. When true, images and coordinates are used as stored.
     */
    public boolean nativeResolution = false;

    /**
     * Builds the path with at least two digits, e.g. 7 gives "/k07.hex", and forces native
     * resolution before load runs. loadNumbered builds the same path but doesn't force it.
     */
    public SpriteSheet(int flags, int no) {
        nativeResolution = true;
        load(flags, "/k"+(no < 10 ? "0" : "")+no+".hex");
    }

    public SpriteSheet(int flags, String path) {
        load(flags, path);
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320 over data[start..end), as PNG chunks need.
     * Callers pass the offset of the chunk type as start, since the PNG CRC covers type and data
     * but not the length field.
     */
    public static int crc32(int start, int end, byte data[]) {
        int i, j;
        long crc = 0xffffffffL;
        long polynomial = 0xedb88320L;
        // The 256-entry table is built on the first call and kept in the static crcTable for every
        // later call.
        if (crcTable == null) {
            crcTable = new long[256];
            for (i = 0; i < 256; i++) {
                long value = i;
                for (j = 7; j >= 0; j--) {
                    int flag = ((value & 1) == 1)? 1 : 0;
                    value >>= 1;
                    if (flag != 0)
                        value ^= polynomial;
                }
                crcTable[i] = value;
            }

        }

        // data[i] is a signed byte and sign-extends when XORed into the long; the & 255 keeps only
        // the low 8 bits, so the table index stays 0..255.
        for (i = start; i < end; i++)
            crc = (crc >> 8) ^ crcTable[(int)((crc ^ data[i]) & 255)];

        // Final inversion. The cast keeps the low 32 bits, which writeIntBE then stores
        // big-endian.
        return (int)(crc ^ 0xffffffffL);
    }

    /**
     * Returns a new RGB palette and leaves data untouched. data[3] is the color count and the
     * triplets start at data[4], so the result has count*3 bytes.
     */
    public byte[] transformPalette(int mode, byte data[]) {
        int i, j, r, g, b;

        // A stored count of 0 stands for 256 colors, which a byte can't hold.
        int colors = data[3] & 255;
        if (colors == 0)
            colors = 256;

        byte newdata[] = new byte[colors * 3];
        System.arraycopy(data, 4, newdata, 0, newdata.length);

        for (i = 0; i < newdata.length/3; i++) {
            j = i * 3;
            // Each channel moves into the high byte, so after multiplying by a weight of at most
            // 255, bits 16..23 of the result hold the new channel value.
            r = (newdata[j+0] & 255) << 8;
            g = (newdata[j+1] & 255) << 8;
            b = (newdata[j+2] & 255) << 8;

            // Any other mode matches no case and returns an unmodified copy of the palette.
            switch (mode) {
                case 16:    // Brightness mode
                    r *= redScale;    r += redOffset;
                    g *= greenScale;  g += greenOffset;
                    b *= blueScale;   b += blueOffset;

                    newdata[j+0] = (byte)(r >> 16);
                    newdata[j+1] = (byte)(g >> 16);
                    newdata[j+2] = (byte)(b >> 16);

                    break;

                // Weights 38, 75 and 14 sum to 127, so the result reaches only about half of full
                // brightness. White gives (38+75+14)*255 >> 8 = 32385 >> 8 = 126 in all three
                // channels.
                case 256:    // Grayscale mode
                    r = r * 38 + g * 75 + b * 14;

                    newdata[j+0] = (byte)(r >> 16);
                    newdata[j+1] = (byte)(r >> 16);
                    newdata[j+2] = (byte)(r >> 16);

                    break;

                // Channel c becomes (c*tintLevel + (256 - tintLevel - tintOffset)*255) >> 8. With
                // both statics left at 0, every color becomes (256*255) >> 8 = 255; with tintLevel
                // 128 and tintOffset 0, black becomes 127. The byte casts keep only the low 8 bits
                // when a sum leaves 0..255.
                case 4096:    // Tint mode
                    r = r * tintLevel + (256 - tintLevel - tintOffset) * 255 * 256;
                    g = g * tintLevel + (256 - tintLevel - tintOffset) * 255 * 256;
                    b = b * tintLevel + (256 - tintLevel - tintOffset) * 255 * 256;

                    newdata[j+0] = (byte)(r >> 16);
                    newdata[j+1] = (byte)(g >> 16);
                    newdata[j+2] = (byte)(b >> 16);
            }
        }

        return newdata;
    }

    /**
     * Maps each channel c to (c*179 + 19584) >> 8, so 0 becomes 76 and 255 becomes 254, and forces
     * full alpha. Only pixels at even columns of even rows change.
     */
    public static Image toGrayscale(Image img) {
        // Reads every pixel as ARGB, rewrites a subset in place and builds a new image with alpha
        // processing, so untouched pixels keep their original alpha.
        int width = img.getWidth(), height = img.getHeight();
        int w, h, i = 0, pixel = 0;
        int pixels[] = new int[width * height];
        
        img.getRGB(pixels, 0, width, 0, 0, width, height);
        
        for (h = 0; h < height; h += 2) {
            for (w = 0; w < width; w += 2) {
                pixel = pixels[i];
                pixels[i] = 255 << 24 | (((pixel>>16&255) * 179 + 19584) << 8) & 0xff0000 | ((pixel>>8&255) * 179 + 19584) & 0xff00 | ((pixel&255) * 179 + 19584) >> 8 & 255;
                
                // Skip a pixel.
                i+=2;
            }
            // Jumps to the start of the next even row, skipping the odd row in between. With width
            // 5, the inner loop visits indexes 0, 2 and 4 and leaves i at 6, which is reset to 10.
            i = (h + 2) * width;
        }
        
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Mirrors each row of palette indexes in place. Rows are width+1 bytes, a PNG filter byte
     * followed by width pixel bytes, so source starts one past frameStart and steps by width+1.
     * Each row swaps width/2 pairs from both ends: width 4 swaps 0 with 3 and 1 with 2, and an odd
     * width leaves the middle byte alone. The rows must be contiguous, so load calls this before
     * splitting the data into stored blocks.
     */
    public void flipHorizontal(byte data[], int frameStart, int width, int height) {
        int y, x, source, sength, destination;
        int center = width/2;

        for (source = frameStart+1, y = height-1; y >= 0; y--, source += width+1)
            for (destination = source-1+width, sength = source, x = center-1; x >= 0; x--) {
                byte temporary = data[sength];
                data[sength++] = data[destination];
                data[destination--] = temporary;
            }
    }

    /**
     * Swaps whole rows top to bottom, height/2 pairs, moving width pixel bytes per pair but
     * leaving each row's leading filter byte in place; an odd height leaves the middle row alone.
     * destination starts at the last row, (height-1) rows of width+1 bytes past source.
     */
    public void flipVertical(byte data[], int frameStart, int width, int height) {
        int y, x, source, sength, destination, target;
        int center = height/2;

        for (source = frameStart+1, destination = source + (height-1)*(width+1), y = center-1; y >= 0; source += width+1, destination -= width+1, y--)
            for (sength = source, target = destination, x = width-1; x >= 0; x--) {
                byte temporary = data[sength];
                data[sength++] = data[target];
                data[target++] = temporary;
            }
    }

    /**
     * 0 until frames is allocated, for instance after a missing resource.
     */
    public int getFrameCount() {
        if (frames == null)
            return 0;
        return frames.length;
    }

    /**
     * Halves the decoded height. For frames doubled by scale2x this gives the stored size, but for
     * native-resolution frames it is half the actual height. An empty frame reports 0.
     */
    public int getFrameHeight(int frame) {
        if (frames[frame] == null)
            return 0;
        return frames[frame].getHeight() >> 1;
    }

    /**
     * Sheet height as set by load, not any frame's.
     */
    public int getHeight2() {
        return height;
    }

    /**
     * Null for empty frames.
     */
    public Image getFrame(int frame) {
        return frames[frame];
    }

    /**
     * Same halving as getFrameHeight.
     */
    public int getFrameWidth(int frame) {
        if (frames[frame] == null)
            return 0;
        return frames[frame].getWidth() >> 1;
    }

    public int getWidth2() {
        return width;
    }

    /**
     * Fills frames, frameX, frameY, width and height from path, and swallows any exception,
     * leaving whatever was assigned so far. Flag bits: 0x80 plain image, 1 native resolution,
     * 0x100/0x10/0x200/0x1000 palette sources, 0x40 no transparency chunk. 0x20 and 0x400 apply
     * horizontal and vertical flips where the sheet stores matching trailers.
     */
    public void load(int flags, String path) {
        try {
            byte data[];
            byte newdata[] = null;
            
            // Load a plain image file
            if ((flags & 0x80) > 0) {
                // A plain image becomes a single frame at offset 0,0 whose size is the sheet size.
                // A failed createImage is swallowed and leaves frames as it was.
                try {
                    // Prepare image
                    Image image = Image.createImage(path);

                    // Assign image
                    if (image != null) {
                        // Allocate frame space
                        frames = new Image[1];
                        frames[0] = image;

                        // Retrieve sizes
                        width = frames[0].getWidth();
                        height = frames[0].getHeight();

                        // Allocate coordinate space
                        frameX = new byte[1];
                        frameY = new byte[1];

                        // Assign default coordinates
                        frameX[0] = 0;
                        frameY[0] = 0;
                    }

                } catch(Exception e) {}

                return;

            }
            
            // A missing resource returns with frames unchanged.
            InputStream is = MainMidlet.GetResourceStream(path);
            if (is == null)
                return;
            
            int size;
            
            // Little-endian size prefix of two bytes. When the second byte's top bit is set, that
            // bit is dropped and a third byte supplies bits 15 and up. Example: bytes 0x10, 0x80,
            // 0x02 give 0x8010, then 0x0010 | (2 << 15) = 65552.
            size = is.read() & 0xff | is.read() << 8;
            if (size > 32767)
                size = (size & 32767) | (is.read() << 15);
            data = new byte[size];
            // readFully swallows errors, so a short stream leaves the tail of data zero.
            readFully(is, data);
            is.close();
            
            int headerType, i, setPalette, setHorizontal, setVertical, trailerOffset, trailerLength, end;
            
            // Header: byte 0 holds flag bits, bytes 1 and 2 the sheet width and height, and byte 3
            // the palette color count. Bits 32 and 64 mark that trailers for horizontally and
            // vertically flipped data follow each frame.
            headerType = data[0];
            setHorizontal = (headerType&32) == 32? 1 : 0;
            width = data[1] & 255;
            height = data[2] & 255;
            
            // Keep the stored resolution
            if ((flags & 1)>0)
                nativeResolution = true;
            
            // Size markers of full-screen sheets
            if (width == 64 && height == 224) {
                // Full-screen markers: a stored 64x224 or 104x224 stands for 320x480 or 360x480,
                // which don't fit one byte per side, and turns on native resolution.
                nativeResolution = true;
                width = 320;
                height = 480;
            }
            
            if (width == 104 && height == 224) {
                nativeResolution = true;
                width = 360;
                height = 480;
            }
            
            // setPalette is 1 when bit 4 is clear; then the palette and its 4-byte CRC lie between
            // the header and the frame count.
            setVertical = (headerType&64) == 64? 1 : 0;
            setPalette = (headerType&4) == 0? 1 : 0;
            
            // Set gray scale palette
            if ((flags & 0x100) > 0)
                newdata = transformPalette(256, data);
            
            // Set brightness mode
            if ((flags & 0x10) > 0)
                newdata = transformPalette(16, data);
            
            // Load replacement palette
            if ((flags & 0x200) > 0)
                newdata = MainMidlet.ReadBytes("/k42.hex");
            
            // Set tint mode
            if ((flags & 0x1000) > 0)
                newdata = transformPalette(4096, data);
            
            // The palette sources are checked in a fixed order and each assignment replaces
            // newdata, so the last set flag wins: tint over the /k42.hex file over brightness over
            // grayscale. Without any, the stored palette is used at color count times 3 bytes, a
            // count of 0 meaning 768 bytes.
            int paletteLength = 0;
            
            if (newdata == null) {
                paletteLength = (data[3] & 255)*3;
                if (paletteLength == 0)
                    paletteLength = 768;
            } else
                paletteLength = newdata.length;
            
            // PLTE chunk: header, palette data, crc32
            byte plte[] = new byte[12 + paletteLength];
            // Copies the 4 length bytes and chunk type from the template, then sets the two low
            // length bytes; the largest palette, 768 bytes, fits in those two.
            System.arraycopy(pngTemplate, 61, plte, 0, 8);
            plte[2] = (byte)(paletteLength >> 8 & 255);
            plte[3] = (byte)(paletteLength & 255);

            // In data the stored palette is followed by its PLTE CRC, so paletteLength + 4 bytes
            // copy both together. A changed palette instead gets a CRC computed over type and
            // data, offsets 4 to 8 + paletteLength.
            if (newdata == null) {
                System.arraycopy(data, 4, plte, 8, paletteLength + 4);
            } else {
                System.arraycopy(newdata, 0, plte, 8, paletteLength);
                writeIntBE(plte, 8 + paletteLength, crc32(4, 8 + paletteLength, plte));
            }
            
            // The frame count follows the header, or the palette and its CRC when setPalette is 1.
            // Example: 16 colors make 48 palette bytes, which puts it at 4 + 48 + 4 = 56.
            int pos = 4 + (setPalette != 0? paletteLength + 4 : 0);
            
            frames = new Image[data[pos++] & 255];
            frameX = new byte[frames.length];
            frameY = new byte[frames.length];
            
            for (i = 0; i < frames.length; i++) {
                
                // Per frame: X offset, then width, then Y offset and height only for a non-empty
                // frame. A zero width is followed by two ignored bytes and leaves the frame null
                // with Y offset 0.
                frameX[i] = data[pos++];
                
                int frameWidth = data[pos++] & 255;
                
                if (frameWidth == 0) {    // Empty frame
                    pos += 2;
                } else {
                    
                    // Coordinates
                    frameY[i] = data[pos++];
                    
                    // Size
                    int frameHeight = data[pos++] & 255;
                    
                    // Size markers of full-screen frames
                    if (frameWidth == 64 && frameHeight == 224) {
                        frameWidth = 320;
                        frameHeight = 480;
                    }
                    
                    if (frameWidth == 104 && frameHeight == 224) {
                        frameWidth = 360;
                        frameHeight = 480;
                    }
                    
                    // Image length, one filter byte per row
                    int imageLength = (frameWidth+1)*frameHeight;
                    
                    // A zero height reads no image data or trailers and leaves the frame null.
                    // Each row stores a filter byte plus width palette indexes, so imageLength =
                    // (width+1)*height; for example, 16x8 gives 136 bytes.
                    if (frameHeight != 0) {
                        
                        // Allocate image data space
                        int extend = imageLength > 65535? 10 : 0;
                        // A stored deflate block holds at most 65535 bytes. Frames up to 255x255
                        // need at most 256*255 = 65280 bytes and fit one block. The full-screen
                        // markers need more, e.g. 321*480 = 154080, so two extra 5-byte headers
                        // (extend 10) make three blocks. 68 sums the fixed pieces listed in the
                        // trailing comment: 29+4+4+6+5+8+12.
                        byte png[] = new byte[68 + plte.length + imageLength + extend + (  (flags & 0x40) == 0? 13 : 0  )];    // 29 header, 4 IHDR crc32, PLTE chunk, 13 tRNS chunk, 4 IDAT length, 6 IDAT type and zlib header, 5 block header, image data, extra block headers, 8 trailer, 12 IEND chunk

                        // Start of the image data
                        int invokeLength = 0;
                        
                        // Copy PNG header
                        System.arraycopy(pngTemplate, 0, png, 0, 29);
                        
                        // Copy image sizes
                        png[18] = (byte)(frameWidth >> 8 & 255);
                        // Only the low two bytes of each 4-byte big-endian size are set, as frame
                        // sizes here are at most 480. The IHDR CRC then covers offsets 12 to 28,
                        // the type plus 13 data bytes, and is written at 29.
                        png[19] = (byte)(frameWidth & 255);
                        png[22] = (byte)(frameHeight >> 8 & 255);
                        png[23] = (byte)(frameHeight & 255);
                        
                        // Copy IHDR crc32
                        writeIntBE(png, 17+12, crc32(12, 29, png));
                        
                        // Chunks after IHDR start at 33, just past its CRC; destination tracks the
                        // next free offset.
                        int destination = 33 + plte.length;
                        
                        // Copy the palette chunk
                        System.arraycopy(plte, 0, png, 33, plte.length);
                        
                        // Append transparency chunk unless flag 0x40 is set
                        if ((flags & 0x40) == 0) {
                            System.arraycopy(pngTemplate, 29, png, destination, 13);
                            
                            // The IDAT length counts 2 zlib header bytes, 5 for the first block
                            // header, the image data, the extra block headers and the 4-byte
                            // Adler-32: 11 + imageLength + extend. The first block is final only
                            // when no split is needed, and invokeLength is where the pixel rows
                            // start.
                            destination += 13;
                        }
                        
                        // Write IDAT length
                        writeIntBE(png, destination, 11 + imageLength + extend);
                        
                        // Offset the beginning of next segment
                        destination += 4;
                        
                        // Append IDAT type and zlib header
                        System.arraycopy(pngTemplate, 42, png, destination, 6);
                        
                        // Adjust the beginning of next segment
                        destination += 6;
                        
                        // Write the first stored block header
                        if (extend > 0)
                            invokeLength = writeBlockHeader(png, destination, 65535, false);
                        else
                            invokeLength = writeBlockHeader(png, destination, imageLength, true);
                        
                        // Copy all image data
                        System.arraycopy(data, pos, png, invokeLength, imageLength);
                        
                        // Shift the beginning of next segment
                        pos += imageLength;
                        
                        // Offset of the trailer matching the applied flips, and total length of stored trailers
                        trailerOffset = 0;
                        // The 8-byte trailer, the zlib Adler-32 plus the IDAT CRC, depends on the
                        // pixel bytes, so the file stores one per flip variant after the image
                        // data. They come in this order: unflipped, horizontal if bit 32, vertical
                        // if bit 64, both if both bits. trailerLength sums the stored ones, and
                        // trailerOffset picks the one matching the flips actually applied.
                        trailerLength = 8;
                        
                        // Flip image horizontally
                        if (setHorizontal != 0) {
                            if ((flags & 0x20) > 0) {
                                flipHorizontal(png, invokeLength, frameWidth, frameHeight);
                                
                                // The X offset is mirrored next. Example: sheet width 100, frame X
                                // 10 and frame width 30 give 100 - 10 - 30 = 60.
                                trailerOffset = trailerLength;
                                
                                // Adjust frame X position
                                frameX[i] = (byte)(width - frameX[i] - frameWidth);
                            }
                            
                            trailerLength += 8;
                        }
                        
                        // Flip image vertically
                        if (setVertical != 0) {
                            if ((flags & 0x400) > 0) {
                                flipVertical(png, invokeLength, frameWidth, frameHeight);
                                
                                trailerOffset = trailerLength;
                                
                                // Adjust frame Y position
                                frameY[i] = (byte)(height - frameY[i] - frameHeight);
                            }
                            
                            trailerLength += 8;
                            
                            // Trailer for both flips
                            if (setHorizontal != 0) {
                                // The both-flips trailer is the last stored. It is chosen only
                                // when both flips were applied, overriding the vertical one picked
                                // above.
                                if ((flags & 0x20) > 0 && (flags & 0x400) > 0)
                                    trailerOffset = trailerLength;
                                
                                trailerLength += 8;
                            }
                        }
                        
                        // Backup the end of image data
                        end = invokeLength + imageLength;
                        
                        // Handle multiple blocks
                        if (extend > 0) {
                            // Splits the contiguous rows into three stored blocks after flipping.
                            // Each move shifts the remaining tail 5 bytes right to open a gap,
                            // which a header then fills; System.arraycopy handles the overlapping
                            // ranges. Example: 154080 bytes become blocks of 65535, 65535 and
                            // 23010. The stored Adler-32 still holds, as it covers only the
                            // uncompressed bytes.
                            System.arraycopy(png, invokeLength+65535, png, invokeLength+65535+5, imageLength - 65535);
                            writeBlockHeader(png, invokeLength+65535, 65535, false);
                            System.arraycopy(png, invokeLength+65535+5+65535, png, invokeLength+65535+5+65535+5, imageLength - 65535 - 65535);
                            writeBlockHeader(png, invokeLength+65535+5+65535, imageLength - 65535 - 65535, true);
                            
                            // Shift the end of image data
                            end += extend;
                        }
                        
                        // Beginning of the selected trailer
                        int trailerStart = pos + trailerOffset;
                        
                        // Skip all stored trailers
                        pos = trailerStart + (trailerLength - trailerOffset);
                        
                        // Write image trailer
                        System.arraycopy(data, trailerStart, png, end, 8);
                        
                        // Shift the beginning of IEND chunk
                        end += 8;
                        
                        // Append IEND chunk
                        System.arraycopy(pngTemplate, 49, png, end, 12);
                        
                        // Shift the ending position
                        end += 12;
                        
                        // Convert the PNG data to an image
                        Image image = Image.createImage(png, 0, png.length);
                        
                        // Assign image
                        if (nativeResolution) {
                            // (flags ^ 0x40) != 0 is false only when flags is exactly 0x40, so
                            // toGrayscale runs unless flags equals 0x40 or has bit 1 set.
                            if ((flags ^ 0x40) != 0 && (flags & 1) <= 0)
                                frames[i] = toGrayscale(image);
                            else
                                frames[i] = image;
                        } else {
                            // Doubles each side; the frame size getters halve it back.
                            frames[i] = scale2x(image);    // Double resolution
                        }
                    }
                }
            }
            
        } catch(Exception e) {}

        
        // Reached after the frame loop or a swallowed exception; the plain-image and
        // missing-resource returns skip it.
        System.gc();
    }

    /**
     * Repeats read until length bytes arrive or the stream ends; a -1 result stops the loop.
     * Exceptions are swallowed, so a short read goes unreported and unread bytes keep their prior
     * values.
     */
    public static void readFully(InputStream is, byte data[], int position, int length) {
        try {
            int returnVal;
            do {
                returnVal = is.read(data, position, length);
                position += returnVal;
                length -= returnVal;
            } while (returnVal != -1 && length > 0);
        } catch (Exception e) {}
    }

    public static void readFully(InputStream is, byte data[]) {
        readFully(is, data, 0, data.length);
    }

    /**
     * Returns an image twice as wide and tall in which each source pixel becomes a 2x2 block. Only
     * the top-left copy of a fully opaque pixel is changed, with the same channel mapping as
     * toGrayscale. The other three copies, and any pixel with alpha below 255, stay as they were.
     * A 3x2 source gives 6x4.
     */
    public static Image scale2x(Image source) {
        int Width = source.getWidth(), Height = source.getHeight();
        int w2 = Width<<1,h2 = Height<<1;
        int w, h;
        
        int pixels[] = new int[Width * Height], newPixels[] = new int[w2 * h2];
        
        source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        
        int i2 = 0, i = 0;
        int pixel;
        for (h = 0; h < Height; h++) {
            for (w = 0; w < Width; w++) {
                pixel = pixels[i];
                
                if ((pixel & 0xff000000) == 0xff000000)
                    pixel = 255 << 24 | (((pixel>>16&255) * 179 + 19584) << 8) & 0xff0000 | ((pixel>>8&255) * 179 + 19584) & 0xff00 | ((pixel&255) * 179 + 19584) >> 8 & 255;
                
                newPixels[i2++] = pixel;
                newPixels[i2++] = pixels[i++];
            }
            
            // Repeat the same source row
            i -= Width;
            
            // i was moved back one row, so this pass writes the same source row again as the lower
            // half of each 2x2 block.
            for (w = 0; w < Width; w++) {
                newPixels[i2++] = pixels[i];
                newPixels[i2++] = pixels[i++];
            }
        }
        
        return Image.createRGBImage(newPixels, w2, h2, true);
    }

    /**
     * Writes a 5-byte deflate stored-block header: one byte with BFINAL in bit 0 and block type 0,
     * then LEN and its one's complement NLEN, both little-endian. Returns the offset just past the
     * header, where the block data goes. Example: LEN 23010 (0x59E2) gives bytes E2 59 1D A6.
     */
    public int writeBlockHeader(byte data[], int destination, int splitLength, boolean isFinalBlock) {
        data[destination++] = isFinalBlock? (byte)0x01 : (byte)0x00;
        
        data[destination++] = (byte)(splitLength&255);
        data[destination++] = (byte)(splitLength>>8&255);
        
        splitLength = 0xffff - splitLength;
        
        data[destination++] = (byte)(splitLength&255);
        data[destination++] = (byte)(splitLength>>8&255);
        
        return destination;
    }

    /**
     * Stores the 4 bytes most significant first, as PNG length and CRC fields require.
     */
    private void writeIntBE(byte data[], int destination, int integer) {
        data[destination++] = (byte)(integer >> 24);
        data[destination++] = (byte)(integer >> 16);
        data[destination++] = (byte)(integer >> 8);
        data[destination] = (byte)(integer);
    }
    
    /**
     * Adds the X offset as unsigned and the Y offset as signed, then doubles both for half-size
     * sheets. Example: frameX 10, left 5, frameY -3 and top 20 draw at (30, 34). Null frames draw
     * nothing.
     */
    public void draw(Graphics graphics, int index, int left, int top) {
        // Retrieve full frame X
        left = (frameX[index]&255) + left;

        // Proceed a valid index
        if (index < frames.length) {
            if (frames[index] != null) {
                // Retrieve full frame Y
                top = top + frameY[index];

                // Double the positions
                if (!nativeResolution) {
                    left <<= 1;
                    top <<= 1;
                }

                // Draw the frame
                graphics.drawImage(frames[index], left, top, Graphics.LEFT|Graphics.TOP);
            }
        }
    }
        
    /**
     * The path is lowercased before lookup. On a miss the new sheet goes in at the old cache
     * length after IncreaseGraphicsCache; load swallows its own errors, so a failed load is cached
     * anyway.
     */
    public static SpriteSheet loadCached(String filename, int flags) {
        // Prepare frame sheet
        SpriteSheet sheet = null;

        try {
            String path = filename.toLowerCase();
            sheet = MainMidlet.GetGraphicsObject(path, flags);
            if (sheet == null) {
                int length = MainMidlet.sName.length;
                MainMidlet.IncreaseGraphicsCache(length);
                MainMidlet.sName[length] = path;
                sheet = new SpriteSheet(flags, path);
                MainMidlet.sImage[length] = sheet;
                MainMidlet.sFlags[length] = flags;
            }
        } catch (Exception e) {}

        // A null filename or an exception before construction yields null; an exception after
        // construction still returns the new sheet.
        return sheet;
    }

    public static SpriteSheet loadCached(String filename) {
        return loadCached(filename, 0);
    }

    /**
     * Same path form as the int constructor, but built through loadCached and the string
     * constructor, so native resolution isn't forced here.
     */
    public static SpriteSheet loadNumbered(int no, int flags) {
        return loadCached("/k"+(no < 10 ? "0" : "")+no+".hex", flags);
    }

    /**
     * Filled lazily by crc32 and shared by all instances.
     */
    public static long crcTable[] = null;
    /**
     * Static tint weights read by palette mode 4096 (flag 0x1000). They default to 0 and are read
     * when load runs, so they must be set before a tinted load.
     */
    public static int tintLevel;
    public static int tintOffset;
}
