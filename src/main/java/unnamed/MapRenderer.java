/*
 * Keeps a 144 by 192 off-screen image as a wrapping tile cache of a LevelMap, then copies a 128 by
 * 160 view of it to the screen. scrollTo turns a pixel scroll position into a window of 9 by 12
 * tiles. It has drawTiles render only the columns or rows that entered that window; each tile
 * lands at its map position modulo the buffer size, so existing pixels never move. paint blits the
 * buffer in up to four rectangles to undo the wrap, and when zoomed or with wrapping off it also
 * paints tiles straight to the screen through paintLayer. All state is static and shared, so
 * initBuffer must run before scrolling or painting, and a redraw pass must fill the buffer before
 * incremental scrolls rely on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
	/**
	 * Shared by every instance; the constructor overwrites it, so the most recently built renderer
	 * decides the map for all of them.
	 */
	public static LevelMap map;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * The wrapping tile cache; 144 by 192 is exactly 9 by 12 tiles of 16 pixels, one slot for each
	 * tile of the scroll window.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	/**
	 * Inclusive tile bounds of the window currently held in the buffer; scrollTo compares them
	 * with the new window to find what entered it.
	 */
	public static int tileX;
	public static int tileEndX;
	public static int tileY;
	public static int tileEndY;
	
	/**
	 * paint copies the buffer or paints layers only while this is set.
	 */
	public static boolean drawLayers;
	public static boolean zoomed;

	/**
	 * When zoomed, the virtual pixel size the floor scrolls across; scroll positions are scaled
	 * from the map's range down to it.
	 */
	public static int zoomWidth;
	public static int zoomHeight;
	/**
	 * setZoom reads only the odd slots, at index 2 * level + 1.
	 */
	public static short[] zoomTable = { 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480,
			320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320,
			480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480, 320, 480 };
	public static short[] tileTable = { 480, 480, 480, 480, 480, 496, 496, 496, 496, 496, 496, 496, 496, 496, 496, 480, 480, 480,
			480, 480, 480, 496, 496, 496 };
	/**
	 * Extra tiles painted past the start tile by paintLayer: 8 columns and 10 rows more give 9 by
	 * 11 tiles, 144 by 176 pixels, enough for a 128 by 160 view shifted by up to 15 pixels.
	 */
	public static int tileSpanY;
	public static int tileSpanX;

	/**
	 * Layer indices that drawTiles compares against its layer loop counter.
	 */
	public static byte layerFloor = 0;
	public static byte layerWall = 1;
	public static byte layerObject = 2;

	/**
	 * When false, paint skips the buffer and draws tiles straight to the screen with paintLayer.
	 */
	public static boolean wrapEnabled = true;
	public static boolean dirty;
	
	public MapRenderer(final LevelMap map) {
		MapRenderer.map = map;
	}
	
	/**
	 * Zoom turns on only with GameCanvas flag 2 or 4; without either it is switched off and the
	 * zoom sizes keep their old values. zoomWidth equals the 128-pixel view width, so the
	 * horizontal scale (zoomWidth - 128) is zero and zoomed views never scroll sideways. level
	 * must keep 2 * level + 1 inside the 60-entry table.
	 */
	public static final void setZoom(final int level) {
		if (GameCanvas.hasFlag((byte)2) || GameCanvas.hasFlag((byte)4)) {
			MapRenderer.zoomed = true;
			MapRenderer.zoomWidth = 128;
			MapRenderer.zoomHeight = MapRenderer.zoomTable[2 * level + 1];
			return;
		}
		MapRenderer.zoomed = false;
	}
	
	/**
	 * Must run before scrollTo, drawTiles or paint, since they divide by viewWidth and viewHeight
	 * and draw through bufferGraphics.
	 */
	public static final void initBuffer() {
		MapRenderer.viewWidth = 144;
		MapRenderer.viewHeight = 192;
		MapRenderer.buffer = Image.createImage(MapRenderer.viewWidth, MapRenderer.viewHeight);
		MapRenderer.bufferGraphics = MapRenderer.buffer.getGraphics();
		MapRenderer.tileSpanY = 10;
		MapRenderer.tileSpanX = 8;
	}
	
	// Redraws only the tile columns and rows that scrolled into the wrapping buffer.
	public final void scrollTo(int x, int y, final boolean redraw) {
		if (MapDebug.hidden) {
			return;
		}
		// The pixel position is rescaled from the map's scroll range to the zoom range; with
		// zoomHeight 480 and a map 799 pixels high, y = 320 becomes 320 * 320 / 640 = 160.
		if (MapRenderer.zoomed) {
			x = x * (MapRenderer.zoomWidth - 128) / (MapRenderer.map.pixelWidth - 128);
			y = y * (MapRenderer.zoomHeight - 160) / (MapRenderer.map.pixelHeight + 1 - 160);
		}
		// The window spans columns startX..startX+8 and rows startY..startY+11, 9 by 12 tiles,
		// matching the buffer so each tile in it has its own slot.
		final int startX = x / 16;
		final int endX = startX + 8;
		final int startY = y / 16;
		final int endY = startY + 10 + 1;
		// A full redraw fills the whole window and records it, so the two checks below then find
		// nothing changed; without it the stored bounds, which start at zero, would be compared
		// against a buffer never filled.
		if (redraw) {
			drawTiles(startX, startY, endX, endY);
			MapRenderer.tileX = startX;
			MapRenderer.tileY = startY;
			MapRenderer.tileEndX = endX;
			MapRenderer.tileEndY = endY;
		}
		if (MapRenderer.tileX != startX || MapRenderer.tileEndX != endX) {
			int from;
			int to;
			// Scrolling right draws from the old right edge plus one to the new one; scrolling
			// left draws from the new left edge to the old one minus one. Moving from columns
			// 3..11 to 4..12 draws only column 12, which lands at 192 % 144 = 48, the slot column
			// 3 used.
			if (MapRenderer.tileX < startX) {
				from = MapRenderer.tileEndX + 1;
				to = endX;
			}
			else {
				from = startX;
				to = MapRenderer.tileX - 1;
			}
			// The column strip spans every row of the new window and the row strip below spans
			// every new column, so a diagonal move repaints their corner twice.
			drawTiles(from, startY, to, endY);
			MapRenderer.tileX = startX;
			MapRenderer.tileEndX = endX;
		}
		if (MapRenderer.tileY != startY || MapRenderer.tileEndY != endY) {
			int from;
			int to;
			// Same rule as for columns, applied to rows.
			if (MapRenderer.tileY < startY) {
				from = MapRenderer.tileEndY + 1;
				to = endY;
			}
			else {
				from = startY;
				to = MapRenderer.tileY - 1;
			}
			drawTiles(startX, from, endX, to);
			MapRenderer.tileY = startY;
			MapRenderer.tileEndY = endY;
		}
	}
	
	/**
	 * Renders the inclusive tile range into the buffer, clamped to the map; px and py are wrapped
	 * as the loops advance instead of taking a modulo each step.
	 */
	public final void drawTiles(int startX, int startY, int endX, int endY) {
		int tile = 0;
		if (startX < 0) {
			startX = 0;
		}
		if (startY < 0) {
			startY = 0;
		}
		if (endX >= MapRenderer.map.mapWidth) {
			endX = MapRenderer.map.mapWidth - 1;
		}
		if (endY >= MapRenderer.map.mapHeight) {
			endY = MapRenderer.map.mapHeight - 1;
		}
		// Start row mapped into the buffer, for example row 13 gives 208 % 192 = 16.
		int py = startY * 16 % MapRenderer.viewHeight;
		for (int row = startY; row <= endY; row++) {
			int px = startX * 16 % MapRenderer.viewWidth;
			for (int col = startX; col <= endX; col++) {
				// Per cell, layers run in order 0, 1, 2, so walls and markers are painted over the
				// floor.
				for (int layer = 0; layer < MapRenderer.map.layerCount; layer++) {
					final int index = MapRenderer.map.mapWidth * row + col;
					if (layer == MapRenderer.layerFloor) {
						// Map bytes are signed: -1 means no tile, while other negative values are
						// tile numbers 128 to 254 recovered by masking with 0xFF.
						if ((tile = MapRenderer.map.layer0[index]) < -1) {
							tile &= 0xFF;
						}
					}
					else if (layer == MapRenderer.layerWall) {
						if ((tile = MapRenderer.map.layer1[index]) < -1) {
							tile &= 0xFF;
						}
					}
					else if (layer == MapRenderer.layerObject) {
						tile = MapRenderer.map.tileAt(col, row);
					}
					if (tile >= 0) {
						if (layer == 0) {
							// Two lookups per tile: the frame table gives a pair of frame index
							// and transform, and that index picks a pair of sheet number and frame
							// in the sheet table. Anchor 20 is Graphics.TOP | Graphics.LEFT.
							final int frameIndex = MapRenderer.map.layer0Frames[tile << 1] & 0xFF;
							final byte transform = MapRenderer.map.layer0Frames[(tile << 1) + 1];
							tile = frameIndex << 1;
							final byte sheet = MapRenderer.map.layer0Sheets[tile++];
							final int frame = MapRenderer.map.layer0Sheets[tile] & 0xFF;
							LevelMap.tileSheets[sheet].draw(MapRenderer.bufferGraphics, frame, px, py, 20, transform);
						}
						else if (layer == 1) {
							// Walls stay out of the buffer when zoomed; paint draws them directly
							// with paintLayer at the unscaled scroll position.
							if (!MapRenderer.zoomed) {
								final int frameIndex = MapRenderer.map.layer1Frames[tile << 1] & 0xFF;
								final byte transform = MapRenderer.map.layer1Frames[(tile << 1) + 1];
								tile = frameIndex << 1;
								final byte sheet = MapRenderer.map.layer1Sheets[tile++];
								final int frame = MapRenderer.map.layer1Sheets[tile] & 0xFF;
								LevelMap.tileSheets[sheet].draw(MapRenderer.bufferGraphics, frame, px, py, 20, transform);
							}
						}
						else if (layer == 2 && MapDebug.debugView) {
							// Codes from tileAt are drawn only as debug markers, and only in debug
							// view.
							this.drawTileMarker(tile, px, py, row);
						}
					}
					else if (layer == 0) {
						// Empty floor slots are cleared to black so tiles left in that slot from
						// earlier scrolls do not show through; the clip stays narrowed to this
						// cell afterwards.
						MapRenderer.bufferGraphics.setColor(0);
						MapRenderer.bufferGraphics.setClip(px, py, 16, 16);
						MapRenderer.bufferGraphics.fillRect(px, py, 16, 16);
					}
				}
				// Stepping past the buffer's right edge wraps to its left edge, matching the
				// modulo used for the first column.
				px += 16;
				if (px >= MapRenderer.viewWidth) {
					px -= MapRenderer.viewWidth;
				}
			}
			py += 16;
			if (py >= MapRenderer.viewHeight) {
				py -= MapRenderer.viewHeight;
			}
		}
	}
	
	/**
	 * The clip reset is needed because the black fill in drawTiles leaves the clip on a single
	 * cell. Markers are 15 pixels square, leaving the last pixel row and column of the cell
	 * unpainted; codes 3 and 10 also print the row number, and codes not listed draw nothing.
	 */
	public final void drawTileMarker(final int type, final int x, final int y, final int row) {
		MapRenderer.bufferGraphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
		switch (type) {
			case 1: {
				MapRenderer.bufferGraphics.setColor(1193046);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				return;
			}
			case 3: {
				MapRenderer.bufferGraphics.setColor(255);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				MapRenderer.bufferGraphics.setColor(0);
				MapRenderer.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
				return;
			}
			case 4:
			case 5:
			case 6: {
				MapRenderer.bufferGraphics.setColor(291);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				return;
			}
			case 8:
			case 9: {
				MapRenderer.bufferGraphics.setColor(16715270);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				return;
			}
			case 10: {
				MapRenderer.bufferGraphics.setColor(65280);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				MapRenderer.bufferGraphics.setColor(0);
				MapRenderer.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
				return;
			}
			case 12: {
				MapRenderer.bufferGraphics.setColor(16776966);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				return;
			}
			case 17: {
				MapRenderer.bufferGraphics.setColor(255);
				MapRenderer.bufferGraphics.fillRect(x, y, 15, 15);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * x and y are the map pixel position of the view's top-left corner.
	 */
	public final void paint(final Graphics graphics, int x, int y) {
		if (MapDebug.hidden) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(10461087);
			graphics.fillRect(0, 0, 128, 160);
			this.paintLabels(x, y, graphics);
			return;
		}
		int srcEndY = 0;
		// The unscaled position is kept for paintLayer, which works in map pixels.
		final int originalY = y;
		final int originalX = x;
		int xStart;
		int xEnd;
		if (MapRenderer.zoomed) {
			final int scaledX = x * (MapRenderer.zoomWidth - 128) / (MapRenderer.map.pixelWidth - 128);
			y = y * (MapRenderer.zoomHeight - 160) / (MapRenderer.map.pixelHeight - 160);
			// Buffer columns of the view's left and right edges; xEnd not above xStart means the
			// view wraps past the buffer's right edge.
			xStart = scaledX % MapRenderer.viewWidth;
			xEnd = (scaledX + 128) % MapRenderer.viewWidth;
		}
		else {
			xStart = x % MapRenderer.viewWidth;
			xEnd = (x + 128) % MapRenderer.viewWidth;
		}
		int srcY;
		if (MapRenderer.zoomed) {
			// Once the scaled y reaches the last screenful of the zoom height, the source is
			// pinned there: with zoomHeight 480, rows run from 320 % 192 = 128 round to 480 % 192
			// = 96, which wraps.
			if (y >= MapRenderer.zoomHeight - 160) {
				srcY = (MapRenderer.zoomHeight - 160) % MapRenderer.viewHeight;
				srcEndY = MapRenderer.zoomHeight % MapRenderer.viewHeight;
			}
			else {
				srcY = y % MapRenderer.viewHeight;
				srcEndY = (y + 160) % MapRenderer.viewHeight;
			}
		}
		else {
			srcY = y % MapRenderer.viewHeight;
			srcEndY = (y + 160) % MapRenderer.viewHeight;
		}
		if (MapRenderer.drawLayers) {
			if (!MapRenderer.wrapEnabled) {
				this.paintLayer(graphics, originalX / 16, originalY / 16, originalX % 16, originalY % 16);
			}
			// The buffer wraps around, so the view may be split into up to four parts.
			else if (xEnd > xStart) {
				if (srcEndY > srcY) {
					drawBuffer(graphics, xStart, srcY, 128, 160, 0, 0);
				}
				else {
					// Vertical wrap: the top part runs from srcY to the buffer's bottom, then
					// srcEndY rows follow from its top; y = 100 gives srcY 100 and srcEndY 260 %
					// 192 = 68, so 92 rows then 68.
					drawBuffer(graphics, xStart, srcY, 128, 160 - srcEndY, 0, 0);
					drawBuffer(graphics, xStart, 0, 128, srcEndY, 0, 160 - srcEndY);
				}
			}
			else if (srcEndY > srcY) {
				// Horizontal wrap: 128 - xEnd is the width from xStart to the buffer's right edge;
				// x = 100 gives xStart 100 and xEnd 228 % 144 = 84, so 44 columns then 84.
				drawBuffer(graphics, xStart, srcY, 128 - xEnd, 160, 0, 0);
				drawBuffer(graphics, 0, srcY, xEnd, 160, 128 - xEnd, 0);
			}
			else {
				// Both directions wrap, so the four corners are copied separately.
				drawBuffer(graphics, xStart, srcY, 128 - xEnd, 160 - srcEndY, 0, 0);
				drawBuffer(graphics, xStart, 0, 128 - xEnd, srcEndY, 0, 160 - srcEndY);
				drawBuffer(graphics, 0, srcY, xEnd, 160 - srcEndY, 128 - xEnd, 0);
				drawBuffer(graphics, 0, 0, xEnd, srcEndY, 128 - xEnd, 160 - srcEndY);
			}
		}
		// When zoomed, walls are painted over the scaled floor at the true scroll position,
		// shifted by the sub-tile remainder.
		if (MapRenderer.zoomed && MapRenderer.drawLayers) {
			this.paintLayer(graphics, originalX / 16, originalY / 16, originalX % 16, originalY % 16);
		}
	}
	
	/**
	 * Draws straight to the given Graphics, placing each tile by its distance from the start tile
	 * minus the pixel offset; negative rows and columns are skipped and the loops stop at the map
	 * edge. The floor is skipped while zoomed, since the buffer supplies it.
	 */
	private void paintLayer(final Graphics graphics, final int startCol, final int startRow, final int offsetX, final int offsetY) {
		final int endRow = startRow + MapRenderer.tileSpanY;
		final int endCol = startCol + MapRenderer.tileSpanX;
		for (int row = startRow; row <= endRow; row++) {
			if (row >= 0) {
				if (row >= MapRenderer.map.mapHeight) {
					return;
				}
				for (int col = startCol; col <= endCol; col++) {
					if (col >= 0) {
						if (col >= MapRenderer.map.mapWidth) {
							break;
						}
						final int dx = (col - startCol) * LevelMap.tileWidth - offsetX;
						final int dy = (row - startRow) * LevelMap.tileHeight - offsetY;
						int floor;
						// Unlike drawTiles, every byte except -1 is masked, so any other negative
						// value becomes a tile number from 128 to 254.
						if ((floor = MapRenderer.map.layer0[row * MapRenderer.map.mapWidth + col]) != -1) {
							floor &= 0xFF;
						}
						if (!MapRenderer.zoomed && floor > -1) {
							final int frameIndex = MapRenderer.map.layer0Frames[floor << 1] & 0xFF;
							final byte transform = MapRenderer.map.layer0Frames[(floor << 1) + 1];
							int sheetIndex = frameIndex << 1;
							final byte sheet = MapRenderer.map.layer0Sheets[sheetIndex++];
							final int frame = MapRenderer.map.layer0Sheets[sheetIndex] & 0xFF;
							LevelMap.tileSheets[sheet].draw(graphics, frame, dx, dy, 20, transform);
						}
						int wall;
						if ((wall = MapRenderer.map.layer1[row * MapRenderer.map.mapWidth + col]) != -1) {
							wall &= 0xFF;
						}
						if (wall > -1) {
							final int frameIndex = MapRenderer.map.layer1Frames[wall << 1] & 0xFF;
							final byte transform = MapRenderer.map.layer1Frames[(wall << 1) + 1];
							int sheetIndex = frameIndex << 1;
							final byte sheet = MapRenderer.map.layer1Sheets[sheetIndex++];
							final int frame = MapRenderer.map.layer1Sheets[sheetIndex] & 0xFF;
							LevelMap.tileSheets[sheet].draw(graphics, frame, dx, dy, 20, transform);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Overlay used when the map is hidden: for the tiles under the 128 by 160 view, draws a
	 * coloured square in screen coordinates for each listed code tileAt returns, most of them
	 * labelled with the code.
	 */
	public final void paintLabels(final int x, final int y, final Graphics graphics) {
		final int startCol = x / 16;
		final int endCol = (x + 128) / 16;
		final int startRow = y / 16;
		final int endRow = (y + 160) / 16;
		for (int i = startRow; i <= endRow; ++i) {
			for (int j = startCol; j <= endCol; ++j) {
				final int tileX = j * 16;
				final int tileY = i * 16;
				graphics.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
				switch (MapRenderer.map.tileAt(j, i)) {
					case 4: {
						graphics.setColor(16777184);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(4), tileX - x, tileY - y, 20);
						break;
					}
					case 5: {
						graphics.setColor(16773120);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(5), tileX - x, tileY - y, 20);
						break;
					}
					case 6: {
						graphics.setColor(1044704);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(6), tileX - x, tileY - y, 20);
						break;
					}
					case 7: {
						graphics.setColor(61632);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(7), tileX - x, tileY - y, 20);
						break;
					}
					case 8: {
						graphics.setColor(65504);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(8), tileX - x, tileY - y, 20);
						break;
					}
					case 9: {
						graphics.setColor(65472);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						graphics.setColor(0);
						graphics.drawString(String.valueOf(9), tileX - x, tileY - y, 20);
						break;
					}
					// Code 10 prints the column index j instead of the code.
					case 10: {
						if ((MapRenderer.map.tileAt(j, i) & 0x40) == 0x40) {
							graphics.setColor(11141290);
							graphics.fillRect(tileX - x, tileY - y, 15, 15);
						}
						else {
							graphics.setColor(11141120);
							graphics.fillRect(tileX - x, tileY - y, 15, 15);
						}
						graphics.setColor(0);
						graphics.drawString(String.valueOf(j), tileX - x, tileY - y, 20);
						break;
					}
					// Code 17 gets a square with no text.
					case 17: {
						graphics.setColor(65262);
						graphics.fillRect(tileX - x, tileY - y, 15, 15);
						break;
					}
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The whole buffer is drawn shifted so its point (srcX, srcY) falls on (destX, destY), and the
	 * clip keeps only the width by height rectangle there; srcX 100 with destX 0 draws the image
	 * at x = -100.
	 */
	public static final void drawBuffer(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(MapRenderer.buffer, destX - srcX, destY - srcY, 20);
	}
}
