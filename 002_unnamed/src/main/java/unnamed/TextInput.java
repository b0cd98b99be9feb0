/*
 * Handles keypad text entry on ScreenMath key state. updateKeys turns multi-tap letters into text,
 * up to maxLength; updatePinKeys appends digits to pinText, up to maxPinLength. Both blink a
 * cursor with a 500 period and pass up and down keys to subclass hooks. initKeyTables must run
 * before either update method. Each edit replaces the array rather than growing it, and subclasses
 * hear of changes through onTextChanged.
 */
package unnamed;

public abstract class TextInput extends ScreenMath {
  public int maxPinLength;
  public int maxLength;
  public char[][] multiTapKeys;
  public char[] digitChars;
  private int multiTapTimer;
  private boolean lowerCase;
  private int lastKey;
  private int lastKeyIndex;
  public char[] text;
  public char[] pinText;
  private boolean keyPending;
  private int blinkTimer;
  public boolean cursorVisible;
  public int[] keypadKeyMasks;
  public char[][] keyLabels;

  /**
   * The index in multiTapKeys equals the key code given to isJustPressed, so code 2 cycles a, b,
   * c, 2.
   */
  public final void initKeyTables() {
    digitChars = "0123456789".toCharArray();
    multiTapKeys = new char[][]{
      "0".toCharArray(),
      "1".toCharArray(),
      "abc2".toCharArray(),
      "def3".toCharArray(),
      "ghi4".toCharArray(),
      "jkl5".toCharArray(),
      "mno6".toCharArray(),
      "pqrs7".toCharArray(),
      "tuv8".toCharArray(),
      "wxyz9".toCharArray(),
      null,
      "_".toCharArray()
    };
    text = new char[0];
    pinText = new char[0];
    lastKey = -1;
    maxPinLength = 10;
    maxLength = 15;
    keypadKeyMasks = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 1, 2048};
    keyLabels = new char[][]{
      "1".toCharArray(),
      "abc2".toCharArray(),
      "def3".toCharArray(),
      "ghi4".toCharArray(),
      "jkl5".toCharArray(),
      "mno6".toCharArray(),
      "pqrs7".toCharArray(),
      "tuv8".toCharArray(),
      "wxyz9".toCharArray(),
      "0".toCharArray(),
      "_".toCharArray()
    };
  }

  /**
   * Blocked while a multi-tap character is pending, since the next press may replace it.
   */
  public final boolean canAppendText() {
    return !keyPending && (text.length) < maxLength;
  }

  public final boolean canAppendPinChar() {
    return pinText.length < maxPinLength;
  }

  /**
   * Also cancels any pending multi-tap, so the next key starts a new character.
   */
  public final boolean deleteLastChar() {
    boolean removed = false;
    if (text.length != 0) {
      char[] shorter = new char[text.length - 1];
      System.arraycopy(text, 0, shorter, 0, text.length - 1);
      text = shorter;
      onTextChanged();
      removed = true;
      lastKeyIndex = 0;
      lastKey = -1;
      keyPending = false;
    }
    return removed;
  }

  public final boolean deleteLastPinChar() {
    boolean removed = false;
    if (pinText.length != 0) {
      char[] shorter = new char[pinText.length - 1];
      System.arraycopy(pinText, 0, shorter, 0, pinText.length - 1);
      pinText = shorter;
      onTextChanged();
      removed = true;
    }
    return removed;
  }

  /**
   * The cursor blinks only while no multi-tap character is pending.
   */
  public final void updateKeys(int delta) {
    if (!keyPending && (blinkTimer -= delta) < 0) {
      blinkTimer = 500;
      cursorVisible = !cursorVisible;
      onTextChanged();
    }

    // Key 10 toggles case and rewrites the pending character, restarting multiTapTimer at 1000 so
    // it stays editable.
    if (this.isJustPressed(10)) {
      lowerCase = !lowerCase;
      if (keyPending) {
        replaceLastChar(multiTapKeys[lastKey][lastKeyIndex]);
      }
      multiTapTimer = 1000;
      return;
    }

    if (this.isJustPressed(15)) {
      onUpKey();
      return;
    }
    if (this.isJustPressed(16)) {
      onDownKey();
      return;
    }
    if (this.isJustPressed(17)) {
      deleteLastChar();
      return;
    }

    // A key counts when it was just pressed or its bit idx is set in pointerKeys. Pressing the
    // same letter key again cycles through its letters with wraparound: 7 three times gives p, q,
    // r, then s, then 7. A different key appends a new character if room remains. Single-character
    // keys set the timer to 1, so they commit on the next tick.
    for (int idx = 0; idx < multiTapKeys.length; idx++) {
      boolean pressed = (this.pointerKeys & 1 << 0 + idx) != 0L;
      if (this.isJustPressed(0 + idx) || pressed) {
        if (lastKey == idx && (multiTapKeys[idx].length > 1)) {
          lastKeyIndex = (lastKeyIndex + 1) % multiTapKeys[idx].length;
          replaceLastChar(multiTapKeys[idx][lastKeyIndex]);
        } else if ((text.length) < maxLength) {
          lastKey = idx;
          lastKeyIndex = 0;
          keyPending = true;
          appendChar(multiTapKeys[idx][0]);
          onTextChanged();
        }
        multiTapTimer = (multiTapKeys[idx].length > 1) ? 1000 : 1;
      }
    }

    // The timeout commits the pending character: it clears lastKey, so the same key starts afresh,
    // and shows the cursor.
    if (multiTapTimer > 0) {
      multiTapTimer -= delta;
      if (multiTapTimer <= 0) {
        multiTapTimer = 0;
        lastKey = -1;
        blinkTimer = 500;
        cursorVisible = true;
        lastKeyIndex = 0;
        keyPending = false;
        onTextChanged();
      }
    }
  }

  public final void updatePinKeys(int delta) {
    if (!keyPending && (blinkTimer -= delta) < 0) {
      blinkTimer = 500;
      cursorVisible = !cursorVisible;
      onTextChanged();
    }

    if (this.isJustPressed(15)) {
      onUpKey();
      return;
    }
    if (this.isJustPressed(16)) {
      onDownKey();
      return;
    }
    if (this.isJustPressed(17)) {
      deleteLastPinChar();
      return;
    }
    // Key code n appends digit n, with no multi-tap.
    if (pinText.length < maxPinLength) {
      for (int idx = 0; idx < digitChars.length; idx++) {
        if (this.isJustPressed(0 + idx)) {
          appendPinChar(digitChars[idx]);
          onTextChanged();
        }
      }
    }
  }

  /**
   * Case follows lowerCase at write time, and characters are upper case until key 10 toggles it.
   */
  private void replaceLastChar(char c) {
    text[text.length - 1] = lowerCase ? c : Character.toUpperCase(c);
    onTextChanged();
  }

  private void appendChar(char c) {
    char[] grown = new char[text.length + 1];
    System.arraycopy(text, 0, grown, 0, text.length);
    grown[text.length] = lowerCase ? c : Character.toUpperCase(c);
    text = grown;
  }

  private void appendPinChar(char c) {
    char[] grown = new char[pinText.length + 1];
    System.arraycopy(pinText, 0, grown, 0, pinText.length);
    grown[pinText.length] = c;
    pinText = grown;
  }

  public abstract void onTextChanged();

  public abstract void onUpKey();

  public abstract void onDownKey();
}
