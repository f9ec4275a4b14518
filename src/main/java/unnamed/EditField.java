package unnamed;

import java.math.BigInteger;

/**
 * Text-based input element.
 */
public final class EditField extends Label {
      private int submitCode = 0;
   private String label = null;
   private short style2 = 0;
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
   private int selectStart;
   /** Palette index of the highlight foreground. */
   private int selectEnd;
      private String savedText;
   private int maxLength;
   private boolean cursorVisible = true;
   private int cursorPos = 0;
   private boolean deferred = false;
   /**
    * Current value of the field.
    */
   String text2;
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
         if (c == '\\') {
            buffer.append('/');
         }
      }
      return buffer.toString();
   }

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

         style2 = input.readShort();
         submitCode = input.readShort();
         label = input.readString();
         maxLength = input.readShort();

         if (isEditable() && hasSelection()) {
            selectEnd = input.readUnsignedByte();
            selectStart = input.readUnsignedByte();
         }
      }

      if (isNumeric()) {
         maxValue = input.readShort();
         minValue = input.readShort();
      } else {
         maxValue = minValue = 0;
      }

      if (isEditable() && !isSpellCheck()) {
         replaceNext = true;
      }

      if (isCheckBox()) {
         checked = (flags2 & 4) == 4;
      }

      setValue(getText());
   }

    public final boolean onKeyDown(int keyCode) {
      boolean _k = false;

      if (keyCode == submitCode || keyCode == lookupKeyCode(4)){
         _k = deleteBackward();
      } else if (keyCode == lookupKeyCode(2)){
         moveCursorLeft();
      } else if (keyCode == lookupKeyCode(3)){
         moveCursorRight();
      }
      return _k;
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

    public final boolean onTap(int keyCode) {
      if (keyCode == submitCode || keyCode == lookupKeyCode(2) ||
            keyCode == lookupKeyCode(3) || keyCode == lookupKeyCode(4)) {
         return true;
      }
      return false;
   }

    private boolean isWordWrap() {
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
    public final boolean getAltIndex() {
      String txt;
      if (getText() == null || (txt = getText().trim()).length() <= 0) {
         return super.isTransparent();
      } else {
         char c = txt.charAt(0);
         if (c >= 1424 && c < 1920 || c == 8235 || c == 8238 || c >= 64336 && c <= 65023 || c >= 65136 && c <= 65279) {
            return true;
         } else {
            return false;
         }
      }
   }

    protected final int lineHeight(int minIdx) {
      return super.lineHeight(minIdx) + extraWidth;
   }

    final void layout(ObjectList result, IntList indexes, boolean textOnly) {
      if (indexes != null) {
         indexes.add(textStart);
      }

      if (textOnly || !isPassword()) {
         result.add(text2);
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
      if (!isShown() || !isEditable() || replaceNext || i - lastBlinkTime <= 600L) {
         return;
      }
      lastBlinkTime = i;
      cursorVisible = !cursorVisible;
      invalidate();
   }

      final boolean dispatchAction() {
      boolean _k;

      // Selects / deselects a check box element.
      if (isCheckBox()) {
         checked = !checked;
         setText2((String) null);
         _k = true;

         invalidate();
      } else {
         _k = super.dispatchAction();
      }

      return _k;
   }

      final void readFieldsByType(Asset input, byte type2) {
      super.readFieldsByType(input, type2);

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
   public final boolean canHandle(int keyCode) {
      boolean _k = false;
      if (isEditable()) {
         boolean handled;
         if (keyCode != 48 || (flags2 & 2048) != 2048) {

            // handle deletion
            if (keyCode == submitCode) {
               handled = deleteBackward();
            } else if (keyCode >= 48 && keyCode <= 57) {
               char ch = (String.valueOf(keyCode + 9 - 57)).charAt(0);

               if (replaceNext) {
                  clearField();
                  replaceNext = false;
               }

               String left = text2.substring(0, cursorPos);
               String right = text2.substring(cursorPos);
               String newText = new StringBuffer().append(left).append(ch).append(right).toString();

               // the field must be able to display the text and stay within the maximum length
               if ((!isWordWrap() || isAutoTrim() || measureText(newText) <= (size >> 16) - 4) &&
                       newText.length() <= maxLength) {
                  setText2(newText);
                  setStyle(cursorPos + 1);

                  // a full field moves on or selects its content
                  if (text2.length() == maxLength) {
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

         _k = handled;
         if (handled) {
            invalidate();
         }

      } else if (keyCode >= 48 && keyCode <= 57) {

         _k = dispatchAction();

      } else {
         _k = false;
      }
      return _k;
   }

   private boolean isSpellCheck() {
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
    * @param scrollOffset Color palette.
    */
   final void draw(Surface surface, int x, int y, int[] scrollOffset) {
      int fg, bg;

      boolean selected = isShown();
      if (selected && isEditable() && isNotReplacing()) {
         // highlighted
         fg = scrollOffset[selectEnd];
         bg = scrollOffset[selectStart];
      } else if (selected && deferred) {
         // placeholder, inverted color
         fg = scrollOffset[getIndex()] ^ 0x808080;
         bg = 0;
      } else {
         // standard
         fg = scrollOffset[selected && getIndex() != 0 ? getIndex() : getAlign()];
         bg = 0;
      }

      int tlines = draw(surface, x, y, scrollOffset, fg, bg, isWordWrap() || isAutoTrim(), false);

      // blinking text cursor
      if (selected && isEditable() && isSpellCheck() && !isNotReplacing()) {
         if (cursorVisible) {
            int i0 = y;
            int lineHeight0 = x;

               cursorPos = Math.min(cursorPos, getText().length());
               Font f = currentFont();
               Font bigFont = getResources().getFont(fontIndex);
               super.layoutText(bigFont, bigFont, surface.bufA, surface.bufB, surface.bufC, isWordWrap() || isAutoTrim(), false);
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
               int localLineHeight0 = f.lineSpacing;
               int w = Math.min(measureUpTo(f, getText().substring(i, i + surface.bufA.get(0)), cursorPos - i), (size >> 16) - 1);
            surface.blendVLine(w + this.x + lineHeight0, computeX(i0, tlines * localLineHeight0) + 3, localLineHeight0 - 6, -16777216);
         }
      }
   }

    final boolean handleCommand(byte commandStart, byte[] textRunes) {
      boolean _k;
      if (!(_k = super.handleCommand(commandStart, textRunes)) && isEditable()) {

         if (commandStart == '\r') {
            _k = deleteBackward();
         } else if (isSpellCheck()) {

            switch (commandStart) {
               case 8:
                  _k = moveCursorRight();
                  break;
               case 9:
                  _k = moveCursorLeft();
                  break;
               default:
                  _k = false;
                  break;
            }
         }
      }

      return _k;
   }

    /**
    * Shows this field's label on the linked label, or restores its previous text.
    *
    * @param flag Show / restore.
    */
   private void setSelectedFlag(boolean flag) {
      if (submitCode != 0) {
         Label linkedLabel = (Label) getRoot().findChild(style2);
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
   final void setStyle(int inputIndex) {
      if (isEditable()) {
         int val = cursorPos;
         cursorPos = Math.min(getText().length(), inputIndex);

         // if text needs to be adjusted horizontally as per cursors movement
         if (isAutoTrim()) {
            int current = measureUpTo(currentFont(), getText(), cursorPos);
            int bounds = (size >> 16) - 2;
            if (current >= bounds) {
               extraWidth -= current - bounds;
            } else if (current < 2) {
               extraWidth += 2 - current;
            }
         }

         if (isShown()) {
            if (val != cursorPos) {
               lastBlinkTime = getViewState().elapsedMillis();
               cursorVisible = true;
               invalidate();
            }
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

    final void setText2(String displayText) {
      setValue(displayText);
      refreshCursor();
   }

    private void clearField() {
      setText2("");
      setStyle(0);
   }

    private void refreshCursor() {
      setStyle(cursorPos);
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
      return lineHeight(f.measureText(s)) + f.measureText(s.substring(0, i));
   }

    /**
    * Provide a font for the current image ID.
    */
   private Font currentFont() {
      return getResources().getFont(getImageId());
   }

    /**
    * Search the key mappings of the view state for the selected key id.
    *
    * @param id Key id.
    *
    * @return Mapped key code, or 0 when not mapped.
    */
   private int lookupKeyCode(int id) {
      Integer _k;

      if ((_k = getViewState().config.get(id)) == null) {
         return 0;
      } else {
         return _k.intValue();
      }
   }

    private boolean deleteBackward() {
      boolean _k = false;
      if (isEditable() && cursorPos > 0) {
         if (!replaceNext && isSpellCheck()) {
            String text = (new StringBuffer()).append(text2.substring(0, cursorPos - 1)).append(text2.substring(cursorPos)).toString();
            setStyle(cursorPos - 1);
            setText2(text);
            invalidate();
         } else {
            clearField();
            replaceNext = false;
         }
         _k = true;
      }
      return _k;
   }

    private void updateMode(boolean state) {
      if (state) {
         // if no text has been put in and component is read-only then show
         // the placeholder text
         if (isDisplayOnly() && text2.equals("") && placeholder != null) {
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
         if (isDisplayOnly() && deferred) {
            setText("");
            deferred = false;
            return;
         }

         // clamp numeric values and fill in leading zeros
         String newText;
                 if (isEditable()) {
           newText = text2;
           if (isNumeric()) {
             int number;
             if ("".equals(newText)) {
               number = Integer.MIN_VALUE;
             } else {
               number = new BigInteger(newText).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
             }
              if (number < minValue) {
                      newText = String.valueOf(minValue);
                    } else if (number > maxValue) {
                      newText = String.valueOf(maxValue);
                    }
               setText2(newText);
           }
                 if ((flags2 & 128) == 128) {
           int i;
           if (newText.length() < maxLength) {
              char mv[] = new char[maxLength - newText.length()];
              for (i = 0; i < mv.length; i++) {
                mv[i] = '0';
              }
              newText = (new StringBuffer()).append(new String(mv)).append(newText).toString();
              setText2(newText);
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

   private boolean isNotReplacing() {
      if (isSpellCheck()) {
         return replaceNext;
      } else {
         return true;
      }
   }

    private boolean moveCursorLeft() {
               if (replaceNext) {
            replaceNext = false;
         setStyle(Math.max(text2.length() - 1, 0));
         return true;
            } else if (cursorPos > 0) {
         setStyle(cursorPos - 1);
         return true;
            } else {
         return false;
            }
   }

    private boolean moveCursorRight() {
            if (replaceNext) {

            replaceNext = false;
            setStyle(text2.length());
            return true;
      } else if (cursorPos < text2.length()) {
            setStyle(cursorPos + 1);
         return true;
      }

         return false;
   }

    private void selectAll() {
      replaceNext = true;
      setStyle(getText().length());
   }

    private void setValue(String s) {
      if (isCheckBox()) {
         text2 = checked ? "y" : "n";
         if (checked) {
            setText("\u2751");
         } else {
            setText("\u2752");
         }
      } else {
         text2 = s;
         if (s == null) {
            setText("");
         } else if (isPassword()) {
            // mask the value
            StringBuffer buffer = new StringBuffer(text2.length());
            for (int i = 0; i < text2.length(); i++) {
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
