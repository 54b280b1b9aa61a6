/*
 * Runs a full-screen falling-block puzzle game on its own thread, together with menus, options,
 * help, a best-score screen and splash and exit animations. runLoop polls the key bitmask that
 * keyPressed and keyReleased keep through handleKey, keeps only the newly pressed bits in keys,
 * and calls updateFrame, which dispatches on screenState to one update method per screen. setState
 * switches screens and raises firstFrame, so each update method does its setup once on the first
 * frame of its screen. Every screen draws into one shared off-screen image; present shows it
 * through paint, and throttleFrame paces the loop. Language, best score and the sound setting are
 * kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Game, menu and drawing state all live in fields, because every screen method reads and writes
 * them directly. The Runnable side is the game loop, and the CommandListener side turns command
 * events into soft key bits.
 */
final class PanicCanvas extends FullCanvas implements Runnable, CommandListener
{
  /**
   * Graphics of the shared off-screen image; every update method draws here, and present copies
   * the result to the display.
   */
  public Graphics buffer;
  private Image spriteImages[] = new Image[31];
  private static String scratchpadPrefix = "scratchpad:///0;pos=";
  private static String uidSuffix = "?uid=NULLGWDOCOMO&pid=039";
  /**
   * Key bitmask from the previous poll. Besides edge detection, several screens read it directly
   * for actions that repeat while a key is held, such as sideways moves and help scrolling.
   */
  private int prevKeys = 0;
  /**
   * Bits of the keys pressed since the previous poll only, so a press acts on one frame.
   */
  private int keys = 0;
  private static Font font;
  private int fontBase;
  /**
   * Top-left corner of the 120 by 120 pixel play area, which becomes the drawing offset during
   * play.
   */
  private int boardX;
  private int boardY;
  private HttpConnection connection = null;
  private Random random;
  /**
   * Game counters. score is shown multiplied by 100, bonusCount is the arm length of a cross blast
   * and starts at 1, dropCount counts cross blasts, and bonusMeter fills the bar that earns a big
   * bomb piece once it passes 90.
   */
  private int bonusCount, clearedBlocks, dropCount, bonusMeter, level, score, bestScore;
  /**
   * The falling 2 by 2 piece as colour codes 1 to 5, in the order top-left, top-right,
   * bottom-left, bottom-right; 0 is an empty quarter.
   */
  private int currentPiece[] = new int[4];
  /**
   * Preview piece in the same layout; updateSpeed generates it and spawnPiece copies it into
   * currentPiece.
   */
  private int nextPiece[] = new int[4];
  /**
   * For pieceType and nextType, 0 is a three-block 2 by 2 piece, 1 the big bomb that blasts an
   * area, 2 a single bomb block and 3 a single block that sets off a cross blast. phase drives
   * updatePlaying: 0 falling, 1 settling, 2 matching, 3 blast flash. pieceX and pieceY are the
   * board cell of the piece's top-left corner.
   */
  private int pieceCount, pieceType, nextType, phase, dropDelay, phaseTimer, messageTimer, screenState, pieceX, pieceY;
  /**
   * Selects the banner updatePlaying shows while messageTimer counts down: 1 to 3 pick gameTexts 1
   * to 3, 4 picks gameTexts 0, and 0 shows none. spawnPiece sets 3 on a level up, and blastCross
   * sets 4 when the blast reach grows.
   */
  private int messageKind = 0;
  /**
   * Number of match rounds in the current settle-and-match cascade. It scales the score and bonus
   * meter, and it is reset when a round clears nothing.
   */
  private int chainCount;
  // 10 x 12 cells: 255 is wall, 128 is a bomb block, 192 marks cells being blasted
  private int board[] = null;
  /**
   * Per-cell marks for one pass, with the same indexing as board. A 1 marks a cell in a run of
   * three or more, and a 32 marks a cell reached by a cross blast. A nonzero mark also stops
   * collectSameBlocks from collecting that cell again.
   */
  private int clearMask[] = null;
  /**
   * A value of 0 means sound plays, because playSE, playSound and stopSound act only when it is 0.
   * It also indexes optionTexts for the on-screen label.
   */
  public int soundOn = 0;
  public int startLevel = 1;
  final int bigGap = 4;
  final int smallGap = 1;
  final int mediumGap = 2;
  final int tinyGap = 2;
  public final int zeroGap = 0;
  public final int unitGap = 1;
  protected Command leftCommand;
  protected Command rightCommand;
  /**
   * Bits of the keys currently down, written on the event thread by handleKey and commandAction
   * and read by pollKeys. The bits are 0x10/0x2000 left, 0x40/0x4000 right, 0x100/0x8000 down,
   * 4/0x1000 up, 0x20/0x10000 select, and 0x20000 and 0x40000 for the left and right soft keys.
   */
  protected int keyMask;
  public boolean cheatUnlocked = false;
  /**
   * keyBufferPos counts how many keys of cheatCode have been entered in order. When all four
   * match, keyPressed raises the blast reach or the level.
   */
  int keyBuffer[] = new int[4];
  int keyBufferPos = 0;
  int cheatCode[] = { KEY_POUND, KEY_NUM5, KEY_NUM6, KEY_STAR };
  /**
   * Last key code seen by keyPressed, so pressing the same key again neither advances nor resets
   * the sequence.
   */
  int lastKey = 0;
  public static final int WHITE = rgb(255, 255, 255);
  public static final int BLACK = rgb(0, 0, 0);
  /**
   * Off-screen image shared by every screen; createBackBuffer creates it once and paint draws it.
   */
  protected static Image offscreen = null;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * Global drawing offset added by drawText, by drawImage with its flag set, by drawImageOffset
   * and by fillRectOffset. restoreOffset sets it to the board origin, and the menu screens set it
   * to 0,0.
   */
  public static int offsetX = 0;
  public static int offsetY = 0;
  private static main midlet;
  /**
   * True between frames, so paint copies the off-screen image only during present's own repaint
   * and ignores other repaints.
   */
  private boolean painting;
  /**
   * Timestamps kept by throttleFrame; now holds the time of the previous present.
   */
  private static long lastTime = 0, now = 0, elapsed = 0;
  /**
   * Minimum milliseconds per frame during play, set from the level by updateSpeed, from 200 down
   * to 90.
   */
  private static long frameDelay = 200;
  public static SoundPlayer sound = null;
  private static int spare = 0;
  private Image uiImages[];
  private Image tileImage;
  private static Image emptyImage = null;
  private static Image background = null;
  private static Image fontImages[] = null;
  public static int fontSet = 0;
  /**
   * Rows produced by parseFontMap: element 0 is the character, and the remaining elements are
   * zero-based glyph indices into the font strip.
   */
  private static int charMap[][] = null;
  /**
   * For each font set, the glyph widths and the x of each glyph in the strip image; each offset is
   * the sum of the widths before it.
   */
  private static int charWidths[][] = null;
  private static int charOffsets[][] = null;
  private static int fontHeights[] = new int[2];
  public static String languageKey = "language";
  public static boolean enabled = true;
  /**
   * One-based index into languageNames and languageCodes. A value of 0 means no language has been
   * chosen yet, which sends the splash to the language screen.
   */
  public static int languageIndex = 0;
  public static int languageCount;
  public static String languageCodes[] = null;
  public static String languageNames[] = null;
  /**
   * Set by hideNotify during play, so the next updatePlaying opens the pause menu. It also makes
   * throttleFrame use the 100 ms menu pace.
   */
  private static boolean pausing = false;
  public static String softkeyTexts[] = null;
  private static String menuTexts[] = null;
  private static String systemTexts[] = null;
  public static String gameTexts[] = null;
  private static String optionTexts[] = null;
  private static String unusedTexts[] = null;
  private static String helpTexts[] = null;
  private static String pauseTexts[] = null;
  public static String extraTexts[] = null;
  /**
   * Upper limit for drawFade's percent.
   */
  private final int maxBar = 100;
  public static Image paneImages[] = null;
  /**
   * gameImages 0 to 4 are the block colours, 6 the bomb, 7 the cross block, 8 the big bomb and 9 a
   * blasting cell; initGame loads them.
   */
  public static Image gameImages[] = null;
  private final int helpY = scale(80);
  private int splashStep = 0;
  Image splashLogo, splashLogo2;
  /**
   * Highlighted entry of whichever menu screen is active, and on the help screen the first visible
   * line. Each screen resets it in its first frame.
   */
  private static int selection2 = 0;
  private int pairBuffer[] = new int[2];
  /**
   * Raised by setState, so the next update call of the new screen runs its one-time setup.
   */
  private static boolean firstFrame = false;
  private int unusedInt = 0;
  Image exitImages[];
  /**
   * Splash counter in steps of 100, the exit animation frame, and on menu screens the last
   * horizontal move (-1, 0 or 1), which drawDialog uses to slide the arrows.
   */
  private int frameCounter = 0;
  /**
   * Palettes for drawBitmap, indexed by the byte stored in a bitmap cell; indices in the upper
   * half of a palette are the ones that can be consumed.
   */
  static int logoColors[] = {
      argb(0, 255, 255, 255), argb(0, 40, 40, 150), argb(0, 255, 153, 0),
      argb(0, 84, 84, 84), argb(0, 84, 84, 84), argb(0, 84, 84, 84) };
  static int borderColors[] = {
      argb(0, 255, 153, 0), argb(0, 255, 255, 255) };
  static int bgColors[] = {
      argb(0, 255, 255, 255), argb(0, 255, 153, 0),
      argb(0, 255, 255, 255), argb(0, 255, 255, 255) };
  static int logoCols;
  static int logoRows;
  static byte logoBits[][];
  /**
   * Column count of the border bitmap that loadBitmaps allocates, taken from getWidth when the
   * canvas is constructed.
   */
  final int borderWidth = getWidth() / 2;
  static byte borderBits[][];
  /**
   * URL
   */
  static int urlCols;
  static int urlRows;
  static byte urlBits[][];
  /**
   * drawLogoFade draws only while its step is below this value.
   */
  static int threshold = 100;
  static int logo2Cols;
  static int logo2Rows;
  static byte logo2Bits[][];
  int progress;
  /**
   * Side length and spacing in pixels of the loading-bar bricks; each brick column takes brickSize
   * + brickGap pixels.
   */
  int brickSize = 2;
  int brickGap = 2;
  int unusedE = 0;
  int history[] = new int[20];
  
  /**
   * Keeps the MIDlet so the version property can be read and the application can be ended.
   */
  public PanicCanvas(main midlet1)
  {
    midlet = midlet1;
  }

  
  /**
   * Thread entry point. Any exception that escapes runLoop, such as a failure while building the
   * back buffer, ends the application.
   */
  public void run()
  {
    try
    {
      runLoop();
    }
    catch(Exception _ex)
    {
      exitApp();
    }
  }//method
  
  public void runLoop()
  throws Exception
  {
    // The screen size is read here on the game thread, because the back buffer and all layout
    // below depend on it.
    screenWidth = getWidth();
    screenHeight = getHeight();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    buffer = createBackBuffer();
    buffer.setFont(font);
    fontBase = fontDescent(font);
    // Centres the 120 by 120 pixel play area; a 176 by 208 screen gives boardX 28 and boardY 44.
    // On screens shorter than 120 pixels the top is clamped to 0.
    boardX = (screenWidth - 120) / 2;
    boardY = (screenHeight - 120) / 2;
    if (boardY < 0)
      boardY = 0;
    this.random = new Random();
    // Starts at the splash screen, which loads resources over its first frames.
    setState(10);
    // The loop never returns; the application ends through exitApp.
    while(true)
    {
      // Worked example of the edge detection below: prevKeys 0x10 and allKeys 0x30 give keys 0x20,
      // so only the newly pressed key counts.
      int allKeys = pollKeys();
      // only keys that went down since the last frame
      keys = (prevKeys ^ 0x7fffffff) & allKeys;
      prevKeys = allKeys;
      // An exception from one frame is printed, and the loop carries on with the next frame.
      try
      {
        updateFrame();
        keys = 0;
      }
      catch(Exception e)
      {
        System.out.println("e " + e);
      }
    }
  }

  private int abs(int value)
  {
    if(value < 0)
      value = -value;
    return value;
  }//method

  /**
   * Loads the menu images, picks one of five background tiles at random and tiles it into a strip
   * as wide as the screen and three tiles high. The sound player is created only once, and a
   * failure while reading its configuration is ignored.
   */
  public void loadResources()
  {
    if(null == uiImages)
      uiImages = new Image[21];
    loadImages("/menu.bin", uiImages, 0, 21, 0);
    tileImage = loadImage("/tile.bin", abs(this.random.nextInt()) % 5);
    // drawPlayfield, drawFade and drawMenuBackground repeat this strip down the screen, so it only
    // needs to match the screen width.
    background = Image.createImage(screenWidth, tileImage.getHeight() * 3);
    Graphics graphics = background.getGraphics();
    int graphicsWidth = background.getWidth();
    int graphicsHeight = background.getHeight();
    for(int i = 0; i < graphicsWidth; i += tileImage.getWidth())
    {
      for(int j = 0; j < graphicsHeight; j += tileImage.getHeight())
      {
        drawImage(graphics, tileImage, i, j, Graphics.LEFT | Graphics.TOP, false);
      }//endfor
    }//endfor
    if(null == sound)
    {
      sound = new SoundPlayer();
      try
      {
        IniReader soundconfig = new IniReader("/sound.txt");
        sound.loadSources(soundconfig.getLines("files"));
        soundconfig.sections.clear();
        soundconfig = null;
        System.gc();
        System.out.println("created sound");
      }
      catch(Exception e)
      {
      }
    }//endif
  }//method
  
  /**
   * Height of the current bitmap font, taken from the strip image height in loadFonts.
   */
  public static int fontHeight()
  {
    return fontHeights[fontSet];
  }//method

  /**
   * Width of one character in the bitmap font, found by a linear search of charMap. A space or NUL
   * uses width entry 8, and an unmapped character gives 0.
   */
  private static final int charWidth(int character)
  {
    int i = 0;
    if(character == ' ' || character == 0)
      i = charWidths[fontSet][8];
    else {
      for(int j = 0; j < charMap.length; j++)
      {
        if(charMap[j][0] == character)
        {
          i = charWidths[fontSet][charMap[j][1]];
          break;
        }
      }//endfor
    }
    return i;
  }//method

  /**
   * Sums each character's width less one, matching the one-pixel overlap drawGlyphs uses when
   * advancing; "abc" with widths 5, 4 and 6 measures 12.
   */
  private static final int textWidth(String text)
  {
    int width = 0;
    for(int index = 0; index < text.length(); index++)
      width += charWidth(text.charAt(index)) - 1;
    return width;
  }//method

  /**
   * Draws bitmap text relative to the current drawing offset.
   */
  public static void drawText(Graphics graphics, String text, int x, int y, int mode)
  {
    drawTextScaled(graphics, text, x, y, mode, true);
  }
  
  /**
   * Draws an image and skips null. When b is true the position is taken relative to the drawing
   * offset; multiplying and dividing by 120 leaves it unchanged.
   */
  public static void drawImage(Graphics graphics, Image image, int x, int y, int mode, boolean b)
  {
    if(null == image)
      return;
    if(b)
    {
      x = x * 120 / 120 + offsetX;
      y = y * 120 / 120 + offsetY;
    }
    graphics.drawImage(image, x, y, mode);
  }
  /**
   * Parses a list in which every value is followed by a comma, so "5,4,6," gives {5,4,6}, up to
   * 256 values. A last value with no trailing comma makes indexOf return -1 and substring throw,
   * which loadFonts' handler absorbs. A value that is not a number returns null.
   */
  private final int[] parseIntList(String data)
  {
    int values[] = new int[256];
    int result[] = null;
    int ncomma = 0;
    int index = 0;
    try
    {
      for(int i = 0; i < values.length; i++)
      {
        int j = data.indexOf(',', index);
        values[i] = Integer.parseInt(data.substring(index, j), 10);
        index = j + 1;
        ncomma++;
        // Stops once the last comma ends the string.
        if(data.length() <= index)
          break;
      }//END FOR
      result = new int[ncomma];
      System.arraycopy(values, 0, result, 0, ncomma);
      return result;
    }
    catch(NumberFormatException numberformatexception)
    {
    }
    return result;
  }//method

  /**
   * Parses one space-separated map line. The first character of the first token is the mapped
   * character, and each further token is a one-based glyph number stored zero-based, so "a 2 7"
   * gives {'a', 1, 6}. A line holds at most 100 tokens, and a bad number prints a trace and
   * returns null.
   */
  public final int[] parseFontMap(String data)
  {
    int tmp[] = new int[100];
    int result[] = null;
    int comma = 0;
    int index = 0;
    try
    {
      for(int i1 = 0; i1 < tmp.length; i1++)
      {
        int j = data.indexOf(' ', index);
        if(-1 == j)
          j = data.length();
        if(0 == i1)
          tmp[i1] = data.substring(index, j).charAt(0);
        else
          tmp[i1] = Integer.parseInt(data.substring(index, j), 10) - 1;
        index = j + 1;
        comma++;
        if(data.length() <= index)
          break;
      }//endfor
      result = new int[comma];
      System.arraycopy(tmp, 0, result, 0, comma);
      return result;
    }
    catch(NumberFormatException numberformatexception)
    {
      numberformatexception.printStackTrace();
    }
    return result;
  }

  /**
   * Loads the single bitmap font from the glyph strip image, the widths list and the character map
   * lines. Offsets are running sums, so widths {5,4,6} give offsets {0,5,9}, the x of each glyph
   * in the strip. Any failure is swallowed and leaves the font tables partly set.
   */
  public final void loadFonts()
  {
    try
    {
      fontImages = new Image[1];
      charWidths = new int[1][];
      charOffsets = new int[1][];
      fontImages[0] = Image.createImage("/xfont1.png");
      IniReader fontconfig = new IniReader("/xfont.txt");
      String special_font[] = fontconfig.getLines("special_font");
      charWidths[0] = parseIntList(fontconfig.getValue("width1"));
      charOffsets[0] = new int[charWidths[0].length];
      int offset = 0;
      for(int index = 0; index < charOffsets[0].length; index++)
      {
        charOffsets[0][index] = offset;
        offset += charWidths[0][index];
      }//endfor
      fontconfig.sections.clear();
      fontconfig = null;
      System.gc();
      charMap = new int[special_font.length][];
      for(int index = 0; index < special_font.length; index++)
        charMap[index] = parseFontMap(special_font[index]);
      fontHeights[0] = fontImages[0].getHeight();
    }
    catch(Exception exception)
    {
    }
  }//method

  /**
   * Draws text from the font strip: for each glyph it clips to the glyph's slice and draws the
   * whole strip shifted left by that glyph's offset. Vertical anchors are measured from y minus
   * the font height. With TOP the text starts at y, with BASELINE, BOTTOM or no vertical flag it
   * ends at y, and with VCENTER it is centred on y.
   */
  public static void drawGlyphs(Graphics graphics, String text, int x, int y, int flags)
  {
    int height = fontHeight();
    int actualX = x;
    int actualY = y - height;
    if((flags & Graphics.LEFT) == 0)
      if((flags & Graphics.HCENTER) != 0)
        actualX -= textWidth(text) / 2;
      else if((flags & Graphics.RIGHT) != 0)
        actualX -= textWidth(text);
    if((flags & Graphics.BASELINE) == 0)
      if((flags & Graphics.TOP) != 0)
        actualY += height;
      else if((flags & Graphics.BOTTOM) != 0)
        actualY -= fontHeight() - height;
      else if((flags & Graphics.VCENTER) != 0)
        actualY += fontHeight() / 2;
    try
    {
      for(int i = 0; i < text.length(); i++)
      {
        char ch = text.charAt(i);
        // Space and NUL advance by width entry 8 without drawing anything.
        if(ch == ' ' || ch == 0)
          actualX += charWidths[fontSet][8];
        else {
          // A character missing from charMap draws nothing and does not advance x.
          for(int entry = 0; entry < charMap.length; entry++)
          {
            if(charMap[entry][0] == ch)
            {
              // Every glyph listed for the character is drawn at the same x, so several glyphs
              // stack into one character; the advance uses the first glyph's width minus one.
              for(int glyph = 1; glyph < charMap[entry].length; glyph++)
              {
                int glyphOffset = charOffsets[fontSet][charMap[entry][glyph]];
                int glyphWidth = charWidths[fontSet][charMap[entry][glyph]];
                graphics.setClip(actualX, actualY, glyphWidth, fontHeight());
                drawImage(graphics, fontImages[fontSet], actualX - glyphOffset, actualY, Graphics.TOP | Graphics.LEFT, false);
              }//endfor
              actualX += charWidths[fontSet][charMap[entry][1]] - 1;
              break;
            }//endif
          }//endfor
        }//endif
      }//end for
      // Resets the clip to the full screen for later drawing. A runtime failure partway through
      // the string skips this step and leaves the last glyph's clip in place.
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    catch(RuntimeException _ex)
    {
    }
  }

  /**
   * When scale is true the position is taken relative to the drawing offset; screens that place
   * text in absolute screen pixels pass false.
   */
  public static void drawTextScaled(Graphics graphics, String text, int x, int y, int flags, boolean scale)
  {
    if(scale)
    {
      x = x * 120 / 120 + offsetX;
      y = y * 120 / 120 + offsetY;
    }
    drawGlyphs(graphics, text, x, y, flags);
  }//END METHOD

  /**
   * Copies the off-screen image only while painting is false, which present arranges around its
   * repaint.
   */
  public void paint(Graphics graphics)
  {
    if(offscreen != null && !painting)
      graphics.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    else
      return;
  }

  public void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }
  
  /**
   * State 1. On its first frame it starts a new game and moves the drawing offset to the board. It
   * then shows the start banner drifting up for the five frames of messageTimer set by
   * setState(1), and switches to play.
   */
  public void updateMessage()
  {
    if(firstFrame)
    {
      initGame();
      firstFrame = false;
      setOffset(boardX, boardY);
    }
    drawPlayfield(buffer);
    // As messageTimer counts down from 5 to 1, y goes from 47 to 45.
    drawText(buffer, gameTexts[1], 35, 45 + messageTimer / 2, Graphics.HCENTER | Graphics.TOP);
    messageTimer--;
    if(messageTimer == 0)
      setState(2);
  }

  /**
   * States 3 and 5. Draws the last board with the game-over text bobbing over a 16-frame cycle.
   * The 5 key, fire or the right soft key stores a higher score as best, saves settings and
   * returns to the menu.
   */
  public void updateGameOver()
  {
    if(firstFrame)
      firstFrame = false;
    // Vertical bob in pixels, indexed by messageTimer & 0xf; here messageTimer only grows,
    // starting from 0.
    int offsets[] = {
        0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 
        2, 3, 4, 3, 2, 1 };
    drawHud();
    drawText(buffer, gameTexts[2], 35, 45 + offsets[messageTimer & 0xf], Graphics.HCENTER | Graphics.TOP);
    if((keys & 0x20) != 0 || (keys & 0x10000) != 0 || (keys & 0x40000) != 0)
    {
      if(score > bestScore)
        bestScore = score;
      saveSettings();
      stopSound();
      setState(0);
    }
    messageTimer++;
  }//method

  /**
   * Draws the tiled background, the screen border, dark panels and the frame images around the
   * board. Panel and pane coordinates are relative to the drawing offset, so the caller must
   * already have set it to the board origin.
   */
  public void drawPlayfield(Graphics graphics)
  {
    int y = background.getHeight();
    for(int i1 = 0; i1 < screenHeight; i1 += y)
      drawImage(graphics, background, 0, i1, Graphics.LEFT | Graphics.TOP, false);
    
    drawBorder(graphics);
    // Pairs of x and y for paneImages 0 to 6.
    int panes[] = {
        0, 0, 95, 0, 76, 26, 76, 40, 76, 53, 
        76, 66, 76, 79 };
    // Groups of five values (x, y, width, height, colour) for four panels: under the spawn cells,
    // under the board, under the score line and under the next-piece preview.
    // Graphics.setColor(int) ignores the top byte, so 0xd0800000 fills with 0x800000.
    int info[] = {
        panes[0] + 27, panes[0 + 1] + 3, 18, 17, 0xd0800000, panes[0] + 3, panes[0 + 1] + 20, 67, 73,
        0xd0800000, panes[0] + 3, panes[0 + 1] + 94, 112, 13, 0xd0000000, panes[2] + 3, panes[2 + 1] + 3, 18, 18,
        0xd0000000 };
    // The extra header image is drawn only when at least 24 pixels remain above the board.
    if(24 <= boardY)
      drawImage(graphics, paneImages[7], screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER, false);
    int count = info.length / 5;
    for(int index = 0; index < count; index++)
      fillRectColor(graphics, info[index * 5] + offsetX, info[index * 5 + 1] + offsetY, info[index * 5 + 2], info[index * 5 + 3], info[index * 5 + 4]);

    int nPanes = panes.length / 2;
    for(int index = 0; index < nPanes; index++)
      drawImageOffset(graphics, paneImages[index], panes[index * 2], panes[index * 2 + 1]);
  }

  /**
   * Fills a rectangle relative to the drawing offset; the caller sets the colour first.
   */
  public static void fillRectOffset(Graphics g, int x, int y, int w, int h)
  {
    int x2 = x * 120 / 120;
    int y2 = y * 120 / 120;
    int w2 = w * 120 / 120;
    int h2 = h * 120 / 120;
    g.fillRect(offsetX + x2, offsetY + y2, w2, h2);
  }


  /**
   * State 2, one frame of play. It handles pause, draws the board, advances the phase machine, and
   * then draws the counters, preview, bonus bar and any banner. Phase 0 moves and drops the piece,
   * 1 lets loose cells fall one row per frame until nothing moves, 2 clears runs and then settles
   * again or spawns the next piece, and 3 holds a blast for five frames. Any exception ends the
   * game in state 5.
   */
  public void updatePlaying()
  throws Exception
  {
    try
    {
      int x1 = 0;
      int y1 = 0;
      // Called on every frame; playSound starts the looping track only when the player is not
      // already reporting state 2.
      playSound(2);
      // The left soft key, or a pause raised by hideNotify, enters the pause menu. The pause menu
      // blocks this thread until the player leaves it, and nothing else happens this frame.
      if((keys & 0x20000) != 0 || pausing)
      {
        pausing = true;
        runPauseMenu();
        pausing = false;
      }
      else
      {
        drawPlayfield(buffer);
        // Cells are 8 pixels. Column c and row r are drawn at (c*8-4, r*8+4) from the board
        // origin, so column 1 starts 4 pixels in. Columns 0 and 9 and row 11 are walls and are not
        // drawn.
        for(int row = 0; row < 11; row++)
        {
          for(int col = 1; col < 9; col++)
          {
            int cell = board[row * 10 + col];
            if(cell != 0 || row <= 1)
            {
              // Values 1 to 5 are colours, and 64 and 128 have their own images. Any other value
              // with bit 6 or 7 set, such as 192 to 197 during a blast, shows the blast image.
              if(cell >= 1 && cell <= 5)
                drawImageOffset(buffer, gameImages[cell - 1], -4 + col * 8, 4 + row * 8);
              else if(cell == 64)
                drawImageOffset(buffer, gameImages[5], -4 + col * 8, 4 + row * 8);
              else if(cell == 128)
                drawImageOffset(buffer, gameImages[6], -4 + col * 8, 4 + row * 8);
              else if((cell & 0xc0) != 0)
                drawImageOffset(buffer, gameImages[9], -4 + col * 8, 4 + row * 8);
            }//endif
          }//endfor
        }//endfor

        if(phase == 0)
        {
          int row;
          int col;
          if(messageTimer >= 0)
          {
            for(row = 4; row < 8; row++)
            {
              for(col = 1; col < 8 + 1; col++)
              {
                int cell = board[row * 10 + col];
                if(cell != 0 || row <= 1)
                {
                  if(cell >= 1 && cell <= 5)
                    drawImageOffset(buffer, gameImages[cell - 1], -4 + col * 8, 4 + row * 8);
                  else if(cell == 128)
                    drawImageOffset(buffer, gameImages[6], -4 + col * 8, 4 + row * 8);
                }//endif
              }//endfor
            }//endfor
          }//endif

          // sideways moves repeat while the key is held
          if(2 <= pieceY && ((prevKeys & 0x10) != 0 || (prevKeys & 0x2000) != 0))
          {
            // A two-wide piece (types 0 and 1) needs the cells beside both of its rows free, while
            // a single block checks only its own row. Moves are allowed only from row 2 on, after
            // the piece has left the spawn rows.
            if(pieceType < 2)
            {
              if(board[pieceY * 10 + pieceX - 1] == 0 && board[pieceY * 10 + pieceX + 10 - 1] == 0)
                pieceX--;
            }
            else if(board[pieceY * 10 + pieceX - 1] == 0)
              pieceX--;
          }
          else if(2 <= pieceY && ((prevKeys & 0x40) != 0 || (prevKeys & 0x4000) != 0))
          {
            if(pieceType < 2)
            {
              if(board[pieceY * 10 + pieceX + 2] == 0 && board[pieceY * 10 + pieceX + 10 + 2] == 0)
                pieceX++;
            }
            else if(board[pieceY * 10 + pieceX + 1] == 0)
              pieceX++;
          }
          // Holding down zeroes the drop delay, so the piece falls one row every frame.
          if((prevKeys & 0x100) != 0 || (prevKeys & 0x8000) != 0)
            dropDelay = 0;
          // Only the 2 by 2 piece rotates. Up turns it counter-clockwise, moving top-right to
          // top-left, and the 5 key or fire turns it clockwise. The turn is kept only when each
          // new bottom-row block would sit on a free board cell.
          if(pieceType == 0)
            if((keys & 0x1000) != 0)
            {
              int tmp[] = new int[4];
              tmp[0] = currentPiece[1];
              tmp[1] = currentPiece[3];
              tmp[3] = currentPiece[2];
              tmp[2] = currentPiece[0];
              // Worked example: {1,2,0,3} (top row 1 2, bottom row 0 3) turned counter-clockwise
              // becomes {2,3,1,0}. The new bottom-left 1 needs the board cell at the piece's
              // bottom-left free, and the empty bottom-right needs nothing.
              if((tmp[2] == 0 || board[pieceY * 10 + pieceX + 10] == 0)
                  && (tmp[3] == 0 || board[pieceY * 10 + pieceX + 10 + 1] == 0))
              {
                currentPiece[0] = tmp[0];
                currentPiece[1] = tmp[1];
                currentPiece[2] = tmp[2];
                currentPiece[3] = tmp[3];
              }
            }
            else if((keys & 0x20) != 0 || (keys & 0x10000) != 0)
            {
              int tmp[] = new int[4];
              tmp[0] = currentPiece[2];
              tmp[2] = currentPiece[3];
              tmp[3] = currentPiece[1];
              tmp[1] = currentPiece[0];
              if((tmp[2] == 0 || board[pieceY * 10 + pieceX + 10] == 0)
                  && (tmp[3] == 0 || board[pieceY * 10 + pieceX + 10 + 1] == 0))
              {
                currentPiece[0] = tmp[0];
                currentPiece[1] = tmp[1];
                currentPiece[2] = tmp[2];
                currentPiece[3] = tmp[3];
              }
            }
          // When the delay runs out, a two-wide piece falls if both cells under its bottom row are
          // free, and the delay resets to 10; otherwise the piece lands.
          if(dropDelay > 0)
            dropDelay--;
          else if(pieceType < 2)
          {
            if(board[pieceY * 10 + pieceX + 10 * 2] == 0 && board[pieceY * 10 + pieceX + 10 * 2 + 1] == 0)
            {
              pieceY++;
              dropDelay = 10;
            }
            else if(pieceType == 1)
            {
              // blast an 8 x 6 area around the landing spot
              for(int dy = 0; dy < 6; dy++)
              {
                for(int dx = 0; dx < 8; dx++)
                {
                  // Worked example: landing at pieceX 4 and pieceY 9 covers columns 1 to 8 and
                  // rows 8 to 13, clipped to rows 8 to 10. Every covered cell, blocks included,
                  // becomes 192 and is therefore emptied when phase 3 ends.
                  if(pieceX - 3 + dx > 0 && pieceX - 3 + dx < 9 && pieceY - 1 + dy >= 0 && pieceY - 1 + dy < 11)
                  {
                    board[(pieceY + dy - 1) * 10 + pieceX + dx - 3] = 192;
                  }
                }
              }
              phase = 3;
              phaseTimer = 5;
              // The on-screen score is multiplied by 100, so this shows as 10000.
              score += 100;
            }
            else
            {
              // The 2 by 2 piece writes only its non-empty quarters, and phase 1 then lets any
              // block above an empty quarter fall.
              phase = 1;
              if(currentPiece[0] > 0)
                board[pieceY * 10 + pieceX] = currentPiece[0];
              if(currentPiece[1] > 0)
                board[pieceY * 10 + pieceX + 1] = currentPiece[1];
              if(currentPiece[2] > 0)
                board[pieceY * 10 + pieceX + 10] = currentPiece[2];
              if(currentPiece[3] > 0)
                board[pieceY * 10 + pieceX + 10 + 1] = currentPiece[3];
            }
          }
          else if(board[pieceY * 10 + pieceX + 10] == 0)
          {
            // Single-cell pieces (types 2 and 3) fall while the cell below them is free.
            pieceY++;
            dropDelay = 10;
          }
          else if(pieceType == 2)
          {
            // The bomb block stays on the board as 128 until a cross blast reaches it.
            phase = 1;
            board[pieceY * 10 + pieceX] = 128;
          }
          else
          {
            // A type 3 block marks a cross whose arm length is bonusCount. messageKind 4 here
            // means blastCross has just earned another bonus step.
            clearMask = new int[120];
            // blastCross marks the cells it reaches with 32 in clearMask and sets off any bomb it
            // meets.
            blastCross(pieceX, pieceY);
            if(messageKind == 4)
              bonusCount++;
            // Marked cells get bits 6 and 7 set, so an empty cell becomes 192 and a colour 3
            // becomes 195. The blast image shows for each of them until phase 3 ends.
            for(int index = 0; index < 120; index++)
            {
              if(clearMask[index] == 32)
                board[index] |= 0xc0;
            }
            // The landing cell itself becomes 192.
            board[pieceY * 10 + pieceX] = 192;
            phase = 3;
            phaseTimer = 5;
          }
          // The falling piece is drawn after the board so it appears on top; types 2 and 3 use
          // gameImages 6 and 7.
          switch(pieceType)
          {
            default:
              break;
            case 0: // '\0'
            for(int a = 0; a < 2; a++)
            {
              for(int b = 0; b < 2; b++)
              {
                if(currentPiece[a * 2 + b] != 0)
                  drawImageOffset(buffer, gameImages[currentPiece[a * 2 + b] - 1], -4 + (pieceX + b) * 8, 4 + (pieceY + a) * 8);
              }//endfor
            }//endfor
            break;

            case 1: // '\001'
            drawImageOffset(buffer, gameImages[8], -4 + pieceX * 8, 4 + pieceY * 8);
            break;

            case 2: // '\002'
            case 3: // '\003'
            drawImageOffset(buffer, gameImages[6 + (pieceType - 2)], -4 + pieceX * 8, 4 + pieceY * 8);
            break;
          }
        }
        else if(phase == 1)
        {
          // let loose blocks fall one row
          x1 = 0;
          // Scans each column from row 9 upwards and moves a cell into an empty cell below it.
          // Because the scan runs bottom-up, a cell that just moved leaves a gap the cell above
          // fills in the same pass. A whole stack therefore drops one row per frame.
          for(int col = 1; col < 8 + 1; col++)
          {
            for(int row = 9; row >= 0; row--)
            {
              if(board[row * 10 + col] != 0 && board[row * 10 + col + 10] == 0)
              {
                board[row * 10 + col + 10] = board[row * 10 + col];
                board[row * 10 + col] = 0;
                x1 = 1;
              }
            }//endfor
          }//endfor
          // Matching starts only when a pass moves nothing.
          if(x1 == 0)
            phase = 2;
        }
        else if(phase == 2)
        {
          // mark runs of three or more in all four directions
          Vector linkage = new Vector();
          // clearMask is fresh for each round. A cell already marked by an earlier run in this
          // scan is not collected again.
          clearMask = new int[120];
          // For each colour cell, the run through it is gathered along four lines, the cell itself
          // plus both directions of each line. A run of three or more marks every cell in it with
          // 1, and bombs (128) never start a run.
          for(y1 = 0; y1 < 11; y1++)
          {
            for(x1 = 1; x1 < 9; x1++)
            {
              int pixel = board[y1 * 10 + x1];
              if(pixel != 0 && pixel != 128)
              {
                linkage.addElement(new IntPair(x1, y1));
                collectSameBlocks(x1, y1, 0, -1, pixel, linkage);
                collectSameBlocks(x1, y1, 0, 1, pixel, linkage);
                if(linkage.size() >= 3)
                  for(int index = 0; index < linkage.size(); index++)
                  {
                    IntPair pair = (IntPair)linkage.elementAt(index);
                    clearMask[pair.second * 10 + pair.first] = 1;
                  }
                linkage.removeAllElements();
                linkage.addElement(new IntPair(x1, y1));
                collectSameBlocks(x1, y1, -1, 0, pixel, linkage);
                collectSameBlocks(x1, y1, 1, 0, pixel, linkage);
                if(linkage.size() >= 3)
                {
                  for(int index = 0; index < linkage.size(); index++)
                  {
                    IntPair pair = (IntPair)linkage.elementAt(index);
                    clearMask[pair.second * 10 + pair.first] = 1;
                  }
                }
                linkage.removeAllElements();
                linkage.addElement(new IntPair(x1, y1));
                collectSameBlocks(x1, y1, -1, -1, pixel, linkage);
                collectSameBlocks(x1, y1, 1, 1, pixel, linkage);
                if(linkage.size() >= 3)
                {
                  for(int index = 0; index < linkage.size(); index++)
                  {
                    IntPair pair = (IntPair)linkage.elementAt(index);
                    clearMask[pair.second * 10 + pair.first] = 1;
                  }
                }
                linkage.removeAllElements();
                linkage.addElement(new IntPair(x1, y1));
                collectSameBlocks(x1, y1, 1, -1, pixel, linkage);
                collectSameBlocks(x1, y1, -1, 1, pixel, linkage);
                if(linkage.size() >= 3)
                {
                  for(int index = 0; index < linkage.size(); index++)
                  {
                    IntPair pair = (IntPair)linkage.elementAt(index);
                    clearMask[pair.second * 10 + pair.first] = 1;
                  }
                }
                linkage.removeAllElements();
              }
            }//endfor
          }//endfor
          
          // Each cleared cell adds to clearedBlocks and to the bonus meter.
          int cleared = 0;
          for(int index = 0; index < 120; index++)
            if(clearMask[index] == 1)
            {
              board[index] = 0;
              clearedBlocks++;
              bonusMeter++;
              cleared++;
            }//endif
          // chainCount is incremented before the check below and reset to 0 when nothing was
          // cleared, so it counts the clearing rounds of this cascade.
          chainCount++;
          if(cleared == 0)
          {
            // When there are no more matches, the game ends if any block rests in row 1; otherwise
            // the next piece spawns.
            chainCount = 0;
            for(x1 = 1; x1 < 8 + 1; x1++)
            {
              if(board[10 + x1] != 0)
              {
                setState(5);
                break;
              }
            }//endfor
            if(screenState != 5)
            {
              int oldLevel = level;
              // spawnPiece raises the level on every tenth piece, which shows here as a change
              // between the level before and after the call.
              spawnPiece();
              if(level != oldLevel)
              {
                // level up: push bombs up from the bottom in random columns
                Vector tray = new Vector();
                // Candidate columns are those whose row 2 is empty, stored in the vector as
                // strings.
                for(x1 = 1; x1 < 8 + 1; x1++)
                {
                  if(board[20 + x1] == 0)
                  {
                    tray.addElement(Integer.toString(x1));
                  }
                }//endfor
                // The bomb count grows by one every five levels and is capped at 5 and at the
                // number of free columns; level 12 gives 12 / 5 + 1 = 3.
                int count = level / 5 + 1;
                if(count > 5)
                  count = 5;
                if(count > tray.size())
                  count = tray.size();
                int select[] = new int[count];
                // Columns are picked at random without repeats, because each choice is removed
                // from the tray.
                for(int index = 0; index < count; index++)
                {
                  int choice = randomInt(tray.size());
                  select[index] = Integer.parseInt((String)tray.elementAt(choice));
                  tray.removeElementAt(choice);
                }//endfor
                for(int index = 0; index < select.length; index++)
                {
                  // Rows 3 to 10 of the chosen column move up one row, and row 10 gets a bomb. The
                  // column's row 2 was empty, so nothing is pushed out.
                  for(y1 = 2; y1 < 10; y1++)
                    board[10 * y1 + select[index]] = board[10 * (y1 + 1) + select[index]];
                  board[100 + select[index]] = 128;
                }
                // Phase 1 lets the shifted board settle before the next match check.
                phase = 1;
              } else
              {
                phase = 0;
              }
            }//endif
          } else
          {
            // Cascade rewards, on top of the one meter point per cleared cell. With chainCount 1,
            // a three-cell clear scores (3 - 2) * 5 = 5 and adds nothing more to the meter. A
            // second round clearing 4 cells scores 2 * 10 = 20 and adds 2.
            bonusMeter += (chainCount - 1) * 2;
            score += (cleared - 2) * (chainCount * 5);
            // Settles again so the cleared gaps fill before the next match round.
            phase = 1;
          }
        }
        else if(phase == 3)
        {
          // After five frames the blast ends. Values 192 to 198 keep only their low three bits, so
          // 192 becomes empty, and the board then settles.
          phaseTimer--;
          if(phaseTimer == 0)
          {
            for(int index = 0; index < 120; index++)
            {
              if(board[index] >= 192 && board[index] < 199)
                board[index] &= 7;
            }
            phase = 1;
          }//endIf
        }//endElseIf
        // Counters are drawn relative to the board origin, with the score multiplied by 100.
        drawText(buffer, String.valueOf(score * 100), 111, 94, Graphics.TOP | Graphics.RIGHT);
        drawText(buffer, String.valueOf(level), 116, 40, Graphics.TOP | Graphics.RIGHT);
        drawText(buffer, String.valueOf(clearedBlocks), 116, 53, Graphics.TOP | Graphics.RIGHT);
        drawText(buffer, String.valueOf(dropCount), 116, 66, Graphics.TOP | Graphics.RIGHT);
        drawText(buffer, String.valueOf(bonusCount), 116, 79, Graphics.TOP | Graphics.RIGHT);
        // Draws the next-piece preview: the 2 by 2 piece and the big bomb at x 99, and single
        // blocks at x 104.
        switch(nextType)
        {
          default:
          break;

          case 0: // '\0'
          for(int a1 = 0; a1 < 2; a1++)
          {
            for(int b1 = 0; b1 < 2; b1++)
              if(nextPiece[a1 * 2 + b1] != 0)
                drawImageOffset(buffer, gameImages[nextPiece[a1 * 2 + b1] - 1], 86 + 8 * b1 + 13, 4 + a1 * 8);
          }
          break;

          case 1: // '\001'
          drawImageOffset(buffer, gameImages[8], 99, 4);
          break;

          case 2: // '\002'
          case 3: // '\003'
          drawImageOffset(buffer, gameImages[6 + (nextType - 2)], 104, 9);
          break;
        }
        // The bar width is bonusMeter / 3 capped at 30, plus a sixth of that, so a full bar is 35
        // pixels; bonusMeter 45 draws 15 + 2 = 17.
        int barDelta = bonusMeter / 3;
        if(barDelta > 30)
          barDelta = 30;
        buffer.setColor(rgb(255, 0, 0));
        fillRectOffset(buffer, 80, 30, barDelta + barDelta / 6, 3);
        buffer.setColor(BLACK);
        // A banner drifts up over its five frames and is cleared when the timer reaches 0.
        if(messageKind > 0)
        {
          switch(messageKind)
          {
            case 1: // '\001'
            {
              drawText(buffer, gameTexts[1], 35, 45 + messageTimer / 2, Graphics.HCENTER | Graphics.TOP);
            }
            break;

            case 2: // '\002'
            {
              drawText(buffer, gameTexts[2], 35, 45 + messageTimer / 2, Graphics.HCENTER | Graphics.TOP);
            }
            break;

            case 3: // '\003'
            {
              drawText(buffer, gameTexts[3], 35, 45 + messageTimer / 2, Graphics.HCENTER | Graphics.TOP);
            }
            break;

            case 4: // '\004'
            {
              drawText(buffer, gameTexts[0], 35, 45 + messageTimer / 2, Graphics.HCENTER | Graphics.TOP);
            }
            break;
          }
          messageTimer--;
          if(messageTimer == 0)
            messageKind = 0;
        }
        else if(messageTimer == 0)
          messageTimer = -1;
      }
    }
    catch(Exception exception)
    {
      // Any failure during a frame ends the game.
      setState(5);
    }
  }//method
  
  /**
   * State 4 only redirects to the menu.
   */
  public void showMain()
  {
    setState(0);
  }

  /**
   * Loads every UI text for the language at zero-based index lang from its text file. It then
   * wraps each help paragraph to 100 pixels and flattens the lines into one array for updateHelp.
   * Failures are swallowed, and texts read before a failure stay assigned.
   */
  void loadTextSet(int lang)
  {
    try
    {
      String textGroup = languageCodes[lang];
      IniReader conf = new IniReader("/text__" + textGroup + ".txt");
      softkeyTexts = conf.getLines("softkey");
      menuTexts = conf.getLines("menu");
      systemTexts = conf.getLines("system");
      gameTexts = conf.getLines("game");
      optionTexts = conf.getLines("option");
      helpTexts = conf.getLines("help");
      pauseTexts = conf.getLines("pause");
      conf.sections.clear();
      conf = null;
      System.gc();
      // The first pass wraps each paragraph and counts its lines, so the flat array can be sized
      // exactly.
      String result[][] = new String[helpTexts.length][];
      int resultCount = 0;
      for(int index = 0; index < helpTexts.length; index++)
      {
        // the last help line gets the application version appended
        if(helpTexts.length - 1 == index)
          result[index] = wrapText(helpTexts[index] + " " + midlet.getAppProperty("MIDlet-Version"), 100, null);
        else
          result[index] = wrapText(helpTexts[index], 100, null);
        resultCount += result[index].length;
      }//endfor
      helpTexts = new String[resultCount];
      int i6 = 0;
      for(int index = 0; index < result.length; index++)
      {
        for(int index2 = 0; index2 < result[index].length; index2++)
        {
          helpTexts[i6] = result[index][index2];
          i6++;
        }
      }
    }
    catch(Exception _ex)
    {
    }
  }//method

  
  /**
   * Breaks text into lines no wider than width pixels, measuring with the bitmap font when font is
   * null. A literal backslash followed by n forces a break. When the limit is hit inside a word
   * after a space, the line is cut after the last space and index moves back to the start of the
   * word. For "hello world" with the limit reached at the l of world, the line is "hello " and the
   * next line starts at w. A leading space on a line is dropped.
   */
  public final String[] wrapText(String text, int width, Font font)
  {
    int index = 0;
    int textlen = text.length() - 1;
    Vector splitted = new Vector(10);
    try
    {
      // Short texts are returned whole without measuring; with width 100, that is anything under 6
      // characters.
      if(text.length() < width / 20 + 1)
        return (new String[] {text});
      while(index <= textlen)
      {
        StringBuffer buffer = new StringBuffer();
        int len = 0;
        int lastind = 0;
        char c;
        do
        {
          c = text.charAt(index);
          if(null == font)
            len += charWidth(c);
          else
            len += font.stringWidth(String.valueOf(c));
          // a literal "\n" in the text forces a line break
          if(c == '\\' && text.charAt(index + 1) == 'n')
          {
            // The two characters are consumed, and the line ends here without adding either of
            // them.
            c = ' ';
            index += 2;
            break;
          }
          if(len >= width)
            break;
          if(c == ' ')
            lastind = buffer.length();
          buffer.append(c);
        } while(++index <= textlen);
        String strbuf = buffer.toString();
        if(index <= textlen && c != ' ' && text.charAt(index - 1) != ' ' && lastind > 0)
        {
          strbuf = strbuf.substring(0, lastind + 1);
          // Rewinds by the characters after the last space; a buffer of length 9 with lastind 5
          // moves index back by 3.
          index -= buffer.length() - lastind - 1;
        }
        if(strbuf.length() > 0 && strbuf.charAt(0) == ' ')
          splitted.addElement(strbuf.substring(1, strbuf.length()));
        else
          splitted.addElement(strbuf);
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    String result[] = new String[splitted.size()];
    splitted.copyInto(result);
    return result;
  }
  
  /**
   * State 0. Left and right cycle through menuTexts with wrap-around. The 5 key, fire or the left
   * soft key opens the chosen entry: 0 new game, 1 best score, 2 options, 3 help, 4 exit. The
   * right soft key exits. frameCounter is set to the direction of the move, so drawDialog slides
   * an arrow for that one frame.
   */
  public void updateMenu()
  {
    int optionsMax;
    if(firstFrame)
    {
      // Reloads texts for the stored one-based language index, since the options or language
      // screen may have changed it.
      loadTextSet(languageIndex - 1);
      setSoftkeys(softkeyTexts[0], softkeyTexts[7]);
      selection2 = 0;
      firstFrame = false;
    }
    frameCounter = 0;
    if((keys & 0x20) != 0 || (keys & 0x20000) != 0 || (keys & 0x10000) != 0)
    {
      switch(selection2)
      {
        case 0: // '\0'
          setState(1);
        break;

        case 1: // '\001'
          setState(12);
        break;

        case 2: // '\002'
          setState(9);
        break;

        case 3: // '\003'
          setState(7);
        break;

        case 4: // '\004'
          setState(11);
        break;
      }
    }
    else if((keys & 0x40000) != 0)
    {
      setState(11);
    }
    else
    {
      if((keys & 0x10) != 0 || (keys & 0x2000) != 0)
      {
        selection2--;
        frameCounter--;
      }
      if((keys & 0x40) != 0 || (keys & 0x4000) != 0)
      {
        selection2++;
        frameCounter++;
      }
      optionsMax = menuTexts.length;
      // selection2 wraps at both ends of menuTexts.
      if(optionsMax <= selection2)
        selection2 = 0;
      if(selection2 < 0)
        selection2 = optionsMax - 1;
      setOffset(0, 0);
      drawMenuBackground(buffer);
      drawDialog(buffer, menuTexts[selection2]);
    }
  }
  
  /**
   * Draws the loading screen (background, title image, border and a brick bar whose length follows
   * percentLeft, capped at 100) and presents it at once. This lets initGame show progress between
   * its blocking loads.
   */
  public final void drawFade(Graphics graphics, int percentLeft)
  {
    if(percentLeft < 0 && 5 < percentLeft)
      percentLeft = 5;
    int percent = percentLeft;
    try
    {
      int gtop = screenHeight / 8 * 6;
      int gleft = scale(10);
      int bwidth = screenWidth - 2 * gleft;
      if(maxBar < percent)
        percent = maxBar;
      clearScreen(graphics);
      int h = background.getHeight();
      for(int y = 0; y < screenHeight; y += h)
        drawImage(graphics, background, 0, y, Graphics.LEFT | Graphics.TOP, false);
      drawImage(graphics, uiImages[1], (screenWidth - uiImages[1].getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT, false);
      drawBorder(graphics);
      // Worked example: with screen width 176 the bar is 156 pixels. At 50 percent, 156 * 50 / 100
      // = 78, divided by 4 pixels per column gives 19 columns, and four rows per column give 76
      // bricks.
      drawBricks(graphics, bwidth * percent / 100 / (brickSize + brickGap) * 4);
      present(graphics, true);
    }
    catch(Exception _ex)
    {
    }
  }//method

  
  /**
   * Resets the counters and board, loads the play images in four steps with the loading bar shown
   * between them, and prepares the first piece. updateSpeed must run before spawnPiece, because
   * spawnPiece takes the piece that updateSpeed generated and then calls updateSpeed again for the
   * preview.
   */
  public void initGame()
  {
    drawFade(buffer, 0);
    score = 0;
    level = 1;
    bonusCount = 1;
    clearedBlocks = 0;
    dropCount = 0;
    bonusMeter = 0;
    pieceCount = 0;
    pieceType = 0;
    chainCount = 0;
    phase = 0;
    // The board is 10 columns by 12 rows, indexed row * 10 + column.
    board = new int[120];
    // side walls and floor
    for(int index = 0; index < 11; index++)
    {
      board[index * 10] = 255;
      board[index * 10 + 9] = 255;
      // 109 + index covers cells 109 to 119, which are the right wall cell of row 10 and all of
      // row 11, the floor.
      board[109 + index] = 255;
    }//endfor
    drawFade(buffer, 10);
    if(null == paneImages)
      paneImages = new Image[9];
    if(null == gameImages)
      gameImages = new Image[11];
    drawFade(buffer, 15);
    // Images load in halves. loadImages skips a range that is already loaded, so a second game
    // reuses the images.
    loadImages("/pane.bin", paneImages, 0, 5, 0);
    drawFade(buffer, 35);
    loadImages("/pane.bin", paneImages, 5, 9, 5);
    drawFade(buffer, 55);
    loadImages("/game.bin", gameImages, 0, 5, 0);
    drawFade(buffer, 75);
    loadImages("/game.bin", gameImages, 5, 11, 5);
    drawFade(buffer, 95);
    updateSpeed();
    spawnPiece();
    drawFade(buffer, 100);
  }//method

  
  /**
   * State 12. Shows the best score in a dialog, multiplied by 100 like the in-game score. The 5
   * key, fire or the right soft key returns to the menu.
   */
  public void updateScore()
  {
    if(firstFrame)
    {
      setSoftkeys(null, softkeyTexts[1]);
      selection2 = 0;
      firstFrame = false;
    }
    setOffset(0, 0);
    drawMenuBackground(buffer);
    int fheight = fontHeight();
    int dheight = fheight * 3;
    int ttop = centerY(dheight);
    int dleft = (screenWidth - 50 * 2) / 2;
    drawDialogFrame(buffer, dleft, ttop, 50 * 2, dheight + fheight / 2);
    drawShadow(buffer, dleft, ttop + fheight, 100);
    buffer.setColor(0x00ffff);
    drawTextScaled(buffer, menuTexts[1], screenWidth / 2, ttop, Graphics.TOP | Graphics.HCENTER, false);
    drawTextScaled(buffer, String.valueOf(bestScore * 100), screenWidth / 2, ttop + fheight * 2, Graphics.TOP | Graphics.HCENTER, false);
    if((keys & 0x10000) != 0 || (keys & 0x20) != 0 || (keys & 0x40000) != 0)
      setState(0);
  }//method

  
  /**
   * Draws the frozen game with a three-row dialog for resume, the sound setting and quit,
   * highlighting the row at selection2. The drawing offset is 0,0 for the dialog and is restored
   * to the board origin at the end.
   */
  public void drawPauseMenu(Graphics graphics)
  {
    int fheight = fontHeight();
    int dheight = fheight * 4;
    int ttop = centerY(dheight);
    int dleft = (screenWidth - 50 * 2) / 2;
    drawHud();
    drawDialogFrame(graphics, dleft, ttop, 50 * 2, dheight + fheight / 2);
    applyOffset(0, 0);
    ttop += fontHeight() / 2;
    graphics.setColor(255, 200, 80);
    graphics.fillRect(dleft, ttop + selection2 * fheight, 50 * 2, fheight);
    drawTextScaled(graphics, pauseTexts[0], screenWidth / 2, ttop, Graphics.TOP | Graphics.HCENTER, false);
    ttop += fheight;
    drawTextScaled(graphics, optionTexts[soundOn], screenWidth / 2, ttop, Graphics.TOP | Graphics.HCENTER, false);
    drawTextScaled(graphics, pauseTexts[1], screenWidth / 2, ttop + fheight, Graphics.TOP | Graphics.HCENTER, false);
    restoreOffset();
  }

  public void showNotify()
  {
  }

  /**
   * When the application is hidden during play, clears input, stops sound and flags a pause. The
   * next play frame then opens the pause menu instead of carrying on.
   */
  public void hideNotify()
  {
    if(2 == screenState)
    {
      resetInput();
      stopSound();
      pausing = true;
    }
  }

  
  /**
   * Runs its own loop, drawing a question dialog over the game until a soft key is pressed; left
   * answers yes and right answers no. The text is wrapped once, before the loop starts.
   */
  public boolean confirmQuit()
  {
    int left = (screenWidth - 100) / 2;
    int width = 100;
    String lines[] = wrapText(systemTexts[1], width, null);
    int spacing = fontHeight() + scale(4);
    int dialogheight = (lines.length * spacing) + fontHeight();
    int btop = 0;
    setSoftkeys(softkeyTexts[5], softkeyTexts[6]);
    resetInput();
    boolean yes;
    while(true)
    {
      // Uses the same edge detection as runLoop, because this loop stands in for it while the
      // dialog is open.
      int allKeys = pollKeys();
      keys = (prevKeys ^ 0x7fffffff) & allKeys;
      prevKeys = allKeys;
      clearScreen(buffer);
      btop = (screenHeight - dialogheight) / 2;
      drawHud();
      applyOffset(0, 0);
      drawDialogFrame(buffer, left, btop, width, dialogheight);
      btop = (screenHeight - dialogheight) / 2;
      btop += fontHeight() / 2;
      for(int lc = 0; lc < lines.length; lc++)
      {
        drawTextScaled(buffer, lines[lc], screenWidth / 2, btop, Graphics.TOP | Graphics.HCENTER, false);
        btop += spacing;
      }
      restoreOffset();
      // present also paces this loop through throttleFrame.
      present(buffer, true);
      if((keys & 0x20000) != 0)
      {
        yes = true;
        break;
      }
      if((keys & 0x40000) != 0)
      {
        yes = false;
        break;
      }
    }
    return yes;
  }

  // runs its own loop until the player leaves the pause menu
  public void runPauseMenu()
  {
    // Input and the soft key labels are reset first, so the key that opened the pause does not
    // also select an entry.
    System.out.println("doPause");
    resetInput();
    stopSound();
    setSoftkeys(null, softkeyTexts[1]);
    selection2 = 0;
    // Three rows: 0 resume, 1 sound, 2 quit.
    int scope = 3;
    boolean active = true;
    while(active)
    {
      int allKeys = pollKeys();
      keys = (prevKeys ^ 0x7fffffff) & allKeys;
      prevKeys = allKeys;
      try
      {
        clearScreen(buffer);
        drawPauseMenu(buffer);
        present(buffer, true);
        if((keys & 0x40000) == 0)
        {
          if((keys & 0x1000) != 0 || (keys & 4) != 0)
          {
            selection2--;
            if(selection2 < 0)
              selection2 = scope - 1;
            // The left soft key label follows the row: entry 3 on the sound row and entry 0 on the
            // others.
            switch(selection2)
            {
              case 0: // '\0'
              case 2: // '\002'
              setSoftkey(0, softkeyTexts[0]);
              break;
              case 1: // '\001'
              setSoftkey(0, softkeyTexts[3]);
              break;
            }
          }
          else if((keys & 0x8000) != 0 || (keys & 0x100) != 0)
          {
            selection2++;
            if(scope <= selection2)
              selection2 = 0;
            switch(selection2)
            {
              case 0: // '\0'
              case 2: // '\002'
              setSoftkey(0, softkeyTexts[0]);
              break;
              case 1: // '\001'
              setSoftkey(0, softkeyTexts[3]);
              break;
            }
          }
          else if((keys & 0x2000) != 0 || (keys & 0x4000) != 0 || (keys & 0x10) != 0 || (keys & 0x40) != 0)
          {
            // Left or right toggles sound, but only on the sound row.
            switch(selection2)
            {
              case 1: // '\001'
              soundOn = soundOn == 0 ? 1 : 0;
              break;
            }
          }
          else if((keys & 0x20000) != 0 || (keys & 0x10000) != 0 || (keys & 0x20) != 0)
          {
            switch(selection2)
            {
              case 0: // '\0'
              active = false;
              break;
              case 1: // '\001'
              soundOn = soundOn == 0 ? 1 : 0;
              break;
              case 2: // '\002'
              // Quitting needs confirmation. On yes, the menu state is set, a higher score is
              // saved as best, and the loop ends. On no, the pause labels are put back, because
              // confirmQuit changed them.
              if(confirmQuit())
              {
                setState(0);
                if(score > bestScore)
                {
                  bestScore = score;
                  saveSettings();
                }
                active = false;
                break;
              }
              setSoftkeys(null, softkeyTexts[1]);
              break;
            }
          }
          keys = 0;
        } else
        {
          // The right soft key resumes.
          active = false;
        }
      }//try
      catch(Exception _ex)
      {
      }//endtry
    }//endwhile
    // Restores the in-game left soft key label.
    setSoftkeys(softkeyTexts[2], null);
  }//method

  /**
   * Returns the top y that centres a block of the given height in the screen, less one font line;
   * height 30 with a 10-pixel font on a 208-pixel screen gives 84.
   */
  private static int centerY(int height)
  {
    int fontHeight = fontHeight();
    return (screenHeight - fontHeight - height) / 2;
  }

  /**
   * State 7. Shows a window of the wrapped help lines starting at selection2. Up and down read
   * prevKeys, so they scroll one line per frame while held. Left and right page by six lines, and
   * scrolling stops once the last line is visible. Fire, a held 5 key or the right soft key
   * returns to the menu.
   */
  public void updateHelp()
  {
    if(firstFrame)
    {
      setSoftkeys(null, softkeyTexts[1]);
      selection2 = 0;
      firstFrame = false;
      System.out.println("help " + helpTexts.length);
    }
    setOffset(0, 0);
    drawMenuBackground(buffer);
    int ffheight = fontHeight();
    int dheight = scale(80);
    int dtop = centerY(dheight);
    int minseq = selection2;
    // The number of visible lines is the box height divided by the font height, or all the lines
    // when there are fewer.
    int dshowcount = dheight / ffheight >= helpTexts.length ? helpTexts.length : dheight / ffheight;
    int lim = helpTexts.length;
    int dleft = (screenWidth - 50 * 2) / 2;
    drawDialogFrame(buffer, dleft, dtop, 50 * 2, dheight);
    buffer.setColor(0x00ffff);
    int ystep = dtop;
    for(int linestep = minseq; linestep < dshowcount + minseq; linestep++)
    {
      drawTextScaled(buffer, helpTexts[linestep], dleft, ystep, Graphics.TOP | Graphics.LEFT, false);
      ystep += ffheight;
    }

    if((keys & 0x10000) != 0 || (prevKeys & 0x20) != 0)
      setState(0);
    else if((keys & 0x40000) != 0)
      setState(0);
    if(((prevKeys & 4) != 0 || (prevKeys & 0x1000) != 0) && 0 < selection2)
    {
      selection2--;
    }
    // dheight / fontHeight() + selection2 - 1 is the index of the last visible line; with 8
    // visible lines out of 20, scrolling stops at selection2 12.
    if(((prevKeys & 0x100) != 0 || (prevKeys & 0x8000) != 0) && dheight / fontHeight() + selection2 - 1 < lim - 1)
    {
      selection2++;
    }
    // left and right page by six lines
    if((keys & 0x10) != 0 || (keys & 0x2000) != 0)
    {
      for(int u = 0; u < 6; u++)
        if(0 < selection2)
          selection2--;
    }
    if((keys & 0x40) != 0 || (keys & 0x4000) != 0)
    {
      for(int u = 0; u < 6; u++)
        if(dheight / fontHeight() + selection2 - 1 < lim - 1)
          selection2++;
    }
  }

  
  /**
   * Draws five one-pixel lines in fixed colours, one under another, starting at top.
   */
  public void drawShadow(Graphics g, int x, int top, int w)
  {
    int lines[] = {0, 0x0ffff68e, 0xffef36, 0xff851e, 0};
    for(int lc = 0; lc < 5; lc++)
    {
      g.setColor(lines[lc]);
      g.drawLine(x, top + lc, x + w, top + lc);
    }
  }//method

  
  /**
   * State 9, with two rows, sound and language. Up and down move the highlight. Left or the 1 and
   * 4 keys change the row's value backwards, while right, the 3, 5 and 6 keys, fire or the left
   * soft key change it forwards. The right soft key saves and returns to the menu. Changing the
   * language reloads every text and soft key label at once.
   */
  public void updateOptions()
  {
    if(firstFrame)
    {
      setSoftkeys(softkeyTexts[3], softkeyTexts[1]);
      selection2 = 0;
      firstFrame = false;
    }
    setOffset(0, 0);
    int minseq = 0;
    drawMenuBackground(buffer);
    int language = languageIndex - 1;
    int ffheight = fontHeight();
    int dheight = ffheight * 5;
    int dtop = centerY(dheight);
    int dleft = (screenWidth - 50 * 2) / 2;
    drawDialogFrame(buffer, dleft, dtop, 50 * 2, dheight + fontHeight() / 2);
    drawShadow(buffer, dleft, dtop + fontHeight(), 100);
    buffer.setColor(0x00ffff);
    buffer.setColor(255, 200, 80);
    // The highlight sits on the sound line, two font lines down, for row 0, and on the language
    // name, four lines down, otherwise.
    int highlightY = selection2 != minseq ? ffheight * 4 : ffheight * 2;
    buffer.fillRect(dleft, dtop + highlightY, 50 * 2, fontHeight());
    drawTextScaled(buffer, menuTexts[2], screenWidth / 2, dtop, Graphics.TOP | Graphics.HCENTER, false);
    dtop += ffheight * 2;
    drawTextScaled(buffer, optionTexts[soundOn], screenWidth / 2, dtop, Graphics.TOP | Graphics.HCENTER, false);
    dtop += fontHeight();
    drawTextScaled(buffer, optionTexts[2], screenWidth / 2, dtop, Graphics.TOP | Graphics.HCENTER, false);
    dtop += fontHeight();
    drawTextScaled(buffer, languageNames[language], screenWidth / 2, dtop, Graphics.TOP | Graphics.HCENTER, false);
    restoreOffset();
    if((keys & 0x10000) == 0 && (keys & 0x20) == 0 && (keys & 0x20000) == 0 && (keys & 0x40) == 0 && (keys & 0x4000) == 0)
    {
      if((keys & 0x40000) != 0)
      {
        setState(0);
        saveSettings();
        return;
      }
      if((keys & 4) != 0 || (keys & 0x1000) != 0)
      {
        selection2--;
      }
      if((keys & 0x100) != 0 || (keys & 0x8000) != 0)
      {
        selection2++;
      }
      if((keys & 0x10) != 0 || (keys & 0x2000) != 0)
        switch(selection2)
        {
          case 0: // '\0'
          soundOn = soundOn != 0 ? 0 : 1;
          break;

          case 1: // '\001'
          // Stepping back from language 1 wraps to the last language.
          if(languageIndex > 1)
            languageIndex--;
          else
            languageIndex = languageNames.length;
          loadTextSet(languageIndex - 1); 
          setSoftkeys(softkeyTexts[3], softkeyTexts[1]);
          break;
        }
      // selection2 wraps between the two rows.
      int optionCount = 2;
      if(optionCount <= selection2)
        selection2 = 0;
      if(selection2 < 0)
        selection2 = optionCount - 1;
      return;
    }
    // Reached only by the forward keys tested above.
    switch(selection2)
    {
      case 0: // '\0'
      soundOn = soundOn != 0 ? 0 : 1;
      break;

      case 1: // '\001'
      if(languageIndex < languageNames.length)
        languageIndex++;
      else
        languageIndex = 1;
      loadTextSet(languageIndex - 1);
      setSoftkeys(softkeyTexts[3], softkeyTexts[1]);
      break;
    }
  }
  
  /**
   * State 10. The first frame loads the logo bitmaps and splash images. frameCounter then grows by
   * 100 each frame, and on every second frame, when it passes 100, the next loading step runs.
   * Step 0 loads resources; step 1 loads fonts, settings and languages and leaves for the language
   * screen or the menu. updateFrame sleeps 600 ms on frames where frameCounter is 100, which holds
   * each splash picture on screen.
   */
  public void updateSplash()
  {
    setOffset(0, 0);
    if(firstFrame)
    {
      System.out.println("splash");
      setSoftkeys(null, null);
      frameCounter = 0;
      splashStep = 0;
      try
      {
        loadBitmaps(); 
        splashLogo = Image.createImage("/h.png");
        splashLogo2 = null;
        splashLogo2 = Image.createImage("/h2.png");
      }
      catch(Exception _ex)
      {
      }
      firstFrame = false;
    }
    frameCounter += 100;
    if(100 < frameCounter)
    {
      frameCounter = 0;
      switch(splashStep)
      {
        case 0: // '\0'
        loadResources();
        break;

        case 1: // '\001'
        loadFonts();
        // The splash images are dropped here. splashStep becomes 2 below, so nothing draws them
        // again.
        splashLogo = null;
        splashLogo2 = null;
        loadSettings();
        loadLanguages();
        // The language screen appears only when several languages exist and none is stored; with a
        // single language, index 1 is used.
        if(1 < languageCount)
        {
          if(languageIndex == 0)
            setState(6);
          else
            setState(0);
        }//endif
        else{
          languageIndex = 1;
          setState(0);
        }//endelse
        break; 
      }//endswitch
      splashStep++;
    }//endif
    switch(splashStep)
    {
      case 0: // '\0' 
      // With frameCounter at 100 the first call draws nothing, because its step is not below
      // threshold. The call with 0 clears to white and draws the logos.
      drawLogoFade(buffer, frameCounter);
      drawLogoFade(buffer, 0);
      break; 

      case 1: // '\001'
      drawSplashImage(buffer, 100, splashLogo, splashLogo2);
      break; 

      case 2: // '\002'  
      break;
    }
  }
  
  /**
   * State 11. On its first frame it frees the menu images, loads the exit animation and plays
   * effect 1. It then animates until fire, the 5 key or 50 frames, and exits the application.
   */
  public void updateExit()
  {
    setOffset(0, 0);
    if(firstFrame)
    {
      setSoftkeys(null, null);
      loadExitImages();
      firstFrame = false;                   
    }
    if((keys & 0x10000) != 0 || (keys & 0x20) != 0 || 50 <= frameCounter)
      exitApp();
    frameCounter++;
    drawExit(buffer);
  }
  
  /**
   * State 6. Starts on the language that matches the device locale and cycles with left and right.
   * The 5 key, fire or the left soft key stores the one-based choice, saves it and opens the menu.
   */
  public void updateLanguages()
  {
    int languagesMax;
    if(firstFrame)
    {
      setSoftkeys("ok", null);
      // detectLocale relies on loadLanguages having filled the tables, which the splash does
      // before this screen.
      detectLocale();
      selection2 = languageIndex - 1;
      firstFrame = false;
    }
    frameCounter = 0;
    if((keys & 0x10000) != 0 || (keys & 0x20) != 0 || (keys & 0x20000) != 0)
    {
      setState(0);
      languageIndex = selection2 + 1;
      saveSettings();
    }
    else
    {
      if((keys & 0x10) != 0 || (keys & 0x2000) != 0)
      {
        selection2--;
        frameCounter--;
      }
      if((keys & 0x40) != 0 || (keys & 0x4000) != 0)
      {
        selection2++;
        frameCounter++;
      }
      languagesMax = languageNames.length;
      if(languagesMax <= selection2)
        selection2 = 0;
      if(selection2 < 0)
        selection2 = languagesMax - 1;
      setOffset(0, 0);
      drawMenuBackground(buffer);
      drawDialog(buffer, languageNames[selection2]);
      return;
    }//endelse
  }
  
  /**
   * Draws the menu selector box three quarters of the way down the screen, with the label and two
   * arrows. offs is 5, -5 or 0.
   */
  public void drawDialog(Graphics g, String label)
  {
    // arrows slide outwards by the last horizontal move
    int offs = 5 * frameCounter;
    int width = 60;
    int left = (screenWidth - width) / 2;
    int top = screenHeight / 8 * 6;
    drawDialogFrame(g, left, top, width, fontHeight());
    // A left move shifts only the left arrow 5 pixels left, and a right move shifts only the right
    // arrow 5 pixels right.
    drawImage(g, uiImages[2], left - 23 + (offs < 0 ? offs : 0), top + fontHeight() / 2, Graphics.LEFT | Graphics.VCENTER, false);
    drawImage(g, uiImages[3], left + width + 23 + (0 < offs ? offs : 0), top + fontHeight() / 2, Graphics.RIGHT | Graphics.VCENTER, false);
    drawTextScaled(g, label, screenWidth / 2, top + fontHeight() / 2, Graphics.HCENTER | Graphics.VCENTER, false);
  }
  
  /**
   * Same as setOffset. Its partner restoreOffset always returns to the board origin rather than to
   * the previous offset.
   */
  public void applyOffset(int x, int y)
  {
    setOffset(x, y);
  }//method

  public void restoreOffset()
  {
    setOffset(boardX, boardY);
  }//method

  /**
   * Fills with the given colour, then restores the previous colour so callers keep theirs.
   */
  public void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color)
  {
    int previous = graphics.getColor();
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(previous);
  }//method

  /**
   * Draws a dialog box around the w by h area at (x, top) in screen pixels: a light fill, coloured
   * edge lines and four corner images from uiImages 14 to 17. The corner image size sets how far
   * the frame reaches beyond the area, and the method ends by restoring the board offset.
   */
  public void drawDialogFrame(Graphics g, int x, int top, int w, int h)
  {
    int ofl = uiImages[14].getWidth();
    int uph = uiImages[14].getHeight();
    applyOffset(0, 0);
    int lines[] = {BLACK, rgb(255, 255, 0), BLACK, rgb(255, 161, 0), rgb(255, 255, 0), rgb(255, 255, 135)};
    int x1 = x - ofl;
    int r = x + ofl + w;
    int yt = top - uph;
    int yb = top + uph + h;
    // setColor drops the top byte, so the fill is plain 0xffffff.
    fillRectColor(g, x1 + 2, yt + 2, (ofl * 2 + w) - 4, (uph * 2 + h) - 4, 0x80ffffff);
    g.setColor(lines[0]);
    g.drawLine(x1 + 4, yt + 1, r - 4, yt + 1);
    g.drawLine(x1 + 4, yb - 2, r - 4, yb - 2);
    g.setColor(lines[1]);
    g.drawLine(x1 + 4, yt + 2, r - 4, yt + 2);
    g.drawLine(x1 + 4, yb - 3, r - 4, yb - 3);
    g.setColor(lines[2]);
    g.drawLine(x1, yt + 4, x1, (top - uph + h) + 4);
    g.drawLine(r - 1, yt + 4, r - 1, (top - uph + h) + 4);
    g.setColor(lines[3]);
    g.drawLine(x1 + 1, yt + 4, x1 + 1, (top - uph + h) + 4);
    g.drawLine(r - 4, yt + 4, r - 4, (top - uph + h) + 4);
    g.setColor(lines[4]);
    g.drawLine(x1 + 2, yt + 4, x1 + 2, (top - uph + h) + 4);
    g.drawLine(r - 3, yt + 4, r - 3, (top - uph + h) + 4);
    g.setColor(lines[5]);
    g.drawLine(x1 + 3, yt + 4, x1 + 3, (top - uph + h) + 4);
    g.drawLine(r - 2, yt + 4, r - 2, (top - uph + h) + 4);
    drawImage(g, uiImages[14], x - ofl, top - uph, Graphics.TOP | Graphics.LEFT, false);
    drawImage(g, uiImages[15], x + w, top - uph, Graphics.TOP | Graphics.LEFT, false);
    drawImage(g, uiImages[16], x - ofl, top + h, Graphics.TOP | Graphics.LEFT, false);
    drawImage(g, uiImages[17], x + w, top + h, Graphics.TOP | Graphics.LEFT, false);
    restoreOffset();
  }//method

  /**
   * Background for the menu screens: the tiled strip, the title image at the top, uiImages 0 near
   * the bottom left, and the border.
   */
  public void drawMenuBackground(Graphics g)
  {
    int tileheight = background.getHeight();
    for(int index = 0; index < screenHeight; index += tileheight)
      drawImage(g, background, 0, index, Graphics.LEFT | Graphics.TOP, false);
    drawImage(g, uiImages[1], (screenWidth - uiImages[1].getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT, false);
    drawImage(g, uiImages[0], 10, screenHeight - uiImages[0].getHeight() - 13, Graphics.TOP | Graphics.LEFT, false);
    drawBorder(g);
  }//method

  /**
   * Draws a three-pixel frame round the screen, with a colour for each line index, plus four
   * corner images.
   */
  private void drawBorder(Graphics graphics)
  {
    int edgeColors[] = {
        0xffae27, 0xfff57b, 0 };
    int rightColors[] = {
        0xfff57b, 0xffae27, 0 };
    for(int index = 0; index < 3; index++)
    {
      graphics.setColor(edgeColors[index]);
      graphics.drawLine(0, index, screenWidth, index);
      graphics.drawLine(0, screenHeight - 1 - index, screenWidth, screenHeight - 1 - index);
      graphics.drawLine(index, 0, index, screenHeight);
      graphics.setColor(rightColors[index]);
      graphics.drawLine(screenWidth - 1 - index, 0, screenWidth - 1 - index, screenHeight);
    }

    drawImage(graphics, uiImages[10], 0, 0, Graphics.TOP | Graphics.LEFT, false);
    drawImage(graphics, uiImages[11], screenWidth, 0, Graphics.TOP | Graphics.RIGHT, false);
    drawImage(graphics, uiImages[12], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, false);
    drawImage(graphics, uiImages[13], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, false);
  }

  /**
   * Reads "code,name" lines from the language list and keeps only the languages whose text file
   * exists, compacting codes and names to the front; languageCount is the number kept. For a
   * missing file getResourceAsStream returns null, so closing the stream throws and that language
   * is skipped.
   */
  public void loadLanguages()
  {
    IniReader in = null;
    try
    {
      try
      {
        in = new IniReader("lang.txt");
      }
      catch(Exception exception)
      {
      }
      // A failed read leaves in null, so this line throws, and the outer handler leaves the
      // language tables unset.
      String data[] = in.getLines("lang");
      in.sections.clear();
      in = null;
      System.gc();
      languageCodes = new String[data.length];
      languageNames = new String[data.length];
      int count = 0;
      DataInputStream dis = null;
      Vector names = new Vector();
      for(int index = 0; index < data.length; index++)
      {
        int idx = data[index].indexOf(",");
        // Codes and names are written at count, so the slot of a skipped language is overwritten
        // by the next one.
        languageCodes[count] = data[index].substring(0, idx);
        languageNames[count] = data[index].substring(idx + 1, data[index].length());
        // skip languages whose text file is missing
        try
        {
          dis = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[count] + ".txt"));
          dis.close();
          dis = null;
          System.gc();
        }
        catch(Exception e)
        {
          continue;
        }
        names.addElement(languageNames[count]);
        count++;
      }
      languageCount = count;
      // The names array is rebuilt with exactly languageCount entries. languageCodes keeps its
      // full length, with valid entries only at the front.
      languageNames = new String[languageCount];
      count = 0;
      for(Enumeration enumeration = names.elements(); enumeration.hasMoreElements();)
      {
        languageNames[count] = (String)enumeration.nextElement();
        count++;
      }
      dis = null;
      System.gc();
    }
    catch(Exception exception1)
    {
    }
  }
  
  /**
   * Sets languageIndex to the first language whose code is a prefix of the device locale, so code
   * "en" matches locale "en-US". With no locale or no match, it falls back to 1.
   */
  public void detectLocale()
  {
    String locale = System.getProperty("microedition.locale");
    if(locale == null)
      languageIndex = 1;
    else
    {
      languageIndex = 1;
      do
      {
        if(languageIndex > languageCount || locale.startsWith(languageCodes[languageIndex - 1]))
          break;
        languageIndex++;
      } while(true);
      if(languageIndex >= languageCount + 1)
        languageIndex = 1;
    }
  }//method

  /**
   * Draws the soft key labels in the bottom corners in screen pixels, skipping empty or null
   * labels.
   */
  private void drawSoftkeys(Graphics graphics)
  {
    try
    {
      if(null == graphics) return;
      int offsetY = screenHeight - fontHeight() - 3;
      graphics.setColor(BLACK);
      if(leftCommand != null && 0 < leftCommand.getLabel().length())
        drawTextScaled(graphics, leftCommand.getLabel(), 5, offsetY, Graphics.TOP | Graphics.LEFT, false);
      if(rightCommand != null && 0 < rightCommand.getLabel().length())
        drawTextScaled(graphics, rightCommand.getLabel(), screenWidth - 5, offsetY, Graphics.TOP | Graphics.RIGHT, false);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }//method

  /**
   * Returns value unchanged, since multiplying and dividing by 120 cancel out.
   */
  private final int scale(int value)
  {
    return value * 120 / 120;
  }//method

  /**
   * One frame: dispatches on screenState, then presents the buffer. States 3 and 5 share the
   * game-over screen. State 4 returns without presenting, so nothing is drawn for it.
   */
  public void updateFrame()
  throws Exception
  {
    clearScreen(buffer);
    switch(screenState)
    {
      case 0: // '\0' menu
      updateMenu();
      break;
      case 1: // '\001' new game
      updateMessage();
      break;
        
      case 2: // '\002' playing 
      updatePlaying();
      break;

      case 3: // '\003'
      case 5: // '\005' game over
      updateGameOver();
      break;

      case 4: // '\004'
      showMain();
      return;

      case 6: // '\006' language choice
      updateLanguages();
      break;

      case 7: //     help
      updateHelp();
      break;

      case 9: //     options
      updateOptions();
      break;

      case 10: //     splash
      updateSplash();
      break;

      case 11: //     exit screen
      updateExit();
      break;

      case 12: //    score
      updateScore();
      break;
    }
    present(buffer, true);
    // Holds each splash picture on screen for 600 ms beyond the normal frame pace.
    if(screenState == 10 && 100 == frameCounter)
      Thread.sleep(600L);
  }//method

  /**
   * Adds cells holding the same value to linkage, walking from (x, y) one step at a time in
   * direction (soffs, eoffs) by recursion. The walk stops above the board (negative index), at a
   * cell already marked in clearMask, or at a different value. Walls and the floor never equal a
   * colour, so the walk stays inside the 120 cells.
   */
  private void collectSameBlocks(int x, int y, int soffs, int eoffs, int blockId, Vector linkage)
  {
    if((x + soffs) + (y + eoffs) * 10 < 0)
      return;
    if(clearMask[x + soffs + (y + eoffs) * 10] != 0)
      return;
    if(board[x + soffs + (y + eoffs) * 10] != blockId)
      return;
    else
    {
      linkage.addElement(new IntPair(x + soffs, y + eoffs));
      collectSameBlocks(x + soffs, y + eoffs, soffs, eoffs, blockId, linkage);
    }
  }//method

  /**
   * Sets the frame delay from the level and picks the next piece type from pieceCount. Below level
   * 31, position 3 of every cycle of 8 pieces brings a bomb and position 7 a cross block. Higher
   * level bands use cycles of 12 to 32, with a bomb at every fourth position and a cross block at
   * the end of the cycle. A bonus meter over 90 overrides this with the big bomb and empties the
   * meter.
   */
  private void updateSpeed()
  {
    nextType = 0;
    if(level < 5)
      frameDelay = 200L;
    else
    if(level < 10)
      frameDelay = 190L;
    else
    if(level < 15)
      frameDelay = 180L;
    else
    if(level < 20)
      frameDelay = 170L;
    else
    if(level < 25)
      frameDelay = 160L;
    if(level < 31)
    {
      if(level >= 25)
        frameDelay = 150L;
      // Example: pieceCount 11 gives 11 % 8 = 3, so the next piece is a bomb.
      int i = pieceCount % 8;
      if(i == 3)
        nextType = 2;
      else
      if(i == 7)
        nextType = 3;
    }
    else
    if(level < 61)
    {
      frameDelay = 140L;
      int i = pieceCount % 12;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 11)
        nextType = 3;
    }
    else
    if(level < 91)
    {
      frameDelay = 130L;
      int i = pieceCount % 16;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 15)
        nextType = 3;
    }
    else
    if(level < 121)
    {
      frameDelay = 120L;
      int i = pieceCount % 20;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 19)
        nextType = 3;
    }
    else
    if(level < 151)
    {
      frameDelay = 110L;
      int i = pieceCount % 24;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 23)
        nextType = 3;
    }
    else
    if(level < 181)
    {
      frameDelay = 100L;
      int i = pieceCount % 28;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 27)
        nextType = 3;
    }
    else
    {
      frameDelay = 90L;
      int i = pieceCount % 32;
      if((i & 3) == 3)
        nextType = 2;
      if(i == 31)
        nextType = 3;
    }
    if(bonusMeter > 90)
    {
      nextType = 1;
      bonusMeter = 0;
    }
    // A normal piece uses 3 colours, 4 above level 2 and 5 above level 4. One random quarter is
    // left empty, so the piece has three blocks.
    if(nextType == 0)
    {
      int i = 3;
      if(level > 2)
        i++;
      if(level > 4)
        i++;
      for(int k = 0; k < 4; k++)
        nextPiece[k] = randomInt(i) + 1;
      nextPiece[randomInt(4)] = 0;
    }
  }//method

  /**
   * Makes the preview the falling piece at column 4, row 0. The first drop waits 10 minus the
   * level, but at least 3 frames, so level 1 waits 9. Every tenth piece raises the level and shows
   * the level banner; that spawn skips updateSpeed, so the preview stays as it was. While the
   * banner is still showing, pieceCount does not advance.
   */
  private void spawnPiece()
  {
    if(nextType == 0)
      for(int i = 0; i < 4; i++)
        currentPiece[i] = nextPiece[i];
    // At column 4, the 2 by 2 piece spans columns 4 and 5, the middle of the eight playable
    // columns.
    pieceX = 4;
    pieceY = 0;
    dropDelay = 10 - (level < 8 ? level : 7);
    pieceType = nextType;
    pieceCount++;
    if(pieceCount % 10 == 0 && level < 9999)
    {
      messageKind = 3;
      messageTimer = 5;
      level++;
    } 
    else
    {
      if(messageKind == 3)
        pieceCount--;
      updateSpeed();
    }
  }

  /**
   * Sets off a cross blast at (x, y): the cell becomes 192, and dropCount and score go up. On
   * every thirtieth blast, if bonusCount is below 5, it raises banner 4 so the caller grows the
   * reach. Each of the four arms then walks up to bonusCount cells through isBlocked.
   */
  private void blastCross(int x, int y)
  {
    // The centre is set to 192 first. A bomb reached again by a chained blast is then no longer
    // 128, so the recursion ends.
    board[y * 10 + x] = 192;
    dropCount++;
    score += 10;
    if(dropCount % 30 == 0 && bonusCount < 5)
    {
      messageKind = 4;
      messageTimer = 5;
    }
    // blast reaches bonusCount cells in each direction
    int i;
    // Each arm stops at a wall or a bomb. A bomb found by an arm sets off its own cross through
    // blastCross, so bombs chain together.
    for(i = 1; i <= bonusCount && !isBlocked(x, y - i); i++);
    for(i = 1; i <= bonusCount && !isBlocked(x, y + i); i++);
    for(i = 1; i <= bonusCount && !isBlocked(x - i, y); i++);
    // Example: with bonusCount 2 at column 8, the right arm meets the wall at column 9 straight
    // away and marks nothing.
    for(i = 1; i <= bonusCount && !isBlocked(x + i, y); i++);
  }

  /**
   * Decides whether a blast arm stops at (x, y). Above the board or at a wall the arm stops. An
   * empty or colour cell (below 32) is marked 32 in clearMask and passed. A bomb sets off its own
   * blastCross and stops the arm. Other values, such as 192, are passed without marking.
   */
  private boolean isBlocked(int x, int y)
  {
    int i = y * 10 + x;
    if(i <= 0)
      return true;
    if(board[i] == 255)
      return true;
    if(board[i] < 32)
      clearMask[i] = 32;
    else
    if(board[i] == 128)
    {
      blastCross(x, y);
      return true;
    }
    return false;
  }

  
  /**
   * Switches screens. It raises firstFrame, applies the soft key labels and timers for states 1,
   * 2, 3 and 5, then sets screenState. The label changes go through setSoftkey, which waits 100 ms
   * and clears input, so a key still held as the new screen opens does not count as pressed.
   */
  public void setState(int stateID)
  {
    firstFrame = true;
    switch(stateID)
    {
      default:
      break;

      case 0: // '\0'
      phaseTimer = 0;
      break;
      
      case 1: // '\001'
      setLabels("", "");
      messageTimer = 5;
      break;

      case 2: // '\002'
      setLabels(softkeyTexts[2], "");
      messageKind = 0;
      break;
      
      case 3: // '\003'
      setLabels("Play" , "");
      break;
      
      case 5: // '\005'
      setLabels("", softkeyTexts[8]);
      messageTimer = 0;
      break;
    }
    screenState = stateID;
  }//method

  /**
   * Returns 0 to max - 1 from the shared Random, or 0 when max is 0.
   */
  private int randomInt(int max)
  {
    if(max == 0)
      return 0;
    else
      return Math.abs(random.nextInt() % max);
  }//method

  private void setLabels(String newLeft, String newRight)
  {
    setSoftkey(0, newLeft);
    setSoftkey(1, newRight);
  }//method

  /**
   * Reads record 1 of the "BPanic" store as three ints: languageIndex, bestScore and soundOn. A
   * missing or empty record is replaced by 64 zero bytes, which read as no language chosen, best
   * score 0 and sound on.
   */
  public void loadSettings()
  {
    try
    {
      Object data = null;
      try
      {
        RecordStore recordstore = RecordStore.openRecordStore("BPanic", true);
        try
        {
          data = recordstore.getRecord(1);
          if(data == null || ((byte[]) (data)).length == 0)
            throw new IllegalStateException();
        }
        catch(Exception exception1)
        {
          data = new byte[64];
        }
        recordstore.closeRecordStore();
        recordstore = null;
        System.gc();
      }
      catch(Exception exception)
      {
      }
      try
      {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(((byte[]) (data))));
        languageIndex = dis.readInt();
        bestScore = dis.readInt();
        soundOn = dis.readInt();
        dis.close();
        dis = null;
        System.gc();
      }
      catch(Exception exception2)
      {
        exception2.printStackTrace();
      }
    }
    catch(Exception exception3)
    {
    }
  }//method

  /**
   * Writes the same three ints to record 1, adding the record when setRecord reports it does not
   * exist yet. In a new store the first added record gets ID 1, so later loads find it. All
   * failures are ignored.
   */
  public void saveSettings()
  {
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore("BPanic", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(languageIndex);
      dos.writeInt(bestScore);
      dos.writeInt(soundOn);
      dos.flush();
      byte data[] = baos.toByteArray();
      try
      {
        recordstore.setRecord(1, data, 0, data.length);
      }
      catch(InvalidRecordIDException _ex)
      {
        recordstore.addRecord(data, 0, data.length);
      }
      recordstore.closeRecordStore();
      recordstore = null;
      dos.close();
      dos = null;
      baos.close();
      baos = null;
      System.gc();
    }
    catch(Exception exception)
    {
    }
  }//method

  /**
   * Packs the components into 0xRRGGBB, masking each to 8 bits, so rgb(255, 153, 0) is 0xff9900.
   */
  public static int rgb(int r, int g, int b)
  {
    return ((255 & r) << 16) + ((255 & g) << 8) + (255 & b);
  }//method

  /**
   * Draws an image at its top-left relative to the drawing offset, skipping null images.
   */
  public void drawImageOffset(Graphics g, Image i, int X, int Y)
  {
    if(null != i)
    {
      int fX = X * 120 / 120;
      int fY = Y * 120 / 120;
      g.drawImage(i, fX + offsetX, fY + offsetY, Graphics.TOP | Graphics.LEFT);
    }
  }//method

  private void clearScreen(Graphics graphics)
  {
  }//method

  
  /**
   * Draws the soft key labels, then shows the frame. painting is false only while repaint and
   * serviceRepaints run, and serviceRepaints waits for paint, so paint copies this frame before
   * drawing resumes. throttleFrame then waits out the rest of the frame time.
   */
  private void present(Graphics tmp, boolean time)
  {
    drawSoftkeys(tmp);
    painting = false;
    repaint();
    serviceRepaints();
    painting = true;
    throttleFrame();
  }//method

  /**
   * Sets the left (0) or right (1) label, making a new Command only when the text changes; null
   * removes it. Every call, even one that changes nothing, collects garbage, sleeps 100 ms and
   * clears all key state.
   */
  public final void setSoftkey(int index, String label)
  {
    if(index == 0)
    {
      if(label == null)
      {
        if(leftCommand != null)
          leftCommand = null;
      }
      else if(leftCommand == null)
        leftCommand = new Command(label, Command.SCREEN, 1);
      else if(!leftCommand.getLabel().equals(label))
        leftCommand = new Command(label, Command.SCREEN, 1);
    }
    else if(index == 1)
    {
      if(label == null)
      {
        if(rightCommand != null)
          rightCommand = null;
      }
      else if(rightCommand == null)
        rightCommand = new Command(label, Command.SCREEN, 2);
      else if(!rightCommand.getLabel().equals(label))
        rightCommand = new Command(label, Command.SCREEN, 2);
    }
    try
    {
      System.gc();
      Thread.sleep(100L);
    }
    catch(Exception _ex)
    {
    }
    resetInput();
  }//method
  
  public void setSoftkeys(String softkey1, String softkey2)
  {
    setSoftkey(0, softkey1);
    setSoftkey(1, softkey2);
  }//method

  /**
   * Returns the held-key mask. The soft key bits are cleared right after being returned, because
   * no release clears them, so each soft key press is seen by one poll only. The method is
   * synchronized with handleKey, so updates from the event thread do not interleave with a poll.
   */
  public final synchronized int pollKeys()
  {
    int cur = keyMask;
    // soft keys only report a single press
    if((keyMask & 0x20000) != 0)
    {
      keyMask &= ~0x20000;
      onButtonEvent(1, 17);
    }
    if((keyMask & 0x40000) != 0)
    {
      keyMask &= ~0x40000;
      onButtonEvent(1, 18);
    }
    return cur;
  }//method

  /**
   * Forgets all held and new keys; a key that is still held shows up again only after its next
   * press.
   */
  public final void resetInput()
  {
    keyMask = keys = prevKeys = 0;
  }//method

  /**
   * Creates the screen-sized off-screen image once and returns a Graphics for it set to the game
   * font.
   */
  public final Graphics createBackBuffer()
  {
    if(offscreen == null)
      offscreen = Image.createImage(screenWidth, screenHeight);
    Graphics graphics = offscreen.getGraphics();
    if(graphics != null)
    {
      if(font == null)
        font = Font.getDefaultFont();
      graphics.setFont(font);
    }
    return graphics;
  }//method

  /**
   * Tracks the four-key sequence in cheatCode before passing the key on. On a full match it raises
   * bonusCount with banner 4, or, once the reach is 5, adds 10 levels with banner 3. A key that
   * breaks the sequence resets it and is not counted as a new start.
   */
  public void keyPressed(int key)
  {
    try
    {
      if(lastKey != key)
      {
        lastKey = key;
        keyBuffer[keyBufferPos] = key;
        if(keyBuffer[keyBufferPos] == cheatCode[keyBufferPos])
        {
          keyBufferPos++;
          if(keyBufferPos >= cheatCode.length)
          {
            cheatUnlocked = true;
            keyBufferPos = 0;
            if(bonusCount < 5)
            {
              messageKind = 4;
              messageTimer = 5;
              bonusCount++;
            }
            else if(level < 9900)
            {
              messageKind = 3;
              messageTimer = 5;
              level += 10;
            }
          }
        } 
        else
          keyBufferPos = 0;
      }
      // Every press also goes to handleKey for the key mask, whether or not it matched the
      // sequence.
      handleKey(key, true);
      System.out.println("key: " + key);
    }//TRY
    catch(Exception exception)
    {
    }
  }
  
  public void keyReleased(int key)
  {
    try
    {
      handleKey(key, false);
    }
    catch(Exception _ex)
    {
    }
  }//method

  /**
   * Maps a key code to keyMask bits. Soft keys only set bits, which pollKeys clears; digits, star
   * and pound set on press and clear on release, and 1 and 3 also set up together with left or
   * right. Other keys go through getGameAction; digit keys return before that point, so they never
   * produce game action bits.
   */
  private synchronized void handleKey(int key, boolean down)
  {
    switch(key)
    {
      case -6: // left soft key
      if(down)
      {
        keyMask |= 0x20000;
        onButtonEvent(0, 17);
      }
      return;
      
      case -7: // right soft key
      if(down)
      {
        keyMask |= 0x40000;
        onButtonEvent(0, 18);
      }
      return;
      
      case KEY_NUM0:
      if(down)
      {
        keyMask |= 1;
        onButtonEvent(0, 0);
      }
      else
      {
        keyMask &= ~1;
        onButtonEvent(1, 0);
      }
      return;

      case KEY_NUM1:
      if(down)
      {
        keyMask |= 4;
        keyMask |= 0x10;
        onButtonEvent(0, 1);
      }
      else
      {
        keyMask &= ~4;
        keyMask &= ~0x10;
        onButtonEvent(1, 1);
      }
      return;
      
      case KEY_NUM2:
      if(down)
      {
        keyMask |= 4;
        onButtonEvent(0, 2);
      }
      else
      {
        keyMask &= ~4;
        onButtonEvent(1, 2);
      }
      return;
      
      case KEY_NUM3:
      if(down)
      {
        keyMask |= 4;
        keyMask |= 0x40;
        onButtonEvent(0, 3);
      }
      else
      {
        keyMask &= ~4;
        keyMask &= ~0x40;
        onButtonEvent(1, 3);
      }
      return;
      
      case KEY_NUM4:
      if(down)
      {
        keyMask |= 0x10;
        onButtonEvent(0, 4);
      }
      else
      {
        keyMask &= ~0x10;
        onButtonEvent(1, 4);
      }
      return;
      
      case KEY_NUM5:
      if(down)
      {
        keyMask |= 0x20;
        onButtonEvent(0, 5);
      }
      else
      {
        keyMask &= ~0x20;
        onButtonEvent(1, 5);
      }
      return;
      
      case KEY_NUM6:
      if(down)
      {
        keyMask |= 0x40;
        onButtonEvent(0, 6);
      }
      else
      {
        keyMask &= ~0x40;
        onButtonEvent(1, 6);
      }
      return;
      
      case KEY_NUM7:
      if(down)
      {
        keyMask |= 0x80;
        onButtonEvent(0, 7);
      }
      else
      {
        keyMask &= ~0x80;
        onButtonEvent(1, 7);
      }
      return;
      
      case KEY_NUM8:
      if(down)
      {
        keyMask |= 0x100;
        onButtonEvent(0, 8);
      }
      else
      {
        keyMask &= ~0x100;
        onButtonEvent(1, 8);
      }
      return;
      
      case KEY_NUM9:
      if(down)
      {
        keyMask |= 0x200;
        onButtonEvent(0, 9);
      }
      else
      {
        keyMask &= ~0x200;
        onButtonEvent(1, 9);
      }
      return;
      
      case KEY_STAR:
      if(down)
      {
        keyMask |= 0x400;
        onButtonEvent(0, 10);
      }
      else
      {
        keyMask &= ~0x400;
        onButtonEvent(1, 10);
      }
      return;
      
      case KEY_POUND:
      if(down)
      {
        keyMask |= 0x800;
        onButtonEvent(0, 11);
      }
      else
      {
        keyMask &= ~0x800;
        onButtonEvent(1, 11);
      }
      return;
    }
    try
    {
      switch(getGameAction(key))
      {
        case UP:
        if(down)
        {
          keyMask |= 0x1000;
          onButtonEvent(0, 12);
        }
        else
        {
          keyMask &= ~0x1000;
          onButtonEvent(1, 12);
        }
        return;

        case LEFT:
        if(down)
        {
          keyMask |= 0x2000;
          onButtonEvent(0, 13);
        }
        else
        {
          keyMask &= ~0x2000;
          onButtonEvent(1, 13);
        }
        return;

        case RIGHT:
        if(down)
        {
          keyMask |= 0x4000;
          onButtonEvent(0, 14);
        }
        else
        {
          keyMask &= ~0x4000;
          onButtonEvent(1, 14);
        }
        return;

        case DOWN:
        if(down)
        {
          keyMask |= 0x8000;
          onButtonEvent(0, 15);
        }
        else
        {
          keyMask &= ~0x8000;
          onButtonEvent(1, 15);
        }
        return;

        case FIRE:
        if(down)
        {
          keyMask |= 0x10000;
          onButtonEvent(0, 16);
        }
        else
        {
          keyMask &= ~0x10000;
          onButtonEvent(1, 16);
        }
        return;
      }
    }
    catch(Exception _ex)
    {
    }
  }//method

  /**
   * Empty hook called for each key press (type 0) and release (type 1) with a button number from 0
   * to 18.
   */
  public void onButtonEvent(int type, int key)
  {
  }

  /**
   * Turns the left and right commands into the same soft key bits as the -6 and -7 key codes.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if(displayable == this)
    {
      if(command == leftCommand)
      {
        keyMask |= 0x20000;
        onButtonEvent(0, 17);
      } else
      if(command == rightCommand)
      {
        keyMask |= 0x40000;
        onButtonEvent(0, 18);
      }
    }
  }
  
  /**
   * Pixels below the font's baseline.
   */
  public static int fontDescent(Font font)
  {
    return font.getHeight() - font.getBaselinePosition();
  }//method

  
  /**
   * Ends the application through the MIDlet, yielding between the steps, and ignores failures.
   */
  public void exitApp()
  {
    try {
      Thread.yield();
      midlet.destroyApp(true);
      Thread.yield();
      midlet.notifyDestroyed();
      Thread.yield();
    }
    catch(Exception exception)
    {
    }
  }
  
  /**
   * During the new-game, play and game-over screens, when not paused, paces frames to frameDelay;
   * otherwise it paces them to 100 ms. elapsed is measured from the previous call and measured
   * again after a yield, and the remainder is slept. With frameDelay 200 and 70 ms elapsed, the
   * thread sleeps 130 ms.
   */
  void throttleFrame()
  {
    lastTime = now;
    now = System.currentTimeMillis();
    elapsed = now - lastTime;
    if((screenState == 2 || screenState == 1 || screenState == 5) && !pausing)
    {
      if(elapsed < frameDelay)
      {
        Thread.yield();
        now = System.currentTimeMillis();
        elapsed = now - lastTime;
        if(elapsed < frameDelay)
          try
          {
            Thread.sleep(frameDelay - elapsed);
          }
          catch(Exception _ex)
          {
          }
      }
    }
    else
    if(elapsed < 100L)
    {
      Thread.yield();
      now = System.currentTimeMillis();
      elapsed = now - lastTime;
      if(elapsed < 100L)
        try
        {
          Thread.sleep(100L - elapsed);
        }
        catch(Exception _ex)
        {
        }
    }
  }//method

  
  /**
   * When sound is on (soundOn 0), plays a one-shot effect after stopping and releasing the current
   * player.
   */
  private void playSE(int index)
  {
    if(soundOn == 0 && null != sound)
    {
      sound.stopPlayer();
      Thread.yield();
      sound.releasePlayer();
      Thread.yield();
      if(sound.playOnce(index))
        System.out.println("play SE");
    }
  }//method

  /**
   * When sound is on, starts looping track index unless the player reports state 2. updatePlaying
   * calls this every frame, and the state check keeps the track from restarting each time.
   */
  private void playSound(int index)
  {
    if(soundOn == 0 && null != sound)
    {
      if(2 != sound.getPlayerState())
      {
        sound.playRepeat(index);
        Thread.yield();
      }
    }
  }//method

  /**
   * When sound is on, stops playback and then waits 300 ms.
   */
  private void stopSound()
  {
    try
    {
      if(soundOn == 0 && null != sound)
      {
        sound.stopPlayer();
        sound.stopSound();
        Thread.yield();
        Thread.sleep(300L);
      }
    }
    catch(Exception _ex)
    {
    }
  }//method

  /**
   * Loads entry index of a pack into a fresh one-slot array, always reading the file.
   */
  public Image loadImage(String imageResource, int index)
  {
    Image images[] = new Image[1];
    loadImagesInto(imageResource, images, index, index + 1, 0, true);
    return images[0];
  }//method

  /**
   * end is one past the last entry. For example, (5, 9, 5) reads entries 5 to 8 into
   * slots 5 to 8. Unless forced, nothing is read when all target slots are already filled.
   */
  public void loadImages(String imageResource, Image images[], int start, int end, int offset)
  {
    loadImagesInto(imageResource, images, start, end, offset, false);
  }//method
  
  // the pack is an int count followed by length-prefixed PNG images
  public void loadImagesInto(String imageResource, Image images[], int start, int end, int offset, boolean forced)
  {
    // slot counts entries taken from start onward, so entry start goes into images[offset].
    int slot = 0;
    try
    {
      System.gc();
      if(!forced)
      {
        boolean allLoaded = true;
        // Checks the slots offset to offset + end - start - 1 that this call would fill.
        for(int index = 0; index < end - start; index++)
          if(images[offset + index] == null)
            allLoaded = false;
        if(allLoaded)
          return;
      }
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(imageResource));
      // The leading count is read and ignored; entries are located by their length prefixes
      // instead.
      dataInputStream.readInt();
      // Entries before start are skipped by their lengths, and reading stops after entry end - 1.
      for(int index = 0; index < end; index++)
      {
        int dataLength = dataInputStream.readInt();
        if(index >= start)
        {
          // A zero-length entry leaves its slot untouched but still uses up that slot.
          if(dataLength > 0)
          {
            byte dataBuffer[] = new byte[dataLength];
            dataInputStream.readFully(dataBuffer);
            images[offset + slot] = null;
            images[offset + slot] = Image.createImage(dataBuffer, 0, dataBuffer.length);
            dataBuffer = null;
          }//endif>0
          slot++;
        }
        else
          dataInputStream.skipBytes(dataLength);
      }
      dataInputStream.close();
      dataInputStream = null;
      System.gc();
    }
    catch(Exception _ex)
    {
    }
    return;
  }
  
  /**
   * Releases the menu images, loads the four exit frames and plays effect 1; frameCounter restarts
   * for the animation.
   */
  public void loadExitImages()
  {
    for(int index = 0; index < uiImages.length; index++)
      uiImages[index] = null;
    uiImages = null;
    System.gc();
    exitImages = new Image[4];
    loadImages("/e.bin", exitImages, 0, 4, 0);
    playSE(1);
    frameCounter = 0;
  }

  
  /**
   * Exit screen: white, with a gradient over the bottom third. A pose image from exitImages 1 to 3
   * is drawn at an offset that cycles every four frames, and exitImages 0 is drawn over it,
   * centred. The third frame of each cycle shows exitImages 3 offset by (-25, 34).
   */
  public void drawExit(Graphics g)
  {
    int fc = frameCounter;
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);
    fillGradient(g, 0, screenHeight * 2 / 3, getWidth(), screenHeight / 3 + 1, 255, 255, 255, 150, 150, 180, screenHeight / 3);
    int jxc = (getWidth() - 52) / 2;
    int byc = (screenHeight - 118) / 2;
    int poses[] = { 0, 1, 2, 1 };
    int poseOffsets[] = { -14, 11, -19, 19, -25, 34, -19, 19 };
    drawImage(g, exitImages[1 + poses[fc % poses.length]], jxc + poseOffsets[2 * (fc % poses.length)], byc + poseOffsets[(2 * (fc % poses.length)) + 1], Graphics.TOP | Graphics.LEFT, false);
    drawImage(g, exitImages[0], jxc, byc, Graphics.TOP | Graphics.LEFT, false);
  }

  /**
   * Fills h pixels as dur horizontal bands that blend linearly from the start colour to the end
   * colour. The first band also takes the remainder of h / dur, so with h 70 and dur 69 each band
   * is 1 pixel and the first is 2.
   */
  public void fillGradient(Graphics g, int left, int top, int w, int h, int sr, int sg, int sb, int er, int eg, int eb, int dur)
  {
    int dh = h / dur;
    int extra = h - dh * dur;
    for(int i = 0; i < dur; i++)
    {
      // Band i gets start + (end - start) * i / dur, so band 0 is exactly the start colour, and
      // the end colour is not reached when the two colours differ.
      int rr = sr + ((er - sr) * i) / dur;
      if(rr < 0) rr = 0;
      int rg = sg + ((eg - sg) * i) / dur;
      if(rg < 0) rg = 0;
      int rb = sb + ((eb - sb) * i) / dur;
      if(rb < 0) rb = 0;
      g.setColor(rr, rg, rb);
      if(i == 0)
        g.fillRect(left, top + i * dh, w, dh + extra);
      else
        g.fillRect(left, top + i * dh + extra, w, dh);
    }
  }

  // each bitmap file starts with a column byte and a row byte
  public void loadBitmaps()
  {
    // Reads three small bitmaps for the logo screen, each stored as a column byte, a row byte and
    // rows of palette indices. It also creates the border bitmap filled with zeros, which all draw
    // in its palette's first colour. A failure leaves the later bitmaps unset.
    try
    {
      DataInputStream logoStream = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
      logoCols = logoStream.read();
      logoRows = logoStream.read();
      logoBits = new byte[logoRows][logoCols];
      for(int row = 0; row < logoRows; row++)
        logoStream.readFully(logoBits[row]);
      logoStream.close();
      DataInputStream logo2Stream = new DataInputStream(getClass().getResourceAsStream("/lm2.bin"));
      logo2Cols = logo2Stream.read();
      logo2Rows = logo2Stream.read();
      logo2Bits = new byte[logo2Rows][logo2Cols];
      for(int row = 0; row < logo2Rows; row++)
        logo2Stream.readFully(logo2Bits[row]);
      logo2Stream.close();
      borderBits = new byte[5][borderWidth];
      DataInputStream urlStream = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
      urlCols = urlStream.read();
      urlRows = urlStream.read();
      urlBits = new byte[urlRows][urlCols];
      for(int row = 0; row < urlRows; row++)
        urlStream.readFully(urlBits[row]);
      urlStream.close();
    }
    catch(Exception _ex)
    {
    }
  }//method

  /**
   * For steps below threshold, draws the logo screen. Step 0 clears to white and draws every cell
   * of the logo bitmaps; other steps draw only their unconsumed upper-half cells. The logos sit
   * around the centre, nudged up by a sixtieth of the screen height.
   */
  public void drawLogoFade(Graphics graphics, int step)
  {
    int withUrl = 1;
    progress = step;
    if(step < threshold)
    {
      int shift = screenHeight / 60;
      if(step == 0)
      {
        setDrawColor(graphics, WHITE);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      boolean full = true;
      drawBitmap(graphics, logoBits, (screenWidth - 126) / 2, (screenHeight - 20 - (withUrl != 0 ? 10 : 0)) / 2 - shift, 1, 1, logoColors, step == 0, true);
      drawBitmap(graphics, logo2Bits, (screenWidth - 126) / 2, (screenHeight - 20 - (withUrl != 0 ? 10 : 0)) / 2 - 30 - shift, 1, 1, logoColors, step == 0, true);
      drawBitmap(graphics, borderBits, 0, 0, 1, 1, borderColors, full, false);
      drawBitmap(graphics, borderBits, 0, screenHeight - 10, 1, 1, borderColors, full, true);
      if(withUrl != 0)
        drawBitmap(graphics, urlBits, (screenWidth - urlCols) / 2, (screenHeight + 30 - 10) / 2 + shift, 1, 0, bgColors, full, true);
    }
  }//method

  // progress bar made of small squares, four to a column
  public boolean drawBricks(Graphics graphics, int count)
  {
    progress = count;
    // Each brick column takes brickSize + brickGap pixels. count is the number of bricks, filled
    // column by column with four bricks in each column.
    int columns = (screenWidth - 20) / (brickSize + brickGap);
    // Centres the columns; width 176 gives 39 columns of 4 pixels, 156 pixels in all, starting at
    // x 10.
    int left = (screenWidth - columns * (brickSize + brickGap)) / 2;
    int shift = screenWidth / 60;
    int areaTop = (screenWidth + 30 - 10) / 2 + shift + 10;
    int top = areaTop + (screenHeight - 15 - areaTop - (brickSize + brickGap) * 4) / 2;
    int totalWidth = columns * (brickSize + brickGap);
    // A count beyond the bar's capacity draws nothing and returns true.
    if(count > columns * 4)
      return true;
    graphics.setColor(WHITE);
    int frameTop = (screenHeight + 30 - 10) / 2 + shift + 10;
    graphics.fillRect(left - 2, frameTop + ((screenHeight - 15 - frameTop - (brickSize + brickGap) * 4) / 2 - 2), screenWidth - left * 2 + 4, (brickGap + brickSize) * 4 + 2);
    setDrawColor(graphics, 0xff9900);
    // Bricks fill each column from top to bottom, and the method returns once count bricks are
    // drawn. Count 0 still draws one brick, and count 5 draws a full column and one more.
    for(int column = 0; column <= count / 4; column++)
    {
      int rowTop = (screenHeight + 30 - 10) / 2 + shift + 10;
      int y = rowTop + (screenHeight - 15 - rowTop - (brickSize + brickGap) * 4) / 2;
      for(int row = 0; row < 4; row++)
      {
        graphics.fillRect(left, y, brickSize, brickSize);
        y += brickGap + brickSize;
        if(column * 4 + row + 1 >= count)
          return false;
      }
      left += brickGap + brickSize;
    }
    return false;
  }//method

  // cells holding an index of the upper half of the palette are drawn once and then cleared
  public void drawBitmap(Graphics graphics, byte bits[][], int x, int y, int size, int gap, int colors[], boolean all, boolean consume)
  {
    // Cells below 0 have been consumed and are skipped. Each cell is a size-pixel square placed
    // size + gap apart, so size 1 and gap 1 draw every other pixel. With all false only upper-half
    // indices draw, and with consume those cells are then set to -1. The row length is taken from
    // row 0.
    for(int row = 0; row < bits.length; row++)
    {
      for(int col = 0; col < bits[0].length; col++)
      {
        if(bits[row][col] >= 0 && (all || bits[row][col] >= colors.length / 2))
        {
          setDrawColor(graphics, colors[bits[row][col]]);
          graphics.fillRect(x + col * (size + gap), y + row * (size + gap), size, size);
          if(consume && bits[row][col] >= colors.length / 2)
            bits[row][col] = -1;
        }
      }
    }
  }//method

  public static void setDrawColor(Graphics graphics, int color)
  {
    graphics.setColor(color);
  }//method

  // the alpha argument is ignored
  public static int argb(int a, int r, int g, int b)
  {
    return ((255 & r) << 16) + ((255 & g) << 8) + (255 & b);
  }//method

  /**
   * Draws image centred on white and reveals it from the left. Everything right of left + step * 4
   * is covered in white, and edge, or a 50-pixel white block, is drawn just before that line.
   * updateSplash passes step 100, so the cover starts 400 pixels to the right.
   */
  private void drawSplashImage(Graphics graphics, int step, Image image, Image edge)
  {
    setDrawColor(graphics, WHITE);
    int left = (screenWidth - image.getWidth()) / 2;
    int top = (screenHeight - image.getHeight()) / 2;
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawImage(graphics, image, left, (screenHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, false);
    if(null != edge)
      graphics.drawImage(edge, left - edge.getWidth() + step * 4, top, Graphics.TOP | Graphics.LEFT);
    else
      graphics.fillRect(left - 50 + step * 4, top, 50, image.getHeight());
    graphics.fillRect(left + step * 4, top, screenWidth + 10, image.getHeight());
    graphics.fillRect(0, top, left, image.getHeight());
    graphics.fillRect(screenWidth - left, top, left, image.getHeight());
    graphics.fillRect(0, top + image.getHeight(), screenWidth, screenHeight - top);
  }//method

  /**
   * Draws the board, counters, bonus bar, preview and cells as updatePlaying does, but without the
   * falling piece or banners. The pause, quit and game-over dialogs draw on top of it, and errors
   * are swallowed.
   */
  public void drawHud()
  {
    try
    {
      drawPlayfield(buffer);
      
      drawText(buffer, String.valueOf(score * 100), 111, 94, Graphics.TOP | Graphics.RIGHT);
      drawText(buffer, String.valueOf(level), 116, 40, Graphics.TOP | Graphics.RIGHT);
      drawText(buffer, String.valueOf(clearedBlocks), 116, 53, Graphics.TOP | Graphics.RIGHT);
      drawText(buffer, String.valueOf(dropCount), 116, 66, Graphics.TOP | Graphics.RIGHT);
      drawText(buffer, String.valueOf(bonusCount), 116, 79, Graphics.TOP | Graphics.RIGHT);
      int barDelta = bonusMeter / 3;
      if(barDelta > 30)
        barDelta = 30;
      buffer.setColor(rgb(255, 0, 0));
      fillRectOffset(buffer, 80, 30, barDelta + barDelta / 6, 3);
      switch(nextType)
      {
        default:
          break;

        case 0: // '\0'
          for(int a1 = 0; a1 < 2; a1++)
          {
            for(int b1 = 0; b1 < 2; b1++)
              if(nextPiece[a1 * 2 + b1] != 0)
                drawImageOffset(buffer, gameImages[nextPiece[a1 * 2 + b1] - 1], 86 + 8 * b1 + 13, 4 + a1 * 8);
          }
          break;

        case 1: // '\001'
          drawImageOffset(buffer, gameImages[8], 99, 4);
          break;

        case 2: // '\002'
        case 3: // '\003'
          drawImageOffset(buffer, gameImages[6 + (nextType - 2)], 104, 9);
          break;
      }
      for(int row = 0; row < 11; row++)
      {
        for(int col = 1; col < 9; col++)
        {
          int cell = board[row * 10 + col];
          if(cell != 0 || row <= 1)
          {
            if(cell >= 1 && cell <= 5)
              drawImageOffset(buffer, gameImages[cell - 1], -4 + col * 8, 4 + row * 8);
            else if(cell == 64)
              drawImageOffset(buffer, gameImages[5], -4 + col * 8, 4 + row * 8);
            else if(cell == 128)
              drawImageOffset(buffer, gameImages[6], -4 + col * 8, 4 + row * 8);
            else if((cell & 0xc0) != 0)
              drawImageOffset(buffer, gameImages[9], -4 + col * 8, 4 + row * 8);
          }//endif
        }//endfor
      }//endfor
    }
    catch(Exception exception)
    {
    }
  }//method
  
}//EOF
