/*
 * A text element that reads its settings from an Asset stream and draws wrapped, aligned text
 * inside its bounds. draw sets the clip, draws the frame and icon, then calls drawLines. drawLines
 * uses layoutText to split the text into lines held in three parallel IntLists borrowed from the
 * Surface, then draws glyphs line by line. Backslash escape codes in the text switch font, color
 * and blend while drawing; layoutText gives them no width. The element's size packs width in the
 * high 16 bits and height in the low 16 bits.
 */
package unnamed;

public class Label extends Element {
	/**
	 * Scratch arrays shared by every Label, filled by Surface.precomputeBlend and unpackColor and
	 * handed to drawGlyph for the current style and color.
	 */
	private static final int[] styleStack = new int[3];
	private static final int[] colorStack = new int[3];
	public short shortcutKey;
	/**
	 * Index into the resource fonts; drawLines looks for the alternate font at fontIndex + 1.
	 */
	int fontIndex;
	// byte 0: horizontal alignment, byte 1: vertical alignment,
	// byte 2: color index, byte 3: color index used while shown
	private int packedFlags;
	private String text;

	/**
	 * Horizontal alignment 2 centers each line in lineLeft; vertical alignment 4 falls to the
	 * top-aligned default in textTop.
	 */
	public Label() {
		shortcutKey = 0;
		fontIndex = 1;
		packedFlags = 0;
		text = "";
		setHorizontalAlign((short) 2);
		setVerticalAlign((short) 4);
	}

	public Label(int x, int y, int width, int height) {
		super(x, y, width, height);
		shortcutKey = 0;
		fontIndex = 0;
		packedFlags = 0;
		// With null text, draw shows only the frame and icon until setText is called.
		text = null;
	}

	/**
	 * Reads, after the base fields: color, font, horizontal and vertical alignment, shortcut key,
	 * then a flag byte. Flag bit 0x08 means no string follows and the current text is kept; bit
	 * 0x02 means a shown-color byte follows, otherwise the shown color is cleared to 0. The color
	 * is stored at offset 16, where getColor reads it.
	 */
	public void readFrom(Asset input) {
		int flagByte;
		super.readFrom(input);
		short color = input.readUnsignedByte();
		packedFlags = setShortBits(packedFlags, color, 16);
		fontIndex = input.readUnsignedByte();
		setHorizontalAlign((short) input.readByte());
		setVerticalAlign((short) input.readByte());
		shortcutKey = input.readShort();
		if (((flagByte = input.readByte()) & 8) != 8) {
			text = input.readString();
		}
		if ((flagByte & 2) == 2) {
			setShownColor(input.readUnsignedByte());
		} else {
			setShownColor(0);
		}
	}

	public final short getShownColor() {
		return getByte(packedFlags, 24);
	}

	public final int getFontIndex() {
		return fontIndex;
	}

	public final String getText() {
		return text;
	}

	public final short getColor() {
		return getByte(packedFlags, 16);
	}

	private void setShownColor(int value) {
		packedFlags = setByte(packedFlags, value, 24);
	}

	private void setHorizontalAlign(short value) {
		packedFlags = setByte(packedFlags, value, 0);
	}

	private void setVerticalAlign(short value) {
		packedFlags = setByte(packedFlags, value, 8);
	}

	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * Greedy word wrap filling three parallel lists with one entry per line: start index into the
	 * text, char count, and pixel width. The bounded width is the element width minus 4, matching
	 * the 2-pixel inset clip used by draw. Widths are measured with whichever of the two fonts the
	 * escapes have selected.
	 */
	protected final void layoutText(Font regular, Font alternate, IntList lengths, IntList starts, IntList widths, boolean unbounded, boolean wrapAtSpace) {
		String body = this.text;
		int maxWidth;
		if (unbounded) {
			maxWidth = Integer.MAX_VALUE;
		} else {
			maxWidth = (size >> 16) - 4;
		}
		boolean wrapOnSpace = wrapAtSpace;
		int limit = maxWidth;
		Font regularFont = regular;
		Font altFont = alternate;
		IntList lineLengths = lengths;
		IntList lineStarts = starts;
		IntList lineWidths = widths;
		Font font;
		lineStarts.clear();
		lineWidths.clear();
		lineLengths.clear();
		font = regularFont;
		if (body != null) {
			int length = body.length();
			int lineWidth = 0;
			int lineStart = 0;
			int lastBreak = -1;
			int breakWidth = 0;
			int breakSpaceWidth = 0;
			int breakSkip = 0;

			for (int index = 0; index < length; ++index) {
				char ch = body.charAt(index);
				int advance = 0;
				// A backslash and the next char form an escape with no width: \1 and \2 switch the
				// measuring font, "\:" also swallows the following char, and "\/" becomes a
				// literal backslash measured like any other glyph.
				if (ch == '\\' && index + 1 < length) {
					++index;
					advance = 1;
					ch = body.charAt(index);
					if (ch == '/') {
						advance = 0;
						ch = '\\';
					}
				}

				if (advance != 0) {
					if (ch == '2') {
						font = altFont;
					} else if (ch == '1') {
						font = regularFont;
					} else if (ch == ':' && index + 1 < length) {
						++index;
					}
				} else if (ch == '\n') {
					lineStarts.add(lineStart);
					lineWidths.add(lineWidth);
					lineLengths.add(index - lineStart);
					lineWidth = 0;
					lineStart = index + 1;
					lastBreak = -1;
				} else {
					advance = font.getWidth(ch);
					// When one glyph alone is wider than the limit, wrapping is abandoned and the
					// whole text becomes a single line of its measured width.
					if (advance > limit) {
						lineStarts.clear();
						lineLengths.clear();
						lineWidths.clear();
						lineStarts.add(0);
						lineLengths.add(body.length());
						lineWidths.add(font.measureText(body));
						return;
					}

					lineWidth += advance;
					int isBreak = 0;
					int spaceBreak = 0;
					int punctBreak = 0;
					// Spaces and tabs are always break candidates. Comma, period, colon and hyphen
					// are candidates only when not between two digits, so "3.14" and "1-2" stay
					// whole. Slash and semicolon always are.
					switch (ch) {
						case '\t':
						case ' ':
							isBreak = 1;
							if (wrapOnSpace) {
								spaceBreak = 1;
							}
							break;
						case ',':
						case '.':
						case ':':
							// Punctuation that itself pushes the line past the limit is not used
							// as the break point; the line is broken earlier and the mark is
							// recorded as a candidate only after that.
							if (lineWidth > limit && index > 0) {
								punctBreak = 1;
							}
							//fallthrough
						case '-':
							if (index + 1 < length) {
								char next = body.charAt(index + 1);
								char prev = ' ';
								if (index > 0) {
									prev = body.charAt(index - 1);
								}

								if (next < '0' || next > '9' || prev < '0' || prev > '9') {
									isBreak = 1;
								}
							}
							break;
						case '/':
						case ';':
							isBreak = 1;
							break;
					}

					if (isBreak != 0 && punctBreak == 0) {
						lastBreak = index;
						breakWidth = lineWidth;
						// A space break used with wrapOnSpace drops the space: breakSkip 0 ends
						// the line before it and breakSpaceWidth removes its width. Other breaks
						// keep the char at the end of the line.
						if (spaceBreak != 0) {
							breakSkip = 0;
							breakSpaceWidth = font.getWidth(ch);
						} else {
							breakSkip = 1;
							breakSpaceWidth = 0;
						}
					}

					if (lineWidth > limit && index > 0) {
						// The overflowing char is itself a break: the line ends before it. A
						// dropped space starts the next line after it; otherwise index steps back
						// so the char is reprocessed on the new line.
						if (isBreak != 0 && punctBreak == 0) {
							lineStarts.add(lineStart);
							lineWidths.add(lineWidth - font.getWidth(ch));
							lineLengths.add(index - lineStart);
							lineWidth = 0;
							lineStart = index + 1 - breakSkip;
							index -= breakSkip;
						} else if (lastBreak == -1) {
							lineStarts.add(lineStart);
							lineWidths.add(lineWidth - font.getWidth(ch));
							lineLengths.add(index - lineStart);
							lineWidth = 0;
							lineStart = index;
							--index;
						} else {
							// Breaks at the last candidate and carries the width of the chars
							// after it into the new line. E.g. widths 10, limit 35, "ab cde" with
							// wrapOnSpace: at 'c' the width is 40, so the line "ab" gets width 30
							// - 10 = 20 and the next line starts at 'c' with width 10.
							lineStarts.add(lineStart);
							lineWidths.add(breakWidth - breakSpaceWidth);
							lineLengths.add(lastBreak - lineStart + breakSkip);
							lineWidth -= breakWidth;
							lineStart = lastBreak + 1;
							lastBreak = -1;
						}
					}

					if (isBreak != 0 && punctBreak != 0) {
						lastBreak = index;
						breakWidth = lineWidth;
						if (spaceBreak != 0) {
							breakSkip = 0;
							breakSpaceWidth = font.getWidth(ch);
						} else {
							breakSkip = 1;
							breakSpaceWidth = 0;
						}
					}
				}
			}

			// Only a trailing line with width is added, so text ending in a newline or in escapes
			// alone gets no empty last line.
			if (lineWidth > 0) {
				lineStarts.add(lineStart);
				lineWidths.add(lineWidth);
				lineLengths.add(length - lineStart);
			}
		}
	}

	protected int lineLeft(int lineWidth) {
		int result;
		switch (getByte(packedFlags, 0)) {
			case 1:
				result = (size >> 16) - lineWidth - 2;
				break;
			case 2:
				result = ((size >> 16) - lineWidth) / 2;
				break;
			default:
				result = 2;
				break;
		}
		return result;
	}

	/**
	 * Overridable hook; when true, drawLines starts the pen at the line's right end and passes the
	 * flag to drawGlyph.
	 */
	protected boolean drawsRightToLeft() {
		return isRightToLeft();
	}

	final int measureText(String s) {
		return getResources().getFont(fontIndex).measureText(s);
	}

	/**
	 * Returns the line count from drawLines, or 1 when there is no text or no font. Any exception
	 * is logged with code 61 and the result stays 1.
	 */
	final int draw(Surface surface, int originX, int originY, int[] colors, int defaultColor, int defaultStyle,
					   boolean unbounded, boolean wrapAtSpace) {
		Resources asset = getResources();
		int result = 1;

		try {
			surface.setClip(x + originX, this.y + originY, size >> 16, (short) size);
			drawFrame(surface, originX, originY, colors);
			drawIcon(surface, originX, originY);
			Font primary;
			if (text != null && !text.equals("") && (primary = asset.getFont(fontIndex)) != null) {
				// The outer clip is saved before narrowing to the text area, inset 2 pixels on
				// each side, and restored afterwards.
				surface.saveClip();
				surface.setClip(x + originX + 2, this.y + originY, (size >> 16) - 4, (short) size);
				result = drawLines(surface, originX, originY, primary, defaultColor, defaultStyle, colors,
								   unbounded, wrapAtSpace);
				surface.restoreClip();
			}
		} catch (Exception error) {
			getLog().logException((short) 61, null, error);
		}

		return result;
	}

	/**
	 * Alignment 3 puts the text block at the bottom, 5 in the middle, and anything else at the
	 * top. E.g. height 40, block 24: bottom adds 16, middle adds 8.
	 */
	final int textTop(int originY, int textHeight) {
		int top;
		switch (getByte(packedFlags, 8)) {
			case 3:
				top = y + originY + (short) size - textHeight;
				break;
			case 5:
				top = y + originY + ((short) size - textHeight) / 2;
				break;
			default:
				top = y + originY;
				break;
		}
		return top;
	}

	void draw(Surface surface, int originX, int originY, int[] colors) {
		// Uses the shown color index when the label is shown and that index is non-zero, else the
		// base color, with style 0, the bounded width and wrapping at spaces.
		draw(surface, originX, originY, colors,
			 colors[isShown() && getShownColor() != 0 ? getShownColor() : getColor()], 0, false, true);
	}

	/**
	 * The alternate font is fontIndex + 1, falling back to the primary font when absent. Lines are
	 * spaced by the primary font's lineSpacing, and drawing stops at the first line whose top
	 * reaches the clip bottom.
	 */
	private int drawLines(Surface surface, int originX, int originY, Font primary, int defaultColor,
						  int defaultStyle, int[] colors, boolean unbounded, boolean wrapAtSpace) {
		Resources asset;
		Font secondary;
		if ((secondary = (asset = getResources()).getFont(fontIndex + 1)) == null) {
			secondary = primary;
		}

		int font = fontIndex;
		boolean rightToLeft = drawsRightToLeft();
		IntList lengths = surface.bufA;
		IntList starts = surface.bufB;
		IntList widths = surface.bufC;
		layoutText(primary, secondary, lengths, starts, widths, unbounded, wrapAtSpace);
		short spacing = primary.lineSpacing;
		Font curFont = primary;
		int color = defaultColor;
		Surface.unpackColor(colorStack, defaultColor);
		int blend = defaultStyle;
		Surface.precomputeBlend(styleStack, defaultStyle);
		int lineCount = lengths.size();
		int lineY = textTop(originY, lineCount * spacing);

		for (int line = 0; line < lineCount; ++line) {
			if (lineY >= surface.clipBottom) {
				break;
			}

			int lineLength = lengths.get(line);
			int lineWidth = widths.get(line);
			if (lineLength > 0) {
				try {
					int px = this.x + originX + lineLeft(lineWidth) + (rightToLeft ? lineWidth : 0);
					int pos;
					int end = (pos = starts.get(line)) + lineLength;
					// escapes: \1 and \2 pick the font, \A and above the color, \; and \: the blend;
					// "\/" draws the backslash itself
					while (pos < end - 1) {
						char ch;
						if ((ch = this.text.charAt(pos++)) == '\\') {
							char code;
							if ((code = this.text.charAt(pos)) == '/') {
								++pos;
							} else {
								if (code == '2') {
									// When there is no separate alternate font, glyphs keep coming
									// from fontIndex, matching curFont.
									font = secondary == primary ? fontIndex : fontIndex + 1;
									curFont = secondary;
									++pos;
									continue;
								}

								if (code == '1') {
									font = fontIndex;
									curFont = primary;
									++pos;
									continue;
								}

								if (code == 'A') {
									color = defaultColor;
									Surface.unpackColor(colorStack, defaultColor);
									++pos;
									continue;
								}

								// Letters above 'A' select colors[code - 'A'], e.g. "\C" uses
								// colors[2]; an index past the array keeps the current color but
								// still consumes the code.
								if (code > 'A') {
									int index;
									if ((index = code - 65) < colors.length) {
										color = colors[index];
										Surface.unpackColor(colorStack, color);
									}

									++pos;
									continue;
								}

								if (code == ';') {
									blend = 0;
									Surface.precomputeBlend(styleStack, 0);
									++pos;
									continue;
								}

								// "\:X" sets the blend to colors[X - 'A'], consuming both chars
								// after the backslash.
								if (code == ':' && pos < end - 1) {
									int index;
									if ((index = this.text.charAt(++pos) - 65) < colors.length) {
										blend = colors[index];
										Surface.precomputeBlend(styleStack, blend);
									}

									++pos;
									continue;
								}
							}
						}

						int glyphBottom = lineY + curFont.lineSpacing;
						byte[] glyph;
						// Glyphs are drawn only once the line's bottom reaches the clip top, so
						// lines wholly above the clip draw nothing.
						if (glyphBottom >= surface.clipTop && (glyph = asset.getGlyph(font, ch)) != null) {
							px += curFont.drawGlyph(surface, px, lineY, glyph, color, colorStack, blend, styleStack,
													rightToLeft);
						}
					}

					while (pos < end) {
						byte[] glyph;
						if ((glyph = asset.getGlyph(font, this.text.charAt(pos++))) != null) {
							px += curFont.drawGlyph(surface, px, lineY, glyph, color, colorStack, blend, styleStack,
													rightToLeft);
						}
					}
				} catch (Exception error) {
					// An error is logged with code 94 for this line only; later lines are still
					// drawn.
					getLog().logException((short) 94, null, error);
				}
			}

			lineY += spacing;
		}

		return lineCount;
	}
}
