package unnamed;

import java.math.BigInteger;

/**
 * Text-based input element.
 */
public final class EditField extends Label {
      private int submitCode = 0;
   private String label = null;
   private short labelId = 0;
   private boolean linked = false;
   /**
    * Index recorded by layout().
    */
   private int textStart;
   private boolean checked = false;
   private int minValue;
   private int maxValue;
   /**
    * Behaviour flags read from the asset.
    */
   private int flags2;
      /** Palette index of the highlight background. */
   private int highlightBackground;
   /** Palette index of the highlight foreground. */
   private int highlightForeground;
      private String savedText;
   private int maxLength;
   private boolean cursorVisible = true;
   private int cursorPos = 0;
   private boolean deferred = false;
   /**
    * Current value of the field.
    */
   String value;
      private boolean replaceNext = false;
      private int lastBlinkTime = 0;
   /** Placeholder text shown by display-only fields while selected. */
   private String placeholder = null;
   private int extraWidth;

   /**
    * Appends a '/' after every backslash of the string.
    *
    * @param s Text to process.
    *
    * @return The processed text.
    */
   public static String escapeBackslashes(String s) {
      StringBuffer buffer = new StringBuffer(s.length() + 10);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         buffer.append(c);
         // Each backslash becomes two characters: "a\b" gives "a\/b".
         if (c == '\\') {
            buffer.append('/');
         }
      }
      return buffer.toString();
   }

    /**
     * Reads must follow the asset's field order: check boxes store no placeholder, label or
     * length, and highlight colours are present only for editable fields with the selection flag.
     */
    public final void readFrom(Asset input) {
      super.readFrom(input);

      textStart = input.readInt();
      flags2 = input.readInt();

      // populate component settings fields
      if (isCheckBox()) {
         submitCode = 0;
         maxLength = -1;
      } else {
         // populates fields which correspond with control flags OR'd together
         if ((flags2 & 0x200) != 0) {
            placeholder = input.readString();
         }

         labelId = input.readShort();
         submitCode = input.readShort();
         label = input.readString();
         maxLength = input.readShort();

         if (isEditable() && hasSelection()) {
            highlightForeground = input.readUnsignedByte();
            highlightBackground = input.readUnsignedByte();
         }
      }

      if (isNumeric()) {
         // The numeric range is stored maximum first.
         maxValue = input.readShort();
         minValue = input.readShort();
      } else {
         // Non-numeric fields get a range of 0 to 0, which only the numeric clamping reads.
         maxValue = minValue = 0;
      }

      // Fields without the cursor flag start in replace mode, so the first digit typed clears the
      // initial value.
      if (isEditable() && !hasCursor()) {
         replaceNext = true;
      }

      if (isCheckBox()) {
         checked = (flags2 & 4) == 4;
      }

      // Seeds value from the text already read; for check boxes this sets "y" or "n" and the
      // matching glyph instead.
      setValue(getText());
   }

    public final boolean onKeyRepeat(int keyCode) {
      boolean result = false;

      // The submit code and mapped key 4 both delete backwards; keys 2 and 3 move the cursor;
      // repeats of any other key do nothing.
      if (keyCode == submitCode || keyCode == lookupKeyCode(4)){
         result = deleteBackward();
      } else if (keyCode == lookupKeyCode(2)){
         moveCursorLeft();
      } else if (keyCode == lookupKeyCode(3)){
         moveCursorRight();
      }
      return result;
   }

    private boolean isCheckBox() {
      if ((flags2 & 2) == 2) {
         return true;
      }
      return false;
   }

    private boolean hasSelection() {
      if ((flags2 & 16) == 16) {
         return true;
      }
      return false;
   }

    private boolean isEditable() {
      if ((flags2 & 8) == 8) {
         return true;
      }
      return false;
   }

    private boolean isNumeric() {
      if ((flags2 & 64) == 64) {
         return true;
      }
      return false;
   }

    private boolean isPassword() {
      if ((flags2 & 1) == 1) {
         return true;
      }
      return false;
   }

    public final boolean hasKeyAction(int keyCode) {
      if (keyCode == submitCode || keyCode == lookupKeyCode(2) ||
            keyCode == lookupKeyCode(3) || keyCode == lookupKeyCode(4)) {
         return true;
      }
      return false;
   }

    private boolean isSingleLine() {
      if ((flags2 & 16384) == 16384) {
         return true;
      }
      return false;
   }

    private boolean isDisplayOnly() {
      if (!isEditable() && !isCheckBox()) {
         return true;
      }
      return false;
   }

    /**
     * Checks whether the text starts with a right-to-left character.
     *
     * @return True for right-to-left text.
     */
    public final boolean drawsRightToLeft() {
      String txt;
      // Null or whitespace-only text falls back to the inherited direction.
      if (getText() == null || (txt = getText().trim()).length() <= 0) {
         return super.isRightToLeft();
      } else {
         char c = txt.charAt(0);
         // A first character in U+0590 to U+077F, the U+202B or U+202E direction controls, or the
         // Arabic presentation forms marks the text as right-to-left.
         if (c >= 1424 && c < 1920 || c == 8235 || c == 8238 || c >= 64336 && c <= 65023 || c >= 65136 && c <= 65279) {
            return true;
         } else {
            return false;
         }
      }
   }

    protected final int lineLeft(int lineWidth) {
      return super.lineLeft(lineWidth) + extraWidth;
   }

    final void layout(ObjectList result, IntList indexes, boolean textOnly) {
      if (indexes != null) {
         indexes.add(textStart);
      }

      // Password values are reported as empty unless textOnly is set.
      if (textOnly || !isPassword()) {
         result.add(value);
      } else {
         // password values are left out
         result.add("");
      }
   }

    /**
    * Toggle the text cursor, each side with a 600 unit delay, in any existing
    * editable component.
    *
    * @param i Current time.
    */
   final void onAction(int i) {
      // Blinking pauses in replace mode and toggles at most once per 600 time units.
      if (!isShown() || !isEditable() || replaceNext || i - lastBlinkTime <= 600L) {
         return;
      }
      lastBlinkTime = i;
      cursorVisible = !cursorVisible;
      invalidate();
   }

      final boolean dispatchAction() {
      boolean result;

      // Selects / deselects a check box element.
      if (isCheckBox()) {
         checked = !checked;
         // The argument is ignored for check boxes; setValue derives the value from checked.
         updateValue(null);
         result = true;

         invalidate();
      } else {
         result = super.dispatchAction();
      }

      return result;
   }

      final void readFieldsByType(Asset input, byte type) {
      super.readFieldsByType(input, type);

      refreshCursor();
   }

    /**
    * Handles a digit key: inserts the digit or deletes in editable fields,
    * otherwise activates the element.
    *
    * @param keyCode Key code of the pressed key.
    *
    * @return If the input has been handled as a valid keypress.
    */
   public final boolean onKeyPress(int keyCode) {
      boolean result = false;
      if (isEditable()) {
         boolean handled;
         // Key code 48, the digit zero, is refused when flag 2048 is set.
         if (keyCode != 48 || (flags2 & 2048) != 2048) {

            // handle deletion
            if (keyCode == submitCode) {
               handled = deleteBackward();
            } else if (keyCode >= 48 && keyCode <= 57) {
               // Key codes 48 to 57 stand for digits: keyCode + 9 - 57 equals keyCode - 48, so key
               // 53 gives the number 5 and then the character '5'.
               char ch = (String.valueOf(keyCode + 9 - 57)).charAt(0);

               // In replace mode the first digit clears the old value and lands at position 0.
               if (replaceNext) {
                  clearField();
                  replaceNext = false;
               }

               String left = value.substring(0, cursorPos);
               String right = value.substring(cursorPos);
               String newText = new StringBuffer().append(left).append(ch).append(right).toString();

               // the field must be able to display the text and stay within the maximum length
               if ((!isSingleLine() || isAutoTrim() || measureText(newText) <= (size >> 16) - 4) &&
                       newText.length() <= maxLength) {
                  updateValue(newText);
                  setCursor(cursorPos + 1);

                  // a full field moves on or selects its content
                  if (value.length() == maxLength) {
                     if ((flags2 & 8192) == 8192 && parent != null) {
                        parent.focusNext();
                     } else {
                        selectAll();
                     }
                  }
                  handled = true;
               } else {
                  handled = false;
               }
            } else {
               handled = false;
            }
         } else {
            handled = false;
         }

         result = handled;
         if (handled) {
            invalidate();
         }

      } else if (keyCode >= 48 && keyCode <= 57) {

         result = dispatchAction();

      } else {
         result = false;
      }
      return result;
   }

   private boolean hasCursor() {
      if ((flags2 & 4096) == 4096) {
         return true;
      }
      return false;
   }

    /**
    * Determine if and how the cursor will flash and write the
    * contents of this element to the supplied pixel buffer.
    *
    * @param surface Target surface.
    * @param x X offset of drawing context.
    * @param y Y offset of drawing context.
    * @param palette Color palette.
    */
   final void draw(Surface surface, int x, int y, int[] palette) {
      int fg, bg;

      boolean selected = isShown();
      if (selected && isEditable() && isReplacing()) {
         // highlighted
         fg = palette[highlightForeground];
         bg = palette[highlightBackground];
      } else if (selected && deferred) {
         // placeholder, inverted color
         fg = palette[getShownColor()] ^ 0x808080;
         bg = 0;
      } else {
         // standard
         fg = palette[selected && getShownColor() != 0 ? getShownColor() : getColor()];
         bg = 0;
      }

      int tlines = draw(surface, x, y, palette, fg, bg, isSingleLine() || isAutoTrim(), false);

      // blinking text cursor
      if (selected && isEditable() && hasCursor() && !isReplacing()) {
         if (cursorVisible) {
               // Clamps the stored cursor to the current text length before measuring.
               cursorPos = Math.min(cursorPos, getText().length());
               Font f = currentFont();
               Font bigFont = getResources().getFont(fontIndex);
               super.layoutText(bigFont, bigFont, surface.bufA, surface.bufB, surface.bufC, isSingleLine() || isAutoTrim(), false);
               // Empty text yields no line, and a trailing newline yields no line after it, so a
               // line is added in each case to give the cursor a place to stand.
               if (surface.bufA.size() == 0) {
                  surface.bufB.add(0);
                  surface.bufA.add(0);
                  surface.bufC.add(0);
               } else if (getText().length() > 0 && getText().charAt(getText().length() - 1) == '\n') {
                  surface.bufB.add(getText().length());
                  surface.bufA.add(0);
                  surface.bufC.add(0);
               }
               int i = surface.bufB.get(0);
               int lineSpacing = f.lineSpacing;
               // bufB holds line start offsets and bufA line lengths; the cursor x is measured
               // within the first line and kept at least one pixel inside the right edge.
               int w = Math.min(measureUpTo(f, getText().substring(i, i + surface.bufA.get(0)), cursorPos - i), (size >> 16) - 1);
            // The cursor is an opaque black bar, inset 3 pixels from the top and bottom of the
            // line.
            surface.blendVLine(w + this.x + x, textTop(y, tlines * lineSpacing) + 3, lineSpacing - 6, -16777216);
         }
      }
   }

    final boolean handleCommand(byte command, byte[] data) {
      boolean result;
      if (!(result = super.handleCommand(command, data)) && isEditable()) {

         // Command '\r' deletes backwards; commands 8 and 9 move right and left only in fields
         // with a cursor.
         if (command == '\r') {
            result = deleteBackward();
         } else if (hasCursor()) {

            switch (command) {
               case 8:
                  result = moveCursorRight();
                  break;
               case 9:
                  result = moveCursorLeft();
                  break;
               default:
                  result = false;
                  break;
            }
         }
      }

      return result;
   }

    /**
    * Shows this field's label on the linked label, or restores its previous text.
    *
    * @param flag Show / restore.
    */
   private void setSelectedFlag(boolean flag) {
      // Nothing is linked when submitCode is 0, as for check boxes. The linked flag makes show and
      // restore each happen once, so savedText is never overwritten by this field's own label.
      if (submitCode != 0) {
         Label linkedLabel = (Label) getRoot().findChild(labelId);
         if (linkedLabel != null) {
            if (flag && !linked) {
               savedText = linkedLabel.getText();
               linkedLabel.setText(label);
               linkedLabel.invalidate();
               linked = true;
            }
            else if (!flag && linked) {
               linkedLabel.setText(savedText);
               savedText = null;
               linkedLabel.invalidate();
               linked = false;
            }
         }
      }
   }

    /**
    * Change the text cursor position in the vector.
    *
    * @param inputIndex Integer in range of text cursor to position in text.
    */
   final void setCursor(int inputIndex) {
      if (isEditable()) {
         int val = cursorPos;
         cursorPos = Math.min(getText().length(), inputIndex);

         // if text needs to be adjusted horizontally as per cursors movement
         if (isAutoTrim()) {
            int current = measureUpTo(currentFont(), getText(), cursorPos);
            int bounds = (size >> 16) - 2;
            if (current >= bounds) {
               // Auto-trim scrolls the text through extraWidth so the cursor stays between 2
               // pixels and the width minus 2; a cursor measured at 110 against bounds of 98
               // shifts the text 12 pixels left.
               extraWidth -= current - bounds;
            } else if (current < 2) {
               extraWidth += 2 - current;
            }
         }

         if (isShown()) {
            // Any cursor move restarts the blink cycle with the cursor shown, so it is never
            // hidden right after moving.
            if (val != cursorPos) {
               lastBlinkTime = getViewState().elapsedMillis();
               cursorVisible = true;
               invalidate();
            }
            // The linked label shows this field's label only while the cursor is past the start.
            setSelectedFlag(inputIndex > 0);
         }
      }
   }

    final void select(boolean includeSelf) {
      super.select(includeSelf);
      updateMode(includeSelf);
   }

    final void setSelectedNotify(boolean isSelected, boolean isFocused){
      super.setSelectedNotify(isSelected, isFocused);
      updateMode(isSelected);
   }

    final void updateValue(String displayText) {
      setValue(displayText);
      refreshCursor();
   }

    private void clearField() {
      updateValue("");
      setCursor(0);
   }

    private void refreshCursor() {
      setCursor(cursorPos);
   }

    /**
    * Compute the width from the start of the text block up to the end of the
    * insert index.
    *
    * @param f Font used for measuring.
    * @param s The text to compute width for.
    * @param i Index of the string to compute minimum width by.
    *
    * @return Pixel width of measured target.
    */
   private int measureUpTo(Font f, String s, int i) {
      // Left offset of the line holding the whole string, plus the width of its first i
      // characters; i must not exceed the string length.
      return lineLeft(f.measureText(s)) + f.measureText(s.substring(0, i));
   }

    /**
    * Provide a font for the current image ID.
    */
   private Font currentFont() {
      return getResources().getFont(getFontIndex());
   }

    /**
    * Search the key mappings of the view state for the selected key id.
    *
    * @param id Key id.
    *
    * @return Mapped key code, or 0 when not mapped.
    */
   private int lookupKeyCode(int id) {
      Integer result;

      if ((result = getViewState().config.get(id)) == null) {
         return 0;
      } else {
         return result.intValue();
      }
   }

    private boolean deleteBackward() {
      boolean result = false;
      if (isEditable() && cursorPos > 0) {
         // With a visible cursor the character before it is removed; in replace mode or without a
         // cursor the whole value is cleared. A cursor at 0 deletes nothing.
         if (!replaceNext && hasCursor()) {
            String text = (new StringBuffer()).append(value.substring(0, cursorPos - 1)).append(value.substring(cursorPos)).toString();
            setCursor(cursorPos - 1);
            updateValue(text);
            invalidate();
         } else {
            clearField();
            replaceNext = false;
         }
         result = true;
      }
      return result;
   }

    private void updateMode(boolean state) {
      if (state) {
         // if no text has been put in and component is read-only then show
         // the placeholder text
         if (isDisplayOnly() && value.equals("") && placeholder != null) {
            deferred = true;
            setText(placeholder);
            return;
         }

         // select existing text if the field asks for it
                 if (isEditable() && hasSelection() && getText().length() > 0) {
           selectAll();
         } else if (isEditable()) {
           replaceNext = false;

            setSelectedFlag(getText().length() > 0);
         }
      } else {
         // Deselecting removes the placeholder again before any value handling.
         if (isDisplayOnly() && deferred) {
            setText("");
            deferred = false;
            return;
         }

         // clamp numeric values and fill in leading zeros
         String newText;
                 if (isEditable()) {
           newText = value;
           if (isNumeric()) {
             int number;
             if ("".equals(newText)) {
               // Empty text always falls below minValue, which was read as a short, so an empty
               // numeric field is filled with minValue.
               number = Integer.MIN_VALUE;
             } else {
               // Digit strings too long for an int are capped at Integer.MAX_VALUE before
               // conversion, so "99999999999" becomes 2147483647 and is then clamped to maxValue
               // instead of wrapping.
               number = new BigInteger(newText).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
             }
              if (number < minValue) {
                      newText = String.valueOf(minValue);
                    } else if (number > maxValue) {
                      newText = String.valueOf(maxValue);
                    }
               updateValue(newText);
           }
                 // Flag 128 pads with leading zeros up to maxLength, for numeric and plain
                 // editable fields alike; with maxLength 4, "7" becomes "0007".
                 if ((flags2 & 128) == 128) {
           int i;
           if (newText.length() < maxLength) {
              char mv[] = new char[maxLength - newText.length()];
              for (i = 0; i < mv.length; i++) {
                mv[i] = '0';
              }
              newText = (new StringBuffer()).append(new String(mv)).append(newText).toString();
              updateValue(newText);
            }
          }
           replaceNext = false;
            setSelectedFlag(false);
       }
      }
   }

    private boolean isAutoTrim() {
      return (flags2 & 0x8000) == 0x8000;
   }

   private boolean isReplacing() {
      // Fields without the cursor flag always count as replacing.
      if (hasCursor()) {
         return replaceNext;
      } else {
         return true;
      }
   }

    private boolean moveCursorLeft() {
               if (replaceNext) {
            replaceNext = false;
         // Leaving replace mode to the left puts the cursor before the last character; with empty
         // text it stays at 0.
         setCursor(Math.max(value.length() - 1, 0));
         return true;
            } else if (cursorPos > 0) {
         setCursor(cursorPos - 1);
         return true;
            } else {
         return false;
            }
   }

    private boolean moveCursorRight() {
            if (replaceNext) {

            replaceNext = false;
            // Leaving replace mode to the right puts the cursor at the end.
            setCursor(value.length());
            return true;
      } else if (cursorPos < value.length()) {
            setCursor(cursorPos + 1);
         return true;
      }

         return false;
   }

    private void selectAll() {
      replaceNext = true;
      setCursor(getText().length());
   }

    private void setValue(String s) {
      if (isCheckBox()) {
         // Check boxes hold "y" or "n" and show U+2751 or U+2752, whatever argument is passed.
         value = checked ? "y" : "n";
         if (checked) {
            setText("\u2751");
         } else {
            setText("\u2752");
         }
      } else {
         value = s;
         // A null value shows empty text while value itself stays null.
         if (s == null) {
            setText("");
         } else if (isPassword()) {
            // mask the value
            StringBuffer buffer = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); i++) {
               buffer.append('*');
            }
            setText(buffer.toString());
         } else {
            setText(s);
         }

         deferred = false;
      }
   }
}
